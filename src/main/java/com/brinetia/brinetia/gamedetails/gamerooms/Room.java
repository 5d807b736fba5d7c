/*
 * Holds one chat room's details parsed from a server JSON object. When the object is null, the
 * field initialisers stay: empty strings, STATE_VIEWER and zeros. The state and eligibility codes
 * decide the local user's role. canSubscribe, canHaveRequests and getLocalChatRoomUser all read
 * them, and getLocalChatRoomUser builds a ChatRoomUser subclass filled from the local user and the
 * game level. getFilteredRooms and equalsDetails work on GameRoom, the subclass this class casts
 * itself to when no pid is given.
 */
package com.brinetia.brinetia.gamedetails.gamerooms;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinetia.common.pagination.PaginatedItem;
import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.brinetia.game.Game;
import com.brinetia.brinetia.game.GameManager;
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.ChatRoomUser;
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.CreatorRoomUser;
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.MemberRoomUser;
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.RequesterRoomUser;
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.ViewerRoomUser;
import com.brinetia.brinetia.user.FollowingAndBlockManager;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of a chat room as the server sends them ("cid", "title", "emoji", "color",
 * "short_desc", "long_desc", "privacy", "uid" of the creator, the local user's "state" and
 * "eligibility", counts, timestamps and the pending-requests flag). GameRoom adds the game part.
 */
public class Room extends PaginatedItem {
    /** state: the local user only watches the room, is a member, or created it. */
    public static final int STATE_VIEWER = 1;
    public static final int STATE_MEMBER = 2;
    /**
     * Creator is tested before member in getLocalChatRoomUser, and both count as membership in
     * canSubscribe.
     */
    public static final int STATE_CREATOR = 3;

    /** userEligibility: may request to join, request pending, may join, already in the room. */
    public static final int ELIGIBILITY_REQUEST = 1;
    /**
     * Only ELIGIBILITY_PENDING changes the role getLocalChatRoomUser gives a non-member; every
     * other value yields a viewer.
     */
    public static final int ELIGIBILITY_PENDING = 2;
    public static final int ELIGIBILITY_JOIN = 3;
    public static final int ELIGIBILITY_IN = 4;

    /**
     * isPrivate tests for PRIVACY_PRIVATE alone, so any other value counts as not private,
     * including the -1 a fresh wizard room holds.
     */
    public static final int PRIVACY_OPEN = 0;
    public static final int PRIVACY_PRIVATE = 1;

    private String roomId = "";
    private String title = "";
    private String emoji = "";
    private String shortDescription = "";
    private String longDescription = "";
    /**
     * Compared as a plain int by equalsDetails, so two rooms match only on the exact same value.
     */
    private int color;
    private int privacy;
    private String creatorUid = "";
    /**
     * A room built from null data stays a viewer. Parsed data falls back to this same value when
     * "state" is absent.
     */
    private int state = STATE_VIEWER;
    /**
     * The default 0 matches none of the ELIGIBILITY constants, so such a room resolves to a viewer
     * unless its state says otherwise.
     */
    private int userEligibility;
    private int memberCount;
    private int onlineCount;
    private int unreadMessages;
    /**
     * Parsed from "gts". The rooms manager takes the smallest timeStamp among joined rooms as the
     * start of the next page.
     */
    private long timeStamp;
    private long userTimeStamp;
    private boolean request;

    /**
     * With null data the constructor returns at once, leaving every field at its initialiser.
     */
    public Room(@Nullable JSONObject data) {
        if (data == null) return;
        roomId = JSONParser.parseJSONString(data, "cid");
        title = JSONParser.parseJSONString(data, "title");
        emoji = JSONParser.parseJSONString(data, "emoji");
        shortDescription = JSONParser.parseJSONString(data, "short_desc");
        longDescription = JSONParser.parseJSONString(data, "long_desc");
        color = JSONParser.parseJSONInteger(data, "color");
        privacy = JSONParser.parseJSONInteger(data, "privacy");
        creatorUid = JSONParser.parseJSONString(data, "uid");
        state = JSONParser.parseJSONIntegerWithDef(data, "state", STATE_VIEWER);
        userEligibility = JSONParser.parseJSONInteger(data, "eligibility");
        memberCount = JSONParser.parseJSONInteger(data, "members");
        onlineCount = JSONParser.parseJSONInteger(data, "online");
        unreadMessages = JSONParser.parseJSONInteger(data, "unread");
        // The explicit 0 default means a missing "gts" or "uts" sorts such a room as oldest.
        timeStamp = JSONParser.parseJSONLong(data, "gts", 0);
        userTimeStamp = JSONParser.parseJSONLong(data, "uts", 0);
        request = JSONParser.parseJSONBoolean(data, "request");
    }

    /**
     * Drops the rooms whose creator the local user has blocked.
     */
    @NonNull
    public static List<GameRoom> getFilteredRooms(@NonNull List<GameRoom> rooms) {
        // A new list is returned in input order and the input is not changed. An empty input gives
        // an empty result.
        List<GameRoom> filtered = new ArrayList<>();
        for (GameRoom room : rooms) {
            if (!FollowingAndBlockManager.INSTANCE.getBlockRelation(room.getCreatorUid())) {
                filtered.add(room);
            }
        }
        return filtered;
    }

    public boolean isPrivate() {
        return privacy == PRIVACY_PRIVATE;
    }

    /** Only members and the creator follow the room's pushes. */
    public boolean canSubscribe() {
        return state == STATE_MEMBER || state == STATE_CREATOR;
    }

    /** Join requests exist only for the creator of a private room. */
    public boolean canHaveRequests() {
        return state == STATE_CREATOR && isPrivate();
    }

    @NonNull
    public String getUnreadMessagesString(@NonNull Context context) {
        // Caps the badge text: 100 unread becomes "99+", while 7 stays "7".
        return unreadMessages > 99 ? "99+" : String.valueOf(unreadMessages);
    }

    @NonNull
    public ChatRoomUser getLocalChatRoomUser() {
        // The pid comes from the GameRoom subclass, so this overload works only on a GameRoom
        // instance; on a plain Room the cast throws ClassCastException.
        return getLocalChatRoomUser(((GameRoom) this).getPid());
    }

    /**
     * The local user in this room, in the role that its state and eligibility give it, at its
     * level in the game pid.
     */
    @NonNull
    public ChatRoomUser getLocalChatRoomUser(@NonNull String pid) {
        // The user object is built from an empty JSON object, and its identity fields are set
        // directly below instead.
        JSONObject data = new JSONObject();
        ChatRoomUser user;
        // Roles are checked from strongest down: creator, member, pending requester. Everything
        // else becomes a viewer, e.g. ELIGIBILITY_IN with STATE_VIEWER.
        if (state == STATE_CREATOR) user = new CreatorRoomUser(data);
        else if (state == STATE_MEMBER) user = new MemberRoomUser(data);
        else if (userEligibility == ELIGIBILITY_PENDING) user = new RequesterRoomUser(data);
        else user = new ViewerRoomUser(data);
        User local = UserManager.INSTANCE.localUser();
        // With no local user, the uid, username, avatar and dev flag keep whatever the user class
        // starts with.
        if (local != null) {
            user.uid = local.uid;
            user.username = local.username;
            user.avatarUrl = local.avatarUrl;
            user.isDev = local.isDev;
        }
        // A pid that GameManager does not know gives a room game level of 0.
        Game game = GameManager.getInstance().getGame(pid);
        user.setCid(roomId);
        user.setRoomGameLevel(game == null ? 0 : game.gameLevel);
        return user;
    }

    /** True when the other room shows the same details. */
    public boolean equalsDetails(@Nullable GameRoom gameRoom) {
        // Online count, unread messages, state, eligibility, creator and timestamps are left out,
        // so a room differing only in those still counts as equal.
        return gameRoom != null && roomId.equals(gameRoom.getRoomId())
                && title.equals(gameRoom.getTitle()) && emoji.equals(gameRoom.getEmoji())
                && color == gameRoom.getColor()
                && shortDescription.equals(gameRoom.getShortDescription())
                && longDescription.equals(gameRoom.getLongDescription())
                && privacy == gameRoom.getPrivacy() && memberCount == gameRoom.getMemberCount();
    }

    @NonNull
    public String getRoomId() { return roomId; }
    public void setRoomId(@NonNull String roomId) { this.roomId = roomId; }

    @NonNull
    public String getTitle() { return title; }
    public void setTitle(@NonNull String title) { this.title = title; }

    @NonNull
    public String getEmoji() { return emoji; }
    public void setEmoji(@NonNull String emoji) { this.emoji = emoji; }

    @NonNull
    public String getShortDescription() { return shortDescription; }
    public void setShortDescription(@NonNull String shortDescription) { this.shortDescription = shortDescription; }

    @NonNull
    public String getLongDescription() { return longDescription; }
    public void setLongDescription(@NonNull String longDescription) { this.longDescription = longDescription; }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }

    public int getPrivacy() { return privacy; }
    public void setPrivacy(int privacy) { this.privacy = privacy; }

    /**
     * No setter: the creator uid is fixed when the JSON is parsed.
     */
    @NonNull
    public String getCreatorUid() { return creatorUid; }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public int getUserEligibility() { return userEligibility; }
    public void setUserEligibility(int userEligibility) { this.userEligibility = userEligibility; }

    /**
     * Read-only: the member count changes only when a new room is parsed from the server.
     */
    public int getMemberCount() { return memberCount; }

    public int getOnlineCount() { return onlineCount; }

    public int getUnreadMessages() { return unreadMessages; }
    public void setUnreadMessages(int unreadMessages) { this.unreadMessages = unreadMessages; }

    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

    public long getUserTimeStamp() { return userTimeStamp; }
    public void setUserTimeStamp(long userTimeStamp) { this.userTimeStamp = userTimeStamp; }

    public boolean getRequest() { return request; }
    public void setRequest(boolean request) { this.request = request; }
}
