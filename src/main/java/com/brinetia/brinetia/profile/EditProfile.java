/*
 * Lets the signed-in user edit their username, email and bio, shows gender and birthday as
 * read-only hints, and opens the avatar picker. onCreate fills the fields from the local user and
 * wires up the save tick. On tap, the tick checks the input in a fixed order, swaps itself for a
 * spinner and sends only the changed fields to the server. On success the returned user is stored,
 * and the screen either shows an email validation dialog or closes. On failure, known error codes
 * become field errors, and any user in the response is still stored. With no local user, the
 * screen redirects elsewhere.
 */
package com.brinetia.brinetia.profile;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brinetia.common.stringutils.JSONParser;
import com.brinetia.common.stringutils.SecurityUtils;
import com.brinetia.brinetia.AppManager;
import com.brinetia.brinetia.BrinetiaActivity;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.avatars.AvatarActivity;
import com.brinetia.brinetia.dialogs.GenericDialog;
import com.brinetia.brinetia.dialogs.SimpleDialog;
import com.brinetia.brinetia.extensions.ContextKt;
import com.brinetia.brinetia.fontviews.EmailEditText;
import com.brinetia.brinetia.imageutils.ImageHelper;
import com.brinetia.brinetia.imageutils.LoadSpinnerKt;
import com.brinetia.brinetia.io.CommunicationManager;
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler;
import com.brinetia.brinetia.io.BrinetiaServerResponse;
import com.brinetia.brinetia.more.SettingsActivity;
import com.brinetia.brinetia.profile.create.dialogs.DatePickerDialogFragment;
import com.brinetia.brinetia.stringutils.Security;
import com.brinetia.brinetia.user.User;
import com.brinetia.brinetia.user.UserManager;
import com.brinetia.brinetia.utils.EmojiUtils;
import com.brinetia.brinetia.utils.FeatureManager;
import com.brinetia.brinetia.utils.Keyboard;
import com.brinetia.brinetia.utils.BrinetiaErrorDialog;
import com.brinetia.brinetia.utils.ScreenUtils;

import org.json.JSONObject;

public class EditProfile extends BrinetiaActivity {

    /**
     * The save handler rejects a bio longer than this many characters, counting the untrimmed
     * text.
     */
    public static final int BIO_MAX_LENGTH = 1000;

    /**
     * loadSpinner, spinAnimation and editTickIcon are swapped into tickImage by addLoad and
     * removeLoad while a save request is in flight.
     */
    Drawable loadSpinner;
    Animation spinAnimation;
    Drawable editTickIcon;
    ImageView tickImage;

    /**
     * Blocks a second avatar screen from opening on repeated taps; onResume resets it.
     */
    private boolean picClicked = false;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarAction);

        final View tick = findViewById(R.id.save_tick);
        tickImage = findViewById(R.id.tick_image);

        this.editTickIcon = ContextKt.createDrawable(this, R.attr.icon_edit_tick);
        tickImage.setImageDrawable(this.editTickIcon);

        this.loadSpinner = LoadSpinnerKt.getLoadSpinner(this, R.attr.colorAccent, 24);
        this.spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        this.spinAnimation.setDuration(1000);
        this.spinAnimation.setInterpolator(new LinearInterpolator());

        final User currentUser = UserManager.INSTANCE.localUser();

        // Returning here leaves every listener unwired, so the redirect is the only action left on
        // this screen.
        if (currentUser == null) {
            AppManager.goToAppropriateScreen(this);
            return;
        }

        ((ConstraintLayout) findViewById(R.id.avatar_section)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Keyboard.INSTANCE.hideKeyboard(EditProfile.this);
            }
        });

        findViewById(R.id.back_arrow_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Keyboard.INSTANCE.hideKeyboard(EditProfile.this);
                EditProfile.this.finish();
                EditProfile.this.overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
            }
        });

        final EditText bioField = findViewById(R.id.bio_edit_field);
        final EditText usernameField = findViewById(R.id.username_edit_field);
        final EmailEditText emailField = findViewById(R.id.email_edit_field);
        final EditText genderField = findViewById(R.id.gender_edit_field);
        final EditText birthdayField = findViewById(R.id.birthday_edit_field);

        //Prevents emojis from being put in the bio
        bioField.addTextChangedListener(EmojiUtils.getTextWatcher(bioField));

        ImageView profileImage = findViewById(R.id.profile_image);
        ImageHelper.INSTANCE.displayImageFromUrl(currentUser.avatarUrl, profileImage);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAvatar();
            }
        });

        TextView tv = findViewById(R.id.changeProfile);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAvatar();
            }
        });

        // Calling length() needs desc to be non-null; an empty bio shows the add_bio hint instead
        // of text.
        if (currentUser.desc.length() == 0)
            bioField.setHint(R.string.add_bio);
        else
            bioField.setText(currentUser.desc);

        usernameField.setText(currentUser.username);


        emailField.setText(currentUser.email);
        emailField.setStaticBackground(true);
        // Returning false does not consume the touch, so the field still handles it normally.
        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // The verified badge appears only when the email_validation feature is on and the user
        // does not need validation.
        if (FeatureManager.INSTANCE.checkEnabled("email_validation") && !currentUser.needsEmailValidation) {
            ImageView validated = findViewById(R.id.email_edit_verified);
            validated.setVisibility(View.VISIBLE);
            validated.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    VerifyEmailDialog.Companion.showSuccessDialog(EditProfile.this);
                }
            });
        }

        // Gender 1 shows male and 2 shows female; any other value, including 0, shows other.
        switch (currentUser.gender) {
            case (1): {
                genderField.setHint(R.string.male);
                break;
            }
            case (2): {
                genderField.setHint(R.string.female);
                break;
            }
            default: {
                genderField.setHint(R.string.other);
                break;
            }
        }

        // bday is read as a JSON object with keys y, m and d, which are passed on as day, month,
        // year.
        if (currentUser.bday != null) {
            int year = JSONParser.parseJSONInteger(currentUser.bday, "y");
            int month = JSONParser.parseJSONInteger(currentUser.bday, "m");
            int day = JSONParser.parseJSONInteger(currentUser.bday, "d");
            birthdayField.setHint(DatePickerDialogFragment.getTranslatedDate(this, day, month, year));
        }

        tick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Keyboard.INSTANCE.hideKeyboard(EditProfile.this);

                // All whitespace is removed, not only the ends, so "jo hn " becomes "john".
                String username = usernameField.getText().toString().replaceAll("\\s", "");
                String email = emailField.getEmail();
                String desc = bioField.getText().toString().trim();

                String usernameError = Security.validUsername(EditProfile.this, username);
                // An empty username skips this check and is left for the privacy rule below.
                if (!(username.isEmpty()) && usernameError != null) {
                    usernameField.setError(usernameError);
                    return;
                }

                Intent intent = getIntent();
                // The flag defaults to false when the screen was not opened with CHANGING_PRIVACY.
                boolean changingPrivacy = intent.getBooleanExtra(SettingsActivity.CHANGING_PRIVACY, false);

                if (SecurityUtils.usernameRequiredForPrivacy(username, changingPrivacy)) {
                    usernameField.setError(getString(R.string.error_only_username_required));
                    return;
                }

                // showEmailErrors returns true when it has shown an error, and that stops the
                // save.
                if (emailField.showEmailErrors(!changingPrivacy))
                    return;

                // Length is measured before trimming: 1001 characters with a trailing space fail
                // even though the trimmed text fits.
                if (bioField.getText().length() > BIO_MAX_LENGTH) {
                    bioField.setError(getString(R.string.bio_too_long));
                    return;
                }

                // Stops the save whenever a typo correction is shown, before any request or
                // spinner starts.
                if (emailField.showTypoCorrection())
                    return;

                // Show the loading spinner while the update is sent
                addLoad();

                // Only an email that differs from the stored one is sent, and only then is the
                // validation dialog considered.
                final boolean sendEmail = !email.equals(currentUser.email);

                // Unchanged fields are sent as null; if only the bio changed, email and username
                // are both null.
                CommunicationManager.getInstance().updateProfile(EditProfile.this, sendEmail ? email : null, username.equals(currentUser.username) ? null : username, desc.equals(currentUser.desc) ? null : desc, new BrinetiaHttpResponseHandler() {
                    @Override
                    public void onSuccess(BrinetiaServerResponse responseInfo) {
                        removeLoad();
                        Analytics.INSTANCE.logEvent("PROFILE_CHANGE_INFORMATION", EditProfile.this);

                        JSONObject jsonUser = JSONParser.parseJSONObject(responseInfo.getData(), "user");
                        // Without a user in the response the screen stays open, with the spinner
                        // already removed by removeLoad.
                        if (jsonUser == null) return;
                        User user = new User(jsonUser);
                        UserManager.INSTANCE.saveLocalUser(user);

                        // After a changed email, the verified badge is hidden and the screen
                        // closes only once the dialog is dismissed or cancelled.
                        if (sendEmail && FeatureManager.INSTANCE.checkEnabled("email_validation")) {
                            ((ImageView) findViewById(R.id.email_edit_verified)).setVisibility(View.GONE);
                            GenericDialog dg = new SimpleDialog(EditProfile.this, "EMAIL_CHANGE_VALIDATE", R.string.email_change_title, R.string.email_change_message, R.string.email_change_positive, R.string.empty_string, null, null, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    EditProfile.this.finish();
                                    EditProfile.this.overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    EditProfile.this.finish();
                                    EditProfile.this.overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
                                }
                            });
                            // Touching outside the dialog does not close it, so the screen leaves
                            // through the dialog itself.
                            dg.setCancellableOnTouchOutside(false);
                            dg.show();
                        } else {
                            EditProfile.this.finish();
                            EditProfile.this.overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
                        }
                    }

                    @Override
                    public void onFailure(BrinetiaServerResponse responseError) {
                        removeLoad();

                        // Null domain and message become empty strings so the equals checks below
                        // cannot throw.
                        String errDomain = responseError.getErrDomain() != null ? responseError.getErrDomain() : "";
                        String errMsg = responseError.getErrMsg() != null ? responseError.getErrMsg() : "";
                        int errCode = responseError.getErrCode();

                        // Each known domain and code pair puts the server message on one field and
                        // focuses it; any other pair opens a generic error dialog.
                        if (errDomain.equals("User") && errCode == 552) {
                            usernameField.setError(errMsg);
                            usernameField.requestFocus();
                        } else if (errDomain.equals("User") && errCode == 548) {
                            bioField.setError(errMsg);
                            bioField.requestFocus();
                        } else if (errDomain.equals("Profile") && errCode == 535) {
                            usernameField.setError(errMsg);
                            usernameField.requestFocus();
                        } else if (errDomain.equals("Profile") && errCode == 537) {
                            emailField.setError(errMsg);
                            emailField.requestFocus();
                        } else {
                            BrinetiaErrorDialog.createBrinetiaErrorDialog(v.getContext(), errDomain, errMsg, errCode);
                        }

                        // A failed response can still carry a user object, which replaces the
                        // stored local user.
                        final JSONObject jsonUser = JSONParser.parseJSONObject(responseError.getData(), "user");
                        if (jsonUser != null) {
                            User user = new User(jsonUser);
                            UserManager.INSTANCE.saveLocalUser(user);
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing while picClicked is set; with no local user the flag stays set until the next
     * onResume.
     */
    private void changeAvatar() {
        if (picClicked) return;
        picClicked = true;

        User user = UserManager.INSTANCE.localUser();
        if (user != null) {
            Analytics.INSTANCE.logEvent("PROFILE_CHANGE_AVATAR", this);

            Intent i = new Intent(EditProfile.this, AvatarActivity.class);
            i.putExtra("to_avatar", user.avatarUrl);
            startActivity(i);
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The avatar is reloaded on every resume, so a change made in the avatar screen shows on
        // return.
        picClicked = false;
        User user = UserManager.INSTANCE.localUser();
        if (user == null) {
            AppManager.goToAppropriateScreen(this);
            return;
        }
        ImageView profileImage = findViewById(R.id.profile_image);
        ImageHelper.INSTANCE.displayImageFromUrl(user.avatarUrl, profileImage);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
    }

    /**
     * Making the tick unclickable blocks a second submission until removeLoad runs in either
     * callback.
     */
    private void addLoad() {
        tickImage.setImageDrawable(this.loadSpinner);
        tickImage.startAnimation(this.spinAnimation);
        findViewById(R.id.save_tick).setClickable(false);
    }

    /**
     * setAnimation(null) detaches the rotate animation so the restored tick icon stays still.
     */
    private void removeLoad() {
        findViewById(R.id.save_tick).setClickable(true);
        tickImage.setAnimation(null);
        tickImage.setImageDrawable(editTickIcon);
    }

}
