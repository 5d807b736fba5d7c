/*
 * Concrete binding for the signup bottom sheet. It finds the sheet's views, fills the description
 * text from SignupViewModel.getDescriptionText and forwards taps on the Google, Facebook and login
 * buttons to the view model. Setting the view model sets dirty bit 0 and requests a rebind.
 * invalidateAll sets bit 1, the only bit under which executeBindings attaches the three click
 * listeners. The listeners read mSignupViewModel at tap time, so a new model needs no
 * reattachment. No property of the view model is observed, so the description refreshes only on
 * setSignupViewModel or invalidateAll.
 */
package com.brinetia.brinetia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.brinetia.brinetia.R;

public class BottomSheetSignupBindingImpl extends BottomSheetSignupBinding implements com.brinetia.brinetia.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // These views are never written by a binding. Their numbers are slots 5-8 of the bindings
        // array, after the root and the bound views in slots 0-4.
        sViewsWithIds.put(R.id.signupWallTitle, 5);
        sViewsWithIds.put(R.id.signupWallImage, 6);
        sViewsWithIds.put(R.id.divider, 7);
        sViewsWithIds.put(R.id.invisibleFacebookButton, 8);
    }
    /**
     * Each listener carries the source id that _internalCallbackOnClick switches on: mCallback4
     * has 3 (login), mCallback5 has 1 (Google) and mCallback6 has 2 (Facebook).
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;

    public BottomSheetSignupBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 slots: the root and four bound views in 0-4, plus the four id-only views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private BottomSheetSignupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observed local fields, which matches onFieldChange returning false for every input.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[7]
            , (com.brinetia.brinetia.views.pressableviews.PressableButton) bindings[3]
            , (com.brinetia.brinetia.views.pressableviews.PressableButton) bindings[2]
            , (com.facebook.login.widget.LoginButton) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (com.brinetia.brinetia.views.ShrinkableBrinetiaButton) bindings[4]
            , (com.brinetia.common.text.BrinetiaTextView) bindings[1]
            , (android.widget.ImageView) bindings[6]
            , (com.brinetia.common.text.BrinetiaBoldTextView) bindings[5]
            );
        this.facebookButton.setTag(null);
        this.googleButton.setTag(null);
        this.inviteView.setTag(null);
        this.loginButton.setTag(null);
        this.signupWallDescription.setTag(null);
        setRootTag(root);
        // The listeners are created once here. They are attached in the first executeBindings,
        // which the invalidateAll below schedules.
        mCallback4 = new com.brinetia.brinetia.generated.callback.OnClickListener(this, 3);
        mCallback5 = new com.brinetia.brinetia.generated.callback.OnClickListener(this, 1);
        mCallback6 = new com.brinetia.brinetia.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 1 attaches the listeners. Because the description mask 0x3 includes it, the
                // same pass also refreshes the description.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // signupViewModel
        if (13 == variableId) {
            setSignupViewModel((com.brinetia.brinetia.login.SignupViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setSignupViewModel(@Nullable com.brinetia.brinetia.login.SignupViewModel SignupViewModel) {
        // No updateRegistration call: changes inside the view model are not observed, only a
        // replacement through this setter.
        this.mSignupViewModel = SignupViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Copies and clears the bits under the lock, so a setter call during the pass sets
            // bits for another pass.
            mDirtyFlags = 0;
        }
        com.brinetia.brinetia.login.SignupViewModel signupViewModel = mSignupViewModel;
        // Stays null when no view model is set, which clears the description text.
        java.lang.CharSequence signupViewModelGetDescriptionText = null;

        if ((dirtyFlags & 0x3L) != 0) {



                if (signupViewModel != null) {
                    // read signupViewModel.getDescriptionText(getRoot().getContext())
                    signupViewModelGetDescriptionText = signupViewModel.getDescriptionText(getRoot().getContext());
                }
        }
        if ((dirtyFlags & 0x2L) != 0) {

            // The field names and ids are out of order: Google uses mCallback5 (id 1), Facebook
            // uses mCallback6 (id 2) and login uses mCallback4 (id 3). Check both the field and
            // the id when changing a button.
            this.facebookButton.setOnClickListener(mCallback6);
            this.googleButton.setOnClickListener(mCallback5);
            this.loginButton.setOnClickListener(mCallback4);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.signupWallDescription, signupViewModelGetDescriptionText);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // A tap with no view model set does nothing. Each case reads the field once into a local,
        // so the null check and the call use the same reference.
        switch(sourceId) {
            // google button
            case 1: {
                // localize variables for thread safety
                // signupViewModel
                com.brinetia.brinetia.login.SignupViewModel signupViewModel = mSignupViewModel;
                // signupViewModel != null
                boolean signupViewModelJavaLangObjectNull = false;

                signupViewModelJavaLangObjectNull = (signupViewModel) != (null);
                if (signupViewModelJavaLangObjectNull) {

                    signupViewModel.googleClicked(callbackArg_0);
                }
                break;
            }
            // facebook button
            case 2: {
                // localize variables for thread safety
                // signupViewModel
                com.brinetia.brinetia.login.SignupViewModel signupViewModel = mSignupViewModel;
                // signupViewModel != null
                boolean signupViewModelJavaLangObjectNull = false;

                signupViewModelJavaLangObjectNull = (signupViewModel) != (null);
                if (signupViewModelJavaLangObjectNull) {

                    signupViewModel.facebookClicked(callbackArg_0);
                }
                break;
            }
            // login button
            case 3: {
                // localize variables for thread safety
                // signupViewModel
                com.brinetia.brinetia.login.SignupViewModel signupViewModel = mSignupViewModel;
                // signupViewModel != null
                boolean signupViewModelJavaLangObjectNull = false;

                signupViewModelJavaLangObjectNull = (signupViewModel) != (null);
                if (signupViewModelJavaLangObjectNull) {

                    signupViewModel.loginClicked(callbackArg_0);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): signupViewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
