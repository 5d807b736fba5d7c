/*
 * Shows three tappable gender labels and reports the choice to a host that implements
 * GenderPickerListener. A tap colours the chosen label with the dialogInfo theme colour, dims the
 * other two, stores its numeric code, sends it to the listener and closes the dialog, so there is
 * no separate confirm step. genderToStringId and getTranslatedGender turn a stored code back into
 * localized text.
 */
package com.brinetia.brinetia.profile.create.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.extensions.ContextKt;

public class GenderPickerDialogFragment extends DialogFragment {

    /**
     * These codes are what setGender receives; 0 is left to mean no choice yet, which is the
     * initial value of choice.
     */
    public static final int FEMALE = 2;
    public static final int MALE = 1;
    public static final int OTHER = 3;

    private int choice;
    private GenderPickerListener listener;
    private Activity context;
    private View root;

    /**
     * Unknown codes log an analytics event and map to the empty-string resource, so callers always
     * get a usable resource id.
     */
    public static int genderToStringId(int gender){
        int res;
        switch(gender){
            case FEMALE: {
                res = R.string.gender_female;
                break;
            }
            case MALE: {
                res = R.string.gender_male;
                break;
            }
            case OTHER: {
                res = R.string.gender_other;
                break;
            }
            default: {
                Analytics.INSTANCE.logEvent("GENDER_DIALOG_IMPOSSIBLE_CHOICE");
                res = R.string.empty_string;
            }
        }
        return res;
    }


    /**
     * Convert numeric gender to language specific text
     */
    public static String getTranslatedGender(Context context, int gender) {
        return context.getString(genderToStringId(gender));
    }

    private void initLayout() {

        TextView female = root.findViewById(R.id.gender_female);
        TextView male = root.findViewById(R.id.gender_male);
        TextView other = root.findViewById(R.id.gender_other);

        // The labels use the same string resources as genderToStringId, so the shown text matches
        // the translated gender.
        female.setText(getString(R.string.gender_female));
        male.setText(getString(R.string.gender_male));
        other.setText(getString(R.string.gender_other));

        // Each call passes the tapped label first and the other two after it, so each handler
        // knows which labels to dim.
        setChoiceClick(female, male, other, FEMALE);
        setChoiceClick(male, female, other, MALE);
        setChoiceClick(other, female, male, OTHER);
    }

    private void onGenderClick() {
        // A choice of 0 means nothing was tapped, and a null listener means the host lacks the
        // interface; either way nothing is sent.
        if(choice != 0 && listener != null)
            listener.setGender(choice);
    }

    private void setChoiceClick(@NonNull final TextView selected, @NonNull final TextView other1,
                                @NonNull final TextView other2, final int choiceValue) {
        selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected.setTextColor(ContextKt.getAttrColor(context, R.attr.dialogInfo));
                other1.setTextColor(ContextKt.getAttrColor(context, R.attr.altDialogUnfocusedText));
                other2.setTextColor(ContextKt.getAttrColor(context, R.attr.altDialogUnfocusedText));
                choice = choiceValue;
                onGenderClick();
                // Dismissing right after reporting makes a tap final. DialogFragment.dismiss does
                // not call onCancel, so cancelGender is not also sent.
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host context that implements GenderPickerListener receives the result; otherwise
        // picks and cancels go unreported.
        if (context instanceof GenderPickerListener) {
            listener = (GenderPickerListener) context;
        }
        else {
            Log.e("GenderPicker", "onAttach: Activity does not implement GenderPickerListener interface");
            listener = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled, for example by back or an outside tap, telling the
        // host that no gender was chosen.
        if(listener != null)
            listener.cancelGender();
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create builder and stylize
        context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.LightDialogStyle)
                .setTitle(getString(R.string.input_gender_description));

        LayoutInflater inflater = context.getLayoutInflater();
        root = inflater.inflate(R.layout.dialog_gender, null);
        builder.setView(root);

        initLayout();

        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        Button okButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(ContextKt.getAttrColor(context, R.attr.dialogInfo));
    }
}
