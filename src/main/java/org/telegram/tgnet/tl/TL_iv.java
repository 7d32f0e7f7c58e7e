/*
 * Declares rich page types: a RichMessage lists PageBlock objects, and an embedded block carries a
 * url, html and a caption of two RichText parts.
 */
package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLObject;

// Rich page content: blocks of a rich message, such as an embedded widget.
public class TL_iv {

    public static class RichText extends TLObject {
    }

    public static class textEmpty extends RichText {
    }

    public static class PageCaption extends TLObject {
        public RichText text;
        public RichText credit;
    }

    public static class PageBlock extends TLObject {
    }

    public static class pageBlockEmbed extends PageBlock {
        /**
         * url and html may each be null, which writes the single null tag.
         */
        public String url;
        public String html;
        public PageCaption caption;
    }

    public static class RichMessage extends TLObject {
        public ArrayList<PageBlock> blocks = new ArrayList<>();
    }
}
