/*
 * Opens a long list of the app's activities in Robolectric, each from the intent and extras the
 * app would send, and collects every failure instead of stopping at the first. A fresh backend is
 * started, and the entry screens are opened while signed out: the launcher, a validation link, the
 * sign-in hub and the sign-up screens. One account then files a room join request and a chat
 * request, and the test signs in as the other account. Data fetched through CommunicationManager
 * and the app's managers (a game, a badge, a room, a conversation, rewards and purchases) fills
 * the extras for the remaining screens. Every screen goes through opens(): build, set up, settle,
 * check, destroy.
 */
package com.brinetia.brinetia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.brinetia.brinetia.badges.*;
import com.brinetia.brinetia.chatfeed.*;
import com.brinetia.brinetia.game.*;
import com.brinetia.brinetia.gamedetails.gamerooms.*;
import com.brinetia.brinetia.io.*;
import com.brinetia.brinetia.levelups.*;
import com.brinetia.brinetia.profile.create.SignupUser;
import com.brinetia.brinetia.profile.create.walkthrough.WalkthroughManager;
import com.brinetia.brinetia.purchase.PurchaseManager;
import com.brinetia.brinetia.reward.*;
import com.brinetia.brinetia.user.*;
import com.brinetia.brinetia.userbadges.UserBadgeManager;
import com.brinetia.brinetia.utils.FeatureManager;
import com.google.android.gms.auth.api.signin.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSettings;

import java.io.Serializable;
import java.util.*;
import java.util.function.Consumer;

import kotlin.Unit;

/** Every manifest activity opens from the intent the app sends it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Application context from AppRun; to() resolves class names against it, and data() passes it
     * to every backend call.
     */
    private final Context ctx = AppRun.context();
    /**
     * Process-wide singleton, so calls made here share the sign-in state that AppRun.signIn sets.
     */
    private final CommunicationManager cm = CommunicationManager.getInstance();
    /**
     * Holds one line for each screen that threw or closed. The single assertion at the end prints
     * them all, so one broken screen does not hide the rest.
     */
    private final List<String> failures = new ArrayList<>();

    /**
     * Builds an explicit intent from a class name given after the package, e.g. ".LoginActivity"
     * gives com.brinetia.brinetia.LoginActivity.
     */
    private Intent to(String screen, Object... extras) {
        Intent intent = new Intent().setClassName(ctx, "com.brinetia.brinetia" + screen);
        // Extras come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a value that is neither Parcelable nor Serializable throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            // Parcelable is tested first, so a value that is both goes in as Parcelable; strings,
            // booleans and numbers take the Serializable overload.
            if (extras[i + 1] instanceof Parcelable) intent.putExtra((String) extras[i], (Parcelable) extras[i + 1]);
            else intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        return intent;
    }

    /**
     * Runs one CommunicationManager call and returns its data object, or null if onSuccess was not
     * reached before the work settled. Callers chain optJSONObject on the result, so a failed call
     * surfaces as a NullPointerException.
     */
    private JSONObject data(Consumer<BrinetiaHttpResponseHandler> call) {
        // One-element array, so the anonymous handler can write the result.
        JSONObject[] out = {null};
        call.accept(new BrinetiaHttpResponseHandler() {
            @Override public void onSuccess(BrinetiaServerResponse r) { out[0] = r.getData(); }
        });
        // The handler runs only after pending work is drained, so reading out[0] before this would
        // give null.
        AppRun.settle();
        return out[0];
    }

    /** Starts it as AppRun does: it stays up with its layout, unless it passes on. */
    private void opens(Intent intent, boolean passesOn) {
        // The intent's text names the screen in each failure line.
        String name = intent.toString();
        try {
            // setup() runs create, start and resume and makes the window visible, with this intent
            // as the activity's own.
            var controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            // Lets posted and background work finish, since many screens load their data after
            // resume.
            AppRun.settle();
            Activity activity = controller.get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // A screen that finished itself or inflated nothing counts as closed. The exception is
            // when passesOn marks it as a screen that forwards elsewhere.
            if (!passesOn && (activity.isFinishing() || content.getChildCount() == 0)) failures.add(name + " closed");
            // Tears down each screen so that its work does not run into the next one.
            controller.pause().stop().destroy();
        } catch (Throwable e) {
            // Catches Throwable, not only Exception, so a missing class or a failed inflate is
            // recorded too.
            failures.add(name + ": " + e);
        }
    }

    @Test
    public void everyScreenOpensFromTheAppsIntent() throws Exception {
        // Starts a new backend and providers for this run; the later calls and sign-ins all go to
        // it.
        AppRun.freshBackend();
        AppRun.installProviders();
        String pc = ".profile.create.";
        // Entry screens may forward to another screen, so they are opened with passesOn.
        opens(AppRun.launcherIntent(), true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.server.example/validate?token=t"));
        // Resolved through the package manager, so it opens whichever activity the manifest
        // assigns to that link.
        opens(link.setComponent(link.resolveActivity(ctx.getPackageManager())), true);
        Intent hub = GoogleSignIn.getClient(ctx, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        // Keeps the sign-in client's intent and its extras, but points it at the app's own hub
        // activity.
        opens(hub.setComponent(to(pc + "dialogs.BrinetiaSignInHubActivity").getComponent()), true);
        // Sign-up features name the walkthrough (process-wide: restored after).
        JSONObject features = data(h -> cm.getSignUpFeatures(ctx, h)).optJSONObject("features");
        // The fetched features are copied through toString before the walkthrough entry is added.
        // The fetched object therefore stays unchanged, and the later save restores it.
        FeatureManager.INSTANCE.saveSignUpFeatures(new JSONObject(features.toString())
                .put("walkthrough", new JSONObject("{is_enabled:true,params:{text_1:'Play'}}")));
        // The manager reads the saved features when initialize runs, so it is rerun after each
        // save.
        WalkthroughManager.INSTANCE.initialize();
        opens(to(pc + "walkthrough.WalkthroughActivity"), false);
        FeatureManager.INSTANCE.saveSignUpFeatures(features);
        WalkthroughManager.INSTANCE.initialize();
        // These strings are extra keys, and each sign-up screen gets all three. For example, the
        // guest key is true for the birthday screen and false for create profile.
        String su = "The user is signing up.", guest = "The user signed up as a guest.", user = "This is a SignupUser.";
        for (Intent intent : new Intent[] {
            to(".SplashActivity"), to(".LoginActivity"), to(".SignupActivity"),
            to(pc + "BirthdayGenderActivity", su, true, guest, true, user, new SignupUser()),
            to(pc + "CreateProfileActivity", su, true, guest, false, user, new SignupUser()),
            to(pc + "LinkAccountsActivity", "google_email_extra", "ben@example.com", "google_token_extra", "t"),
        }) opens(intent, false);

        // ava asks to join ben's private room and to chat.
        AppRun.signIn("ava_plays", "avapass1");
        // A room built locally and then updated on the backend; from here on the answer's room
        // object is used, not this one.
        GameRoom asked = new GameRoom("com.example.castlewars", "", 1);
        asked.setRoomId("r_castle_guild");
        GameRoom guild = GameRoom.Companion.getGameRoom(data(h -> cm.updateGameRoom(ctx, asked, h)).optJSONObject("room"), true);
        data(h -> cm.requestToJoinRoom(ctx, guild, "Hi", h));
        data(h -> cm.sendChatRequest(ctx, "p_ben", h));
        // Switching accounts leaves the join request and the chat request waiting for this user,
        // for the screens that list them.
        AppRun.signIn("ben_builds", "benpass1");
        User me = UserManager.INSTANCE.localUser();
        // Opened while drawing over other apps is still not permitted. The permission is granted
        // right after, for every screen opened later.
        opens(to(pc + "OverlayActivity"), false);
        ShadowSettings.setCanDrawOverlays(true);

        String pid = "com.example.gemcascade";
        Game game = new Game(data(h -> cm.getSingleGame(ctx, pid, h)));
        // The first entry of the game's badge statuses becomes a TimeBadge; its name and image
        // fill the bundle for the badge dialogs.
        Badge badge = new TimeBadge(data(h -> cm.getGameBadges(ctx, pid, h)).optJSONArray("badgeStatuses").optJSONObject(0));
        BadgeBundle bundle = new BadgeBundle(me.uid, pid, badge.badgeName, badge.badgeImageURL);
        GameRoomManager rooms = new GameRoomManager(guild.getPid());
        // Registered as the current chat room manager before its room and items are loaded, for
        // the room chat screen.
        UltraRoomManager.INSTANCE.setCurrentGameChatRoomManager(rooms);
        rooms.createChatRoom(new Game(data(h -> cm.getSingleGame(ctx, guild.getPid(), h))));
        rooms.fetchItems(ctx, true, null, null);
        // A second chat request gives the conversation object for the private chat screen.
        Conversation chat = new Conversation(data(h -> cm.sendChatRequest(ctx, "p_cleo", h)).optJSONObject("conversation"));
        ChatFeedManager.INSTANCE.fetchChatFeed(ctx, null, null);
        String contest = data(h -> cm.getContests(ctx, h)).optJSONObject("contest").optString("contest_id");
        // fetchRewards gets no callback here, so the settle below waits for it before getRewards
        // is read.
        RewardManager.INSTANCE.fetchRewards(ctx, null);
        AppRun.settle();
        List<Reward> all = RewardManager.INSTANCE.getRewards();
        // get() throws when no reward matches, which fails the whole test rather than one screen.
        Reward reward = all.stream().filter(r -> !r.getUsesGems()).findFirst().get();
        Reward custom = all.stream().filter(r -> r instanceof CustomReward).findFirst().get();
        // Ordering one reward gives the purchases fetched next an entry, which
        // getPurchases().get(0) below needs.
        data(h -> cm.orderReward(ctx, reward, h));
        PurchaseManager.INSTANCE.fetchPurchases(ctx, new BrinetiaCallback(ctx));
        Object[] daily = {null};
        // The daily play badge arrives through a Kotlin callback, hence the Unit return; it stays
        // null if the callback never runs.
        UserBadgeManager.INSTANCE.getDailyPlay(ctx, b -> { daily[0] = b; return Unit.INSTANCE; }, null);
        AppRun.settle();
        LevelUpList levelUps = new LevelUpList();
        // One level-up built from the signed-in user's own values.
        levelUps.addBundle(new LevelUpBundle(me.economyVersion, me.playerLevel, me.unitsForLevel, me.gxpBonusRate));
        // k prefixes extra keys that carry the full package. g is joined with a package tail, e.g.
        // g + "roomdetails.GameRoomDetailsActivity" gives
        // .gamedetails.gamerooms.gameroomdetails.GameRoomDetailsActivity.
        String k = "com.brinetia.brinetia.", g = ".gamedetails.gamerooms.game", cid = "room_id_arg";

        for (Intent intent : new Intent[] {
            to(".main.MainActivity"), to(".gamepicker.GamePickerActivity"),
            to(".main.dialogs.WelcomeBonusActivity"), to(".main.dialogs.WhatsNewActivity"),
            to(".game.InstallActivity", "game", game), to(".game.InstallActivityBlinker", "game", game),
            to(".game.search.views.SearchGamesActivity"), to(".search.UserSearchActivity"),
            to(".search.GameRoomSearchActivity", "pid", pid), to(".gamedetails.GameDetails", k + "GAME_DETAILS", game),
            to(g + "roomdetails.GameRoomDetailsActivity", cid, guild.getRoomId(), "room_arg", guild),
            to(g + "roomdetails.GameRoomEditActivity", cid, guild.getRoomId(), "room_arg", guild),
            to(g + "roomchat.GameRoomChatActivity", cid, guild.getRoomId(), "room_arg", guild),
            to(g + "roomrequests.JoinRequestActivity", cid, guild.getRoomId()),
            to(".gamedetails.gxphistory.GxpHistoryActivity", "game_extra", game),
            to(".gamedetails.loyaltyunits.LoyaltyUnitsActivity", "game_name_extra", game.title,
                    "multiplier_extra", 2.0, "max_extra", 40, "game_pid", pid),
            to(".gamedetails.loyaltyunits.LoyaltyUnitsUnlockedActivity", "game_extra", game),
            to(".levelups.LevelUp", "levelUps", levelUps),
            to(".leaderboards.GlobalLeaderboardActivity"), to(".leaderboards.LeaderboardProfile", "uid", "p_ava"),
            to(".loyaltystatus.LoyaltyStatusActivity"),
            to(".loyaltystatus.LoyaltyBenefitsActivity", "total_gems_earned", 10, "status_level", "bronze",
                    "gems_until_silver", 90, "gems_until_gold", 290, "gems_until_platinum", 990),
            to(".loyaltystatus.LoyaltyGamesActivity"), to(".loyaltystatus.LoyaltyInstallsActivity"),
            to(".loyaltystatus.LoyaltyStatusLevelUpActivity"),
            to(".privatechat.PrivateChatActivity", "conversation", chat), to(".chatrequests.ChatRequestActivity"),
            to(".badges.BadgeDetails", "badge", badge, "progressStatus", String.valueOf(badge.progressStatus),
                    "progressGoal", String.valueOf(badge.progressGoal)),
            to(".badges.dialogs.BadgeCompletedActivity", "BADGE_COMPLETED_BUNDLE", bundle),
            to(".bonus.BonusUnitsActivity"), to(".bonus.invite.InviteActivity"),
            to(".bonus.invite.InviteExplanationActivity"), to(".bonus.invite.InviteSpecialActivity"),
            to(".contests.ContestActivity", "contest_id", contest, "participants_arg", true),
            to(".contests.ContestCompleteActivity", "contest_id", contest),
            to(".dailyplay.DailyPlayBuyBackActivity", "previous_streak", 3, "buyback_cost", 20, "dailyPlayBadge", daily[0]),
            to(".dailyplay.DailyPlayCompleteActivity", "dailyPlayBadge", daily[0]),
            to(".dailyplay.DailyPlayExplanationActivity"),
            to(".ledger.UnitGemLedgerActivity", "gems_page", true), to(".ledger.UnitLedgerActivity"),
            to(".more.MoreActivity"), to(".more.SettingsActivity"),
            to(".more.WebActivity", k + "MoreFragment.EXTRA_MESSAGE", ctx.getString(R.string.terms_url)),
            to(".purchase.PurchasesActivity"), to(".purchase.PurchaseDetails", k + "PURCHASE_DETAILS",
                    PurchaseManager.INSTANCE.getPurchases().get(0)),
            to(".reward.RewardDetails", k + "REWARD_DETAILS", reward), to(".reward.ThankYouActivity", k + "REWARD_DETAILS", custom),
            to(".profile.Profile"), to(".profile.EditProfile"),
            to(".profile.UserListActivity", "title", "Followers", "follow_image", R.drawable.no_followers_bear,
                    "isFollowing", false, "uid", me.uid),
            to(".avatars.AvatarActivity", "to_avatar", me.avatarUrl, "to_profile", true),
        }) opens(intent, false);
        // Six room-creation steps, each opened with no extras; "Name", for example, gives
        // .gamedetails.gamerooms.gameroomcreate.GameRoomNameActivity.
        for (String step : "Accept Name Description Emoji Color Privacy".split(" ")) {
            opens(to(g + "roomcreate.GameRoom" + step + "Activity"), false);
        }

        // The games list stays behind the install check: these name a game the player launched.
        GameManager.getInstance().addKeepPlayingGame(game);
        // Both dialogs get the same badge bundle, each under its own key.
        opens(to(".badges.dialogs.BadgesUnlockedActivity", "BADGE_UNLOCKED_BUNDLE", bundle), false);
        opens(to(".loyaltystatus.LoyaltyGemsUnlockedActivity", "badge_bundle", bundle), false);
        // Comparing the joined failures with an empty string puts every failed screen into the
        // assertion message.
        assertEquals("", String.join("\n", failures));
    }
}
