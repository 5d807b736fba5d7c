/*
 * Hosts a GamesView and passes the fragment's lifecycle callbacks and game refresh requests
 * through to it. The view is inflated in onCreateView and then gets its own onCreate call in
 * onViewCreated. Pause, resume and destroy are relayed the same way. Each relay checks for null,
 * so nothing runs before the view exists.
 */
package com.brinetia.brinetia.mixlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brinetia.brinetia.R;

public class GamesFragment extends Fragment {

    private GamesView gamesView;

    public static final String EXTRA_MESSAGE = "com.brinetia.brinetia.GAME_DETAILS";

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // the cast requires the layout's root element to be a GamesView.
        gamesView = (GamesView)inflater.inflate(R.layout.fragment_games, container, false);
        gamesView.setTouchCaptureEnabled(false);
        return gamesView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gamesView != null) gamesView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gamesView != null) gamesView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gamesView != null) gamesView.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (gamesView != null) gamesView.onCreate();
    }

    /**
     * Does nothing if the view has not been inflated yet, or if inflation never happened.
     */
    public void updateGames() {
        if (gamesView != null) gamesView.updateGames();
    }
}
