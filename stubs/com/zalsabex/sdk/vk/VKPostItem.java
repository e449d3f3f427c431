// Stand-in for the sign-in and platform SDK's social-network post item (sign-in service, not
// served here): a message, a link and optional image bytes.
package com.zalsabex.sdk.vk;

public class VKPostItem {
    public String message;
    public String link;
    public byte[] imageData;

    public static class Builder {
        private final VKPostItem item = new VKPostItem();

        public Builder message(String message) {
            item.message = message;
            return this;
        }

        public Builder link(String link) {
            item.link = link;
            return this;
        }

        public Builder imageData(byte[] imageData) {
            item.imageData = imageData;
            return this;
        }

        public VKPostItem build() {
            return item;
        }
    }
}
