/*
 * Bridges named requests from the Unity side to SDK sharing and friend-list features, and reports
 * each share result back to Unity. OnEntry stores the activity and registers fourteen handlers by
 * name with SdkInvoker. Each handler reads string arguments from an ArgsList and calls a public
 * method. That method builds a post item, sends it through GGPlatform with the stored activity,
 * and forwards the callback's fields through UnityNotifier.SendMessage under an "on"-prefixed
 * name. OnEntry must run before any handler fires, because the stored activity is null until then.
 * OnLeave removes the same fourteen names, and exceptions caught in the share methods are logged
 * rather than reported to Unity.
 */
package com.lorvelia.sdk.system;

import android.app.Activity;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPhotoShare;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.GGTextShare;
import com.zalsabex.sdk.facebook.FBPostItem;
import com.zalsabex.sdk.line.LinePostItem;
import com.zalsabex.sdk.ndk.ShareRet;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.plugin.PluginResult;
import com.zalsabex.sdk.vk.VKPostItem;
import com.lorvelia.sdk.Activity.FriendListActivity;
import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.UnityNotifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implements ISystem so the SDK can call OnEntry and OnLeave around the Unity activity's lifetime;
 * all state lives in the single activity field.
 */
public class ShareSystem implements ISystem {

    /**
     * Set by OnEntry and passed unchanged to every GGPlatform and FriendListActivity call; OnLeave
     * does not reset it, so it keeps the last activity after unregistering.
     */
    private Activity unityActivity = null;

    /**
     * Permission results are ignored; nothing in this class reacts to a grant or a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void OnEntry(Activity activity) {
        // Stored before any handler is registered, so a handler invoked right after registration
        // already sees a non-null activity.
        unityActivity = activity;
        SdkInvoker.RegisterMethod("ShareToGChatIconTxt", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                // parseInt runs outside ShareToGChatIconTxt's try block, so a missing or
                // non-numeric "gameid" throws NumberFormatException into SdkInvoker's dispatch
                // instead of being logged here.
                int gameId = Integer.parseInt(args.getString("gameid"));
                String desc = args.getString("description");
                String mediaTag = args.getString("mediaTag");
                String title = args.getString("title");
                String absolutePath = args.getString("absolutePath");
                ShareToGChatIconTxt(gameId, desc, mediaTag, title, absolutePath);
            }
        });
        // Keys map to parameters by position, not by matching names: "url" becomes messageExt,
        // "title" messageAction, "caption" thumbnailUrl, "description" title and "mediaUrl" desc;
        // any change on either side must keep this order.
        SdkInvoker.RegisterMethod("ShareToGChatLink", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String mediaTag = args.getString("mediaTag");
                String messageExt = args.getString("url");
                String messageAction = args.getString("title");
                String thumbnailUrl = args.getString("caption");
                String title = args.getString("description");
                String desc = args.getString("mediaUrl");
                ShareToGChatLink(mediaTag, messageExt, messageAction, thumbnailUrl, title, desc);
            }
        });
        // Reads the "messageExt" key directly, unlike the link handler, which fills messageExt
        // from "url".
        SdkInvoker.RegisterMethod("ShareToGChatImage", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String mediaTag = args.getString("mediaTag");
                String messageExt = args.getString("messageExt");
                String absolutePath = args.getString("absolutePath");
                ShareToGChatImage(mediaTag, messageExt, absolutePath);
            }
        });
        // Takes the same keys as ShareToGChatImage; only the called method differs, which hands
        // the path to the SDK instead of reading the file here.
        SdkInvoker.RegisterMethod("ShareToGChatLargeImage", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String mediaTag = args.getString("mediaTag");
                String messageExt = args.getString("messageExt");
                String absolutePath = args.getString("absolutePath");
                ShareToGChatLargeImage(mediaTag, messageExt, absolutePath);
            }
        });
        // Positional mapping again: "name" goes to caption, "caption" to title, "link" to
        // messageAction and "mediaUrl" to messageExt, in the order the FBPostItem constructor
        // receives them.
        SdkInvoker.RegisterMethod("ShareToFBWallLink", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String caption = args.getString("name");
                String title = args.getString("caption");
                String desc = args.getString("description");
                String messageAction = args.getString("link");
                String messageExt = args.getString("mediaUrl");
                ShareToFBWallLink(caption, title, desc, messageAction, messageExt);
            }
        });
        // Same key mapping as the wall-link handler, except that "absolutePath" replaces
        // "mediaUrl" and is read into bytes by the called method.
        SdkInvoker.RegisterMethod("ShareToFBWallImage", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String caption = args.getString("name");
                String title = args.getString("caption");
                String desc = args.getString("description");
                String messageAction = args.getString("link");
                String absolutePath = args.getString("absolutePath");
                ShareToFBWallImage(caption, title, desc, messageAction, absolutePath);
            }
        });
        // "contentUrl" and "imageUrl" are forwarded as plain strings; the image is referenced by
        // URL, not loaded from disk.
        SdkInvoker.RegisterMethod("ShareToFBMessengerLink", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String title = args.getString("title");
                String desc = args.getString("description");
                String url = args.getString("contentUrl");
                String image = args.getString("imageUrl");
                ShareToFBMessengerLink(title, desc, url, image);
            }
        });
        SdkInvoker.RegisterMethod("ShareToFBMessengerImage", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String absolutePath = args.getString("absolutePath");
                ShareToFBMessengerImage(absolutePath);
            }
        });
        // Passes both strings straight to the LINE text-link builder.
        SdkInvoker.RegisterMethod("ShareToLINELink", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String message = args.getString("message");
                String link = args.getString("link");
                ShareToLINELink(message, link);
            }
        });
        SdkInvoker.RegisterMethod("ShareToLINEImage", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String absolutePath = args.getString("absolutePath");
                ShareToLINEImage(absolutePath);
            }
        });
        // Reads no arguments; whatever the ArgsList holds is ignored.
        SdkInvoker.RegisterMethod("SendGiftToGameFriends", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                SendGiftToGameFriends();
            }
        });
        // The registered name differs from the Java method it calls, so Unity must use
        // "SendFacebookGameRequestToSelectedFriend" while Java callers use SendFBRequestToFriend.
        SdkInvoker.RegisterMethod("SendFacebookGameRequestToSelectedFriend", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                SendFBRequestToFriend();
            }
        });

        // Same "message" and "link" keys as the LINE link handler, but routed to VK.
        SdkInvoker.RegisterMethod("ShareToVKLink", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String message = args.getString("message");
                String link = args.getString("link");
                ShareToVKLink(message, link);
            }
        });

        // Adds "absolutePath" to the link keys; the file is read into bytes before the VK post is
        // built.
        SdkInvoker.RegisterMethod("ShareToVKImage", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String message = args.getString("message");
                String link = args.getString("link");
                String path = args.getString("absolutePath");
                ShareToVKImage(message, link, path);
            }
        });
    }

    /**
     * Unregisters exactly the fourteen names OnEntry registered, so adding a handler means adding
     * its name in both places.
     */
    @Override
    public void OnLeave() {
        SdkInvoker.UnregisterMethod("ShareToGChatIconTxt");
        SdkInvoker.UnregisterMethod("ShareToGChatLink");
        SdkInvoker.UnregisterMethod("ShareToGChatImage");
        SdkInvoker.UnregisterMethod("ShareToGChatLargeImage");
        SdkInvoker.UnregisterMethod("ShareToFBWallLink");
        SdkInvoker.UnregisterMethod("ShareToFBWallImage");
        SdkInvoker.UnregisterMethod("ShareToFBMessengerLink");
        SdkInvoker.UnregisterMethod("ShareToFBMessengerImage");
        SdkInvoker.UnregisterMethod("ShareToLINELink");
        SdkInvoker.UnregisterMethod("ShareToLINEImage");
        SdkInvoker.UnregisterMethod("SendGiftToGameFriends");
        SdkInvoker.UnregisterMethod("SendFacebookGameRequestToSelectedFriend");
        SdkInvoker.UnregisterMethod("ShareToVKLink");
        SdkInvoker.UnregisterMethod("ShareToVKImage");
    }

    /**
     * Reads the file into bytes and builds a GGTextShare with those bytes and the game id, then
     * sends it as a game message to the session. If the file is missing or empty,
     * ReadImageFromFile returns null, and that null is passed to the builder as the data.
     */
    public void ShareToGChatIconTxt(final int gameId, final String desc, final String mediaTag, final String title,
                                    String absolutePath) {

        try {
            byte[] data = ReadImageFromFile(absolutePath);
            GGTextShare.Builder builder = new GGTextShare.Builder(data, gameId)
                    .setDesc(desc)
                    .setMediaTag(mediaTag)
                    .setTitle(title);
            // The callback runs whenever the SDK invokes it. It copies source, flag and message as
            // they are and turns the status into a string, then sends the result as
            // "onShareToGChatIconTxt".
            GGPlatform.GGSendGameToSession(unityActivity, builder.build(), new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    // status is the only field passed through String.valueOf; for example, a
                    // status of 0 arrives in Unity as "0".
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToGChatIconTxt", list);
                }
            });
        } catch (Exception ex) {
            // Any exception from reading, building or sending ends here. Only a log line is
            // written, and no Unity message is sent for the failed request.
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * Uses the CHAT scene and GGPlatform.ShareCallback instead of GGPluginCallback.
     */
    public void ShareToGChatLink(String mediaTag, String messageExt, String messageAction,
                                 String thumbnailUrl, String title, String desc) {
        try {
            GGPlatform.GGSendLinkToSession(unityActivity, GG_SHARE_SCENE.CHAT, mediaTag, messageExt, messageAction,
                    thumbnailUrl, title, desc, new GGPlatform.ShareCallback() {
                        @Override
                        public void onPluginResult(ShareRet ret) {
                            // The ShareRet callback reports flag, platform and desc rather than
                            // source/flag/message/status, so the Unity listener for
                            // "onShareToGChatLink" must read different keys than the other share
                            // callbacks.
                            ArgsList list = new ArgsList();
                            list.put("flag", ret.flag);
                            list.put("platform", ret.platform);
                            list.put("desc", ret.desc);
                            UnityNotifier.SendMessage("onShareToGChatLink", list);
                        }
                    });
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * Loads the whole image into memory and wraps it in a GGPhotoShare for the CHAT scene, with an
     * empty message action.
     */
    public void ShareToGChatImage(String mediaTag, String messageExt, String absolutePath) {
        try {
            byte[] data = ReadImageFromFile(absolutePath);
            // Uses the same 100002 constant as ShareToGChatLargeImage; the two calls differ only
            // in passing bytes versus a path.
            GGPhotoShare.Builder builder = new GGPhotoShare.Builder(GG_SHARE_SCENE.CHAT, data,
                    100002)
                    .setMediaTag(mediaTag)
                    .setMessageAction("")
                    .setMessageExt(messageExt);
            GGPlatform.GGSendMediaToSession(unityActivity, builder.build(), new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToGChatImage", list);
                }
            });
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * Hands the file path to the builder instead of bytes. No copy of the image is held here, and
     * the missing-file and empty-file checks of ReadImageFromFile are skipped.
     */
    public void ShareToGChatLargeImage(String mediaTag, String messageExt, String absolutePath) {
        try {
            GGPhotoShare.Builder builder = new GGPhotoShare.Builder(GG_SHARE_SCENE.CHAT,
                    absolutePath, 100002).setMediaTag(mediaTag)
                    .setMessageAction("")
                    .setMessageExt(messageExt);
            GGPlatform.GGSendMediaToSession(unityActivity, builder.build(), new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToGChatLargeImage", list);
                }
            });
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * Builds a five-argument FBPostItem whose last field carries the media URL and sends it with
     * GGSendLinkToFacebook.
     */
    public void ShareToFBWallLink(String caption, String title, String desc, String messageAction, String messageExt) {
        try {
            FBPostItem fbPostItem = new FBPostItem(caption, title, desc, messageAction,
                    messageExt);
            GGPlatform.GGSendLinkToFacebook(unityActivity, fbPostItem, new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToFBWallLink", list);
                }
            });
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * Uses the four-argument FBPostItem constructor and then attaches the image bytes through the
     * public data field. The post is sent with GGShareToFacebook rather than the link call.
     */
    public void ShareToFBWallImage(String caption, String title, String desc, String messageAction,
                                   String absolutePath) {
        try {
            FBPostItem fbPostItem = new FBPostItem(caption, title, desc, messageAction);
            byte[] data = ReadImageFromFile(absolutePath);
            // Assigned after construction, so a null from ReadImageFromFile leaves data null on
            // the item that is sent.
            fbPostItem.data = data;
            GGPlatform.GGShareToFacebook(unityActivity, fbPostItem, new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToFBWallImage", list);
                }
            });
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * No post item is built; the four strings go straight to GGSendMessageToFacebook together with
     * the result callback.
     */
    public void ShareToFBMessengerLink(String title, String desc, String url, String image) {
        try {
            GGPlatform.GGSendMessageToFacebook(unityActivity, title, desc, url, image,
                    new GGPluginCallback<PluginResult>() {
                        @Override
                        public void onPluginResult(PluginResult result) {
                            ArgsList list = new ArgsList();
                            list.put("source", result.source);
                            list.put("flag", result.flag);
                            list.put("message", result.message);
                            list.put("status", String.valueOf(result.status));
                            UnityNotifier.SendMessage("onShareToFBMessengerLink", list);
                        }
                    });
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * Reads the image into bytes and sends them to Messenger, reporting through the same
     * four-field result as the other plugin callbacks.
     */
    public void ShareToFBMessengerImage(String absolutePath) {
        try {
            byte[] data = ReadImageFromFile(absolutePath);
            GGPlatform.GGSendImageToFBMessenger(unityActivity, data, new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToFBMessengerImage", list);
                }
            });
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    public void ShareToLINELink(String message, String link) {
        try {
            // TEXT_LINK type with message and link set; no image field is populated.
            LinePostItem linePostItem =
                    new LinePostItem.Builder(LinePostItem.PostType.TEXT_LINK)
                            .message(message).link(link).build();
            GGPlatform.GGShareToLine(unityActivity, linePostItem, new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToLINELink", list);
                }
            });
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    public void ShareToLINEImage(String absolutePath) {
        try {
            // IMAGE type with only the path set, so the LINE post carries no message text and the
            // file is not read in this class.
            LinePostItem linePostItem =
                    new LinePostItem.Builder(LinePostItem.PostType.IMAGE)
                            .imagePath(absolutePath).build();
            GGPlatform.GGShareToLine(unityActivity, linePostItem, new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToLINEImage", list);
                }
            });
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * Opens the in-game friend list with request code 1. No result is sent to Unity here, because
     * whatever happens next is left to FriendListActivity.
     */
    public void SendGiftToGameFriends() {
        try {
            FriendListActivity.startFriendListActivity(unityActivity, FriendListActivity.FriendsType.IN_GAME_FRIENDS,
                    1);
        } catch (Exception ex) {
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * Opens the same friend list as the gift flow, but with request code 2, and only when the
     * current login session's provider is FACEBOOK. For any other provider the call does nothing,
     * and nothing is logged.
     */
    public void SendFBRequestToFriend() {
        try {
            //only for facebook
            if (GGLoginSession.SessionProvider.FACEBOOK == GGLoginSession.getCurrentSession().getSessionProvider()) {
                FriendListActivity.startFriendListActivity(unityActivity,
                        FriendListActivity.FriendsType.IN_GAME_FRIENDS, 2);
            }
        } catch (Exception ex) {
            // A null current session would surface here as an exception and be logged, rather than
            // opening the friend list.
            SdkInvoker.LogError(ex.toString());
        }
    }

    /**
     * Builds a VK post from the message and link only; the imageless counterpart of
     * ShareToVKImage.
     */
    public void ShareToVKLink(String message,String link){
        try {
            VKPostItem vkPostItem = new VKPostItem.Builder()
                    .message(message)
                    .link(link)
                    .build();
            GGPlatform.GGShareToVk(unityActivity, vkPostItem, new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToVKLink", list);
                }
            });
        }catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * The file is read before the builder runs, so a missing file gives imageData null while
     * message and link are still set.
     */
    public void ShareToVKImage(String message,String link,String absolutePath){
        try {
            byte[] imageData = ReadImageFromFile(absolutePath);
            VKPostItem vkPostItem = new VKPostItem.Builder()
                    .message(message)
                    .link(link)
                    .imageData(imageData)
                    .build();
            GGPlatform.GGShareToVk(unityActivity, vkPostItem, new GGPluginCallback<PluginResult>() {
                @Override
                public void onPluginResult(PluginResult result) {
                    ArgsList list = new ArgsList();
                    list.put("source", result.source);
                    list.put("flag", result.flag);
                    list.put("message", result.message);
                    list.put("status", String.valueOf(result.status));
                    UnityNotifier.SendMessage("onShareToVKImage", list);
                }
            });
        }catch (Exception e){
            SdkInvoker.LogError(e.toString());
        }
    }

    /**
     * Returns the whole file as a byte array, or null when the file does not exist or is empty.
     * The caller gets no exception from this method, because every IOException is caught and
     * logged.
     */
    private byte[] ReadImageFromFile(String absolutePath) {

        File file = new File(absolutePath);
        // Checked before opening a stream, so a missing path returns null with a debug log instead
        // of going through the FileNotFoundException branch.
        if (!file.exists()) {
            SdkInvoker.LogDebug("ReadImageFromFile File doesn't exist!");
            return null;
        }

        FileInputStream fileInput = null;
        byte[] data = null;
        try {
            fileInput = new FileInputStream(file);
            // The size comes from the stream's channel, the file length on disk; a zero-length
            // file takes this branch.
            if (fileInput.getChannel().size() == 0) {
                SdkInvoker.LogDebug("ReadImageFromFile The FileInputStream has no content!");
                // Closed here because the early return skips the shared close block further down.
                fileInput.close();
                return null;
            } else {
                // On a fresh file stream, available() gives the bytes left to read; for example, a
                // 2048-byte image gets a 2048-byte buffer, which a single read call fills.
                data = new byte[fileInput.available()];
                fileInput.read(data);
            }
        } catch (FileNotFoundException ex) {
            SdkInvoker.LogError(ex.toString());
        } catch (IOException ex) {
            SdkInvoker.LogError(ex.toString());
        }
        // Runs after both the success path and the caught exceptions. A close failure is only
        // logged, and the data already read is still returned.
        try {
            if (fileInput != null) {
                fileInput.close();
            }
        } catch (IOException ex) {
            SdkInvoker.LogError(ex.toString());
        }

        return data;
    }

    /**
     * Scene codes for the chat share calls. Fields in an interface are implicitly public static
     * final, so GG_SHARE_SCENE.CHAT is a compile-time constant 0.
     */
    public interface GG_SHARE_SCENE {
        public int CHAT = 0;
        public int BUZZ = 1;
    }
}
