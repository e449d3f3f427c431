// Stand-in for the sign-in and platform SDK's photo share (sign-in service, not served here): an
// image, given as bytes or as a file path, sent to a chat session through
// GGPlatform.GGSendMediaToSession.
package com.zalsabex.sdk;

public class GGPhotoShare {
    int scene;
    byte[] data;
    String path;
    int gameId;
    String mediaTag;
    String messageAction;
    String messageExt;

    public static class Builder {
        private final GGPhotoShare share = new GGPhotoShare();

        public Builder(int scene, byte[] data, int gameId) {
            share.scene = scene;
            share.data = data;
            share.gameId = gameId;
        }

        public Builder(int scene, String path, int gameId) {
            share.scene = scene;
            share.path = path;
            share.gameId = gameId;
        }

        public Builder setMediaTag(String mediaTag) {
            share.mediaTag = mediaTag;
            return this;
        }

        public Builder setMessageAction(String messageAction) {
            share.messageAction = messageAction;
            return this;
        }

        public Builder setMessageExt(String messageExt) {
            share.messageExt = messageExt;
            return this;
        }

        public GGPhotoShare build() {
            return share;
        }
    }
}
