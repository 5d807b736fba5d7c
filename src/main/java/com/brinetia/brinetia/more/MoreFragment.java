/*
 * Shows a MoreView from the more layout and offers a static helper that opens a screen chosen by a
 * string key. startActivity maps MY_REWARDS to PurchasesActivity and SETTINGS to SettingsActivity,
 * and any other key does nothing. Both branches bring an existing instance forward rather than
 * stacking a new one, and they suppress the transition animation when the caller is an Activity.
 * The fragment inflates its view in onCreateView, then runs the view's onCreate in onViewCreated
 * and reveals its top section.
 */
package com.brinetia.brinetia.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.purchase.PurchasesActivity;

public class MoreFragment extends Fragment {
    public final static String EXTRA_MESSAGE = "com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE";

    public static final String ACTIVITY_EXTRA = "open_activity_from_more_menu";
    public static final String MY_REWARDS = "my_rewards";
    public static final String SETTINGS = "settings";

    /**
     * A String switch throws NullPointerException when activity is null, so callers must pass a
     * non-null key.
     */
    public static void startActivity(@NonNull Context context, String activity) {
        switch (activity) {
        case MY_REWARDS: {
            Intent intent = new Intent(context, PurchasesActivity.class);
            // FLAG_ACTIVITY_REORDER_TO_FRONT moves an already running instance of the target to
            // the top of the task instead of creating a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);

            // overridePendingTransition exists only on Activity, so a non-Activity context gets
            // the default transition.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.nothing, R.anim.nothing);
            }
            break;
        }
        case SETTINGS: {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);

            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.nothing, R.anim.nothing);
            }
            break;
        }

        default:
            break;
        }
    }

    private MoreView moreView;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The cast requires the root of activity_more to be a MoreView; it is inflated unattached
        // so the fragment manager can attach it.
        moreView = (MoreView)inflater.inflate(R.layout.activity_more, container, false);
        moreView.setTouchCaptureEnabled(false);
        return moreView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (moreView != null) {
            moreView.onCreate();
            // fragment_top is forced visible whenever this view is shown inside the fragment.
            moreView.findViewById(R.id.fragment_top).setVisibility(View.VISIBLE);
        }
    }
}
