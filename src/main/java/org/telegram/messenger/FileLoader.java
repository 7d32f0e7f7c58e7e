/*
 * Finds where a message's document lives in the account's cache and downloads it in fixed-size
 * parts. loadFile starts a .temp file, and loadPart calls itself from each answer with the next
 * offset until a short part arrives, then renames the temp file into place. Answers come on the UI
 * thread, so the chain runs there, and onLoaded is called once with the file or null.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// The account's files: where a message's document is kept on the device, and its download from
// the server in parts.
public class FileLoader {

    /**
     * Bytes asked for in each request; a part shorter than this ends the download, so a file whose
     * size is an exact multiple needs one more request that returns fewer bytes.
     */
    private static final int PART_SIZE = 128 * 1024;
    private static final FileLoader[] Instance = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static FileLoader getInstance(int num) {
        synchronized (FileLoader.class) {
            if (Instance[num] == null) {
                Instance[num] = new FileLoader(num);
            }
            return Instance[num];
        }
    }

    private FileLoader(int account) {
        currentAccount = account;
    }

    public static String getDocumentFileName(TLRPC.Document document) {
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeFilename) {
                    // Only the last path segment is kept, so slashes in the sent name create no
                    // subfolders; for example, "a/b.pdf" becomes "b.pdf".
                    return new File(((TLRPC.TL_documentAttributeFilename) attribute).file_name).getName();
                }
            }
        }
        return null;
    }

    // The message's document on the device, or null for a message without one.
    public File getPathToMessage(TLRPC.Message message) {
        if (message == null || message.media == null || message.media.document == null) {
            return null;
        }
        TLRPC.Document document = message.media.document;
        String name = getDocumentFileName(document);
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "documents" + currentAccount);
        // For example, document 42 named report.pdf in account 0 maps to
        // cacheDir/documents0/42_report.pdf, and without a name to just 42.
        return new File(dir, document.id + (name != null ? "_" + name : ""));
    }

    // Downloads the message's document unless it is on the device already; onLoaded gets the file,
    // or null when the download failed.
    public void loadFile(TLRPC.Message message, Utilities.Callback<File> onLoaded) {
        File file = getPathToMessage(message);
        // A null file means there is no document, so onLoaded gets null at once. An existing file
        // counts as complete, because a download is renamed to this path only when it finishes.
        if (file == null || file.exists()) {
            onLoaded.run(file);
            return;
        }
        file.getParentFile().mkdirs();
        File temp = new File(file.getPath() + ".temp");
        // Removes leftovers of an earlier failed download, since parts are appended to this file.
        temp.delete();
        loadPart(message.media.document, temp, file, 0, onLoaded);
    }

    private void loadPart(TLRPC.Document document, File temp, File file, long offset, Utilities.Callback<File> onLoaded) {
        TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
        req.location = new TLRPC.TL_inputDocumentFileLocation();
        req.location.id = document.id;
        req.offset = offset;
        req.limit = PART_SIZE;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res == null) {
                temp.delete();
                onLoaded.run(null);
                return;
            }
            // Append mode puts each part after the earlier ones.
            try (FileOutputStream out = new FileOutputStream(temp, true)) {
                out.write(res.bytes);
            } catch (IOException e) {
                FileLog.e(e);
                temp.delete();
                onLoaded.run(null);
                return;
            }
            if (res.bytes.length == PART_SIZE) {
                loadPart(document, temp, file, offset + PART_SIZE, onLoaded);
            } else {
                // A failed rename gives null and leaves the temp file in place.
                onLoaded.run(temp.renameTo(file) ? file : null);
            }
        });
    }
}
