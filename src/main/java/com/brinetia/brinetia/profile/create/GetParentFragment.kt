/*
 * Shows a parental consent step in profile creation: onCreateView inflates the layout into root,
 * then onActivityCreated takes the host activity's user and fills the texts and button. Pressing
 * continue marks consent on that shared user and asks the activity to advance one step.
 */
package com.brinetia.brinetia.profile.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.views.pressableviews.PressableButton

class GetParentFragment : Fragment() {

    private lateinit var localUser: User
    private lateinit var root: View

    private fun onParentClick() {
        Analytics.logEvent("PARENT_CONSENT_CLICK")
        localUser.parentalConsent = true
        (context as? CreateProfileActivity)?.goForwardOneStep()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (context as? CreateProfileActivity)?.localUser.let { user ->
            if (user != null) {
                localUser = user
            }
            else {
                AppManager.goToAppropriateScreen(context)
                // Returning skips the view setup, so no listener can reach the unset localUser.
                return
            }
        }

        // A missing arguments bundle or flag counts as not a guest.
        if (arguments?.getBoolean("GUEST_LOGIN", false) == true) {
            Analytics.logEvent("GUEST_PARENTAL_CONSENT")
        }

        root.findViewById<TextView>(R.id.parent_title).text = getString(R.string.parent_title)
        root.findViewById<TextView>(R.id.parent_body).text = getString(R.string.parent_body)
        root.findViewById<PressableButton>(R.id.continue_button).apply {
            setMainString(getString(R.string.continue_button))
            setOnClickListener {
                onParentClick()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // root must be set here because onActivityCreated reads it afterwards.
        root = inflater.inflate(R.layout.activity_parent, container, false)

        return root
    }
}
