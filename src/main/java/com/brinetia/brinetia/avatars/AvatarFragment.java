/*
 * Shows a horizontal, center-snapping carousel of avatars and lets the user confirm the one in the
 * middle. onCreateView inflates the layout into root. onActivityCreated then wires the views, the
 * snap helper and a scroll listener, and calls updateAvatars. updateAvatars uses the avatars
 * AvatarManager already holds, or fetches them through profileStats; either way getAvatarSelection
 * installs the adapter and scrolls to the avatar named in the activity intent. The scroll listener
 * writes the static currView and the snap helper reads it, so each fling moves one step from the
 * avatar last seen at the center. On continue, an incomplete profile only advances
 * CreateProfileActivity; a complete one is sent to the server.
 */
package com.brinetia.brinetia.avatars;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.brinetia.AppManager;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.extensions.StringKt;
import com.brinetia.brinetia.io.CommunicationManager;
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler;
import com.brinetia.brinetia.io.BrinetiaServerResponse;
import com.brinetia.brinetia.profile.create.CreateProfileActivity;
import com.brinetia.brinetia.stringutils.StringHelper;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.BrinetiaErrorDialog;
import com.brinetia.brinetia.utils.ScreenUtils;
import com.brinetia.brinetia.views.LoaderView;
import com.brinetia.brinetia.views.pressableviews.PressableButton;

import java.util.List;

import org.json.JSONObject;

public class AvatarFragment extends Fragment {

    /**
     * Item width, always passed through ScreenUtils.getPixels before use; it sets the initial
     * scroll distance, and half of it gives centerOffset.
     */
    private static final int avatarWidth = 198;
    /**
     * Half the item width (99), added to an item's left edge to get its center x when measuring
     * distance from the screen center.
     */
    private static final int centerOffset = avatarWidth / 2;

    /**
     * Once the nearest item's center is this far (converted to pixels) from the screen center, the
     * name and description are fully transparent.
     */
    private static final int fadeDistance = 80;
    private List<Avatar> avatars;
    private AvatarAdapter adapter;

    /**
     * Screen-height threshold that picks between the two ways of placing the prompt text.
     */
    private static final int heightSwitch = 500;
    private static final int questionTop = 60;

    private PressableButton avatarButton;
    /**
     * Each side gradient is set to half the screen width minus this amount in pixels.
     */
    private static final int gradientWidth = 100;

    private User localUser;
    private LoaderView mLoader;

    /**
     * Static, so every instance shares it; the scroll listener writes it through setCurrView and
     * the fling snap target steps from it.
     */
    private static int currView;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    private View root;

    private Activity context;

    // finds the avatar at the center of the recyclerview
    private Avatar getCurrentAvatar() {
        // Both are null until onActivityCreated and getAvatarSelection have run, so scroll events
        // before then find no avatar.
        if (layoutManager == null || adapter == null)
            return null;

        return adapter.getAvatar(getCenterPosition(layoutManager));
    }

    /**
     * Replaces the adapter on every call; it does nothing while recyclerView is still null, that
     * is, before onActivityCreated has found it.
     */
    public void getAvatarSelection(List<Avatar> avatarsTemp) {
        if (recyclerView == null)
            return;

        // adapter sets all the avatars and styling
        adapter = new AvatarAdapter(avatarsTemp);
        recyclerView.setAdapter(adapter);

        if (mLoader != null)
            mLoader.cancel();

        // after a short delay, scroll to the starting avatar and show the recycler view
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the target URL from the host activity's intent; the scroll distance is one
                // item width times (position - 1), so position 3 scrolls 2 * 198 units converted
                // to pixels.
                recyclerView.scrollBy( ScreenUtils.getPixels(getContext(), avatarWidth * (getAvatarLocation(context.getIntent().getStringExtra(AvatarActivity.TO_AVATAR)) - 1)), 0);
                recyclerView.setVisibility(View.VISIBLE);
            }

        }, 100);
    }

    /**
     * Returns 0 without an adapter; otherwise it returns the adapter's position for that URL.
     */
    private int getAvatarLocation(String url) {
        if (adapter == null)
            return 0;

        return adapter.getAvatarPosition(url);
    }

    /**
     * Shows the loader and hides the list while profileStats runs; both callbacks then hide the
     * loader and show the list again.
     */
    private void updateAvatarsFromServer() {
        if (mLoader != null)
            mLoader.show();

        if (recyclerView != null) {
            recyclerView.setVisibility(View.INVISIBLE);
        }

        CommunicationManager.getInstance().profileStats(context, new BrinetiaHttpResponseHandler() {
            @Override
            public void onSuccess(BrinetiaServerResponse response) {

                if (mLoader != null)
                    mLoader.cancel();

                if (recyclerView != null)
                    recyclerView.setVisibility(RecyclerView.VISIBLE);

                // A response without a "user" object stops here, so nothing is parsed and no
                // adapter is installed.
                JSONObject userObject = JSONParser.parseJSONObject(response.getData(), "user");

                if (userObject == null)
                    return;

                AvatarManager aManager = AvatarManager.INSTANCE;

                // parse out the profile stats
                aManager.parseAvatars(response.getData());

                // now that the avatars are parsed, pick them
                avatars = aManager.getAvatarsForDisplay();

                getAvatarSelection(avatars);
            }

            @Override
            public void onFailure(String title, String message, int outcome) {
                if (mLoader != null)
                    mLoader.cancel();

                if (recyclerView != null)
                    recyclerView.setVisibility(RecyclerView.VISIBLE);

                // On failure the list is shown again but gets no new adapter, and an error dialog
                // reports the server's title and message.
                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, title, message, outcome);
            }
        });
    }

    /**
     * Returns the pixel distance between the screen center and the center of the nearest
     * completely visible item, using the same measure as getCenterPosition; the sentinel 1000000
     * is left when no view is found, which sends the text alpha to 0.
     */
    public int getCenterOffset(LinearLayoutManager layoutManager) {
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        int last = layoutManager.findLastCompletelyVisibleItemPosition();

        int minDist = 1000000;

        for (int i = first; i <= last; i++) {
            View view = layoutManager.findViewByPosition(i);

            if (view != null) {
                int[] coord = new int[2];

                view.getLocationOnScreen(coord);

                // Item center minus screen center: with a 1080 px screen and a 297 px offset, an
                // item whose left edge is at 243 gives |243 - 540 + 297| = 0.
                int centerDist = Math.abs(coord[0] - (ScreenUtils.getScreenWidthPixels(getContext()) / 2) + ScreenUtils.getPixels(getContext(), centerOffset));

                if (centerDist < minDist) {
                    minDist = centerDist;
                }
            }
        }

        return minDist;
    }

    /**
     * Same scan as getCenterOffset, but it returns the position of the closest item; it starts at
     * first, so first is returned when no view is found.
     */
    public int getCenterPosition(LinearLayoutManager layoutManager) {
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        int last = layoutManager.findLastCompletelyVisibleItemPosition();

        int minDist = 1000000;
        int resultPos = first;

        for (int i = first; i <= last; i++) {
            View view = layoutManager.findViewByPosition(i);

            if (view != null) {
                int[] coord = new int[2];

                view.getLocationOnScreen(coord);

                int centerDist = Math.abs(coord[0] - (ScreenUtils.getScreenWidthPixels(getContext()) / 2) + ScreenUtils.getPixels(getContext(), centerOffset));

                if (centerDist < minDist) {
                    minDist = centerDist;
                    resultPos = i;
                }
            }
        }

        return resultPos;
    }

    // if the user is already in the login process, set the proper avatar for the object
    // when the yes button is click, tell the server that the avatar is set and the user should progress
    private void onAvatarClick() {
        // while the request is still pending, ignore further clicks
        if (avatarButton.isWaiting())
            return;

        Avatar currentAvatar = getCurrentAvatar();
        // Reloaded from UserManager, replacing any user taken from CreateProfileActivity in
        // onActivityCreated.
        localUser = UserManager.INSTANCE.localUser();

        // return if no local user object, no current avatar, or the avatar is locked
        if (localUser == null || currentAvatar == null || currentAvatar.isLocked(localUser))
            return;

        String urlSelected = currentAvatar.getUrl();

        // return if url is empty
        if (urlSelected.isEmpty())
            return;

        // The choice is set on the in-memory user first, so the incomplete-profile path keeps it
        // without any request.
        localUser.avatarUrl = urlSelected;

        // put the avatar url in the log event
        Bundle params = new Bundle();
        params.putString("AVATAR_URL", localUser.avatarUrl);
        Analytics.INSTANCE.logEvent("AVATAR_PICK", params);

        // let the create profile activity move forward one step
        if (!localUser.isProfileComplete()) {
            if (context instanceof CreateProfileActivity)
                ((CreateProfileActivity) context).goForwardOneStep();

            // During profile creation nothing is sent; the avatar goes with the later profile
            // steps.
            return;
        }

        // the profile is complete, so send the updated profile info to the server
        avatarButton.addLoad();

        CommunicationManager.getInstance().profileInfo(context, localUser.username, localUser.avatarUrl, localUser.bday.toString(), localUser.gender, localUser.parentalConsent, localUser.consentToTerms, new BrinetiaHttpResponseHandler() {
            @Override
            public void onFailure(String title, String message, int outcome) {
                // If the load was already removed (onResume calls removeLoad(true)), this late
                // response is ignored.
                if (!avatarButton.isWaiting()) return;

                avatarButton.removeLoad(true);
                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, title, message, outcome);
            }

            @Override
            public void onSuccess(BrinetiaServerResponse response) {
                if (!avatarButton.isWaiting()) return;

                avatarButton.removeLoad(false);

                Analytics.INSTANCE.logEvent("AVATAR_SUCCESS");

                JSONObject userObject = JSONParser.parseJSONObject(response.getData(), "user");

                if (userObject == null)
                    return;

                // The server's user object replaces the local one and is saved before the host
                // screen is told to move on.
                localUser = new User(userObject);
                UserManager.INSTANCE.saveLocalUser(localUser);

                if (context instanceof CreateProfileActivity) {
                    ((CreateProfileActivity)context).updateLocalUser();
                    ((CreateProfileActivity)context).goForwardOneStep();
                } else if (context instanceof AvatarActivity) {
                    ((AvatarActivity) context).onAvatarSaved();
                }
            }
        });
    }

    /**
     * Clamps negatives to 0, so a NO_POSITION of -1 from getCenterPosition is stored as 0.
     */
    public static void setCurrView(int val) {
        if (val < 0)
            val = 0;

        currView = val;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        localUser = UserManager.INSTANCE.localUser();

        // without a saved local user, fall back to the user object of the CreateProfile screen
        if (localUser == null) {
            if (context instanceof CreateProfileActivity) {
                localUser = ((CreateProfileActivity) context).localUser;

                if (localUser == null) {
                    // Leaves setup before any view is wired, so no avatars are loaded on this
                    // path.
                    AppManager.goToAppropriateScreen(context);
                    return;
                }
            }
        }

        // hide the X button, except on the standalone avatar screen, where it closes the screen
        View xButton = root.findViewById(R.id.avatar_x);
        if (getActivity() instanceof AvatarActivity)
            xButton.setOnClickListener(v -> getActivity().onBackPressed());
        else
            xButton.setVisibility(View.INVISIBLE);

        context = getActivity();

        Bundle args = getArguments();

        // check to see if this was launched from the guest login flow
        if (args != null && args.getBoolean("GUEST_LOGIN", false))
            Analytics.INSTANCE.logEvent("GUEST_AVATAR");

        recyclerView = root.findViewById(R.id.avatar_scroll);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // adds scroll snapping to center
        SnapHelper snapHelper = new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                // Only the sign of the fling is used: -1, 0 or +1 step.
                int indexPlaneTravel = (int) Math.signum(velocityX);
                int avatarCount = layoutManager.getItemCount();

                if (avatarCount == 0)
                    return RecyclerView.NO_POSITION;

                View view = findSnapView(layoutManager);

                if (view == null)
                    return RecyclerView.NO_POSITION;

                int index = layoutManager.getPosition(view);

                if (index == RecyclerView.NO_POSITION)
                    return RecyclerView.NO_POSITION;

                // The target comes from currView, not from the snapped view's index, which is only
                // checked for NO_POSITION; with currView 4, a leftward fling (negative velocity)
                // targets 3 and a zero velocity stays at 4.
                int targetPos = AvatarFragment.currView + indexPlaneTravel;

                // Clamped to [0, avatarCount - 1], so with 5 avatars a rightward fling from
                // position 4 stays at 4.
                if (targetPos < 0)
                    targetPos = 0;

                if (targetPos >= avatarCount)
                    targetPos = avatarCount - 1;

                return targetPos;
            }
        };

        snapHelper.attachToRecyclerView(recyclerView);

        ImageView gradLeft = root.findViewById(R.id.avatar_gradient_left);
        ImageView gradRight = root.findViewById(R.id.avatar_gradient_right);

        // Example: on a 1080 px screen where gradientWidth converts to 300 px, each gradient is
        // 540 - 300 = 240 px wide.
        int width = (ScreenUtils.getScreenWidthPixels(context) / 2) - ScreenUtils.getPixels(context, gradientWidth);

        ViewGroup.LayoutParams leftParams = gradLeft.getLayoutParams();
        leftParams.width = width;
        gradLeft.setLayoutParams(leftParams);

        ViewGroup.LayoutParams rightParams = gradRight.getLayoutParams();
        rightParams.width = width;
        gradRight.setLayoutParams(rightParams);

        TextView avatarTextView = root.findViewById(R.id.avatar_text);

        String avatarText = getString(R.string.avatar_pick);
        avatarTextView.setText(avatarText);
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) avatarTextView.getLayoutParams();

        // if the device is taller than the marked height, then move the text offset down a bit
        if (ScreenUtils.getScreenHeightPixels(context) > ScreenUtils.getPixels(context, heightSwitch))
            textParams.topMargin = ScreenUtils.getScreenHeightPixels(context) / 4;
        else
            textParams.topMargin = ScreenUtils.getPixels(context, questionTop);

        avatarTextView.setLayoutParams(textParams);

        avatarButton = root.findViewById(R.id.continue_button);
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarClick();
            }
        });

        avatarButton.setMainString(getString(R.string.continue_button));

        mLoader = root.findViewById(R.id.loader);

        // Converted once here; the scroll listener compares pixel distances against it.
        int fadeDist = ScreenUtils.getPixels(getContext(), fadeDistance);

        TextView avatarName = root.findViewById(R.id.avatar_name);
        TextView avatarDesc = root.findViewById(R.id.avatar_desc);

        // Cleared so no text shows until the first scroll event fills it.
        avatarName.setText("");
        avatarDesc.setText("");

        // Runs on every scroll change in the view tree. It keeps currView, the button state, the
        // name, the description and the text fade in step with the centered avatar.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                Avatar curAvatar = getCurrentAvatar();

                if (curAvatar == null)
                    return;

                // flings snap from the avatar now at the center
                setCurrView(getCenterPosition(layoutManager));

                // The button is only changed when the locked state differs from its current
                // enabled state, so repeated scroll events do not reapply the same values.
                if (curAvatar.isLocked(localUser) && avatarButton.isEnabled()) {
                    avatarButton.setEnabled(false);
                    avatarButton.setAlpha(0.5f);
                }
                else if (!curAvatar.isLocked(localUser) && !avatarButton.isEnabled()) {
                    avatarButton.setEnabled(true);
                    avatarButton.setAlpha(1);
                }

                avatarName.setText(curAvatar.getName());

                // for locked avatars, replace description with unlock at message
                CharSequence value;

                if (curAvatar.isLocked(localUser))
                    value = StringHelper.insertString(getString(R.string.avatar_unlocks_at), "" + curAvatar.getUnlockAt());
                else
                    value = StringKt.fromHtml(curAvatar.getDesc());

                avatarDesc.setText(value);

                // distance of the closest avatar from the center
                int minDist = getCenterOffset(layoutManager);

                // text fades out as the closest avatar moves away from the center
                float alpha;

                if (minDist >= fadeDist)
                    alpha = 0f;
                else {
                    // Linear fade: with fadeDist 240 and minDist 60, alpha = 180 / 240 = 0.75; at
                    // minDist 0 it is 1.
                    alpha = ((float)(fadeDist - minDist)) / fadeDist;
                }

                avatarName.setAlpha(alpha);
                avatarDesc.setAlpha(alpha);
            }
        };
        // Registered on the recycler's ViewTreeObserver; onDestroyView removes it.
        recyclerView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        updateAvatars();
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stored in root because onActivityCreated looks up every view through it.
        root = inflater.inflate(R.layout.activity_avatar, container, false);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removes the listener from the same ViewTreeObserver it was added to and drops the
        // reference before the view is torn down.
        if (recyclerView != null && scrollListener != null)
            recyclerView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scrollListener = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any pending load state when the screen returns; a request still in flight is then
        // dropped by its isWaiting check.
        if (avatarButton != null)
            avatarButton.removeLoad(true);
    }

    public void updateAvatars() {
        avatars = AvatarManager.INSTANCE.getAvatarsForDisplay();

        // More than two cached avatars are used as they are; with two or fewer, for example 2, the
        // list is fetched from the server.
        if (avatars.size() > 2)
            getAvatarSelection(avatars);
        else
            updateAvatarsFromServer();
    }
}
