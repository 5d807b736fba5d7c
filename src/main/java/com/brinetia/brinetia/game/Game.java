/*
 * Game data built on BaseGame, adding an optional campaign parsed from the "camp" key. It also has
 * accessors that choose display images, compute unlock countdowns and build analytics Bundles.
 * getCampaign prefers the game's own valid campaign and otherwise falls back to the global one
 * from CampaignManager. getGameBundle(source) lets a matching GameList build the Bundle instead of
 * the default one.
 */
package com.brinetia.brinetia.game;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinetia.common.game.BaseGame;
import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.brinetia.campaigns.Campaign;
import com.brinetia.brinetia.campaigns.CampaignManager;
import com.brinetia.brinetia.mixlist.gamelists.GameList;
import com.brinetia.brinetia.mixlist.gamelists.GameListManager;
import com.brinetia.brinetia.stringutils.StringHelper;

import org.json.JSONObject;

public class Game extends BaseGame {
	public Campaign campaign = null;

	public Game() {
		super();
	}

	public Game(@Nullable JSONObject obj) {
		super(obj);
		JSONObject tempCamp = JSONParser.parseJSONObject(obj, "camp");
		if(tempCamp != null) campaign = new Campaign(tempCamp, false);
	}

	// Falls back to the global campaign when this game has no valid one of its own
	@Nullable
	public Campaign getCampaign() {
		// A unitMultiplier of exactly zero hides every campaign, even a valid one of this game's
		// own.
		if(unitMultiplier == 0.0) return null;
		if(campaign != null && campaign.isValid()) return campaign;
		return CampaignManager.INSTANCE.getGlobalCampaign();
	}

    @NonNull
    public String getChoppedTitle() {
        return StringHelper.chopTitle(title);
    }

    public int getDisplayGameLevel() {
        return gameLevel;
    }

    public long getGameValueForLevel() {
		return gxpForLevel;
    }

	public long getGameValue() {
		return gxp;
	}

	@NonNull
	public String getFullNetflixImage() {
		// Prefers a non-empty fullImg, then mixHigh, and never returns null.
		return fullImg != null && !fullImg.isEmpty() ? fullImg :
				mixHigh == null ? "" : mixHigh;
	}

	@NonNull
	public Bundle getGameBundle() {
		Bundle b = new Bundle();

		b.putString("OFFER_ID", offerId);
		b.putString("TITLE", title);
		b.putString("PID", packageNumber);
        b.putString("NETWORK_ID", networkId);
        b.putString("IS_DW", isDiscover + "");

		// Reports the game's own campaign field rather than getCampaign(), so a global fallback
		// shows as NONE.
		b.putString("CAMPAIGN", campaign == null ? "NONE" : campaign.getCampID());

		return b;
	}

	@NonNull
	public Bundle getGameBundle(@Nullable String source) {
	    GameList list = GameListManager.INSTANCE.getListById(source);
	    // Without a matching list, the default Bundle is returned.
	    if(list != null) return list.getListBundle(this);
	    return getGameBundle();
    }

    public void setGameValues(long gValue, long gLevel) {
        // Both values are narrowed to int, so anything beyond int range wraps.
        gxp = (int) gValue;
        gxpForLevel = (int) gLevel;
    }

	@NonNull
	public String getPortraitImage(boolean game_viewpager) {
		// Order is largePortraitImg (only for the view pager), then portraitImg, then imgURL, and
		// an empty string if all are missing.
		String choice = game_viewpager && largePortraitImg != null && !largePortraitImg.isEmpty() ? largePortraitImg : portraitImg != null && !portraitImg.isEmpty() ? portraitImg : imgURL;
		return choice == null ? "" : choice;
	}

	public long getTimeUntilDelayedGameUnlocked() {
		// Clamped so a time already passed reads as 0 instead of negative.
		return Math.max(comingSoonUnlock - System.currentTimeMillis(), 0);
	}

	public long getTimeUntilGXPUnlocked() {
		return Math.max(unlockTime - System.currentTimeMillis(), 0);
	}

	public boolean isURLCorrect(@Nullable String s) {
		if(s == null) return false;
		if(!s.contains("play.google.com") && !s.contains("market")) return false;
		// A store link without an id parameter is accepted as is; one with an id must contain
		// packageNumber somewhere in the URL.
		if(!s.contains("id=")) return true;
		return s.contains(packageNumber);
	}

	// Class specifications for displays which should be aware of game subtype
	public class MyMixlistItem extends Game {}
	public class PinnedGame extends Game {}
	public class BoostedTitle extends Game {}
	public class DiscoverWeeklyCounter extends Game {}
	public class DiscoverWeeklyScroller extends Game {}
	public class KeepPlayingScroller extends Game {}
}
