/*
 * Stand-in for the call engine's org.telegram.messenger.voip.Instance (native tgcalls, which can't
 * be had here): only the video states that the call views read.
 */
package org.telegram.messenger.voip;

public class Instance {

    public static final int VIDEO_STATE_INACTIVE = 0;
    public static final int VIDEO_STATE_PAUSED = 1;
    public static final int VIDEO_STATE_ACTIVE = 2;
}
