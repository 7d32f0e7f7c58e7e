/*
 * Per-account singleton that asks the server for one page of dialogs. It stores every returned
 * chat in MessagesController and passes only the broadcast channels to the callback on the main
 * thread.
 */
package app.velmevel.feed;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

// The account's channels for the feed, asked from the server.
public class FeedController {

    private static final FeedController[] Instance = new FeedController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;

    public static FeedController getInstance(int account) {
        synchronized (FeedController.class) {
            if (Instance[account] == null) {
                Instance[account] = new FeedController(account);
            }
            return Instance[account];
        }
    }

    private FeedController(int account) {
        currentAccount = account;
    }

    // The broadcast channels among the account's dialogs, on the main thread; none on an error.
    public void loadChannels(Utilities.Callback2<ArrayList<TLRPC.Chat>, TLRPC.TL_error> onLoaded) {
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        // A single request for at most 100 dialogs; no further pages are asked for.
        req.limit = 100;
        // Passing AndroidUtilities::runOnUIThread as the executor is what runs the callback on the
        // main thread.
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            ArrayList<TLRPC.Chat> channels = new ArrayList<>();
            if (res != null) {
                // Registers all returned chats, groups included, so other code can look them up by
                // id.
                MessagesController.getInstance(currentAccount).putChats(res.chats);
                for (TLRPC.Chat chat : res.chats) {
                    // broadcast is set for channels and not for groups or supergroups.
                    if (chat.broadcast) {
                        channels.add(chat);
                    }
                }
            }
            // When the request fails, res is null, so the callback gets an empty list and the
            // error.
            onLoaded.run(channels, error);
        });
    }
}
