/*
 * Opens profile screens and hosts the user's own profile. startProfileActivity sends the local
 * user's own uid to Profile. Any other uid goes through the signup wall prompt, with a reason
 * picked from the caller's type, and then opens LeaderboardProfile with that uid. The activity
 * itself holds a ProfileView, calls its onCreate after the layout is set and its onResume on each
 * resume. Its close button acts as back, with a slide-down exit.
 */
package com.brinetia.brinetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brinetia.brinetia.BrinetiaActivity;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.gamedetails.GameDetails;
import com.brinetia.brinetia.leaderboards.GlobalLeaderboardActivity;
import com.brinetia.brinetia.leaderboards.LeaderboardProfile;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.ScreenUtils;

public class Profile extends BrinetiaActivity {

    /**
     * Does nothing when there is no local user or no context.
     */
    public static void startProfileActivity(Activity launchingContext) {
        User me = UserManager.INSTANCE.localUser();
        if (me != null && launchingContext != null) {
            startProfileActivity(launchingContext, me.uid);
        }
    }

    public static void startProfileActivity(@NonNull final Context launchingContext, String uid) {
        final User me = UserManager.INSTANCE.localUser();

        // A missing local user, or a null or empty uid, opens nothing and logs nothing.
        if (me != null && uid != null && !uid.isEmpty()) {
            // The caller's simple class name is the analytics source, so a call from GameDetails
            // logs with source "GameDetails".
            String analyticsSource = launchingContext.getClass().getSimpleName();

            if (uid.equals(me.uid)) {
                Analytics.INSTANCE.logEvent(analyticsSource, "_PROFILE_SELF", launchingContext);
                launchingContext.startActivity(new Intent(launchingContext, Profile.class));
            } else {
                // A GameDetails caller gets the in-game leaderboard reason and a
                // GlobalLeaderboardActivity caller gets the settings leaderboard reason; any other
                // caller gets GUEST_CONVERT.
                String reason = launchingContext instanceof GameDetails ? "GUEST_CONVERT_INGAME_LEADERBOARD" : launchingContext instanceof GlobalLeaderboardActivity ? "GUEST_CONVERT_SETTINGS_LEADERBOARD" : "GUEST_CONVERT";

                // The callback logs and opens the other user's profile; it returns null because
                // the callback type needs a return value.
                UserManager.INSTANCE.promptSignupWall(launchingContext, reason, () -> {
                    Analytics.INSTANCE.logEvent(analyticsSource, "_PROFILE_OTHER", launchingContext);
                    launchingContext.startActivity(new Intent(launchingContext, LeaderboardProfile.class).putExtra("uid", uid));
                    return null;
                });
            }
        }
    }

    public ProfileView profileView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setDarkStatusBar(this);

        setContentView(R.layout.activity_profile);

        profileView = findViewById(R.id.profile_view);
        // Runs after setContentView, because findViewById can only find the view once the layout
        // is set.
        profileView.onCreate();

        TextView x = findViewById(R.id.profile_x);
        x.setVisibility(View.VISIBLE);
        x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses onBackPressed so the close button gets the same slide-to-bottom exit as
                // the back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (profileView != null) {
            profileView.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The override is applied after super.onBackPressed starts finishing, so the closing
        // screen slides to the bottom.
        this.overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
    }
}
