/*
 * Data binding for the game search screen. It holds final references to the layout's views and a
 * bindable SearchGamesViewModel, whose setter the concrete subclass supplies. Every static inflate
 * and bind overload ends in ViewDataBinding.inflateInternal or bind with
 * R.layout.activity_game_search. The short overloads fill in DataBindingUtil's default component.
 */
package com.brinetia.brinetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brinetia.common.text.BrinetiaEditText;
import com.brinetia.common.text.BrinetiaTextView;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.game.search.models.SearchGamesViewModel;
import com.brinetia.brinetia.views.LoaderView;
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler;

public abstract class ActivityGameSearchBinding extends ViewDataBinding {
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView categoryImage;

  @NonNull
  public final ConstraintLayout categorySearchText;

  @NonNull
  public final BrinetiaTextView categoryTitle;

  @NonNull
  public final ImageView clearButton;

  @NonNull
  public final ImageView emptyImage;

  @NonNull
  public final ConstraintLayout emptyResults;

  @NonNull
  public final BrinetiaTextView emptyText;

  @NonNull
  public final ConstraintLayout gameSearchBox;

  /**
   * The two guidelines are ConstraintLayout anchors that other views are laid out against; they
   * draw nothing.
   */
  @NonNull
  public final Guideline guideEnd;

  @NonNull
  public final Guideline guideStart;

  @NonNull
  public final BrinetiaEditText searchBox;

  @NonNull
  public final ImageView searchImage;

  @NonNull
  public final LoaderView searchLoad;

  @NonNull
  public final SmoothPaginatedRecycler searchRecycler;

  @NonNull
  public final View topLine;

  /**
   * Read by getSearchGamesViewModel; it is null until the subclass's setter assigns it.
   */
  @Bindable
  protected SearchGamesViewModel mSearchGamesViewModel;

  /**
   * The superclass receives the component, the root view and the count of observed local fields;
   * the views follow in layout order.
   */
  protected ActivityGameSearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView backButton, ImageView categoryImage, ConstraintLayout categorySearchText,
      BrinetiaTextView categoryTitle, ImageView clearButton, ImageView emptyImage,
      ConstraintLayout emptyResults, BrinetiaTextView emptyText, ConstraintLayout gameSearchBox,
      Guideline guideEnd, Guideline guideStart, BrinetiaEditText searchBox, ImageView searchImage,
      LoaderView searchLoad, SmoothPaginatedRecycler searchRecycler, View topLine) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.categoryImage = categoryImage;
    this.categorySearchText = categorySearchText;
    this.categoryTitle = categoryTitle;
    this.clearButton = clearButton;
    this.emptyImage = emptyImage;
    this.emptyResults = emptyResults;
    this.emptyText = emptyText;
    this.gameSearchBox = gameSearchBox;
    this.guideEnd = guideEnd;
    this.guideStart = guideStart;
    this.searchBox = searchBox;
    this.searchImage = searchImage;
    this.searchLoad = searchLoad;
    this.searchRecycler = searchRecycler;
    this.topLine = topLine;
  }

  /**
   * Implemented by the subclass, which stores the model and updates the bound views from it; null
   * is allowed.
   */
  public abstract void setSearchGamesViewModel(@Nullable SearchGamesViewModel searchGamesViewModel);

  @Nullable
  public SearchGamesViewModel getSearchGamesViewModel() {
    return mSearchGamesViewModel;
  }

  /**
   * Inflates with no parent and no attachment, using the default component.
   */
  @NonNull
  public static ActivityGameSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * root supplies layout parameters; attachToRoot decides whether the new view is added to root.
   */
  @NonNull
  public static ActivityGameSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Variant taking an explicit binding component; passes the layout id to inflateInternal.
   */
  @NonNull
  @Deprecated
  public static ActivityGameSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityGameSearchBinding>inflateInternal(inflater, R.layout.activity_game_search, root, attachToRoot, component);
  }

  /**
   * Like the no-parent inflate but with an explicit component: null root, not attached.
   */
  @NonNull
  @Deprecated
  public static ActivityGameSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityGameSearchBinding>inflateInternal(inflater, R.layout.activity_game_search, null, false, component);
  }

  /**
   * Binds a view tree already inflated from activity_game_search, using the default component.
   */
  public static ActivityGameSearchBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityGameSearchBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the binding made for this layout id is an ActivityGameSearchBinding.
    return (ActivityGameSearchBinding)bind(component, view, R.layout.activity_game_search);
  }
}
