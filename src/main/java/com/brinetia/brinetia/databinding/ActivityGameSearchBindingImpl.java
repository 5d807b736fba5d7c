/*
 * Connects the game search screen's views to a SearchGamesViewModel. The constructor finds every
 * view under the root, passes them to the superclass and marks everything dirty. The view model is
 * observed as local field 0: each property change reaches onChangeSearchGamesViewModel, which sets
 * one bit in mDirtyFlags and asks for a rebind. executeBindings then calls only the getters whose
 * bits are set and writes those values into the matching views. mDirtyFlags is the only shared
 * state, and every read or write of it holds the lock on this binding.
 */
package com.brinetia.brinetia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.brinetia.brinetia.R;

public class ActivityGameSearchBindingImpl extends ActivityGameSearchBinding  {

    /**
     * There are no included layouts, so mapBindings has no nested bindings to build.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // These views carry an id but are never written by a binding. Their numbers are slots
        // 11-16 of the bindings array, after slots 0-10, which hold the root and the ten views
        // that executeBindings updates.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.backButton, 11);
        sViewsWithIds.put(R.id.searchImage, 12);
        sViewsWithIds.put(R.id.topLine, 13);
        sViewsWithIds.put(R.id.guideStart, 14);
        sViewsWithIds.put(R.id.guideEnd, 15);
        sViewsWithIds.put(R.id.emptyImage, 16);
    }
    /**
     * The layout's root view, which sits in slot 0 of the bindings array.
     */
    @NonNull
    private final com.brinetia.brinetia.views.TouchCaptureConstraintLayout touchCaptureLayout;

    public ActivityGameSearchBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 17 is the array size: the root, the ten bound views and the six id-only views from
        // sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private ActivityGameSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 is the number of observed local fields: only the view model, registered as field 0 in
        // setSearchGamesViewModel. Each cast takes a view from its slot; for example bindings[2]
        // is the search box edit text and bindings[9] is the recycler.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4]
            , (com.brinetia.common.text.BrinetiaTextView) bindings[6]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[16]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (com.brinetia.common.text.BrinetiaTextView) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.constraintlayout.widget.Guideline) bindings[15]
            , (androidx.constraintlayout.widget.Guideline) bindings[14]
            , (com.brinetia.common.text.BrinetiaEditText) bindings[2]
            , (android.widget.ImageView) bindings[12]
            , (com.brinetia.brinetia.views.LoaderView) bindings[10]
            , (com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler) bindings[9]
            , (android.view.View) bindings[13]
            );
        // Clears the binding tags that mapBindings used to find each bound view.
        this.categoryImage.setTag(null);
        this.categorySearchText.setTag(null);
        this.categoryTitle.setTag(null);
        this.clearButton.setTag(null);
        this.emptyResults.setTag(null);
        this.emptyText.setTag(null);
        this.gameSearchBox.setTag(null);
        this.touchCaptureLayout = (com.brinetia.brinetia.views.TouchCaptureConstraintLayout) bindings[0];
        this.touchCaptureLayout.setTag(null);
        this.searchBox.setTag(null);
        this.searchLoad.setTag(null);
        this.searchRecycler.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Sets the full-refresh bit, so the first pass writes a value into every bound view even
        // before a view model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 11 (0x800) is part of every mask in executeBindings, so one pass rereads and
                // rewrites every property. Assigning instead of OR-ing replaces any partial bits
                // already set.
                mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means at least one view still shows a stale value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Id 10 is the only variable this binding accepts. Any other id returns false and changes
        // nothing.
        boolean variableSet = true;
        // searchGamesViewModel
        if (10 == variableId) {
            setSearchGamesViewModel((com.brinetia.brinetia.game.search.models.SearchGamesViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setSearchGamesViewModel(@Nullable com.brinetia.brinetia.game.search.models.SearchGamesViewModel SearchGamesViewModel) {
        // Moves the change listener from the previous view model to this one under local field 0,
        // so its property notifications reach onFieldChange.
        updateRegistration(0, SearchGamesViewModel);
        this.mSearchGamesViewModel = SearchGamesViewModel;
        synchronized(this) {
            // Bit 0 is part of every property mask, so a new view model has all its getters reread
            // on the next pass.
            mDirtyFlags |= 0x1L;
        }
        // Tells anyone observing this binding that variable 10 changed, before the rebind runs.
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the only registration, the view model. Any other id reports no
                // change.
                return onChangeSearchGamesViewModel((com.brinetia.brinetia.game.search.models.SearchGamesViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Each known field id sets its own dirty bit and returns true, which makes the base class
     * schedule a rebind. An unknown id returns false and nothing is redrawn.
     */
    private boolean onChangeSearchGamesViewModel(com.brinetia.brinetia.game.search.models.SearchGamesViewModel SearchGamesViewModel, int fieldId) {
        // whole view model
        if (fieldId == 0) {
            synchronized(this) {
                    // A change to the whole object sets bit 0, which rereads every property just
                    // as a new view model does.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // searchVisibility
        if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // searchText
        if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // clearButtonVisibility
        if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // categoryVisibility
        if (fieldId == 5) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // categoryImage
        if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // categoryText
        if (fieldId == 4) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        // empty
        if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // emptyText
        if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // adapter
        if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        // loader
        if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies the bits and clears them while holding the lock. A change that arrives during
            // the pass then sets fresh bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are used as they are when the view model is null: the text views get
        // null, the recycler loses its adapter, the loader gets false and each visibility stays 0,
        // which is View.VISIBLE.
        java.lang.String categoryText = null;
        int searchVisibility = 0;
        java.lang.String categoryImageGetCategoryImage = null;
        java.lang.String emptyText = null;
        boolean loaderGetLoader = false;
        int clearButtonVisibility = 0;
        int categoryVisibility = 0;
        RecyclerView.Adapter adapterGetAdapter = null;
        java.lang.String searchText = null;
        int empty = 0;
        com.brinetia.brinetia.game.search.models.SearchGamesViewModel searchGamesViewModel = mSearchGamesViewModel;

        // 0xfff covers all twelve bits. If none is set, no getter is called.
        if ((dirtyFlags & 0xfffL) != 0) {


            // Each mask is the property's own bit plus bit 0 (new or wholly changed view model)
            // plus bit 11 (full refresh). For example 0x841 = 0x800 | 0x40 | 0x1, so categoryText
            // is read after invalidateAll, after a new view model or after its own change, but not
            // when only searchText (0x4) changes.
            if (((dirtyFlags & 0x841L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.categoryText
                    categoryText = searchGamesViewModel.getCategoryText();
            }
            if (((dirtyFlags & 0x803L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.searchVisibility
                    searchVisibility = searchGamesViewModel.getSearchVisibility();
            }
            if (((dirtyFlags & 0x821L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.categoryImage
                    categoryImageGetCategoryImage = searchGamesViewModel.getCategoryImage();
            }
            if (((dirtyFlags & 0x901L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.emptyText
                    emptyText = searchGamesViewModel.getEmptyText();
            }
            if (((dirtyFlags & 0xc01L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.loader
                    loaderGetLoader = searchGamesViewModel.getLoader();
            }
            if (((dirtyFlags & 0x809L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.clearButtonVisibility
                    clearButtonVisibility = searchGamesViewModel.getClearButtonVisibility();
            }
            if (((dirtyFlags & 0x811L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.categoryVisibility
                    categoryVisibility = searchGamesViewModel.getCategoryVisibility();
            }
            if (((dirtyFlags & 0xa01L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.adapter
                    adapterGetAdapter = searchGamesViewModel.getAdapter();
            }
            if (((dirtyFlags & 0x805L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.searchText
                    searchText = searchGamesViewModel.getSearchText();
            }
            if (((dirtyFlags & 0x881L) != 0) && (searchGamesViewModel != null)) {
                    // read searchGamesViewModel.empty
                    empty = searchGamesViewModel.getEmpty();
            }
        }
        // Writes use the same masks as the reads, so a view is touched only when its value was
        // just read. A change to searchText alone (dirty 0x4) matches only 0x805 and sets only the
        // search box text.
        if ((dirtyFlags & 0x821L) != 0) {

            com.brinetia.brinetia.views.databindings.BrinetiaViewBindingsKt.imageUrl(this.categoryImage, categoryImageGetCategoryImage);
        }
        if ((dirtyFlags & 0x811L) != 0) {

            this.categorySearchText.setVisibility(categoryVisibility);
        }
        if ((dirtyFlags & 0x841L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.categoryTitle, categoryText);
        }
        if ((dirtyFlags & 0x809L) != 0) {

            this.clearButton.setVisibility(clearButtonVisibility);
        }
        if ((dirtyFlags & 0x881L) != 0) {

            this.emptyResults.setVisibility(empty);
        }
        if ((dirtyFlags & 0x901L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.emptyText, emptyText);
        }
        if ((dirtyFlags & 0x803L) != 0) {

            this.gameSearchBox.setVisibility(searchVisibility);
        }
        if ((dirtyFlags & 0x805L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.searchBox, searchText);
        }
        if ((dirtyFlags & 0xc01L) != 0) {

            com.brinetia.brinetia.views.databindings.BrinetiaViewBindingsKt.show(this.searchLoad, loaderGetLoader);
        }
        if ((dirtyFlags & 0xa01L) != 0) {

            // Sets whatever getAdapter returned, which is null when there is no view model.
            this.searchRecycler.setAdapter(adapterGetAdapter);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): searchGamesViewModel
        flag 1 (0x2L): searchGamesViewModel.searchVisibility
        flag 2 (0x4L): searchGamesViewModel.searchText
        flag 3 (0x8L): searchGamesViewModel.clearButtonVisibility
        flag 4 (0x10L): searchGamesViewModel.categoryVisibility
        flag 5 (0x20L): searchGamesViewModel.categoryImage
        flag 6 (0x40L): searchGamesViewModel.categoryText
        flag 7 (0x80L): searchGamesViewModel.empty
        flag 8 (0x100L): searchGamesViewModel.emptyText
        flag 9 (0x200L): searchGamesViewModel.adapter
        flag 10 (0x400L): searchGamesViewModel.loader
        flag 11 (0x800L): null
    flag mapping end*/
}
