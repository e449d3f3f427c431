/*
 * Shows a list of friends of one type, in-game or platform, chosen by an intent extra that
 * startFriendListActivity sets along with a send mode. onCreate asks GGPlatform for that type's
 * friend groups. For each group, loadFriendsInfo makes a second request for the profiles of the
 * group's open IDs. Each profile reply is joined with the group's ID entries into FriendInfo rows
 * and appended to mFriendInfoList, and the full list is handed to FriendListAdapter, which also
 * holds the send mode for its row clicks.
 */
package com.lorvelia.sdk.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.data.DataModel;
import com.lorvelia.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FriendListActivity extends AppCompatActivity {

    /**
     * Values for the send-mode extra; FriendListAdapter compares against them to choose which send
     * call a row's click makes.
     */
    public static final int SEND_BY_OPEN_ID = 1;
    public static final int SEND_BY_UID = 2;
    private static final String EXTRA_SEND_BY = "extra_send_by";

    public enum FriendsType {
        IN_GAME_FRIENDS,
        PLATFORM_FRIENDS,
    }

    private static final String EXTRA_FRIEND_TYPE = "extra_friend_type";

    private FriendListAdapter mFriendListAdapter;
    /**
     * Rows from every group answered so far; it only grows, and the adapter gets the whole of it
     * after each reply.
     */
    private final List<FriendListAdapter.FriendInfo> mFriendInfoList = new ArrayList<>();
    private ListView mUserInfoListView;
    private TextView mTitleText;
    private FriendsType mFriendType;
    private int mSendBy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_user_list);

        mTitleText = findViewById(R.id.titleText);

        // A missing extra gives null, which matches neither branch below, so no title is set,
        // nothing loads and the list stays empty.
        mFriendType = (FriendsType)getIntent().getSerializableExtra(EXTRA_FRIEND_TYPE);
        // Without the extra the send mode falls back to SEND_BY_OPEN_ID.
        mSendBy = getIntent().getIntExtra(EXTRA_SEND_BY, SEND_BY_OPEN_ID);

        mUserInfoListView = findViewById(R.id.userListView);
        mFriendListAdapter = new FriendListAdapter(this, mSendBy);
        mUserInfoListView.setAdapter(mFriendListAdapter);

        if (mFriendType == FriendsType.IN_GAME_FRIENDS) {
            mTitleText.setText("In Game Friends");
            GGPlatform.GGLoadAppFriendGroups(this, new GGPlatform.FriendGroupListCallback() {
                @Override
                public void onPluginResult(DataModel.FriendGroupsRet friendGroupsRet) {
                    if (friendGroupsRet != null && friendGroupsRet.groups != null) {
                        // Each group triggers its own request. Each reply adds its rows to
                        // those of the groups answered before it.
                        for (DataModel.FriendGroup group : friendGroupsRet.groups) {
                            loadFriendsInfo(group);
                        }
                    }
                }
            });


        }
        else if (mFriendType == FriendsType.PLATFORM_FRIENDS) {
            mTitleText.setText("Platform Friends");
            GGPlatform.GGLoadFriendGroups(this, new GGPlatform.FriendGroupListCallback() {
                @Override
                public void onPluginResult(DataModel.FriendGroupsRet friendGroupsRet) {
                    if (friendGroupsRet != null && friendGroupsRet.groups != null) {
                        for (DataModel.FriendGroup group : friendGroupsRet.groups) {
                            loadFriendsInfo(group);
                        }
                    }
                }
            });
        }

    }

    /**
     * Builds the rows for one group: the request carries the group's open IDs as strings, and the
     * profiles in the reply are matched back to the ID entries by open ID.
     */
    private void loadFriendsInfo(final DataModel.FriendGroup friendGroup) {
        final Vector<DataModel.FriendIdInfo> idInfoList = friendGroup.idInfoList;

        List<String> openIds = new ArrayList<>(idInfoList.size());
        for (DataModel.FriendIdInfo idInfo : idInfoList) {
            openIds.add(String.valueOf(idInfo.openId));
        }
        GGPlatform.GGLoadGroupFriendsInfo(this, openIds, new GGPlatform.GroupFriendInfoCallback() {
            @Override
            public void onPluginResult(DataModel.GroupFriendsInfoRet groupFriendsInfoRet) {
                // A null or empty info list adds no rows for this group, even though its IDs are
                // known.
                if (groupFriendsInfoRet.info!= null && groupFriendsInfoRet.info.size() > 0) {
                    Map<String, DataModel.GroupUserInfo> infoMap = new HashMap<>(groupFriendsInfoRet.info.size());
                    for (DataModel.GroupUserInfo info : groupFriendsInfoRet.info) {
                        // If two profiles share an openID, the later one replaces the earlier in
                        // the map.
                        infoMap.put(info.openID, info);
                    }
                    // One row per ID entry, in the group's order; an entry with no matching
                    // profile still gets a row, with only platform, uid and openId set.
                    List<FriendListAdapter.FriendInfo> friendInfoList = new ArrayList<>(idInfoList.size());
                    for (DataModel.FriendIdInfo idInfo : idInfoList) {
                        FriendListAdapter.FriendInfo friendInfo = new FriendListAdapter.FriendInfo();
                        friendInfo.platform = friendGroup.platform;
                        friendInfo.uid = idInfo.uid;
                        friendInfo.openId = idInfo.openId;
                        DataModel.GroupUserInfo userInfo = infoMap.get(idInfo.openId);
                        if (userInfo != null) {
                            friendInfo.nickName = userInfo.nickName;
                            friendInfo.iconUrl = userInfo.iconURL;
                            friendInfo.gender = userInfo.gender;
                        }
                        friendInfoList.add(friendInfo);
                    }
                    // The adapter is given the accumulated list, not just this group's rows,
                    // because setFriendListData clears its own copy before adding; groups of 3 and
                    // then 2 friends give it 3 rows, then 5.
                    mFriendInfoList.addAll(friendInfoList);
                    mFriendListAdapter.setFriendListData(mFriendInfoList, mFriendType);
                }
            }
        });
    }


    /**
     * sendBy should be SEND_BY_OPEN_ID or SEND_BY_UID; any other value makes row clicks in the
     * adapter do nothing.
     */
    public static void startFriendListActivity(Context context, FriendsType friendsType, int sendBy) {
        Intent intent = new Intent(context, FriendListActivity.class);
        intent.putExtra(EXTRA_FRIEND_TYPE, friendsType);
        intent.putExtra(EXTRA_SEND_BY, sendBy);
        context.startActivity(intent);
    }
}
