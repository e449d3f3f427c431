// Stand-in for the sign-in and platform SDK's chat-app post item (sign-in service, not served
// here): a text with a link, or an image file path.
package com.zalsabex.sdk.line;

public class LinePostItem {
    public enum PostType {
        TEXT_LINK,
        IMAGE
    }

    public final PostType type;
    public String message;
    public String link;
    public String imagePath;

    private LinePostItem(PostType type) {
        this.type = type;
    }

    public static class Builder {
        private final LinePostItem item;

        public Builder(PostType type) {
            item = new LinePostItem(type);
        }

        public Builder message(String message) {
            item.message = message;
            return this;
        }

        public Builder link(String link) {
            item.link = link;
            return this;
        }

        public Builder imagePath(String imagePath) {
            item.imagePath = imagePath;
            return this;
        }

        public LinePostItem build() {
            return item;
        }
    }
}
