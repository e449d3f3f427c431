// Stand-in for the sign-in and platform SDK's wall post item (sign-in service, not served here):
// texts, a link and either a media URL or image bytes (data) for a post.
package com.zalsabex.sdk.facebook;

public class FBPostItem {
    public String caption;
    public String title;
    public String desc;
    public String messageAction;
    public String messageExt;
    public byte[] data;

    public FBPostItem(String caption, String title, String desc, String messageAction) {
        this(caption, title, desc, messageAction, null);
    }

    public FBPostItem(String caption, String title, String desc, String messageAction, String messageExt) {
        this.caption = caption;
        this.title = title;
        this.desc = desc;
        this.messageAction = messageAction;
        this.messageExt = messageExt;
    }
}
