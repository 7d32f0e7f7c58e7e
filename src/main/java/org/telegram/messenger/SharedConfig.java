package org.telegram.messenger;

// App-wide appearance values.
public class SharedConfig {

    // The corner radius of message bubbles, dp.
    public static int bubbleRadius = 17;
    // The message text size, sp.
    public static int fontSize = 16;
    // Widget frames that stay unchanged are drawn from a layer of their own.
    public static boolean widgetStaticLayers = true;
}
