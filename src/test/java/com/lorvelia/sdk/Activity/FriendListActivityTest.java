/*
 * Tests the in-game friend list that the gift and game-request bridge calls open. open invokes a
 * bridge name, checks the intent that call started (or, for sendBy 0, that none was started),
 * builds FriendListActivity from that intent and returns its list adapter. click taps a row's
 * second icon and settles, after which the message that row sent to Unity is read with last or
 * sent. Friend groups and profiles live in static GGPlatform lists, which are filled before start
 * and emptied after each test.
 */
package com.lorvelia.sdk.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.R;
import com.lorvelia.sdk.SdkInvoker;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.data.DataModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest extends Host {
    /**
     * The method names under which the list's sends reach Unity, as read by last and sent.
     */
    private static final String GIFT = "onSendGiftToGameFriends";
    private static final String REQUEST = "onSendFacebookGameRequestToSelectedFriend";

    /**
     * GGPlatform's lists are static, so friends added in one test would otherwise still be there
     * in the next test run in the same process.
     */
    @After
    public void clearFriends() {
        GGPlatform.appFriendGroups.clear();
        GGPlatform.platformFriendGroups.clear();
        GGPlatform.friendProfiles.clear();
    }

    /**
     * Builds an adapter row directly, for tests that skip the bridge; a uid of 0 is used below for
     * a friend that has no uid.
     */
    private static FriendListAdapter.FriendInfo friend(int platform, long uid, String openId) {
        FriendListAdapter.FriendInfo f = new FriendListAdapter.FriendInfo();
        f.platform = platform;
        f.uid = uid;
        f.openId = openId;
        return f;
    }

    /**
     * Adds a profile to GGPlatform's static list; it carries the name, gender and icon URL for a
     * friend with the same openId.
     */
    private static void profile(String openId, String name, int gender, String icon) {
        DataModel.GroupUserInfo p = new DataModel.GroupUserInfo();
        p.openID = openId;
        p.nickName = name;
        p.gender = gender;
        p.iconURL = icon;
        GGPlatform.friendProfiles.add(p);
    }

    /** Calls name through the bridge and opens the friend list it started (null when none). */
    private ListAdapter open(String name, int sendBy) {
        // Drops intents left over from start, so that getNextStartedActivity sees only what this
        // call started.
        shadowOf(activity).clearNextStartedActivities();
        SdkInvoker.InvokeObjectArgs(name, "{}");
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A sendBy of 0 means the caller expects this call to open no list, as after a guest
        // login.
        if (sendBy == 0) {
            assertNull(next);
            return null;
        }
        assertEquals(FriendListActivity.class.getName(), next.getComponent().getClassName());
        // The extra tells the list whether a row sends by openId or by uid, and it must equal the
        // mode the caller expects.
        assertEquals(sendBy, next.getIntExtra("extra_send_by", 0));
        // setup runs create, start and resume, so the list is already filled when the adapter is
        // read.
        FriendListActivity screen = Robolectric.buildActivity(FriendListActivity.class, next).setup().get();
        settle();
        assertEquals("In Game Friends", ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
        return ((ListView) screen.findViewById(R.id.userListView)).getAdapter();
    }

    /**
     * getView with a null convertView inflates a fresh row; secondIconView is the row's send
     * button, and settle lets the send reach Unity before the caller reads it.
     */
    private static View click(ListAdapter adapter, int row) {
        View view = adapter.getView(row, null, null);
        view.findViewById(R.id.secondIconView).performClick();
        settle();
        return view;
    }

    @Test
    public void giftAndFacebookRequestOpenTheInGameFriendList() throws Exception {
        // Two groups: one on platform 3 with two ids, and a second holding only o3, whose platform
        // and uid are left unset.
        DataModel.FriendGroup group = new DataModel.FriendGroup();
        group.platform = 3;
        for (String[] id : new String[][]{{"o1", "11"}, {"o2", "12"}}) {
            DataModel.FriendIdInfo info = new DataModel.FriendIdInfo();
            info.openId = id[0];
            info.uid = Long.parseLong(id[1]);
            group.idInfoList.add(info);
        }
        GGPlatform.appFriendGroups.add(group);
        DataModel.FriendGroup other = new DataModel.FriendGroup();
        DataModel.FriendIdInfo cy = new DataModel.FriendIdInfo();
        cy.openId = "o3";
        other.idInfoList.add(cy);
        GGPlatform.appFriendGroups.add(other);
        profile("o1", "Ann", 1, "http://cdn.example/ann.png");
        profile("o2", "Bob", 2, null);
        profile("o3", "Cy", 1, null);
        // Storage is granted and the game activity started the same way as in the other tests.
        grantStorage();
        start();

        // every group's friends are listed, not just the last group's
        ListAdapter rows = open("SendGiftToGameFriends", FriendListActivity.SEND_BY_OPEN_ID);
        // Three rows show that the groups are joined in the order they were added: o1 and o2 from
        // the first group, then o3 from the second.
        assertEquals(3, rows.getCount());
        assertEquals("Cy", ((TextView) rows.getView(2, null, null).findViewById(R.id.nameText)).getText().toString());
        for (int i = 0; i < 2; i++) {
            View row = rows.getView(i, null, null);
            assertEquals(i == 0 ? "Ann" : "Bob", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
            // Gender is shown as raw text, "genderId: " plus the number; Ann has 1 and Bob 2, so
            // the row index plus one matches.
            assertEquals("genderId: " + (i + 1), ((TextView) row.findViewById(R.id.genderText)).getText().toString());
            // Both rows show the default icon, even Ann's, whose profile has an icon URL.
            assertEquals(R.drawable.msdk_default_icon,
                    shadowOf(((ImageView) row.findViewById(R.id.iconView)).getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, row.findViewById(R.id.secondIconView).getVisibility());
        }
        // Tapping Ann's row sends the gift; the assertions pin the source, flag 3 and status "-1"
        // of the onSendGiftToGameFriends message.
        click(rows, 0);
        JSONObject gift = last(GIFT);
        assertEquals("facebook.request.friends", gift.getString("source"));
        assertEquals(3, gift.getInt("flag"));
        assertEquals("-1", gift.getString("status"));

        // After a guest login the game-request call opens no list; after LoginToFacebook it opens
        // one that sends by uid.
        SdkInvoker.InvokeObjectArgs("LoginToGuest", "{}");
        settle();
        open("SendFacebookGameRequestToSelectedFriend", 0);
        SdkInvoker.InvokeObjectArgs("LoginToFacebook", "{}");
        settle();
        // Row 1 is Bob, uid 12.
        click(open("SendFacebookGameRequestToSelectedFriend", FriendListActivity.SEND_BY_UID), 1);
        JSONObject request = last(REQUEST);
        assertEquals("facebook.request.user", request.getString("source"));
        assertEquals(3, request.getInt("flag"));
    }

    @Test
    public void secondIconFollowsFriendTypeAndSendMode() throws Exception {
        // The list screen is built with no intent, and adapters are driven directly so that send
        // mode and friend type are set by hand.
        FriendListActivity host = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        FriendListAdapter byUid = new FriendListAdapter(host, FriendListActivity.SEND_BY_UID);
        // Rows: platform 3 with uid 11, platform 3 with uid 0, and platform 1 with uid 12.
        byUid.setFriendListData(Arrays.asList(friend(3, 11, "o1"), friend(3, 0, "o2"), friend(1, 12, "o3")),
                FriendListActivity.FriendsType.IN_GAME_FRIENDS);
        click(byUid, 0);
        assertEquals(3, last(REQUEST).getInt("flag"));
        // For uid 0 a request message is still sent, but it carries "nothing to send".
        click(byUid, 1);
        assertEquals("nothing to send", last(REQUEST).getString("message"));
        // Row 2 on platform 1 sends nothing: the count stays at the two messages from rows 0 and
        // 1.
        click(byUid, 2);
        assertEquals(2, sent(REQUEST).size());

        // Mode 0 matches neither send constant, so a click sends neither a request nor a gift.
        FriendListAdapter unknownMode = new FriendListAdapter(host, 0);
        unknownMode.setFriendListData(Arrays.asList(friend(3, 11, "o1")), FriendListActivity.FriendsType.IN_GAME_FRIENDS);
        View row = click(unknownMode, 0);
        assertEquals(2, sent(REQUEST).size());
        assertTrue(sent(GIFT).isEmpty());

        // For platform friends the same view passed as convertView is reused, and the send icon is
        // INVISIBLE, so it keeps its space in the row.
        unknownMode.setFriendListData(Arrays.asList(friend(3, 11, "o1")), FriendListActivity.FriendsType.PLATFORM_FRIENDS);
        assertSame(row, unknownMode.getView(0, row, null));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.secondIconView).getVisibility());
    }
}
