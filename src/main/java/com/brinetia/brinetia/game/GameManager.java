/*
 * Keeps the app's in-memory game lists fetched from the server: installable "more" games,
 * keep-playing games and discover-weekly games. It also tracks which package numbers changed in
 * each list since they were last read, and rotates a pinned game whose state lives in preferences
 * keyed by the local user's uid. fetchGames clears the lists and reads install data on a new
 * thread, then posts to the main looper to call the server. The response feeds countries, playlist
 * timing, the paging key, game lists, categories and a GameParser. getMoreInstalls pages onward
 * with lastEvaluatedKey, one request at a time, and getInstance supplies the single shared
 * instance.
 */
package com.brinetia.brinetia.game;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.common.stringutils.SecurityUtils;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.campaigns.CampaignManager;
import com.brinetia.brinetia.fraud.FraudUtils;
import com.brinetia.brinetia.game.search.managers.CategoryManager;
import com.brinetia.brinetia.io.CommunicationManager;
import com.brinetia.brinetia.io.BrinetiaCallback;
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler;
import com.brinetia.brinetia.io.BrinetiaServerResponse;
import com.brinetia.brinetia.io.PrefUtils;
import com.brinetia.brinetia.mixlist.gamelists.GameListManager;
import com.brinetia.brinetia.stringutils.Security;
import com.brinetia.brinetia.timeplay.ClickFail;
import com.brinetia.brinetia.timeplay.TimeHelper;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.ErrorResponses;
import com.brinetia.brinetia.utils.FeatureManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameManager {
    public static final String ALL_GAMES_SEEN_KEY = "all_games_seen";
    public static final String LAST_FETCH_GAMES_KEY = "last_fetch_games";
    public static final String DISCOVER_WEEKLY_GAMES_KEY = "dw_games_key";
    public static final String ALL_GAMES_KEY = "all_games_key";
    public static final String CLICK_FAIL_KEY = "click_fail_games";
    public static final String LAST_LAUNCHED_GAME_KEY = "last_launched_game";
    public static final String LAST_LAUNCHED_TIME_KEY = "last_launched_time";
    public static final String LAST_PLAYED_GAME_KEY = "last_played_game";
    public static final String GAME_LAUNCHED_PREFIX = "game_launched_";

    /**
     * Every pinned-rotation key below is passed through getRotatingPinnedCacheKey, so each local
     * user keeps a separate rotation history, impression count and refresh time.
     */
    private static final String PINNED_IMPRESSIONS = "pinned_impressions";
    public static final String ALREADY_PINNED = "already_pinned";
    public static final String LAST_REFRESH = "last_pinned_refresh";
    public static final String LAST_PINNED = "last_pinned";

    /**
     * Fallback impression limit, used when the "rotating_pinned" feature returns 0 for its
     * "impressions" parameter.
     */
    private static final int MIN_PINNED_IMPRESSIONS = 15;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int; used when the
     * feature's "time" parameter is 0.
     */
    private static final int MIN_TIME_UNTIL_REFRESH = 1000 * 60 * 60 * 24;

    // List for all the games the user can install
    private final ArrayList<Game> moreGames = new ArrayList<>();

    // List for all the games that the user has to track
    private final ArrayList<Game> keepPlayingGames = new ArrayList<>();

    // List for all the discover weekly games
    private final ArrayList<Game> discoverGames = new ArrayList<>();

    // the keep playing games which have been modified
    private final ArrayList<String> keepDirty = new ArrayList<>();
    /**
     * Package numbers changed in the more and discover lists; getMoreDirty and getDiscoverDirty
     * return a copy and empty them, so each change is reported once.
     */
    private final ArrayList<String> moreDirty = new ArrayList<>();
    private final ArrayList<String> discoverDirty = new ArrayList<>();

    // variables regarding new games until games refresh
    private long timestampWhenNewPlaylist;
    /**
     * Server "npl" value in milliseconds, or -1 when absent; paired with timestampWhenNewPlaylist
     * to work out the time remaining.
     */
    private long timeUntilNewPlaylist;
    /**
     * Paging key from the server's "lastKey", passed to getMoreInstalls to request the next page;
     * null after clearGames.
     */
    private JSONObject lastEvaluatedKey;

    // the currently pinned game
    private Game pinnedGame;
    /**
     * Set to true by incrementPinnedImpression.
     */
    public boolean seenAlready = false;

    /**
     * Static snapshots of the keep-playing and more lists that back the static lookups, so callers
     * can find games without going through the instance.
     */
    private static ArrayList<Game> staticKeepPlayingGames = new ArrayList<>();
    private static ArrayList<Game> staticMoreGames = new ArrayList<>();

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile GameManager instance;

    /**
     * Non-null only while a getMoreInstalls request is in flight; both of its callbacks clear it,
     * and getGames cancels it before starting a fresh fetch.
     */
    private BrinetiaHttpResponseHandler moreInstallsResponseHandler;

    /**
     * Keeps packageNumber unique in the target list by scanning linearly for a match before
     * appending; a null list or null game is ignored, and the first copy of a duplicate wins.
     */
    public static void addGame(@Nullable List<Game> games, @Nullable Game game) {
        if (games == null || game == null) {
            return;
        }

        boolean gameExists = false;
        for (Game g : games) {
            if (game.packageNumber.equals(g.packageNumber)) {
                gameExists = true;
                break;
            }
        }
        if (!gameExists) {
            games.add(game);
        }
    }

    private void fetchGamesWithInstalls(String xAdditionalInstalls, String xInstalledApps, BrinetiaCallback callback) {
        getGames(xAdditionalInstalls, xInstalledApps, callback);
    }

    /**
     * Runs on the thread started by fetchGames. Index 0 of the helper's result is the additional
     * installs and index 1 the installed apps; a null result turns both into "". The handler then
     * moves the network call back onto the main looper.
     */
    private void fetchGamesFromInstalls(BrinetiaCallback callback) {
        String[] additionalInstalls = TimeHelper.getAdditionalInstalls(callback.getContext());

        // split the install string into additional installs and installedApps
        String xAdditionalInstalls = additionalInstalls == null ? "" : additionalInstalls[0];
        String xInstalledApps = additionalInstalls == null ? "" : additionalInstalls[1];

        // now we've got the install information, continue fetching the data
        new Handler(Looper.getMainLooper()).post(() ->
                fetchGamesWithInstalls(xAdditionalInstalls, xInstalledApps, callback)
        );
    }

    /**
     * Cancels any pending getMoreInstalls page so old paging results don't mix with the new list.
     * When a context exists and the device is an emulator or install validation fails, the
     * callback gets an empty success and no request is made. A null context skips the check
     * entirely.
     */
    private void getGames(String xAdditionalInstalls, String xInstalledApps, BrinetiaCallback callback) {
        if (moreInstallsResponseHandler != null)
            moreInstallsResponseHandler.cancel();

        if (callback.getContext() != null && (FraudUtils.isEmulator(callback.getContext()) ||
                !FraudUtils.validateInstall(callback.getContext(),
                        Security.getObfuscatedSignatureHash(),
                        Security.getObfuscatedPackage(),
                        SecurityUtils.getObfuscatedStorePackage()))) {
            callback.onSuccess(new ArrayList<>());
            return;
        }

        // The false flag here differs from fetchGamesBackground, which passes true with an empty
        // JSON object instead of the install string.
        CommunicationManager.getInstance(callback.getContext()).getGames(callback.getContext(), xAdditionalInstalls, false, new BrinetiaHttpResponseHandler() {
            @Override
            public void onFailure(String message, String tag, int requestType) {
                callback.onFailure(message, tag, requestType);
            }

            @Override
            public void onSuccess(BrinetiaServerResponse response) {
                Context context = callback.getContext();

                // Goes through getInstance(), which returns this same singleton, so countries are
                // parsed by the same object that owns the lists.
                JSONArray countries = getInstance().parseCountries(response.getData());
                UserManager.INSTANCE.setCountries(countries);
                // Records when "npl" arrived so getTimeUntilNewPlaylist can subtract the time
                // elapsed since this response.
                timestampWhenNewPlaylist = System.currentTimeMillis();
                timeUntilNewPlaylist = JSONParser.parseJSONLong(response.getData(), "npl", -1);
                lastEvaluatedKey = JSONParser.parseJSONObject(response.getData(), "lastKey");

                // An empty string means the install data could not be read, so stored click fails
                // are kept and installedApps is not overwritten.
                if (!xInstalledApps.equals("")) {
                    // we were able to calculate the installs, so reset click fails
                    resetClickFailed(context);
                    PrefUtils.saveToPrefs("installedApps", xInstalledApps);
                }

                // The same response data goes to game lists and categories before GameParser runs
                // with the callback, so those are registered by the time parsing reports back.
                GameListManager.INSTANCE.parseGames(context, response.getData());
                CategoryManager.INSTANCE.addCategories(response.getData());
                new GameParser().execute(response.getData(), callback);
            }
        });
    }

    /**
     * Null data yields an empty array without calling the parser.
     */
    private JSONArray parseCountries(JSONObject data) {
        if (data == null) return new JSONArray();
        return JSONParser.parseJSONArray(data, "countries");
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
     * check inside the lock stops two threads from each creating an instance.
     */
    @NonNull
    public static GameManager getInstance() {
        if (instance == null) {
            synchronized (GameManager.class) {
                if (instance == null) {
                    instance = new GameManager();
                }
            }
        }
        return instance;
    }

    @NonNull
    public static Pair<String, Long> getLastGameLaunch() {
        String pid = PrefUtils.getFromPrefs(LAST_LAUNCHED_GAME_KEY, null);
        Long timestamp = PrefUtils.getLong(LAST_LAUNCHED_TIME_KEY);

        return new Pair<>(pid, timestamp);
    }

    /**
     * Attempts to find the game with packagenumber pid amongst the more games.
     */
    private Game getMoreGame(String pid) {
        for (Game g : moreGames) {
            if (g == null) continue;
            if (g.packageNumber.equals(pid)) {
                return g;
            }
        }
        return null;
    }

    /**
     * With uid "abc" and key "last_pinned" this returns "abc_last_pinned"; with no local user the
     * bare key is used, shared by all signed-out sessions.
     */
    public static String getRotatingPinnedCacheKey(String key) {
        User user = UserManager.INSTANCE.localUser();
        if (user == null) return key;

        return user.uid + "_" + key;
    }

    /**
     * Searches the static more-games snapshot first, then the static keep-playing snapshot,
     * returning null if neither has the pid.
     */
    public static Game getStaticGame(String pid) {
        Game game = getStaticMoreGame(pid);
        return game != null ? game : getStaticKeepPlayingGame(pid);
    }

    private static Game getStaticKeepPlayingGame(String pid) {
        for (Game g : staticKeepPlayingGames) {
            if (g == null) continue;

            if (g.packageNumber.equals(pid)) {
                return g;
            }
        }
        return null;
    }

    @NonNull
    public static ArrayList<Game> getStaticKeepPlayingGames() {
        return staticKeepPlayingGames == null ? new ArrayList<>() : staticKeepPlayingGames;
    }

    /**
     * Attempts to find the game with packagenumber pid amongst the more games.
     */
    private static Game getStaticMoreGame(String pid) {
        for (Game g : staticMoreGames) {
            if (g == null) continue;

            if (g.packageNumber.equals(pid)) {
                return g;
            }
        }
        return null;
    }

    @NonNull
    public static ArrayList<Game> getStaticMoreGames() {
        return staticMoreGames == null ? new ArrayList<>() : staticMoreGames;
    }

    /**
     * If we see that a game is being launched, we will set this value
     *
     * @param pid Package number
     */
    public static void recordGameLaunch(@NonNull String pid) {
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());

        PrefUtils.saveToPrefs(LAST_LAUNCHED_GAME_KEY, pid);
        PrefUtils.saveToPrefs(LAST_LAUNCHED_TIME_KEY, timestamp);
        PrefUtils.saveBooleanToPrefs(GAME_LAUNCHED_PREFIX + pid, true);
    }

    /**
     * Removes the click fails whose count has run out from the list of click fails.
     */
    private void resetClickFailed(Context context) {
        if (context == null) return;
        LinkedList<ClickFail> retrievedClickFail = PrefUtils.getGenericList(CLICK_FAIL_KEY, new TypeToken<LinkedList<ClickFail>>() {
        });

        List<ClickFail> toRemove = new LinkedList<>();

        for (ClickFail c : retrievedClickFail) {
            if (c.count <= 0) {
                toRemove.add(c);
            }
        }

        retrievedClickFail.removeAll(toRemove);
        PrefUtils.saveList(CLICK_FAIL_KEY, retrievedClickFail);
    }

    /**
     * A null or empty list is ignored so the current discover games survive; otherwise the list is
     * replaced. Nothing is marked dirty.
     */
    public void addDiscoverWeeklyGames(@Nullable List<Game> games) {
        if (games == null || games.isEmpty()) return;
        discoverGames.clear();
        discoverGames.addAll(games);
    }

    /**
     * @param newGame new Game object to add to the list
     */
    public void addKeepPlayingGame(Game newGame) {
        if (!keepDirty.contains(newGame.packageNumber)) {
            keepDirty.add(newGame.packageNumber);
        }

        addGame(keepPlayingGames, newGame);
        staticKeepPlayingGames = new ArrayList<>(keepPlayingGames);
    }

    /**
     * Replaces the contents of both the instance list and the static snapshot without marking
     * anything dirty; a null or empty input leaves both untouched.
     */
    public void addKeepPlayingGames(@Nullable List<Game> games) {
        if (games == null || games.isEmpty()) return;
        keepPlayingGames.clear();
        keepPlayingGames.addAll(games);
        staticKeepPlayingGames.clear();
        staticKeepPlayingGames.addAll(games);
    }

    /**
     * @param newGame new Game object to add to the list
     */
    public void addMoreGame(Game newGame) {
        if (!moreDirty.contains(newGame.packageNumber)) {
            moreDirty.add(newGame.packageNumber);
        }

        addGame(moreGames, newGame);
        staticMoreGames = new ArrayList<>(moreGames);
    }

    /**
     * Replaces the more list and its static snapshot; a null or empty input keeps the current
     * games.
     */
    public void addMoreGames(@Nullable List<Game> games) {
        if (games == null || games.isEmpty()) return;
        moreGames.clear();
        moreGames.addAll(games);
        staticMoreGames.clear();
        staticMoreGames.addAll(games);
    }

    /**
     * Empty the discover playlist, keep playing list and more games list.
     */
    public void clearGames() {
        moreGames.clear();
        keepPlayingGames.clear();
        discoverGames.clear();
        staticMoreGames.clear();
        staticKeepPlayingGames.clear();

        lastEvaluatedKey = null;
        timestampWhenNewPlaylist = 0;
        timeUntilNewPlaylist = 0;

        // clear the keepDirty list, we don't need to update any of these anymore
        keepDirty.clear();
        pinnedGame = null;
        resetAlreadyPinned();

        CampaignManager.INSTANCE.clearCampaigns();
    }

    /**
     * Clears only the instance lists; the static snapshots keep their games until new data
     * replaces them. Install data is read on a new thread, and the request itself is posted back
     * to the main looper.
     */
    public void fetchGames(@NonNull BrinetiaCallback callback) {
        moreGames.clear();
        keepPlayingGames.clear();
        discoverGames.clear();
        // now we're getting the user's latest installs on a new thread
        new Thread(() -> fetchGamesFromInstalls(callback)).start();
    }

    /**
     * This API call does not need to be run on a background thread
     *
     * @param callback data from server
     */
    public void fetchGamesBackground(@NonNull BrinetiaCallback callback) {
        if (callback.getContext() != null && (FraudUtils.isEmulator(callback.getContext()) ||
                !FraudUtils.validateInstall(callback.getContext(), Security.getObfuscatedSignatureHash(), Security.getObfuscatedPackage(), SecurityUtils.getObfuscatedStorePackage()))) {
            callback.onSuccess(new ArrayList<>());
            return;
        }

        CommunicationManager.getInstance(callback.getContext()).getGames(callback.getContext(), new JSONObject().toString(), true, new BrinetiaHttpResponseHandler() {
            @Override
            public void onFailure(String message, String tag, int requestType) {
                callback.onFailure(message, tag, requestType);
            }

            @Override
            public void onSuccess(BrinetiaServerResponse response) {
                Context context = callback.getContext();
                JSONObject data = response.getData();
                if (data == null || context == null) {
                    callback.onFailure(ErrorResponses.Companion.getPARSE_GAMES_ERROR());
                    return;
                }

                timestampWhenNewPlaylist = System.currentTimeMillis();
                timeUntilNewPlaylist = JSONParser.parseJSONLong(response.getData(), "npl", -1);

                ArrayList<Game> parsedGames = new ArrayList<>();
                JSONArray gamesJSON = JSONParser.parseJSONArray(data, "games");

                // Null entries are skipped and repeated package numbers are dropped by addGame.
                for (int i = 0; i < gamesJSON.length(); i++) {
                    JSONObject gameJSON = JSONParser.parseJSONObject(gamesJSON, i);
                    if (gameJSON == null) continue;
                    Game game = new Game(gameJSON);
                    addGame(parsedGames, game);
                }

                callback.onSuccess(parsedGames);
            }
        });
    }

    @NonNull
    public ArrayList<Game> getActiveInstalls(boolean sort) {
        // add all the games of keepPlaying and more games that have values to one big list
        ArrayList<Game> games = new ArrayList<>();

        for (Game g : getKeepPlayingGames(false)) {
            if (g.getGameValue() > 0 || g.gameLevel > 1) {
                addGame(games, g);
            }
        }

        for (Game g : getMoreGames()) {
            if (g.isInstall && (g.getGameValue() > 0 || g.gameLevel > 1)) {
                addGame(games, g);
            }
        }

        if (sort) {
            GameParser.Companion.sortListByTime(games);
        }

        return games;
    }

    /**
     * Maps each package number pinned in the current rotation cycle to 1, for the local user.
     */
    public Map<String, Integer> getAlreadyPinnedPIDs() {
        return PrefUtils.getMap(getRotatingPinnedCacheKey(ALREADY_PINNED));
    }

    @NonNull
    public ArrayList<String> getDiscoverDirty() {
        ArrayList<String> ret = new ArrayList<>(discoverDirty);
        discoverDirty.clear();
        return ret;
    }

    @NonNull
    public ArrayList<Game> getDiscoverGames() {
        // Returns a copy, so callers can change the result without touching the manager's list.
        if (discoverGames == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(discoverGames);
    }

    @Nullable
    public Game getGame(String pid) {
        Game ret = getMoreGame(pid);

        if (ret == null) {
            ret = getKeepPlayingGame(pid);
        }

        if (ret == null && FeatureManager.INSTANCE.checkEnabled("game_lists") && pid != null) {
            ret = GameListManager.INSTANCE.getGameByPid(pid);
        }

        return ret;
    }

    @Nullable
    public Game getInstall(String pid) {
        Game ret = getGame(pid);

        return ret != null && ret.isInstall ? ret : null;
    }

    @NonNull
    public ArrayList<String> getKeepDirty() {
        ArrayList<String> ret = new ArrayList<>(keepDirty);
        keepDirty.clear();
        return ret;
    }

    /**
     * Linear search of the instance keep-playing list that skips null entries; returns null when
     * the pid is not present.
     */
    public Game getKeepPlayingGame(String pid) {
        for (Game g : keepPlayingGames) {
            if (g == null) continue;

            if (g.packageNumber.equals(pid)) {
                return g;
            }
        }
        return null;
    }

    @NonNull
    public ArrayList<Game> getKeepPlayingGames(boolean sort) {
        if (sort) {
            GameParser.Companion.sortListByTime(keepPlayingGames);
        }

        return new ArrayList<>(keepPlayingGames);
    }

    @Nullable
    public JSONObject getLastEvaluatedKey() {
        return lastEvaluatedKey;
    }

    @NonNull
    public String getLastPinnedPID() {
        return PrefUtils.getFromPrefs(getRotatingPinnedCacheKey(LAST_PINNED), "");
    }

    @NonNull
    public ArrayList<String> getMoreDirty() {
        ArrayList<String> dirty = new ArrayList<>(moreDirty);
        moreDirty.clear();
        return dirty;
    }

    @NonNull
    public ArrayList<Game> getMoreGames() {
        return new ArrayList<>(moreGames);
    }

    /**
     * Only one page request runs at a time; a call made while one is pending returns at once
     * without touching the callback. Each handler callback nulls the field before anything else so
     * the next page can be requested. A cancelled request ends with onFinal instead of a result.
     * On success the paging key is advanced and new games are appended to moreGames, deduplicated
     * by pid.
     */
    public void getMoreInstalls(Context context, JSONObject lastEvaluatedKey, @NonNull BrinetiaCallback callback) {
        if (moreInstallsResponseHandler != null) return;
        moreInstallsResponseHandler = new BrinetiaHttpResponseHandler() {
            @Override
            public void onFailure(String message, String tag, int requestType) {
                moreInstallsResponseHandler = null;
                if (cancelled) {
                    callback.onFinal();
                    return;
                }

                callback.onFailure(message, tag, requestType);
            }

            @Override
            public void onSuccess(BrinetiaServerResponse response) {
                moreInstallsResponseHandler = null;
                if (cancelled) {
                    callback.onFinal();
                    return;
                }

                JSONObject data = response.getData();
                if (data == null) {
                    callback.onFailure(ErrorResponses.Companion.getPARSE_GAMES_ERROR());
                    return;
                }

                GameManager.this.lastEvaluatedKey = JSONParser.parseJSONObject(response.getData(), "lastKey");
                JSONArray gamesJSON = JSONParser.parseJSONArray(data, "games");

                ArrayList<Game> parsedGames = new ArrayList<>();
                for (int i = 0; i < gamesJSON.length(); i++) {
                    JSONObject gameJSON = JSONParser.parseJSONObject(gamesJSON, i);
                    if (gameJSON == null) continue;
                    Game game = new Game(gameJSON);
                    addGame(parsedGames, game);
                    addGame(moreGames, game);
                }

                callback.onSuccess(parsedGames);
            }
        };

        // The CommunicationManager is looked up with the callback's context, while the request
        // itself is made with the context passed in.
        CommunicationManager.getInstance(callback.getContext()).getMoreInstalls(context, lastEvaluatedKey, moreInstallsResponseHandler);
    }


    public int getNumberOfDiscoveries() {
        return discoverGames.size();
    }

    public int getNumberOfGames() {
        return moreGames.size();
    }

    public int getNumberOfInstalls() {
        return keepPlayingGames.size();
    }

    @Nullable
    public Game getPinnedGame() {
        return pinnedGame;
    }

    /**
     * Gets the time remaining until new games playlist will be available in
     * milliseconds. If we do not have a timeUntilNewPlaylist set, will return -1
     *
     * @return The amount of time remaining or -1 if there is no new playlist
     */
    public long getTimeUntilNewPlaylist() {
        if (timestampWhenNewPlaylist == 0 || timeUntilNewPlaylist < 0)
            return -1;

        long timeUntilNewPlaylistNew = timeUntilNewPlaylist - (System.currentTimeMillis() - timestampWhenNewPlaylist);
        return timeUntilNewPlaylistNew >= 0 ? timeUntilNewPlaylistNew : 0;
    }

    /**
     * Checks copies of the more list, then the keep-playing list, and stops at the first loyalty
     * game.
     */
    public boolean hasAtLeastOneLoyaltyGame() {
        for (Game g : getMoreGames()) {
            if (g.isLoyalty) {
                return true;
            }
        }
        for (Game g : getKeepPlayingGames(false)) {
            if (g.isLoyalty) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDiscover() {
        return getNumberOfDiscoveries() > 0;
    }

    public boolean hasInstalls() {
        return getNumberOfInstalls() > 0;
    }

    /**
     * The count is read as an int but written back as a string; a stored 3 becomes "4".
     */
    public void incrementPinnedImpression() {
        // this is how many pinned impressions the user has seen
        int impressions = PrefUtils.getInt(getRotatingPinnedCacheKey(PINNED_IMPRESSIONS));
        PrefUtils.saveToPrefs(getRotatingPinnedCacheKey(PINNED_IMPRESSIONS), "" + (impressions + 1));
        seenAlready = true;
    }

    /**
     * Only the first game with a matching pid is removed, and the pid is added to discoverDirty
     * once; an unknown pid changes nothing.
     */
    public void removeDiscoverWeeklyGame(String pid) {
        // remove a discover weekly game from the list

        Game remove = null;

        for (Game g : discoverGames) {
            if (g.packageNumber.equals(pid)) {
                remove = g;
                break;
            }
        }

        if (remove != null) {
            if (!discoverDirty.contains(pid)) {
                discoverDirty.add(pid);
            }

            discoverGames.remove(remove);
        }
    }

    /**
     * Removes the first matching keep-playing game and marks its pid dirty once; an unknown pid
     * changes nothing.
     */
    public void removeKeepPlayingGame(String pid) {
        // remove a keep playing game from the list

        Game remove = null;

        for (Game g : keepPlayingGames) {
            if (g.packageNumber.equals(pid)) {
                remove = g;
                break;
            }
        }

        if (remove != null) {
            if (!keepDirty.contains(pid)) {
                keepDirty.add(pid);
            }

            keepPlayingGames.remove(remove);
        }
    }

    /**
     * Removes the first matching more game, marks it dirty and rebuilds the static more-games
     * snapshot.
     */
    public void removeMoreGame(String pid) {
        // remove a more game from the list

        Game remove = null;

        for (Game g : moreGames) {
            if (g.packageNumber.equals(pid)) {
                remove = g;
                break;
            }
        }

        if (remove != null) {
            if (!moreDirty.contains(remove.packageNumber)) {
                moreDirty.add(remove.packageNumber);
            }

            moreGames.remove(remove);
            staticMoreGames = new ArrayList<>(moreGames);
        }
    }

    /**
     * Clears the game's new flag and saves the whole more list under LAST_FETCH_GAMES_KEY; an
     * unknown pid saves nothing.
     */
    public void removeNew(String pid) {
        Game game = getMoreGame(pid);
        if (game == null) return;
        game.isNew = false;

        PrefUtils.saveList(LAST_FETCH_GAMES_KEY, SaveGame.convert(moreGames));
    }

    /**
     * Reads the current user's already-pinned map, empties it and writes it back, so the next
     * rotation may pick any candidate.
     */
    public void resetAlreadyPinned() {
        Map<String, Integer> alreadyPinned = PrefUtils.getMap(getRotatingPinnedCacheKey(ALREADY_PINNED));
        alreadyPinned.clear();
        PrefUtils.saveMap(getRotatingPinnedCacheKey(ALREADY_PINNED), alreadyPinned);
    }

    /**
     * Moves the stored refresh time back so the rotation interval runs out sooner; a stored
     * 1,000,000 rewound by 400,000 becomes 600,000.
     */
    public void rewindLastRefresh(long duration) {
        long lastRotation = PrefUtils.getLong(getRotatingPinnedCacheKey(LAST_REFRESH)) - duration;
        PrefUtils.saveToPrefs(getRotatingPinnedCacheKey(LAST_REFRESH), "" + lastRotation);
    }

    /**
     * A new game is pinned when none is held in memory, or when impressions exceed the limit and
     * the interval has passed since the last rotation. With the default limit of 15, the 16th
     * impression is the first that qualifies, because the comparison is strict.
     */
    public void rotatePinnedGame() {
        Map<String, Integer> alreadyPinned = PrefUtils.getMap(getRotatingPinnedCacheKey(ALREADY_PINNED));
        long lastRotation = PrefUtils.getLong(getRotatingPinnedCacheKey(LAST_REFRESH));
        int impressions = PrefUtils.getInt(getRotatingPinnedCacheKey(PINNED_IMPRESSIONS));
        FeatureManager.Features.Feature feature = FeatureManager.INSTANCE.getFeature("rotating_pinned");
        int impressionLimit = feature.getIntParam("impressions");
        impressionLimit = impressionLimit == 0 ? MIN_PINNED_IMPRESSIONS : impressionLimit;
        long rotationInterval = feature.getLongParam("time", 0);
        rotationInterval = rotationInterval == 0 ? MIN_TIME_UNTIL_REFRESH : rotationInterval;

        // if they're both true -> then we're ready to show a new pinned
        if (pinnedGame == null || (impressions > impressionLimit && System.currentTimeMillis() > lastRotation + rotationInterval)) {
            // find a pinned that has not been shown yet, if all have been shown, fall back to the first eligible one
            Game pinnedCandidate = null;
            pinnedGame = null;

            // Candidates are more games with a non-empty pinUrl that are not installs. The first
            // candidate is kept as a fallback, and the first candidate not yet in alreadyPinned is
            // chosen.
            for (Game g : getMoreGames()) {
                // only installable games are allowed
                if (g.pinUrl == null || g.pinUrl.isEmpty() || g.isInstall) continue;
                if (pinnedCandidate == null) pinnedCandidate = g;

                if (!alreadyPinned.containsKey(g.packageNumber)) {
                    pinnedGame = g;
                    break;
                }
            }

            // When every candidate has been pinned, a new cycle starts: the map is cleared and the
            // first candidate is used. With no candidates the method returns with pinnedGame null
            // and preferences unchanged.
            if (pinnedGame == null) {
                if (pinnedCandidate == null) {
                    return;
                }
                alreadyPinned.clear();
                pinnedGame = pinnedCandidate;
            }

            // if we got here, pinnedGame has been set
            PrefUtils.saveToPrefs(getRotatingPinnedCacheKey(LAST_PINNED), pinnedGame.packageNumber);
            alreadyPinned.put(pinnedGame.packageNumber, 1);
            PrefUtils.saveMap(getRotatingPinnedCacheKey(ALREADY_PINNED), alreadyPinned);
            PrefUtils.saveToPrefs(getRotatingPinnedCacheKey(PINNED_IMPRESSIONS), "0");

            // want to record every time we rotate a pinned, save that time
            long currentTime = System.currentTimeMillis();
            PrefUtils.saveToPrefs(getRotatingPinnedCacheKey(LAST_REFRESH), "" + currentTime);

            // The analytics event carries the pinned pid and the uid, or "" when no user is signed
            // in.
            Bundle bundle = new Bundle();
            User u = UserManager.INSTANCE.localUser();
            String uid = u != null ? u.uid : "";
            bundle.putString("PID", pinnedGame.packageNumber);
            bundle.putString("UID", uid);

            Analytics.INSTANCE.logEvent("PINNED_ROTATE_GAME", bundle);
        }
    }

    /**
     * The game is looked up through the singleton. Nothing is stored when the pid is unknown or
     * the game has no offerId. The first failure for a pid and offer pair creates a ClickFail, and
     * repeats call reduceCount on that entry; entries whose count reaches 0 are pruned by
     * resetClickFailed.
     */
    public void saveClickFailed(String pid) {
        // add this click fail into the list of click fails in prefs
        LinkedList<ClickFail> clickFailed = PrefUtils.getGenericList(CLICK_FAIL_KEY, new TypeToken<LinkedList<ClickFail>>() {
        });

        Game game = GameManager.getInstance().getGame(pid);
        if (game == null || game.offerId == null) return;

        ClickFail currentClickFail = null;
        for (ClickFail cf : clickFailed) {
            if (pid.equals(cf.pid) && game.offerId.equals(cf.oid)) {
                currentClickFail = cf;
                break;
            }
        }

        if (currentClickFail == null) {
            currentClickFail = new ClickFail(pid, game.offerId);
            clickFailed.add(currentClickFail);
        } else {
            currentClickFail.reduceCount();
        }

        // while the click fail is recent, remove this offer from the more games
        if (!game.isInstall && currentClickFail.time + 1000 * 60 * 60 * 24 > System.currentTimeMillis()) {
            moreGames.remove(game);

            if (!moreDirty.contains(pid)) {
                moreDirty.add(pid);
            }
        }

        PrefUtils.saveList(GameManager.CLICK_FAIL_KEY, clickFailed);
    }

    /**
     * Save a new pinned to the GameManager
     *
     * @param pinnedGame the game to pin
     */
    public void setPinnedGame(@Nullable Game pinnedGame) {
        this.pinnedGame = pinnedGame;
    }

    /**
     * Every matching entry is flagged as an install, with lpl set to now. The static snapshot is a
     * shallow copy, so Game objects it shares with moreGames see the change as well.
     */
    public void transformOfferToInstall(String pid) {
        for (Game game : moreGames) {
            if (pid.equals(game.packageNumber)) {
                game.lpl = System.currentTimeMillis();
                game.isInstall = true;
            }
        }
    }

    /**
     * A null packageNumber is matched as "". The loop doesn't break, so the last matching index is
     * replaced, and a game not in the list is ignored. With updateGameList the pid is marked dirty
     * and the list is re-sorted by time.
     */
    public void updateKeepPlayingList(@NonNull Game updatedGame, boolean updateGameList) {
        String pid = updatedGame.packageNumber != null ? updatedGame.packageNumber : "";

        int ind = -1;
        for (int i = 0; i < keepPlayingGames.size(); i++) {
            if (pid.equals(keepPlayingGames.get(i).packageNumber)) {
                ind = i;
            }
        }

        if (ind >= 0) {
            keepPlayingGames.set(ind, updatedGame);

            if (updateGameList) {
                if (!keepDirty.contains(updatedGame.packageNumber)) {
                    keepDirty.add(updatedGame.packageNumber);
                }

                GameParser.Companion.sortListByTime(keepPlayingGames);
            }
        }
    }
}
