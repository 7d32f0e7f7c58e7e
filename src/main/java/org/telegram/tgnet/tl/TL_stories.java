package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

public class TL_stories {

    // A place on a picture in percent of its size; rotation in degrees.
    public static class MediaAreaCoordinates extends TLObject {
        public double x;
        public double y;
        public double w;
        public double h;
        public double rotation;
    }

    public static class TL_mediaAreaCoordinates extends MediaAreaCoordinates {
    }
}
