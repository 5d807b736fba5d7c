/*
 * Fragment that hosts an InviteView and forwards lifecycle events to it: onCreateView inflates it
 * with touch capture off, onViewCreated calls its onCreate, and onResume calls its onResume.
 * onCreateView runs before the other two, so inviteView is normally set; the null checks cover a
 * view that never existed.
 */
package com.brinetia.brinetia.bonus.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brinetia.brinetia.R;

public class InviteFragment extends Fragment {
    private InviteView inviteView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout's root must be an InviteView or this cast throws.
        inviteView = (InviteView) inflater.inflate(R.layout.activity_invite, container, false);
        inviteView.setTouchCaptureEnabled(false);

        return inviteView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (inviteView != null) {
            inviteView.onResume();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (inviteView != null) {
            inviteView.onCreate();
        }
    }

}
