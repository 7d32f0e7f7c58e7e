/*
 * Runs posted tasks on its own looper thread. run creates the Handler and then opens a latch, and
 * postRunnable waits on that latch, so a post made before the looper is ready blocks until it is
 * ready instead of failing.
 */
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class DispatchQueue extends Thread {

    private volatile Handler handler;
    private final CountDownLatch syncLatch = new CountDownLatch(1);

    public DispatchQueue(String threadName) {
        setName(threadName);
        setDaemon(true);
        start();
    }

    private Handler handler() {
        try {
            syncLatch.await();
        } catch (InterruptedException e) {
            FileLog.e(e);
        }
        return handler;
    }

    public boolean postRunnable(Runnable runnable) {
        return postRunnable(runnable, 0);
    }

    public boolean postRunnable(Runnable runnable, long delay) {
        return delay <= 0 ? handler().post(runnable) : handler().postDelayed(runnable, delay);
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        syncLatch.countDown();
        Looper.loop();
    }

    // priority: the thread's priority (Thread.MIN_PRIORITY..MAX_PRIORITY).
    public DispatchQueue(String threadName, boolean start, int priority) {
        setName(threadName);
        setDaemon(true);
        // Out-of-range values are clamped; for example, 20 becomes MAX_PRIORITY.
        setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        // With start false nothing runs, and postRunnable blocks until start is called.
        if (start) {
            start();
        }
    }
}
