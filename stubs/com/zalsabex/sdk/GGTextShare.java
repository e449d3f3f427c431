// Stand-in for the sign-in and platform SDK's text share (sign-in service, not served here): an
// icon, game id and texts sent to a chat session through GGPlatform.GGSendGameToSession.
package com.zalsabex.sdk;

public class GGTextShare {
    byte[] data;
    int gameId;
    String desc;
    String mediaTag;
    String title;

    public static class Builder {
        private final GGTextShare share = new GGTextShare();

        public Builder(byte[] data, int gameId) {
            share.data = data;
            share.gameId = gameId;
        }

        public Builder setDesc(String desc) {
            share.desc = desc;
            return this;
        }

        public Builder setMediaTag(String mediaTag) {
            share.mediaTag = mediaTag;
            return this;
        }

        public Builder setTitle(String title) {
            share.title = title;
            return this;
        }

        public GGTextShare build() {
            return share;
        }
    }
}
