/*
 * Sends every share call listed in SHARES through SdkInvoker and checks that each answers Unity
 * under "on" plus its name. With nothing to share the answer is flag 4, "nothing to send"; with
 * the needed value present it is flag 3, naming the provider package as not installed. Which
 * fields the answer carries depends on whether the row has an answer source. After finish, the
 * same calls send no further messages. A second test reads files through ShareSystem's private
 * ReadImageFromFile by reflection.
 */
package com.lorvelia.sdk.system;

import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.SdkInvoker;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ShareSystemTest extends Host {
    // name, the key whose value the platform needs, provider, answer source
    private static final String[][] SHARES = {
            {"ShareToGChatIconTxt", "absolutePath", "garena", "garena.share.text"},
            {"ShareToGChatLink", "url", "garena", null},
            {"ShareToGChatImage", "absolutePath", "garena", "garena.share.image"},
            {"ShareToGChatLargeImage", "absolutePath", "garena", "garena.share.image"},
            {"ShareToFBWallLink", "link", "facebook", "facebook.share.link"},
            {"ShareToFBWallImage", "absolutePath", "facebook", "facebook.share.image"},
            {"ShareToFBMessengerLink", "contentUrl", "facebook", "facebook.message.link"},
            {"ShareToFBMessengerImage", "absolutePath", "facebook", "facebook.message.image"},
            {"ShareToLINELink", "message", "line", "line.share"},
            {"ShareToLINEImage", "absolutePath", "line", "line.share"},
            {"ShareToVKLink", "link", "vk", "vk.share"},
            {"ShareToVKImage", "absolutePath", "vk", "vk.share"},
    };

    /**
     * Writes the bytes into the app's files directory and returns the file, so paths handed to the
     * SDK point at real content.
     */
    private File file(String name, byte[] data) throws Exception {
        File f = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    @Test
    public void shareNamesReachThePlatformAndAnswerUnity() throws Exception {
        String image = file("shot.png", new byte[]{1, 2, 3}).getPath();
        String missing = new File(app.getFilesDir(), "none.png").getPath();
        start();
        for (String[] s : SHARES) {
            // none carries gameid and a path to a file never written; some copies it and sets the
            // row's key, to the real image for absolutePath rows (replacing the missing path) and
            // to x otherwise.
            JSONObject none = new JSONObject().put("gameid", "7").put("absolutePath", missing);
            JSONObject some = new JSONObject(none.toString()).put(s[1], s[1].equals("absolutePath") ? image : "x");
            for (JSONObject json : new JSONObject[]{none, some}) {
                SdkInvoker.InvokeObjectArgs(s[0], json.toString());
                settle();
                JSONObject answer = last("on" + s[0]);
                String message = json == none ? "nothing to send" : "com.zalsabex.provider." + s[2] + " is not installed";
                // The share name is the assertion message, so a failing row names itself.
                assertEquals(s[0], json == none ? 4 : 3, answer.getInt("flag"));
                // Rows without a source answer with desc and platform 1, the others with message,
                // source and status "-1".
                if (s[3] == null) {
                    assertEquals(message, answer.getString("desc"));
                    assertEquals(1, answer.getInt("platform"));
                } else {
                    assertEquals(message, answer.getString("message"));
                    assertEquals(s[3], answer.getString("source"));
                    assertEquals("-1", answer.getString("status"));
                }
            }
        }
        // Messages are counted before finish; after it, one call per row with the real image must
        // add none.
        int count = UnityPlayer.messages.size();
        finish();
        for (String[] s : SHARES)
            SdkInvoker.InvokeObjectArgs(s[0], new JSONObject().put("gameid", "7").put(s[1], image).toString());
        settle();
        assertEquals(count, UnityPlayer.messages.size());
    }

    @Test
    public void readImageFromFileGivesTheWholeFileOrNull() throws Exception {
        Method read = ShareSystem.class.getDeclaredMethod("ReadImageFromFile", String.class);
        read.setAccessible(true);
        ShareSystem share = new ShareSystem();
        // 200000 bytes filled with i cast to byte, a pattern repeating every 256 bytes, so a
        // shifted or truncated read would not match.
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        assertArrayEquals(data, (byte[]) read.invoke(share, file("big.png", data).getPath()));
        // An empty file and a missing file both give null, not an empty array.
        assertNull(read.invoke(share, file("empty.png", new byte[0]).getPath()));
        assertNull(read.invoke(share, new File(app.getFilesDir(), "none.png").getPath()));
    }
}
