/*
 * Keeps one manager per account; each request gets a token and is answered by the in-process
 * server in a later main-thread task, with errors split from results and a cancelled token
 * skipped.
 */
package org.telegram.tgnet;

import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.server.Server;

// Hands each request to the in-process server stand-in (stubs/), answering on the main looper
// after the caller's turn, as a network reply would arrive later.
public class ConnectionsManager {

    private static final ConnectionsManager[] Instance = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final HashSet<Integer> cancelled = new HashSet<>();
    private int lastRequestToken;

    public static ConnectionsManager getInstance(int num) {
        synchronized (ConnectionsManager.class) {
            if (Instance[num] == null) {
                Instance[num] = new ConnectionsManager(num);
            }
            return Instance[num];
        }
    }

    public ConnectionsManager(int instance) {
        currentAccount = instance;
    }

    public int sendRequest(TLObject object, RequestDelegate onComplete) {
        int token;
        synchronized (this) {
            // Tokens start at 1 and are taken under the lock, so concurrent senders never share
            // one.
            token = ++lastRequestToken;
        }
        AndroidUtilities.runOnUIThread(() -> {
            synchronized (this) {
                // A cancel that lands before this task runs drops the reply, and the callback is
                // never called.
                if (cancelled.remove(token)) {
                    return;
                }
            }
            TLObject answer = Server.getInstance().handle(currentAccount, object);
            if (onComplete != null) {
                // An error answer reaches the callback as (null, error), any other as (answer,
                // null).
                if (answer instanceof TLRPC.TL_error) {
                    onComplete.run(null, (TLRPC.TL_error) answer);
                } else {
                    onComplete.run(answer, null);
                }
            }
        });
        return token;
    }

    @SuppressWarnings("unchecked")
    public <R extends TLObject> int sendRequestTyped(TLMethod<R> object, Utilities.Callback<Runnable> runOn, Utilities.Callback2<R, TLRPC.TL_error> onComplete) {
        return sendRequest(object, (response, error) -> {
            // The unchecked cast relies on the server answering a method with its declared result
            // type.
            Runnable callback = () -> onComplete.run((R) response, error);
            if (runOn != null) {
                // runOn decides where the callback runs; with null it runs right away in the reply
                // task.
                runOn.run(callback);
            } else {
                callback.run();
            }
        });
    }

    public void cancelRequest(int token, boolean notifyServer) {
        synchronized (this) {
            cancelled.add(token);
        }
    }

    public int getCurrentTime() {
        // Unix time in seconds from the device clock.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
