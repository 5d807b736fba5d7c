/*
 * A progress dialog that waits before appearing. show() marks the loader as showing and posts the
 * real display 350 ms later, while dismiss() clears the flag, so a loader dismissed within that
 * window never appears. isShowing is shared by show, the delayed runnable and dismiss. show() does
 * nothing while isShowing is set or while TutorialOverlay reports that a tutorial should be shown.
 */
package com.brinetia.brinetia.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.tutorial.TutorialOverlay;

public class SweetLoader extends SweetAlertDialog {
    private static final long delay = 350;

    public interface LoaderOnDimissListener {
        void onDismiss();
    }
    private LoaderOnDimissListener listener;
    private boolean isShowing;

    public SweetLoader(Context context) {
        super(context, PROGRESS_TYPE);
        this.getProgressHelper().setBarColor(context.getResources().getColor(R.color.dialogInfo));
        this.setTitleText(context.getString(R.string.progress_dialog_title));
        this.isShowing = false;
    }

    /**
     * If the window token is no longer valid, isShowing is reset so a later show() can try again.
     */
    private void superShow() {
        try {
            super.show();
        }
        catch (WindowManager.BadTokenException e) {
            isShowing = false;
        }
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        isShowing = false;
        try {
            if (listener != null) listener.onDismiss();
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

    public void setLoaderOnDismissListener(LoaderOnDimissListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        if (!isShowing && !TutorialOverlay.INSTANCE.shouldShowTutorial(getContext())) {
            final SweetLoader loader = this;
            isShowing = true;
            // show only if not dismissed during the delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isShowing) return;
                    loader.superShow();
                }
            }, delay);
        }
    }
}
