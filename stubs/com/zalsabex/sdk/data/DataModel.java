// Stand-in for the sign-in and platform SDK's result types (sign-in service, not served here):
// user info and friend answers. Plain public fields; tests fill friend groups and profiles into
// GGPlatform's lists.
package com.zalsabex.sdk.data;

import java.util.List;
import java.util.Vector;

public class DataModel {
    public static class UserInfo {
        public String openID = "";
        public String nickName = "";
        public String iconURL = "";
        public int gender;
    }

    /** flag is an SDKConstants.ERROR_* code; platform is the session provider's value. */
    public static class UserInfoRet {
        public int flag;
        public int platform;
        public UserInfo userInfo;
    }

    public static class FriendIdInfo {
        public String openId;
        public long uid;
    }

    public static class FriendGroup {
        public int platform;
        public Vector<FriendIdInfo> idInfoList = new Vector<FriendIdInfo>();
    }

    public static class FriendGroupsRet {
        public List<FriendGroup> groups;
    }

    public static class GroupUserInfo {
        public String openID;
        public String nickName;
        public String iconURL;
        public int gender;
    }

    public static class GroupFriendsInfoRet {
        public List<GroupUserInfo> info;
    }
}
