/*
 * Decides whether to show, and then shows, social or profile ban messages for the local user. Bans
 * are stored as millisecond timestamps when they end. shouldShow is true while that time is in the
 * future. Either show method sets the static alreadyShown flag, so later shouldShow calls with
 * showOnce return false for the rest of the process.
 */
package com.brinetia.brinetia.chat.dialogs;

import android.content.Context;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.stringutils.StringHelper;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.ErrorResponses;
import com.brinetia.brinetia.utils.BrinetiaErrorDialog;

public class BannedDialog
{
	/**
	 * Static, so it is shared by every caller and never reset here.
	 */
	private static boolean alreadyShown = false;

	/**
	 * Turns ms until the ban ends into minutes, then divides by 60 and by 24 while the result
	 * stays at least 1, which picks minutes, hours or days. Example: 90 minutes → 1.5 hours →
	 * rounds to 2, giving the hours string with 2. 1800 minutes → 30 hours → 1.25 days → 1, giving
	 * the singular day string.
	 */
	private static String calculateTime(final Context context, final long ban)
	{
		double start = ban - System.currentTimeMillis();
		double time = start / (1000 * 60);

		final int[] permutations = {R.string.duration_minutes, R.string.duration_hours, R.string.duration_days};
		final int[] singulars = {R.string.duration_minute, R.string.duration_hour, R.string.duration_day};
		final double[] separations = {60, 24};

		int period = 0;

		for(int i=0; i<separations.length; i++) {
			double calc = time / separations[i];
			if (calc < 1)
				break;
			time = calc;
			period++;
		}

		int iTime = (int)Math.round(time);
		// A rounded value of exactly 1 uses the singular resource, which takes no number.
		return iTime == 1 ? context.getString(singulars[period]) :
				StringHelper.insertString(context.getString(permutations[period]), iTime + "");
	}

	public static boolean shouldShow(Context context, boolean profile, boolean showOnce)
	{
		if(context == null) {
			return false;
		}

		final User localUser = UserManager.INSTANCE.localUser();
		if(localUser == null) {
			return false;
		}

		if(showOnce && alreadyShown)
			return false;

		long currentTime = System.currentTimeMillis();
		long banTime = profile ? localUser.profileBan : localUser.socialBan;

		// A ban time at or before now, including 0, means not banned.
		return currentTime - banTime < 0;
	}

	public static void showChatBan(final Context context)
	{
		if(context == null)
			return;

		final User localUser = UserManager.INSTANCE.localUser();
		if(localUser == null)
			return;

		// Set before the dialog is built, so a shouldShow(…, true) check right after this returns
		// false.
		alreadyShown = true;

		String time = calculateTime(context, localUser.socialBan);

		Analytics.INSTANCE.logEvent("SOCIAL_BAN_MESSAGE_DISPLAYED");
		ErrorResponses error = ErrorResponses.Companion.getSOCIAL_BAN_ERROR();
		BrinetiaErrorDialog.createBrinetiaErrorDialog(
				context,
				error.getDomain(),
				error.insertString(context, time),
				error.getCode());
	}

	public static void showProfileBan(final Context context)
	{
		if(context == null)
			return;

		final User localUser = UserManager.INSTANCE.localUser();
		if(localUser == null)
			return;

		alreadyShown = true;
		String time = calculateTime(context, localUser.profileBan);

		Analytics.INSTANCE.logEvent("PROFILE_BAN_MESSAGE_DISPLAYED");
		ErrorResponses error = ErrorResponses.Companion.getPROFILE_BAN_ERROR();
		BrinetiaErrorDialog.createBrinetiaErrorDialog(
				context,
				error.getDomain(),
				error.insertString(context, time),
				error.getCode());
	}
}
