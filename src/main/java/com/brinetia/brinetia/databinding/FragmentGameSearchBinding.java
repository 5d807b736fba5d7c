/*
 * Holds typed references to the views of the fragment_game_search layout and its
 * SearchGamesViewModel variable. Static inflate and bind methods pass that layout id to
 * ViewDataBinding, which builds the concrete binding. The search box, clear button, category row,
 * empty-results block, loader, paginated recycler and SearchGamesView are final fields for direct
 * use. A subclass implements setSearchGamesViewModel and fills the field that
 * getSearchGamesViewModel returns. The short inflate and bind forms only add DataBindingUtil's
 * default component before calling the longer forms.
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
import com.brinetia.brinetia.game.search.views.SearchGamesView;
import com.brinetia.brinetia.views.LoaderView;
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler;

public abstract class FragmentGameSearchBinding extends ViewDataBinding {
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

  @NonNull
  public final Guideline guideEnd;

  @NonNull
  public final Guideline guideStart;

  @NonNull
  public final BrinetiaEditText searchBox;

  @NonNull
  public final SearchGamesView searchGamesView;

  @NonNull
  public final ImageView searchImage;

  @NonNull
  public final LoaderView searchLoad;

  @NonNull
  public final SmoothPaginatedRecycler searchRecycler;

  @NonNull
  public final View topLine;

  /**
   * Written by the subclass setter and read back by getSearchGamesViewModel. It is null until a
   * view model is set.
   */
  @Bindable
  protected SearchGamesViewModel mSearchGamesViewModel;

  /**
   * Views arrive already found and cast by the subclass. _localFieldCount is how many observable
   * objects that subclass watches, passed on to ViewDataBinding.
   */
  protected FragmentGameSearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView backButton, ImageView categoryImage, ConstraintLayout categorySearchText,
      BrinetiaTextView categoryTitle, ImageView clearButton, ImageView emptyImage,
      ConstraintLayout emptyResults, BrinetiaTextView emptyText, ConstraintLayout gameSearchBox,
      Guideline guideEnd, Guideline guideStart, BrinetiaEditText searchBox,
      SearchGamesView searchGamesView, ImageView searchImage, LoaderView searchLoad,
      SmoothPaginatedRecycler searchRecycler, View topLine) {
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
    this.searchGamesView = searchGamesView;
    this.searchImage = searchImage;
    this.searchLoad = searchLoad;
    this.searchRecycler = searchRecycler;
    this.topLine = topLine;
  }

  /**
   * Implementations store the view model and request a rebind so the views it drives show its
   * current values.
   */
  public abstract void setSearchGamesViewModel(@Nullable SearchGamesViewModel searchGamesViewModel);

  @Nullable
  public SearchGamesViewModel getSearchGamesViewModel() {
    return mSearchGamesViewModel;
  }

  @NonNull
  public static FragmentGameSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated layout is added to root. With false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentGameSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // There is no parent, so the layout is inflated detached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentGameSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.fragment_game_search and returns the binding that ViewDataBinding creates
    // for it, typed by the generic argument.
    return ViewDataBinding.<FragmentGameSearchBinding>inflateInternal(inflater, R.layout.fragment_game_search, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static FragmentGameSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentGameSearchBinding>inflateInternal(inflater, R.layout.fragment_game_search, null, false, component);
  }

  public static FragmentGameSearchBinding bind(@NonNull View view) {
    // Uses the default component for a view that is already inflated.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentGameSearchBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from fragment_game_search.
    return (FragmentGameSearchBinding)ViewDataBinding.bind(component, view, R.layout.fragment_game_search);
  }
}
