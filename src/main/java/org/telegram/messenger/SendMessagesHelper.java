package org.telegram.messenger;

public class SendMessagesHelper {

    // A picked photo or video to send: its file.
    public static class SendingMediaInfo {
        public String path;
    }
}
