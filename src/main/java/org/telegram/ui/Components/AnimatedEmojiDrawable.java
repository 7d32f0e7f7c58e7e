/*
 * Draws a custom emoji as a rounded square whose colour is picked from the document id, and keeps
 * per-account registries around it. make returns one shared drawable per account, cache type and
 * id from a static map, and the Document overload also attaches the given document to that shared
 * instance. A per-account map, created on first use, holds documents passed to putDocuments or
 * found by a DocumentFetcher, and getDocument falls back to it when no document was attached. The
 * fetcher asks the server for one id and stores the result before calling back.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

// A custom emoji of the account, by its document id. This client loads no emoji art: it draws a
// plain placeholder, a rounded square in a colour of the document id.
public class AnimatedEmojiDrawable extends Drawable {

    /**
     * The colour index is the absolute document id modulo the array length; for example, id 7
     * gives 7 % 5 = 2, the third entry.
     */
    private static final int[] COLORS = {0xfff2b441, 0xffe06c9f, 0xff6fb3e0, 0xff8cc152, 0xffa77ee0};
    /**
     * Keys join account, cache type and id with underscores. Nothing in this class removes
     * entries, so each drawable made stays reachable.
     */
    private static final HashMap<String, AnimatedEmojiDrawable> made = new HashMap<>();

    public final int currentAccount;
    public final int cacheType;
    public final long documentId;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public AnimatedEmojiDrawable(int cacheType, int currentAccount, long documentId) {
        this.cacheType = cacheType;
        this.currentAccount = currentAccount;
        this.documentId = documentId;
        paint.setColor(COLORS[(int) (Math.abs(documentId) % COLORS.length)]);
    }

    // One shared drawable per account, cache type and document.
    public static AnimatedEmojiDrawable make(int account, int cacheType, long documentId) {
        // The same three values return the same instance, so its paint, alpha, colour filter,
        // document and views are shared by every caller. The constructor runs only on the first
        // request.
        return made.computeIfAbsent(account + "_" + cacheType + "_" + documentId, k -> new AnimatedEmojiDrawable(cacheType, account, documentId));
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // Shrinks the square by a tenth on each side, so it fills 80% of the bounds; 100px bounds
        // give an 80px square with 20px corner radii.
        rect.inset(rect.width() * 0.1f, rect.height() * 0.1f);
        canvas.drawRoundRect(rect, rect.width() / 4, rect.height() / 4, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        // Only a colour filter change asks for a redraw; setAlpha changes the paint without
        // invalidating.
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    // The custom emoji documents this account has seen, by id.
    private static final HashMap<Long, org.telegram.tgnet.TLRPC.Document>[] documents = new HashMap[org.telegram.messenger.UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * Both arrays are indexed by account number and filled on first use, so the account must be
     * below MAX_ACCOUNT_COUNT.
     */
    private static final DocumentFetcher[] fetchers = new DocumentFetcher[org.telegram.messenger.UserConfig.MAX_ACCOUNT_COUNT];

    /**
     * Set only by the Document overload of make. While it is null, getDocument looks the id up in
     * the account's map.
     */
    private org.telegram.tgnet.TLRPC.Document document;
    private final java.util.ArrayList<android.view.View> views = new java.util.ArrayList<>();
    private final org.telegram.messenger.ImageReceiver imageReceiver = new org.telegram.messenger.ImageReceiver();

    private static HashMap<Long, org.telegram.tgnet.TLRPC.Document> documents(int account) {
        if (documents[account] == null) {
            documents[account] = new HashMap<>();
        }
        return documents[account];
    }

    public static void putDocuments(int account, java.util.List<org.telegram.tgnet.TLRPC.Document> list) {
        for (org.telegram.tgnet.TLRPC.Document d : list) {
            // Null entries and entries with id 0 are skipped; a later document with the same id
            // replaces the earlier one.
            if (d != null && d.id != 0) {
                documents(account).put(d.id, d);
            }
        }
    }

    public static org.telegram.tgnet.TLRPC.Document findDocument(int account, long documentId) {
        return documents(account).get(documentId);
    }

    public static AnimatedEmojiDrawable make(int account, int cacheType, org.telegram.tgnet.TLRPC.Document document) {
        // Overwrites the document of the shared instance for document.id, so the last call wins
        // for every holder of that drawable.
        AnimatedEmojiDrawable drawable = make(account, cacheType, document.id);
        drawable.document = document;
        return drawable;
    }

    public org.telegram.tgnet.TLRPC.Document getDocument() {
        return document != null ? document : findDocument(currentAccount, documentId);
    }

    public org.telegram.messenger.ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    // The views that show this drawable, redrawn when it changes.
    public void addView(android.view.View view) {
        // Duplicates are ignored, so one removeView detaches a view however often it was added.
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void removeView(android.view.View view) {
        views.remove(view);
    }

    public static DocumentFetcher getDocumentFetcher(int account) {
        if (fetchers[account] == null) {
            fetchers[account] = new DocumentFetcher(account);
        }
        return fetchers[account];
    }

    // Fetches custom emoji documents by id from the server.
    public static class DocumentFetcher {
        private final int account;

        public DocumentFetcher(int account) {
            this.account = account;
        }

        // The callback gets the document, or null when the server has none.
        public void fetchDocument(long id, org.telegram.messenger.Utilities.Callback<org.telegram.tgnet.TLRPC.Document> onDone) {
            org.telegram.tgnet.TLRPC.TL_messages_getCustomEmojiDocuments req = new org.telegram.tgnet.TLRPC.TL_messages_getCustomEmojiDocuments();
            req.document_id.add(id);
            // The lambda runs when the reply arrives; on an error res is null, so the callback
            // gets null.
            org.telegram.tgnet.ConnectionsManager.getInstance(account).sendRequestTyped(req, null, (res, error) -> {
                org.telegram.tgnet.TLRPC.Document found = null;
                if (res != null) {
                    // Each object of the reply is cast to Document and the last one is kept; an
                    // empty list leaves found null.
                    for (Object o : res.objects) {
                        found = (org.telegram.tgnet.TLRPC.Document) o;
                    }
                }
                if (found != null) {
                    // The document is stored before the callback runs, so findDocument already
                    // sees it inside onDone.
                    putDocuments(account, java.util.Collections.singletonList(found));
                }
                onDone.run(found);
            });
        }
    }
}
