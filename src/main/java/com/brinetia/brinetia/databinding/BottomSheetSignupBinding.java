/*
 * Declares the views of the bottom_sheet_signup layout and its SignupViewModel variable. Static
 * inflate and bind methods pass that layout id to ViewDataBinding, which builds the concrete
 * binding. A subclass implements setSignupViewModel and fills the protected field that
 * getSignupViewModel returns. The four-argument inflate and the two-argument bind do the work; the
 * shorter forms only add DataBindingUtil's default component.
 */
package com.brinetia.brinetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.facebook.login.widget.LoginButton;
import com.brinetia.common.text.BrinetiaBoldTextView;
import com.brinetia.common.text.BrinetiaTextView;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.login.SignupViewModel;
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton;
import com.brinetia.brinetia.views.pressableviews.PressableButton;

public abstract class BottomSheetSignupBinding extends ViewDataBinding {
  @NonNull
  public final View divider;

  @NonNull
  public final PressableButton facebookButton;

  @NonNull
  public final PressableButton googleButton;

  @NonNull
  public final LoginButton invisibleFacebookButton;

  @NonNull
  public final ConstraintLayout inviteView;

  @NonNull
  public final ShrinkableBrinetiaButton loginButton;

  @NonNull
  public final BrinetiaTextView signupWallDescription;

  @NonNull
  public final ImageView signupWallImage;

  @NonNull
  public final BrinetiaBoldTextView signupWallTitle;

  /**
   * Written by the subclass setter and read back by getSignupViewModel. It is null until a view
   * model is set.
   */
  @Bindable
  protected SignupViewModel mSignupViewModel;

  /**
   * Receives views the subclass has already found and cast. _localFieldCount is the number of
   * observed objects the subclass tracks, passed straight to ViewDataBinding.
   */
  protected BottomSheetSignupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View divider, PressableButton facebookButton, PressableButton googleButton,
      LoginButton invisibleFacebookButton, ConstraintLayout inviteView,
      ShrinkableBrinetiaButton loginButton, BrinetiaTextView signupWallDescription,
      ImageView signupWallImage, BrinetiaBoldTextView signupWallTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.divider = divider;
    this.facebookButton = facebookButton;
    this.googleButton = googleButton;
    this.invisibleFacebookButton = invisibleFacebookButton;
    this.inviteView = inviteView;
    this.loginButton = loginButton;
    this.signupWallDescription = signupWallDescription;
    this.signupWallImage = signupWallImage;
    this.signupWallTitle = signupWallTitle;
  }

  /**
   * Implementations store the view model and request a rebind so the bound views pick it up.
   */
  public abstract void setSignupViewModel(@Nullable SignupViewModel signupViewModel);

  @Nullable
  public SignupViewModel getSignupViewModel() {
    return mSignupViewModel;
  }

  @NonNull
  public static BottomSheetSignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated sheet is added to root. With false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BottomSheetSignupBinding inflate(@NonNull LayoutInflater inflater) {
    // There is no parent, so the sheet is inflated detached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BottomSheetSignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.bottom_sheet_signup and returns the binding that ViewDataBinding creates
    // for it, typed by the generic argument.
    return ViewDataBinding.<BottomSheetSignupBinding>inflateInternal(inflater, R.layout.bottom_sheet_signup, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static BottomSheetSignupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BottomSheetSignupBinding>inflateInternal(inflater, R.layout.bottom_sheet_signup, null, false, component);
  }

  public static BottomSheetSignupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BottomSheetSignupBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that already exists. The cast assumes the view was inflated from
    // bottom_sheet_signup.
    return (BottomSheetSignupBinding)ViewDataBinding.bind(component, view, R.layout.bottom_sheet_signup);
  }
}
