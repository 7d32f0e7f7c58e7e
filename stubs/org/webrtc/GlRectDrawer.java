/*
 * Stand-in for libwebrtc's org.webrtc.GlRectDrawer: a GL drawer; nothing is drawn with GL here.
 */
package org.webrtc;

public class GlRectDrawer {
}
