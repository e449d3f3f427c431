/*
 * Binds FriendInfo rows to list items and, for in-game friends, gives each row a clickable second
 * icon that sends a request to that one friend. The adapter keeps its own copy of the rows, which
 * setFriendListData replaces in full while also setting the friend type that getView branches on.
 * The send mode is fixed at construction and chooses between a send by open ID and a game request
 * by uid. Each send result is packed into an ArgsList and passed to UnityNotifier.SendMessage
 * under a name that tells which send produced it.
 */
package com.lorvelia.sdk.Activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.plugin.GGPluginCallback;
import com.zalsabex.sdk.plugin.PluginResult;
import com.lorvelia.sdk.R;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.UnityNotifier;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapter extends BaseAdapter {
        /**
         * Data for one row: platform, uid and openId come from the group's ID entry, and the rest
         * from the matched profile, so they may be null or zero.
         */
        public static class FriendInfo {
                public String nickName;
                public int gender;
                public String iconUrl;
                public int platform;
                public long uid;
                public String openId;
        }

        private final Activity mActivity;
        /**
         * The adapter's own copy of the rows; the list passed to setFriendListData is copied in,
         * not kept, so later changes to that list show only after another call.
         */
        private final List<FriendInfo> mData;
        private final int mSendBy;
        /**
         * Null until the first setFriendListData call; getView is not reached before then because
         * the count is zero.
         */
        private FriendListActivity.FriendsType mFriendsType;

        public FriendListAdapter(Activity activity, int sendBy) {
            mActivity = activity;
            mData = new ArrayList<FriendInfo>();
            mSendBy = sendBy;
        }

        /**
         * A null list leaves the adapter empty; notifyDataSetChanged makes the ListView rebind its
         * visible rows.
         */
        public void setFriendListData(List<FriendInfo> friendListData, FriendListActivity.FriendsType friendsType) {
            mData.clear();
            if (friendListData != null) {
                mData.addAll(friendListData);
            }

            mFriendsType = friendsType;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so an ID does not follow its friend when the list is
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            UserInfoHolder holder;
            // Holder pattern: a new item is inflated and its child views looked up once, then
            // stored as the tag so that recycled views skip findViewById.
            if (convertView == null) {
                holder = new UserInfoHolder();
                view = LayoutInflater.from(mActivity).inflate(R.layout.layout_user_list_item, null);
                holder.mNameText = view.findViewById(R.id.nameText);
                holder.mIconView = view.findViewById(R.id.iconView);
                holder.mGenderText = view.findViewById(R.id.genderText);
                holder.mSecondIcon = view.findViewById(R.id.secondIconView);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (UserInfoHolder) view.getTag();
            }

            final FriendInfo info = (FriendInfo) getItem(position);

            holder.mNameText.setText(info.nickName);
            // Gender is shown as its raw number.
            holder.mGenderText.setText("genderId: " + info.gender);
            // Picasso loads the icon in the background and shows the default icon until it
            // arrives; binding into a recycled ImageView replaces any earlier request for it.
            Picasso.with(mActivity)
                    .load(info.iconUrl)
                    .placeholder(R.drawable.msdk_default_icon)
                    .into(holder.mIconView);

            if (mFriendsType == FriendListActivity.FriendsType.IN_GAME_FRIENDS) {
                holder.mSecondIcon.setVisibility(View.VISIBLE);
                holder.mSecondIcon.setImageResource(R.drawable.sample_icon);

                // The listener is set again on every bind, so a recycled view always sends to the
                // friend now bound to it, captured in info.
                holder.mSecondIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> openIds = new ArrayList<>();
                        openIds.add(info.openId);

                        // Open-ID mode sends to game friends with a title and message stamped with
                        // the current time, and forwards the result as onSendGiftToGameFriends.
                        if (mSendBy == FriendListActivity.SEND_BY_OPEN_ID) {
                            // using GG API:
                            GGPlatform.GGSendToGameFriends(mActivity,
                                    "Hello " + Helper.getTimeNow(), "Yes " + Helper.getTimeNow(),
                                    "https://cdn.example/gop/app/test/0000/100/002/point.png",
                                    null, "YOUR_FACEBOOK_APP_ID",
                                    openIds, new GGPluginCallback<PluginResult>() {
                                        @Override
                                        public void onPluginResult(PluginResult ret) {
                                            ArgsList resultMap = new ArgsList();
                                            resultMap.put("source", ret.source);
                                            resultMap.put("flag", ret.flag);
                                            resultMap.put("message", ret.message);

                                            // For this source the message is parsed as JSON and
                                            // replaces the string put above; if parsing fails, the
                                            // string stays.
                                            if (ret.source.equals("facebook.request.me")) {
                                                try {
                                                    resultMap.put("message", new JSONObject(ret.message));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            resultMap.put("status", String.valueOf(ret.status));
                                            UnityNotifier.SendMessage("onSendGiftToGameFriends", resultMap);
                                        }
                                    });
                        }
                        else if (mSendBy == FriendListActivity.SEND_BY_UID) {
                            // UID mode acts only on rows whose platform equals the FACEBOOK
                            // session provider value; a click on a row from another platform sends
                            // nothing.
                            if (info.platform == GGLoginSession.SessionProvider.FACEBOOK.getValue()) {
                                GGPlatform.GGSendGameRequestToFacebookUser(mActivity,
                                        info.uid, "Hello " + Helper.getTimeNow(), "Come play with me!", null,
                                        new GGPluginCallback<PluginResult>() {
                                            @Override
                                            public void onPluginResult(PluginResult ret) {
                                                ArgsList resultMap = new ArgsList();
                                                resultMap.put("source", ret.source);
                                                resultMap.put("status", String.valueOf(ret.status));
                                                resultMap.put("flag", ret.flag);
                                                resultMap.put("message", ret.message);
                                                UnityNotifier.SendMessage("onSendFacebookGameRequestToSelectedFriend", resultMap);
                                            }
                                        });
                            }
                        }
                    }
                });
            }
            else if (mFriendsType == FriendListActivity.FriendsType.PLATFORM_FRIENDS) {
                // Platform friends get no send action; INVISIBLE keeps the icon's space, so these
                // rows keep the same layout as in-game rows.
                holder.mSecondIcon.setVisibility(View.INVISIBLE);
            }

            return view;
        }



        class UserInfoHolder {
            TextView mNameText;
            ImageView mIconView;
            TextView mGenderText;
            ImageView mSecondIcon;
        }

}
