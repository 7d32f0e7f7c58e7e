/*
 * Lists image files from the shared Pictures folder, newest first, each as a tappable text row
 * with a small thumbnail, and hands a tapped file to the delegate as a one-item list. createView
 * reads the folder and decodes every thumbnail at once, on the calling thread. select closes this
 * screen and then calls didSelectPhotos. The constructor keeps only selectPhotoType, and of the
 * setters only the delegate and the maximum count are stored.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// Picks photos from the gallery: the device's pictures folder, newest first, one row each.
public class PhotoAlbumPickerActivity extends BaseFragment {

    public static final int SELECT_TYPE_ALL = 0;
    public static final int SELECT_TYPE_QR = 10;

    public interface PhotoAlbumPickerActivityDelegate {
        /**
         * From this screen notify is always true and scheduleDate 0.
         */
        void didSelectPhotos(ArrayList<SendMessagesHelper.SendingMediaInfo> photos, boolean notify, int scheduleDate);

        void startPhotoSelectActivity();
    }

    private final int selectPhotoType;
    private PhotoAlbumPickerActivityDelegate delegate;
    private int maxSelectedPhotos;

    public PhotoAlbumPickerActivity(int selectPhotoType, boolean allowGifs, boolean allowCaption, ChatActivity chatActivity) {
        this.selectPhotoType = selectPhotoType;
    }

    // The gallery: the shared pictures folder.
    public static File galleryFolder() {
        // The folder may be missing or unreadable; createView copes with the null that listFiles
        // then returns.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    public void setMaxSelectedPhotos(int value, boolean order) {
        maxSelectedPhotos = value;
    }

    public void setAllowSearchImages(boolean allow) {
    }

    public void setDelegate(PhotoAlbumPickerActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View createView(Context context) {
        setUpActionBar(LocaleController.getString(R.string.QrGallery));
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Case-insensitive match on the whole name ending in png, jpg, jpeg or webp: IMG.JPEG
        // matches, photo.gif does not.
        File[] files = galleryFolder().listFiles((dir, name) -> name.matches("(?i).*\\.(png|jpe?g|webp)"));
        // listFiles gives null for a missing or unreadable folder; an empty array lets the
        // empty-state row below appear.
        if (files == null) files = new File[0];
        // b is compared before a, so the order is descending by modification time and the newest
        // file comes first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            TextView row = new TextView(context);
            row.setText(file.getName());
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
            row.setCompoundDrawablePadding(AndroidUtilities.dp(12));
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks the decoder for one eighth of each side, 1/64 of the pixels: a 4000x3000 photo
            // gives about 500x375, plenty for a 48dp icon.
            options.inSampleSize = 8;
            Bitmap thumb = org.telegram.messenger.ImageLoader.decode(file.getAbsolutePath(), options);
            // A file that fails to decode still gets its text row, only without an icon.
            if (thumb != null) {
                BitmapDrawable d = new BitmapDrawable(context.getResources(), thumb);
                // setCompoundDrawables needs bounds set; the bitmap is squeezed into a 48dp square
                // whatever its aspect ratio.
                d.setBounds(0, 0, AndroidUtilities.dp(48), AndroidUtilities.dp(48));
                row.setCompoundDrawables(d, null, null, null);
            }
            row.setOnClickListener(v -> select(file));
            list.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        // Checked after the loop so the hint appears only when no file matched.
        if (files.length == 0) {
            TextView empty = new TextView(context);
            empty.setText(LocaleController.getString(R.string.QrGalleryEmpty));
            empty.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
            list.addView(empty);
        }
        fragmentView = scroll;
        return scroll;
    }

    private void select(File file) {
        ArrayList<SendMessagesHelper.SendingMediaInfo> photos = new ArrayList<>();
        SendMessagesHelper.SendingMediaInfo info = new SendMessagesHelper.SendingMediaInfo();
        // Only the path is filled; the other fields of the media info keep their defaults.
        info.path = file.getAbsolutePath();
        photos.add(info);
        // The screen is asked to close before the delegate runs.
        finishFragment();
        if (delegate != null) delegate.didSelectPhotos(photos, true, 0);
    }
}
