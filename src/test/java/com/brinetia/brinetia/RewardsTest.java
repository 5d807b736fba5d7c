/*
 * Drives the rewards, contests, daily-play, ledger, bonus, invite, settings and More-menu screens
 * under Robolectric. Each job is checked by what the screens show, which activities or services
 * they start, and what the local user or the backend account holds afterwards. Before each test,
 * signUp resets the backend through AppRun, clears purchases and registers a new user, so a test
 * starts signed in with a fresh account holding 100 units; tests that need history sign in as a
 * seeded account instead. AppRun.settle runs pending work, so asynchronous replies are handled
 * before the assertions that follow it.
 */
package com.brinetia.brinetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinetia.brinetia.badges.dialogs.BadgeCompletedActivity;
import com.brinetia.brinetia.badges.dialogs.BadgesUnlockedActivity;
import com.brinetia.brinetia.bonus.BonusUnitsActivity;
import com.brinetia.brinetia.bonus.invite.InviteActivity;
import com.brinetia.brinetia.chatfeed.Conversation;
import com.brinetia.brinetia.contests.ContestActivity;
import com.brinetia.brinetia.contests.ContestCompleteActivity;
import com.brinetia.brinetia.contests.ContestManager;
import com.brinetia.brinetia.dailyplay.DailyPlayBuyBackActivity;
import com.brinetia.brinetia.dailyplay.DailyPlayCompleteActivity;
import com.brinetia.brinetia.dialogs.DialogManager;
import com.brinetia.brinetia.io.BrinetiaCallback;
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler;
import com.brinetia.brinetia.io.CommunicationManager;
import com.brinetia.brinetia.io.PrefUtils;
import com.brinetia.brinetia.ledger.UnitGemLedgerActivity;
import com.brinetia.brinetia.ledger.UnitLedgerActivity;
import com.brinetia.brinetia.ledger.UnitTransaction;
import com.brinetia.brinetia.levelups.LevelUp;
import com.brinetia.brinetia.main.MainActivity;
import com.brinetia.brinetia.main.RedesignedTopBar;
import com.brinetia.brinetia.main.TopBarConfiguration;
import com.brinetia.brinetia.more.MoreActivity;
import com.brinetia.brinetia.more.SettingsActivity;
import com.brinetia.brinetia.privatechat.PrivateChatActivity;
import com.brinetia.brinetia.purchase.PurchaseManager;
import com.brinetia.brinetia.purchase.PurchasesActivity;
import com.brinetia.brinetia.reward.Reward;
import com.brinetia.brinetia.reward.RewardDetails;
import com.brinetia.brinetia.reward.RewardManager;
import com.brinetia.brinetia.reward.ThankYouActivity;
import com.brinetia.brinetia.services.NotificationService;
import com.brinetia.brinetia.services.TimeService;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.userbadges.DailyPlayBadge;
import com.brinetia.brinetia.userbadges.UserBadgeManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rewards area's jobs, each through the screen the app opens for it. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    /**
     * Makes successive signUps in one run use different usernames, rewards1, rewards2 and so on;
     * it is static because JUnit builds a new test instance for every test.
     */
    private static int users;

    @Before
    public void signUp() throws Exception {
        AppRun.freshBackend();
        PurchaseManager.INSTANCE.clearPurchases();
        User user = new User();
        user.username = "rewards" + (++users);
        user.password = "secret123";
        user.email = user.username + "@example.com";
        user.bday = new JSONObject("{\"y\":1990,\"m\":1,\"d\":1}");
        user.gender = 1;
        // The local user only exists once the signup reply has been handled, hence the settle
        // before the assertion.
        UserManager.INSTANCE.signupWithUsername(AppRun.context(), user, false, true, new BrinetiaCallback(null));
        AppRun.settle();
        assertNotNull(UserManager.INSTANCE.localUser());
    }

    /**
     * Copies the extras of the given intent into a new intent aimed at the screen and starts that
     * screen through AppRun.
     */
    private static Activity open(Class<? extends Activity> screen, Intent extras) {
        return AppRun.start(new Intent(AppRun.context(), screen).putExtras(extras));
    }

    /** The user signed in, past the tutorial, opening the main screen. */
    private static Activity onTheMainScreen(String username, String password) {
        // Both steps run before MainActivity is started, so the screen opens as the signed-in
        // seeded account rather than the user created in signUp.
        AppRun.signIn(username, password);
        AppRun.grantMainScreenAccess();
        return open(MainActivity.class, new Intent());
    }

    private static Activity cleoOnTheMainScreen() {
        return onTheMainScreen("cleo_racer", "cleopass1");
    }

    /**
     * Fetches the catalogue on every call and returns the first reward whose sku matches, or null
     * when none does.
     */
    private static Reward reward(String sku) {
        RewardManager.INSTANCE.fetchRewards(AppRun.context(), null);
        AppRun.settle();
        for (Reward r : RewardManager.INSTANCE.getRewards()) if (r.getSku().equals(sku)) return r;
        return null;
    }

    /** Presses the order button on the reward's details. */
    private static void order(Reward reward) {
        // The reward is passed under the REWARD_DETAILS extra; the settle lets the order button's
        // work finish before callers look for the confirmation dialog.
        open(RewardDetails.class, new Intent().putExtra("com.brinetia.brinetia.REWARD_DETAILS", reward))
                .findViewById(R.id.reward_details_order_button).performClick();
        AppRun.settle();
    }

    /**
     * Matches substrings of every visible text, so "5" would also match "15" or "500"; callers
     * pick their strings with that in mind.
     */
    private static boolean shows(Activity activity, String text) {
        for (String seen : AppRun.visibleTexts(activity)) if (seen.contains(text)) return true;
        return false;
    }

    /** Taps the More menu's row, types the text into the dialog it opens and submits it. */
    private static void submitFromMoreMenu(Activity more, int row, String text) {
        // Rows react through their inner shrink view; the latest dialog is taken to be the one
        // this row opened, with an edit field and a positive button.
        more.findViewById(row).findViewById(R.id.shrink).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit)).setText(text);
        dialog.findViewById(R.id.positive).performClick();
        AppRun.settle();
    }

    /** The bonus page, scrolled to its last rows. */
    private static Activity bonusPageAtItsEnd() {
        Activity bonus = open(BonusUnitsActivity.class, new Intent());
        RecyclerView rows = bonus.findViewById(R.id.bonus_recycler);
        // Scrolling to the last adapter position makes the RecyclerView bind its bottom rows,
        // which text searches can only find once they are bound.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        AppRun.settle();
        return bonus;
    }

    /** The local user's record on the backend stand-in. */
    @SuppressWarnings("unchecked")
    private static JSONObject serverAccount() {
        // The backend's users map is keyed by uid, so this returns null if the local user's uid is
        // absent there.
        return ((Map<String, JSONObject>) AppRun.backend("users")).get(UserManager.INSTANCE.localUser().uid);
    }

    @Test
    public void aPlayThatCompletesTheDayMovesTheDailyPlayTrayAndOpensItsCompletion() {
        // The daily-play tray is read before the play; the main screen is then reopened so its
        // tray is rebuilt with the new count, 0 before and 1 after.
        View tray = open(MainActivity.class, new Intent()).findViewById(RedesignedTopBar.Companion.getLayoutIdOfTopBarButton(TopBarConfiguration.DAILY_PLAY));
        List<String> before = AppRun.visibleTexts(tray);
        // Fifteen minutes in one game is enough to complete the day, matching the tray's "Play 15
        // minutes a day" text.
        AppRun.play("com.example.gemcascade", Duration.ofMinutes(15));
        Activity main = open(MainActivity.class, new Intent());
        tray = main.findViewById(RedesignedTopBar.Companion.getLayoutIdOfTopBarButton(TopBarConfiguration.DAILY_PLAY));
        assertEquals(List.of("0"), before);
        assertEquals(List.of("1"), AppRun.visibleTexts(tray));
        // The completion screen is started from the intent the main screen queued; its button
        // closes it.
        Activity dialog = AppRun.start(AppRun.nextStarted(DailyPlayCompleteActivity.class));
        assertTrue(shows(dialog, "1-day streak"));
        dialog.findViewById(R.id.button).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void theTopBarsTraysShowStatusStreakAndContest() {
        Activity main = cleoOnTheMainScreen();
        AppRun.settle();
        // Parallel arrays: tray i must show shows[i] once expanded, and the second click collapses
        // it again so the next tray's text is checked without the previous one still open.
        int[] trays = {TopBarConfiguration.LOYALTY_STATUS, TopBarConfiguration.DAILY_PLAY, TopBarConfiguration.CONTESTS};
        String[] shows = {"Bronze status", "Play 15 minutes a day to keep your streak.", "Enter to win 1000 units"};
        for (int i = 0; i < trays.length; i++) {
            View button = main.findViewById(RedesignedTopBar.Companion.getLayoutIdOfTopBarButton(trays[i]));
            button.findViewById(R.id.shrink).performClick();
            AppRun.settle();
            assertTrue(shows[i], AppRun.visibleTexts(main).contains(shows[i]));
            button.findViewById(R.id.shrink).performClick();
            AppRun.settle();
        }
    }

    @Test
    public void withoutLoyaltyTheBadgesTrayCountsEachGamesCompletedBadges() throws Exception {
        // With both loyalty features removed from the backend data, the badges tray lists each
        // game's completed badges instead; the count is expected as the text right after the
        // game's name, here 1 of 3.
        JSONObject features = ((JSONObject) AppRun.backend("data")).getJSONObject("features");
        features.remove("loyalty_status");
        features.remove("loyalty_gems");
        Activity main = onTheMainScreen("ben_builds", "benpass1");
        main.findViewById(RedesignedTopBar.Companion.getLayoutIdOfTopBarButton(TopBarConfiguration.BADGES))
                .findViewById(R.id.shrink).performClick();
        AppRun.settle();
        List<String> texts = AppRun.visibleTexts(main);
        assertEquals("1/3", texts.get(texts.indexOf("Gem Cascade") + 1));
    }

    @Test
    public void aBrokenStreakIsOfferedBackOnTheMainScreenAndRestoredForUnits() {
        // cleo's five-day streak ended three days ago
        cleoOnTheMainScreen();
        // Credits are read before the offer; restoring the five-day streak costs 15 units, so the
        // balance must drop by exactly that.
        int credits = UserManager.INSTANCE.localUser().credits;
        Activity offer = AppRun.start(AppRun.nextStarted(DailyPlayBuyBackActivity.class));
        assertTrue(shows(offer, "5"));

        offer.findViewById(R.id.daily_play_buyback_positive).performClick();
        AppRun.settle();
        assertTrue(offer.isFinishing());
        assertEquals(credits - 15, UserManager.INSTANCE.localUser().credits);
        DailyPlayBadge[] badge = new DailyPlayBadge[1];
        // The badge arrives through a Kotlin callback, so it is stored in a one-element array,
        // since a lambda cannot assign a local variable, and the lambda returns kotlin.Unit.
        UserBadgeManager.INSTANCE.getDailyPlay(AppRun.context(), b -> { badge[0] = b; return kotlin.Unit.INSTANCE; }, null);
        AppRun.settle();
        assertEquals(5, badge[0].getCurrentStreak());
    }

    @Test
    public void contestScreenShowsTheRunningContest() {
        // getRelevantContest only has something to return after contests are fetched and settled.
        ContestManager.INSTANCE.fetchContests(AppRun.context(), null, null);
        AppRun.settle();
        assertNotNull(ContestManager.INSTANCE.getRelevantContest());
        String id = ContestManager.INSTANCE.getRelevantContest().getContestId();
        Activity contest = open(ContestActivity.class, new Intent().putExtra("contest_id", id));
        assertTrue(shows(contest, ContestManager.INSTANCE.getRelevantContest().getTitle()));
        assertTrue(shows(contest, "Participants"));
    }

    @Test
    public void aFreeContestIsJoinedAndAPaidOneEnteredForItsFee() throws Exception {
        ContestManager.INSTANCE.fetchContests(AppRun.context(), null, null);
        AppRun.settle();
        Activity free = open(ContestActivity.class, new Intent().putExtra("contest_id", "c_spring"));
        free.findViewById(R.id.contest_button).performClick();
        AppRun.settle();
        assertTrue(ContestManager.INSTANCE.getContestById("c_spring").getJoined());

        // once Spring sprint is over, High rollers is the running contest
        ((JSONObject) AppRun.backend("data")).getJSONArray("contests").remove(0);
        ContestManager.INSTANCE.fetchContests(AppRun.context(), null, null);
        AppRun.settle();
        Activity paid = open(ContestActivity.class, new Intent().putExtra("contest_id", "c_paid"));
        paid.findViewById(R.id.contest_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.settle();
        assertTrue(ContestManager.INSTANCE.getContestById("c_paid").getJoined());
        JSONObject account = serverAccount();
        // The new account starts with 100 units, so a balance of 50 means the fee of 50 was
        // charged on the server.
        assertEquals(50, account.getInt("credits"));
    }

    @Test
    public void aContestThatEndedSinceTheLastVisitShowsItsWinnerOnTheMainScreen() {
        // cleo has played for a month; the seeded Winter warm-up ended two days ago, won by ava.
        // The contests arrive with the first visit; the next visit shows the result.
        cleoOnTheMainScreen();
        // The first main-screen visit fetches the contests; this second visit is the one that
        // queues the result screen for the ended contest.
        open(MainActivity.class, new Intent());
        Intent next = AppRun.nextStarted(ContestCompleteActivity.class);
        assertEquals("c_winter", next.getStringExtra("contest_id"));
        Activity result = AppRun.start(next);
        assertTrue(shows(result, "Winter warm-up"));
        assertTrue(shows(result, "ava_plays"));
    }

    @Test
    public void aFirstPlayUnlocksTheGamesBadgesAndShowsTheOneItCompleted() {
        AppRun.play("com.example.gemcascade", Duration.ofMinutes(15));
        Intent cards;
        // Pops started services until one targets NotificationService, skipping intents without a
        // component; if the queue empties first, cards is null and the loop throws.
        do cards = shadowOf((android.app.Application) AppRun.context()).getNextStartedService();
        while (!NotificationService.class.getName().equals(cards.getComponent() == null ? null : cards.getComponent().getClassName()));
        assertTrue(cards.getIntegerArrayListExtra("noti").contains(NotificationService.BADGE_COMPLETE));

        // the next screen the user sees shows what is waiting
        Activity screen = open(UnitLedgerActivity.class, new Intent());
        // showDialogs starts two screens whose order is not fixed, so the completed-badge intent
        // is whichever one is not BadgesUnlockedActivity, and the other must be
        // BadgesUnlockedActivity.
        DialogManager.INSTANCE.showDialogs(screen, "");
        AppRun.settle();
        Intent first = shadowOf(screen).getNextStartedActivity(), second = shadowOf(screen).getNextStartedActivity();
        Intent completed = first.getComponent().getClassName().equals(BadgesUnlockedActivity.class.getName()) ? second : first;
        assertEquals(BadgesUnlockedActivity.class.getName(), (completed == first ? second : first).getComponent().getClassName());
        Activity dialog = AppRun.start(completed);
        assertEquals(BadgeCompletedActivity.class, dialog.getClass());
        assertTrue(shows(dialog, "Gem Rookie"));
        assertTrue(shows(dialog, "Collect 20 units"));
    }

    @Test
    public void unitsLedgerListsTheWelcomeBonus() {
        // A fresh account's only ledger row is its welcome bonus of 100 units.
        Activity ledger = open(UnitLedgerActivity.class, new Intent());
        assertTrue(shows(ledger, "Welcome bonus"));
        assertTrue(shows(ledger, "+100"));
    }

    @Test
    public void gemsTrayOpensTheGemsLedgerWithEachGamesGems() {
        Activity main = onTheMainScreen("ava_plays", "avapass1");
        main.findViewById(RedesignedTopBar.Companion.getLayoutIdOfTopBarButton(TopBarConfiguration.GEMS))
                .findViewById(R.id.shrink).performClick();
        AppRun.settle();
        main.findViewById(R.id.gems_ledger_button).performClick();
        Activity ledger = AppRun.start(AppRun.nextStarted(UnitGemLedgerActivity.class));
        List<String> texts = AppRun.visibleTexts(ledger);
        // At 20 gems a dollar, $2.50 gives 50 and $1.50 gives 30, so the header shows 50 + 30 =
        // 80.
        assertEquals(List.of("Gems", "80"), texts.subList(0, 2));
        // ava's purchases in the seed: $2.50 in Gem Cascade and $1.50 in Farm Town, 20 gems a dollar each
        assertTrue(texts.containsAll(List.of("Spent $2.50 USD in Gem Cascade", "+50", "Spent $1.50 USD in Farm Town", "+30")));
    }

    @Test
    public void ledgerRowsWithoutAKnownKindOrATimeAreDropped() throws Exception {
        // An unknown type yields no transaction at all; a promo row without ts still parses as a
        // PromoTransaction but checksOut reports false, which is how a row without a time is
        // dropped.
        assertNull(UnitTransaction.Companion.getUnitTransaction(new JSONObject("{\"type\":\"mystery\",\"ts\":5}")));
        UnitTransaction timeless = UnitTransaction.Companion.getUnitTransaction(new JSONObject("{\"type\":\"promo\",\"code\":\"X\"}"));
        assertTrue(timeless instanceof UnitTransaction.PromoTransaction);
        assertTrue(!timeless.checksOut());
    }

    @Test
    public void shopTabListsTheRewardsByBrand() {
        Activity main = open(MainActivity.class, new Intent());
        // A fresh account starts inside the tutorial, so it is skipped before the shop tab can be
        // opened.
        main.findViewById(R.id.tutorial_skip).performClick();
        AppRun.settle();
        main.findViewById(R.id.shop_tab).findViewById(R.id.shrink).performClick();
        AppRun.settle();
        assertTrue(shows(main, "Shopmart"));
    }

    @Test
    public void promoCodeFromTheMoreMenuPaysForARewardThatThenShowsInMyRewards() {
        // The promo code adds 50 to the starting 100, giving 150; the knight avatar then costs all
        // of it, leaving 0.
        submitFromMoreMenu(open(MoreActivity.class, new Intent()), R.id.promo_row, "WELCOME50");
        assertEquals(150, UserManager.INSTANCE.localUser().credits);

        order(reward("avatar_knight"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.settle();
        assertEquals(0, UserManager.INSTANCE.localUser().credits);

        Activity purchases = open(PurchasesActivity.class, new Intent());
        assertTrue(shows(purchases, "Knight"));
    }

    @Test
    public void anAvatarRewardIsCelebratedThenThankedAndSharedWithTheInviteLink() {
        AppRun.signIn("ben_builds", "benpass1");
        // The order confirmation leads first to the level-up screen and then to the thank-you
        // screen, started in that order.
        order(reward("phoenix_avatar"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.settle();
        Activity levelUp = AppRun.start(AppRun.nextStarted(LevelUp.class));
        assertTrue(shows(levelUp, "Phoenix"));
        Activity thanks = AppRun.start(AppRun.nextStarted(ThankYouActivity.class));
        assertTrue(shows(thanks, "Enjoy your Phoenix"));
        thanks.findViewById(R.id.thankyou_button).performClick();
        AppRun.settle();
        // The thank-you button starts a chooser whose EXTRA_INTENT holds the share text; \S+
        // accepts any base URL before the invite path with the account's id.
        Intent share = shadowOf(thanks).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).matches("I got the Phoenix avatar! \\S+/invite/p_ben"));
    }

    @Test
    public void aRewardTheUserCannotAffordIsNotOrdered() {
        // With 100 units the gift card is out of reach: either no dialog shows or it has no
        // positive button, the balance stays at 100 and the purchases list stays empty.
        order(reward("shopmart_5"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown == null || shown.findViewById(R.id.positive) == null);
        assertEquals(100, UserManager.INSTANCE.localUser().credits);
        assertTrue(shows(open(PurchasesActivity.class, new Intent()), "Nothing here yet"));
    }

    @Test
    public void aGiftCardForAnUnverifiedEmailAsksForVerificationAndOrdersNothing() {
        // ava can afford the card, and has just changed her email
        AppRun.signIn("ava_plays", "avapass1");
        // The email change goes to the server; signing in again reloads the local user after that
        // change, and a balance of at least 500 rules out affordability as the reason nothing gets
        // ordered.
        CommunicationManager.getInstance().updateProfile(AppRun.context(), "ava.new@example.com", null, null, new BrinetiaHttpResponseHandler());
        AppRun.settle();
        AppRun.signIn("ava_plays", "avapass1");
        int credits = UserManager.INSTANCE.localUser().credits;
        assertTrue(credits >= 500);

        order(reward("shopmart_5"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.settle();
        // The latest dialog must be the verify-email prompt, and the balance and purchases stay
        // untouched.
        Dialog verify = ShadowDialog.getLatestDialog();
        assertTrue(verify.isShowing());
        assertEquals(AppRun.context().getString(R.string.verify_email_title), ((TextView) verify.findViewById(R.id.title)).getText().toString());
        assertEquals(credits, UserManager.INSTANCE.localUser().credits);
        assertTrue(shows(open(PurchasesActivity.class, new Intent()), "Nothing here yet"));
    }

    @Test
    public void bonusPageOffersDailyPlaySocialAndNewsletter() {
        Activity bonus = open(BonusUnitsActivity.class, new Intent());
        assertTrue(shows(bonus, "Daily play"));
        RecyclerView rows = bonus.findViewById(R.id.bonus_recycler);
        // The social and newsletter rows sit at the end of the list, so they are only bound after
        // scrolling there.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        AppRun.settle();
        assertTrue(shows(bonus, "Facebook"));
        assertTrue(shows(bonus, "Newsletter"));
    }

    @Test
    public void followingOnASocialSiteFromTheBonusPagePaysItsBonus() {
        Activity bonus = bonusPageAtItsEnd();
        int credits = UserManager.INSTANCE.localUser().credits;
        // The text view sits inside the clickable row, so its parent is clicked.
        View facebook = (View) AppRun.viewWithText(bonus, "Like us on Facebook").getParent();
        facebook.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(bonus).getNextStartedActivity().getAction());
        // Advancing the main looper by five seconds runs delayed work posted after the site opens,
        // which is where the social bonus gets credited.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppRun.settle();
        User user = UserManager.INSTANCE.localUser();
        assertEquals(List.of("facebook"), user.socialBonuses);
        assertTrue(user.credits > credits);
    }

    @Test
    public void theNewsletterJoinedFromTheBonusPageIsConfirmedByItsMailedLinkWithABonus() throws Exception {
        Activity bonus = bonusPageAtItsEnd();
        bonus.findViewById(R.id.bonus_newsletter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.settle();
        assertEquals("Email sent", ShadowToast.getTextOfLatestToast());

        // the link in the mail the backend stand-in sent
        String token = null;
        // Scans the mail tokens the backend recorded for the newsletter kind; if several match,
        // the last one wins.
        for (Map.Entry<String, JSONObject> mail : ((Map<String, JSONObject>) AppRun.backend("mailTokens")).entrySet()) {
            if (mail.getValue().getString("kind").equals("validate/newsletter")) token = mail.getKey();
        }
        JSONObject account = serverAccount();
        int credits = account.getInt("credits");
        // The mailed link is rebuilt from the current base URL and opened through LaunchActivity
        // as a VIEW intent, which follow carries through to the screen showing the confirmation.
        Uri link = Uri.parse(System.getProperty("brinetia.baseUrl") + "validate/newsletter?token=" + token);
        AppRun.follow(AppRun.start(new Intent(Intent.ACTION_VIEW, link, AppRun.context(), LaunchActivity.class)));
        assertTrue(AppRun.dialogTexts().contains("You joined the newsletter. Enjoy your bonus units!"));
        // account is read again after the link is followed and must show 50 more units than
        // before.
        assertEquals(credits + 50, account.getInt("credits"));
    }

    @Test
    public void inviteButtonSharesTheUsersInviteLink() {
        // The invite button starts a chooser whose share text ends with the invite path and the
        // user's uid.
        Activity invite = open(InviteActivity.class, new Intent());
        invite.findViewById(R.id.invite_button).performClick();
        AppRun.settle();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("invite/" + UserManager.INSTANCE.localUser().uid));
    }

    @Test
    public void moreMenuOpensSettingsWhereTheActivitySwitchMakesTheUserAnonymous() {
        // The open_activity_from_more_menu extra makes More forward straight to settings, which
        // follow opens.
        Activity more = open(MoreActivity.class, new Intent().putExtra("open_activity_from_more_menu", "settings"));
        Activity settings = AppRun.follow(more);
        assertEquals(SettingsActivity.class, settings.getClass());
        assertTrue(!UserManager.INSTANCE.localUser().anon);
        // The activity switch flips the local user's anon flag from false to true.
        settings.findViewById(R.id.anonymous_switch).performClick();
        AppRun.settle();
        assertTrue(UserManager.INSTANCE.localUser().anon);
    }

    @Test
    public void settingsMakeTheProfileOnlyMeOnceConfirmed() {
        Activity settings = open(SettingsActivity.class, new Intent());
        // Making the profile only-me takes effect only after its confirmation dialog is accepted.
        settings.findViewById(R.id.only_me_button).performClick();
        AppRun.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        AppRun.settle();
        assertEquals("onlyMe", UserManager.INSTANCE.localUser().privacy);
    }

    @Test
    public void settingsSwitchTheThemeWithARestartAndTurnTimeTrackingOnAndOff() {
        Activity settings = open(SettingsActivity.class, new Intent());
        boolean light = AppManager.isLightTheme();
        // Toggling the theme flips the stored setting, finishes the screen and starts a new
        // SettingsActivity so the theme applies.
        settings.findViewById(R.id.theme_switch).performClick();
        AppRun.settle();
        assertEquals(!light, AppManager.isLightTheme());
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // time tracking is off while its service doesn't run: on, then off again
        settings = open(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.time_switch).performClick();
        List<String> started = new java.util.ArrayList<>();
        // Collects every service started since the first click and requires TimeService among
        // them.
        for (Intent service; (service = shadowOf(settings).getNextStartedService()) != null; ) started.add(String.valueOf(service.getComponent()));
        assertTrue(started.toString(), started.stream().anyMatch(name -> name.contains(TimeService.class.getName())));
        // The second click turns tracking off again; afterwards the TIME_SERVICE_KEY pref reads
        // "1".
        settings.findViewById(R.id.time_switch).performClick();
        assertEquals("1", PrefUtils.getFromPrefs("TIME_SERVICE_KEY", ""));
    }

    @Test
    public void godChatFromTheMoreMenuOpensADevelopersChatWithTheUserNamed() {
        // A fresh account does not see the chat row; the seeded account does and types the uid to
        // chat with.
        assertTrue(!open(MoreActivity.class, new Intent()).findViewById(R.id.chat_row).isShown());

        AppRun.signIn("ava_plays", "avapass1");
        submitFromMoreMenu(open(MoreActivity.class, new Intent()), R.id.chat_row, "p_cleo");
        Intent chat = AppRun.nextStarted(PrivateChatActivity.class);
        // The started chat carries a Conversation whose partner uid is the one typed into the
        // dialog.
        assertEquals("p_cleo", ((Conversation) chat.getSerializableExtra("conversation")).getPUid());
    }

    @Test
    public void loggingOutFromTheMoreMenuForgetsTheUserAndOpensTheSignInChoice() {
        Activity more = open(MoreActivity.class, new Intent());
        // Logging out clears the local user, and the screen More starts next is the splash screen.
        more.findViewById(R.id.logout_row).findViewById(R.id.shrink).performClick();
        AppRun.settle();
        assertNull(UserManager.INSTANCE.localUser());
        assertEquals(SplashActivity.class, AppRun.follow(more).getClass());
    }
}
