package com.brinetia.brinetia.avatars;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.brinetia.brinetia.BrinetiaActivity;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.profile.Profile;
import com.brinetia.brinetia.utils.ScreenUtils;

/**
 * The avatar chooser outside sign-up (edit profile, level-ups, avatar rewards). It shows
 * AvatarFragment full screen, preselects the avatar in TO_AVATAR and, once the choice is saved,
 * closes and opens the profile when TO_PROFILE is set.
 */
public class AvatarActivity extends BrinetiaActivity {

    public static final String TO_AVATAR = "to_avatar";
    public static final String TO_PROFILE = "to_profile";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setDarkStatusBar(this);

        if (savedInstanceState == null) {
            // Avatars unlocked or bought since the last fetch must show, so the list is fetched
            // again rather than taken from the cache.
            AvatarManager.INSTANCE.clearAvatars();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AvatarFragment())
                    .commit();
        }
    }

    /**
     * Called by AvatarFragment once the server has saved the chosen avatar.
     */
    void onAvatarSaved() {
        if (getIntent().getBooleanExtra(TO_PROFILE, false))
            Profile.startProfileActivity(this);
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
    }
}
