/*
 * Stand-in for libwebrtc's org.webrtc.ThreadUtils: only the latch wait that the renderers use.
 */
package org.webrtc;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {

    // Waits for the latch, carrying an interrupt over to after the wait.
    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
