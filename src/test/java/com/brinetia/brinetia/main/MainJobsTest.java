/*
 * Robolectric tests on a 400 by 1000 dp screen drive the main screen, searches, install screen,
 * play-time tracking, level-ups, invites, feedback dialogs and tutorial through the app's own
 * classes. Each test starts from AppRun.freshBackend with providers installed and main-screen
 * access granted. login waits for a local user, and fetchGamesBehindInstallCheck then hands one
 * game response to three parsers. mainScreen chains both and starts MainActivity, so tests that
 * need games must log in before fetching. The view helpers walk view trees by shown text.
 * startedActivities and startedService drain Robolectric's queues of started intents, so each read
 * sees only starts since the previous one. Singletons such as UserManager, GameManager and
 * TutorialOverlay carry state from one step of a test to the next.
 */
package com.brinetia.brinetia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brinetia.brinetia.AppRun;
import com.brinetia.brinetia.LaunchActivity;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.bonus.invite.InviteActivity;
import com.brinetia.brinetia.bonus.invite.InviteManager;
import com.brinetia.brinetia.bonus.invite.InviteSpecialActivity;
import com.brinetia.brinetia.bonus.invite.InviteSpecialBottomSheet;
import com.brinetia.brinetia.game.GameManager;
import com.brinetia.brinetia.game.GameParser;
import com.brinetia.brinetia.game.InstallActivityManager;
import com.brinetia.brinetia.game.search.managers.CategoryManager;
import com.brinetia.brinetia.game.search.views.SearchGamesActivity;
import com.brinetia.brinetia.gamedetails.GameDetails;
import com.brinetia.brinetia.gamepicker.GamePickerActivity;
import com.brinetia.brinetia.gamepicker.GamePickerManager;
import com.brinetia.brinetia.io.BrinetiaCallback;
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler;
import com.brinetia.brinetia.io.BrinetiaServerResponse;
import com.brinetia.brinetia.io.CommunicationManager;
import com.brinetia.brinetia.main.dialogs.FeedbackStarDialog;
import com.brinetia.brinetia.main.dialogs.LevelUpInviteDialog;
import com.brinetia.brinetia.main.dialogs.WelcomeBonusActivity;
import com.brinetia.brinetia.mixlist.gamelists.GameListManager;
import com.brinetia.brinetia.search.GameRoomSearchActivity;
import com.brinetia.brinetia.search.UserSearchActivity;
import com.brinetia.brinetia.services.NotificationService;
import com.brinetia.brinetia.services.TimeService;
import com.brinetia.brinetia.dialogs.DialogManager;
import com.brinetia.brinetia.levelups.LevelUp;
import com.brinetia.brinetia.loyaltystatus.LoyaltyGemsUnlockedActivity;
import com.brinetia.brinetia.timeplay.GameLaunchKt;
import com.brinetia.brinetia.timeplay.TimeHelper;
import com.brinetia.brinetia.tutorial.TutorialOverlay;
import com.brinetia.brinetia.user.UserManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Main screen and games jobs through the app's own classes, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class MainJobsTest {
    /**
     * Package id passed as pid by many tests and used as the key for its install in GameManager.
     */
    private static final String GEMS = "com.example.gemcascade";
    private Context context;

    /**
     * Runs before every test: the backend is reset first, then the context is taken, providers are
     * installed and main-screen access is granted, before any test logs in.
     */
    @Before
    public void setUp() {
        AppRun.freshBackend();
        context = AppRun.context();
        AppRun.installProviders();
        AppRun.grantMainScreenAccess();
    }

    private void login() {
        UserManager.INSTANCE.loginWithUsername(context, "ava_plays", "avapass1", new BrinetiaCallback(context), false);
        // Settles up to 10 times, stopping as soon as a local user exists; the assertion after it
        // fails if none appeared after those 10 rounds.
        for (int i = 0; i < 10 && UserManager.INSTANCE.localUser() == null; i++) AppRun.settle();
        assertNotNull(UserManager.INSTANCE.localUser());
    }

    /**
     * The game fetch from where GameManager's install check lets it go on (the check stays in force
     * and fails on an unsigned test build): PUT fetchgames and the same parse chain.
     */
    private void fetchGamesBehindInstallCheck() {
        // Calls getGames directly with the first entry of TimeHelper.getAdditionalInstalls, then
        // passes the same response data to the game list parser, the category manager and
        // GameParser.
        CommunicationManager.getInstance(context).getGames(context, TimeHelper.getAdditionalInstalls(context)[0], false,
                new BrinetiaHttpResponseHandler() {
                    @Override
                    public void onSuccess(BrinetiaServerResponse response) {
                        GameListManager.INSTANCE.parseGames(context, response.getData());
                        CategoryManager.INSTANCE.addCategories(response.getData());
                        new GameParser().execute(response.getData(), new BrinetiaCallback(context));
                    }
                });
        // Settling here lets the parse chain run before callers read GameManager or start screens
        // that list games.
        AppRun.settle();
    }

    private MainActivity mainScreen() {
        login();
        fetchGamesBehindInstallCheck();
        // AppRun.start returns an Activity, so the cast relies on the intent naming MainActivity.
        return (MainActivity) AppRun.start(new Intent(context, MainActivity.class));
    }

    /**
     * Depth-first list of non-empty TextView texts, parent before children; a subtree whose root
     * is not shown is skipped whole, so hidden pages add nothing.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (!root.isShown()) return out;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    private static View withText(View root, String text) {
        // Returns the first shown TextView, depth-first, whose text equals the string exactly, or
        // null if none; callers use the result directly, so a missing text fails the test with a
        // NullPointerException.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tapTab(Activity main, int tab) {
        // The tab's inner view with id shrink is what takes the click, not the tab container.
        main.findViewById(tab).findViewById(R.id.shrink).performClick();
        AppRun.settle();
    }

    private static void assertShows(Activity activity, String... expected) {
        List<String> shown = AppRun.visibleTexts(activity);
        // The failure message lists everything shown; containsAll ignores order and extra texts.
        assertTrue(shown.toString(), shown.containsAll(List.of(expected)));
    }

    /** The class names of the activities started since the last look. */
    private static List<String> startedActivities() {
        List<String> out = new ArrayList<>();
        // Each drained intent must name a component, since its class name is read directly.
        for (Intent next = nextActivity(); next != null; next = nextActivity()) out.add(next.getComponent().getClassName());
        return out;
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the most recent dialog is still showing; earlier dialogs are not looked at.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Intent nextActivity() {
        return shadowOf((Application) AppRun.context()).getNextStartedActivity();
    }

    @Test
    public void mainScreenShowsTheUsersGamesCountersAndSwitchesPages() {
        MainActivity main = mainScreen();
        assertShows(main, "Keep playing", "Gem Cascade", "Farm Town", "Games", "Shop",
                String.valueOf(UserManager.INSTANCE.localUser().credits));

        tapTab(main, R.id.shop_tab);
        assertShows(main, "$5 Shopmart");
        // The shop tab replaces the games page, so its "Keep playing" heading is no longer shown.
        assertFalse(AppRun.visibleTexts(main).contains("Keep playing"));

        // Back from the shop tab returns the main screen to its games page rather than closing it.
        main.onBackPressed();
        AppRun.settle();
        assertShows(main, "Keep playing");

        // the units counter drops down the unit ledger
        main.findViewById(R.id.top_bar_button_5).findViewById(R.id.shrink).performClick();
        AppRun.settle();
        String balance = "You have " + UserManager.INSTANCE.localUser().credits + " units";
        // startsWith lets the balance line continue past "units", as in "You have 120 units
        // today".
        assertTrue(AppRun.visibleTexts(main).stream().anyMatch(text -> text.startsWith(balance)));
    }

    @Test
    public void aNotificationExtraOpensItsPageOrGame() {
        login();
        fetchGamesBehindInstallCheck();
        // page_extra 2 opens the main screen on the page that shows "$5 Shopmart", the shop.
        MainActivity main = (MainActivity) AppRun.start(new Intent(context, MainActivity.class).putExtra("page_extra", 2));
        assertShows(main, "$5 Shopmart");

        // A second start with a pid extra makes the main screen start GameDetails for that game.
        AppRun.start(new Intent(context, MainActivity.class).putExtra("pid", GEMS));
        assertTrue(startedActivities().contains(GameDetails.class.getName()));
    }

    @Test
    public void aFacebookAppLinkPinsItsGameAndOpensItOnTheMainScreen() {
        login();
        fetchGamesBehindInstallCheck();
        Bundle appLink = new Bundle();
        // The app link's target URL carries the package id in its af_sub2 parameter, which the
        // launcher must pass on as the pid extra and pin in GameManager.
        appLink.putString("target_url", "https://brinetia.example/play?af_sub2=" + GEMS);
        Activity launcher = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("fb1234://applink"), context, LaunchActivity.class)
                .putExtra("al_applink_data", appLink));
        // Reads the launcher's own next start, which must be MainActivity.
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(GEMS, main.getStringExtra("pid"));
        assertEquals(GEMS, GameManager.getInstance().getPinnedGame().packageNumber);
    }

    @Test
    public void tappingAGameOpensItsDetails() {
        MainActivity main = mainScreen();
        View card = withText(main.getWindow().getDecorView(), "Bubble Pop");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        AppRun.settle();
        assertTrue(startedActivities().contains(GameDetails.class.getName()));
    }

    @Test
    public void gameSearchShowsCategoriesSuggestionsAndResults() {
        login();
        fetchGamesBehindInstallCheck();
        Activity search = AppRun.start(new Intent(context, SearchGamesActivity.class));
        // Categories are shown before anything is typed.
        assertTrue(AppRun.visibleTexts(search).containsAll(List.of("Puzzle", "Action")));

        EditText box = search.findViewById(R.id.searchBox);
        box.setText("gem");
        // Typing alone shows suggestions, so "gem" lists Gem Cascade before the search action
        // runs.
        AppRun.settle();
        assertTrue(AppRun.visibleTexts(search).contains("Gem Cascade"));
        // The search action replaces suggestions with results, which must include Gem Cascade and
        // leave out Sky Racer.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.settle();
        List<String> results = AppRun.visibleTexts(search);
        assertTrue(results.toString(), results.contains("Gem Cascade") && !results.contains("Sky Racer"));

        // Back from results returns to the category view within the same activity, which must
        // still show "Puzzle".
        search.onBackPressed();
        AppRun.settle();
        assertTrue(AppRun.visibleTexts(search).contains("Puzzle"));
    }

    @Test
    public void peopleSearchListsMatchingPlayers() {
        login();
        Activity search = AppRun.start(new Intent(context, UserSearchActivity.class));
        EditText box = search.findViewById(R.id.search_box);
        box.setText("ben");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.settle();
        assertTrue(AppRun.visibleTexts(search).contains("ben_builds"));
        // Results only hold names matching "ben", so cleo_racer must be absent.
        assertFalse(AppRun.visibleTexts(search).contains("cleo_racer"));
    }

    @Test
    public void roomSearchListsTheGamesMatchingRooms() {
        login();
        // The pid extra limits the room search to this game's rooms, so "Castle guild" must not
        // appear.
        Activity search = AppRun.start(new Intent(context, GameRoomSearchActivity.class).putExtra("pid", GEMS));
        EditText box = search.findViewById(R.id.search_box);
        box.setText("tips");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.settle();
        assertTrue(AppRun.visibleTexts(search).contains("Gem tips"));
        assertFalse(AppRun.visibleTexts(search).contains("Castle guild"));
    }

    @Test
    public void installScreenFollowsTheGameBeingInstalled() {
        login();
        fetchGamesBehindInstallCheck();
        // Opens the install screen for the first game in GameManager's more-games list; it starts
        // at "0% loaded".
        Activity install = AppRun.start(InstallActivityManager.INSTANCE.getIntent(context, GameManager.getInstance().getMoreGames().get(0)));
        assertTrue(AppRun.visibleTexts(install).toString(), AppRun.visibleTexts(install).contains("0% loaded"));
    }

    /** The last started service of the type, among those started since the last look. */
    private static Intent startedService(Class<?> type) {
        // Up to 5 rounds: round 0 drains the queue without settling, rounds 1 to 4 settle first;
        // the last matching intent wins and the search stops after the round that found one.
        // Non-matching starts drained here are gone for later reads.
        Intent found = null;
        for (int i = 0; i < 5 && found == null; i++) {
            if (i > 0) AppRun.settle();
            for (Intent next = shadowOf((Application) AppRun.context()).getNextStartedService(); next != null;
                 next = shadowOf((Application) AppRun.context()).getNextStartedService()) {
                if (type.getName().equals(next.getComponent().getClassName())) found = next;
            }
        }
        assertNotNull(found);
        return found;
    }

    /** Launches the game as its play button does; the time service starts tracking it. */
    private TimeService launchTracked(String pid) {
        login();
        fetchGamesBehindInstallCheck();
        // launchGame must start TimeService; the service is built from that same intent, created,
        // and given one start command with flags 0 and start id 1.
        GameLaunchKt.launchGame(context, pid);
        return Robolectric.buildService(TimeService.class, startedService(TimeService.class)).create().startCommand(0, 1).get();
    }

    @Test
    public void aLaunchedGamesPlayTimeIsTrackedAndReported() {
        TimeService service = launchTracked(GEMS);
        // Level taken before play so the report's effect can be measured.
        int levelBefore = GameManager.getInstance().getInstall(GEMS).gameLevel;
        UsageStatsManager usage = context.getSystemService(UsageStatsManager.class);
        // The play session is bounded by a foreground and a background usage event with 30 minutes
        // of main-looper time idled between them.
        shadowOf(usage).addEvent(GEMS, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30));
        shadowOf(usage).addEvent(GEMS, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_BACKGROUND);
        // Idling 6 more seconds runs main-looper work due soon after the background event.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        // the play-time report goes over the network: wait for its answer before reading the cards
        for (int i = 0; i < 10 && GameManager.getInstance().getInstall(GEMS).gameLevel <= levelBefore; i++) AppRun.settle();

        Intent cards = startedService(NotificationService.class);
        assertEquals(GEMS, cards.getStringExtra("game_pid"));
        // The notification service must be started for this game with GAME_LEVEL among its card
        // types.
        assertTrue(cards.getIntegerArrayListExtra("noti").contains(NotificationService.GAME_LEVEL));
        assertTrue(GameManager.getInstance().getInstall(GEMS).gameLevel > levelBefore);
        // Ends the service by hand, since the test built it outside the system.
        service.onDestroy();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aGameLevelReachedInPlayIsCelebratedOnTheMainScreen() {
        login();
        fetchGamesBehindInstallCheck();
        // AppRun.play simulates 30 minutes of play, which must reach a new game level.
        AppRun.play(GEMS, Duration.ofMinutes(30));

        AppRun.start(new Intent(context, MainActivity.class));
        Intent levelUp = AppRun.nextStarted(LevelUp.class);
        // Read after play, so it is the level reached; the screen must show it together with the
        // game's title.
        String level = GameManager.getInstance().getInstall(GEMS).gameLevel + "";
        Activity screen = AppRun.start(levelUp);
        assertTrue(AppRun.visibleTexts(screen).stream()
                .anyMatch(text -> text.contains("Gem Cascade") && text.contains(level)));
        // then the player level the play reached, with the units the server paid for it
        screen.findViewById(R.id.level_up_x).performClick();
        AppRun.settle();
        JSONObject paid = null;
        // Scans p_ava's ledger rows on the backend and keeps the last one of type pl_up; with
        // none, paid stays null and the next line fails. An amount of 50 must show as "+50".
        for (JSONObject row : ((Map<String, List<JSONObject>>) AppRun.backend("ledger")).get("p_ava")) if (row.optString("type").equals("pl_up")) paid = row;
        assertEquals("+" + paid.optInt("amount"), ((TextView) screen.findViewById(R.id.level_up_units_amount)).getText().toString());
    }

    @Test
    public void theInviteSpecialPromptsOnceOnAGameLevelAndOpensFromItsNotification() throws Exception {
        // the server's features carry the promotion
        ((JSONObject) AppRun.backend("data")).getJSONObject("features")
                .put("holiday_invite_special", new JSONObject("{is_enabled:true,params:{start:0,level:1,units:250}}"));
        login();
        fetchGamesBehindInstallCheck();
        AppRun.play("com.example.farmtown", Duration.ofMinutes(30));

        MainActivity main = (MainActivity) AppRun.start(new Intent(context, MainActivity.class));
        InviteSpecialBottomSheet sheet = null;
        // Keeps the last InviteSpecialBottomSheet among the main screen's fragments; without one
        // the next line fails on null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof InviteSpecialBottomSheet) sheet = (InviteSpecialBottomSheet) f;
        assertTrue(sheet.requireView().isShown());
        // After the sheet was shown, the first prompt for level 1 must not be offered again.
        assertFalse(InviteManager.INSTANCE.shouldShowFirstPrompt(1));

        // the promotion's local notification opens its screen through Main
        AppRun.start(new Intent(context, MainActivity.class).putExtra("activityNotificationExtra", MainActivity.ACTIVITY_INVITE_SPECIAL));
        assertFalse(AppRun.start(AppRun.nextStarted(InviteSpecialActivity.class)).isFinishing());
    }

    @Test
    public void aFirstPlayOfALoyaltyGameLeadsToItsGemsUnlockedScreen() {
        // Signs in ben_builds through AppRun.signIn rather than the login helper, which uses
        // ava_plays.
        AppRun.signIn("ben_builds", "benpass1");
        fetchGamesBehindInstallCheck();
        AppRun.play("com.example.farmtown", Duration.ofMinutes(20));

        Activity screen = AppRun.start(new Intent(context, SearchGamesActivity.class));
        // Dialogs are asked for on an unrelated screen, with an empty string, and must still start
        // the gems-unlocked screen.
        DialogManager.INSTANCE.showDialogs(screen, "");
        AppRun.settle();
        Activity unlocked = AppRun.start(AppRun.nextStarted(LoyaltyGemsUnlockedActivity.class));
        assertTrue(AppRun.visibleTexts(unlocked).stream().anyMatch(text -> text.contains("Farm Town")));
        unlocked.findViewById(R.id.loyalty_gems_unlocked_button).performClick();
        AppRun.settle();
        // The unlocked screen's button must start MainActivity.
        assertTrue(startedActivities().contains(MainActivity.class.getName()));
    }

    @Test
    public void aLaunchedGameNeverSeenPlayingShowsTheTrackingFailedCards() {
        TimeService service = launchTracked(GEMS);
        // Three minutes pass with no usage events for the game, so it is never seen in the
        // foreground.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        Intent cards = startedService(NotificationService.class);
        // Exact list: both tracking-failed card types, in this order and nothing else.
        assertEquals(List.of(NotificationService.TIME_TRACK_FAIL_1, NotificationService.TIME_TRACK_FAIL_2),
                cards.getIntegerArrayListExtra("noti"));
        service.onDestroy();
    }

    @Test
    public void gamePickerSendsThePicksWithTheNextGameFetch() {
        login();
        Activity picker = AppRun.start(new Intent(context, GamePickerActivity.class));
        View root = picker.getWindow().getDecorView();
        // The touch goes to the parent of each title, the row the picker reacts to, and must pick
        // 2 games.
        AppRun.touch((View) withText(root, "Gem Cascade").getParent());
        AppRun.touch((View) withText(root, "Word Garden").getParent());
        assertEquals(2, GamePickerManager.INSTANCE.getNumberOfPickedGames());
        withText(root, "Next").performClick();
        AppRun.settle();

        // The picks go out with the next game fetch; after a fresh login the picker must no longer
        // be offered.
        fetchGamesBehindInstallCheck();
        login();
        assertFalse(GamePickerManager.INSTANCE.shouldShowGamePicker());
    }

    @Test
    public void lowStarFeedbackAsksWhatWentWrongThenGivesTips() {
        MainActivity main = mainScreen();
        new FeedbackStarDialog(main, "more").show();
        ((ViewGroup) latestDialog().findViewById(R.id.stars_holder)).getChildAt(1).performClick();
        latestDialog().findViewById(R.id.positive).performClick();
        Dialog unsatisfied = latestDialog();
        assertTrue(texts(unsatisfied.getWindow().getDecorView()).contains(context.getString(R.string.unsatisfied_prompt_title)));

        // Picking the units reason and confirming must close this dialog and show a different one.
        unsatisfied.findViewById(R.id.units_reason).findViewById(R.id.reason).performClick();
        unsatisfied.findViewById(R.id.positive).performClick();
        AppRun.settle();
        assertFalse(unsatisfied.isShowing());
        assertNotSame(unsatisfied, latestDialog());
    }

    @Test
    public void welcomeBonusShowsTheUsersCredits() {
        login();
        int credits = UserManager.INSTANCE.localUser().credits;
        Activity bonus = AppRun.start(new Intent(context, WelcomeBonusActivity.class));
        // The bonus screen must show the user's credits with a leading "+", as "+120" for 120
        // credits.
        assertShows(bonus, "+" + credits);
        bonus.findViewById(R.id.button).performClick();
        assertTrue(bonus.isFinishing());
    }

    @Test
    public void aNewUserFollowsTheTutorialFromTheMainScreenThroughAGamesDetailsToItsEnd() {
        // Reset before the main screen starts, so the tutorial begins at its first step.
        TutorialOverlay.INSTANCE.resetTutorial();
        MainActivity main = mainScreen();
        ViewGroup container = main.findViewById(R.id.tutorial_container);
        // welcome, units, the shop tab, the shop, the games tab
        for (int step : new int[]{R.id.tutorial_next_button, R.id.tutorial_next_button, R.id.tutorial_button, R.id.tutorial_next_button, R.id.tutorial_button}) {
            container.findViewById(step).performClick();
            AppRun.settle();
        }
        assertShows(main, "Pick one of the Games to get started.");
        View card = withText(main.getWindow().getDecorView(), "Bubble Pop");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        AppRun.settle();
        Activity details = AppRun.start(AppRun.nextStarted(GameDetails.class));
        ViewGroup steps = details.findViewById(R.id.tutorial_container);
        // Each of the four details steps must be the first text in the container; the next button
        // then moves on.
        for (String step : new String[]{"The unit multiplier shows", "Play to earn GXP", "Each level you reach", "Playing also earns PXP"}) {
            assertTrue(texts(steps).toString(), texts(steps).get(0).startsWith(step));
            steps.findViewById(R.id.tutorial_next_button).performClick();
            AppRun.settle();
        }
        // After the last step the container is empty and the tutorial is recorded as finished.
        assertEquals(0, steps.getChildCount());
        assertTrue(TutorialOverlay.INSTANCE.isTutorialFinished());
    }

    @Test
    public void levelUpInviteLeadsToTheInviteScreen() {
        MainActivity main = mainScreen();
        // Constructing the dialog is enough for it to show, since the next line finds it as the
        // latest dialog.
        new LevelUpInviteDialog(main, 5);
        latestDialog().findViewById(R.id.button).performClick();
        AppRun.settle();
        assertTrue(startedActivities().contains(InviteActivity.class.getName()));
    }

    @Test
    public void anOlderInstallIsAskedToUpdate() {
        // The installed build is older than the version the backend names.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "0.5";
        mainScreen();
        assertNotNull(withText(latestDialog().getWindow().getDecorView(), context.getString(R.string.update_now)));
    }
}
