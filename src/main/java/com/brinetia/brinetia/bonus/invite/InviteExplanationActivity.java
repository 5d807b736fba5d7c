/*
 * Shows a full-screen explanation of how invites work, with a fixed title and body text built by
 * InviteManager. With no local user it hands off to AppManager and returns before binding any
 * views. The X control calls onBackPressed, so both exits play the same slide-to-bottom
 * transition.
 */
package com.brinetia.brinetia.bonus.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinetia.brinetia.AppManager;
import com.brinetia.brinetia.BrinetiaActivity;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.ScreenUtils;

public class InviteExplanationActivity extends BrinetiaActivity
{
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Must come after super.onBackPressed so the exit animation applies to this activity's
		// finish.
		overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explanation);
		ScreenUtils.setDarkStatusBar(this);

		final User localUser = UserManager.INSTANCE.localUser();
		if(localUser == null) {
			// The return after the hand-off is needed because the views below are never bound
			// without a user.
			AppManager.goToAppropriateScreen(this);
			return;
		}

		TextView title = findViewById(R.id.exp_title),
			body = findViewById(R.id.exp_body);
		title.setText(getString(R.string.how_invites_work_title));
		body.setText(InviteManager.INSTANCE.getInviteExplanation(this));

		findViewById(R.id.exp_x).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}
}
