/*
 * Binds the game search fragment's views to a SearchGamesViewModel. The constructor maps the
 * inflated view tree into view fields and marks everything dirty. Later changes come from
 * setSearchGamesViewModel or the model's property callbacks, and each sets bits in mDirtyFlags.
 * executeBindings() takes a snapshot of those bits, clears them, reads only the getters whose bits
 * are set and pushes the values into the views. Text typed into searchBox flows the other way,
 * through an inverse listener that calls setSearchText on the current model. mDirtyFlags is the
 * shared state and is guarded by synchronizing on this: 0x1 stands for the whole model, 0x1000 for
 * a full rebind, and each other bit for one property.
 */
package com.brinetia.brinetia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.brinetia.brinetia.R;

public class FragmentGameSearchBindingImpl extends FragmentGameSearchBinding {

    /**
     * There are no included layouts, so mapBindings receives null here.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps ids of views that have no bound expression to slots 12 to 16 of the bindings array, so
     * mapBindings also collects searchImage, topLine, the two guidelines and emptyImage for the
     * superclass fields.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.searchImage, 12);
        sViewsWithIds.put(R.id.topLine, 13);
        sViewsWithIds.put(R.id.guideStart, 14);
        sViewsWithIds.put(R.id.guideEnd, 15);
        sViewsWithIds.put(R.id.emptyImage, 16);
    }
    /**
     * Runs when searchBox's text changes, once executeBindings has registered it under bit 0x1000,
     * and stores that text in the view model. mSearchGamesViewModel is copied to a local first, so
     * a concurrent setSearchGamesViewModel(null) cannot null it between the check and the call.
     * With no view model set, the typed text is simply dropped.
     */
    private androidx.databinding.InverseBindingListener searchBoxandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.searchText
            //         is viewModel.setSearchText((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(searchBox);
            // localize variables for thread safety
            // viewModel
            com.brinetia.brinetia.game.search.models.SearchGamesViewModel viewModel = mSearchGamesViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModel.setSearchText(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    /**
     * Starts with every bit set, but the constructor's invalidateAll() replaces this with 0x1000
     * before any binding pass runs.
     */
    private long mDirtyFlags = -1L;

    public FragmentGameSearchBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 17 is the size of the bindings array, slots 0 to 16, which covers the tagged views plus
        // the five id-only views in sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private FragmentGameSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields. Its only slot, 0, holds the view model and
        // matches updateRegistration(0, ...) and case 0 in onFieldChange. The array indices decide
        // which view lands in each superclass field, so they must follow that constructor's
        // parameter order.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (com.brinetia.common.text.BrinetiaTextView) bindings[7]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[16]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (com.brinetia.common.text.BrinetiaTextView) bindings[9]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (androidx.constraintlayout.widget.Guideline) bindings[15]
            , (androidx.constraintlayout.widget.Guideline) bindings[14]
            , (com.brinetia.common.text.BrinetiaEditText) bindings[3]
            , (com.brinetia.brinetia.game.search.views.SearchGamesView) bindings[0]
            , (android.widget.ImageView) bindings[12]
            , (com.brinetia.brinetia.views.LoaderView) bindings[11]
            , (com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler) bindings[10]
            , (android.view.View) bindings[13]
            );
        // Clears the tags that the layout used to mark bound views, now that mapBindings has
        // located them.
        this.backButton.setTag(null);
        this.categoryImage.setTag(null);
        this.categorySearchText.setTag(null);
        this.categoryTitle.setTag(null);
        this.clearButton.setTag(null);
        this.emptyResults.setTag(null);
        this.emptyText.setTag(null);
        this.gameSearchBox.setTag(null);
        this.searchBox.setTag(null);
        this.searchGamesView.setTag(null);
        this.searchLoad.setTag(null);
        this.searchRecycler.setTag(null);
        // Links the root view to this binding, so the binding can be looked up from the view
        // later.
        setRootTag(root);
        // Sets 0x1000 so the first executeBindings() pass reads every property. It also attaches the text
        // watcher, which is bound only on that bit.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. No change is lost, because 0x1000 is part of every mask
                // in executeBindings().
                mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    /**
     * Returns true from any change until the next executeBindings() clears the bits.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only id 10 is accepted. Any other id returns false so the caller knows this layout has no
     * such variable. Passing id 10 with an object of another type fails at the cast with
     * ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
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
        // Moves observation from the previous model to this one in local slot 0, so the model's
        // property events arrive in onFieldChange with localFieldId 0.
        updateRegistration(0, SearchGamesViewModel);
        this.mSearchGamesViewModel = SearchGamesViewModel;
        synchronized(this) {
            // Bit 0x1 is in every property mask, so a new view model (or null) makes executeBindings() reread
            // and reapply all properties.
            mDirtyFlags |= 0x1L;
        }
        // searchGamesViewModel
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    /**
     * Slot 0 is the only observed field. Returning true asks the framework to schedule a rebind,
     * and any other slot is ignored.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeSearchGamesViewModel((com.brinetia.brinetia.game.search.models.SearchGamesViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Turns each model property id into its own dirty bit. For example, fieldId 11 (searchText)
     * sets 0x8, and 0x8 is in mask 0x1009, so only searchBox's text is reread and reapplied.
     * fieldId 0 means every property changed and sets 0x1. Unknown ids return false and request no
     * rebind.
     */
    private boolean onChangeSearchGamesViewModel(com.brinetia.brinetia.game.search.models.SearchGamesViewModel SearchGamesViewModel, int fieldId) {
        // all properties
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // backButtonVisibility
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // searchVisibility
        else if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // searchText
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // clearButtonVisibility
        else if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // categoryVisibility
        else if (fieldId == 5) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // categoryImage
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        // categoryText
        else if (fieldId == 4) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // empty
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // emptyText
        else if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        // adapter
        else if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        // loader
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Takes the snapshot and clears the bits under the lock, so a change arriving while the
        // views are being updated sets fresh bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are what the views receive when the view model is null. Visibility 0 is
        // View.VISIBLE, so every visibility-bound view shows, the texts are null and the
        // recycler's adapter is null.
        java.lang.String viewModelSearchText = null;
        int viewModelSearchVisibility = 0;
        java.lang.String viewModelCategoryText = null;
        int viewModelBackButtonVisibility = 0;
        float backButtonBackButtonVisibilityInt4Float02F10 = 0;
        boolean backButtonBackButtonVisibilityInt4 = false;
        java.lang.String viewModelCategoryImage = null;
        int viewModelClearButtonVisibility = 0;
        java.lang.String viewModelEmptyText = null;
        androidx.recyclerview.widget.RecyclerView.Adapter viewModelAdapter = null;
        int viewModelEmpty = 0;
        com.brinetia.brinetia.game.search.models.SearchGamesViewModel viewModel = mSearchGamesViewModel;
        boolean viewModelLoader = false;
        int viewModelCategoryVisibility = 0;

        // 0x1fff is the union of bits 0x1 through 0x1000. Each inner mask is one property bit plus
        // 0x1 (whole model) plus 0x1000 (full rebind); for example, 0x1081 = 0x1000 | 0x80 | 0x1
        // for categoryText.
        if ((dirtyFlags & 0x1fffL) != 0) {


                if ((dirtyFlags & 0x1081L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.categoryText
                            viewModelCategoryText = viewModel.getCategoryText();
                        }
                }
                if ((dirtyFlags & 0x1005L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.searchVisibility
                            viewModelSearchVisibility = viewModel.getSearchVisibility();
                        }
                }
                // backButtonVisibility drives the back button's alpha, never its visibility. A
                // value of 4 (View.INVISIBLE) gives 0.2f, and any other value gives 1f, including
                // 8 (View.GONE) and the default 0 used with no model.
                if ((dirtyFlags & 0x1003L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.backButtonVisibility
                            viewModelBackButtonVisibility = viewModel.getBackButtonVisibility();
                        }


                        // read viewModel.backButtonVisibility == 4
                        backButtonBackButtonVisibilityInt4 = (viewModelBackButtonVisibility) == (4);
                    if((dirtyFlags & 0x1003L) != 0) {
                        if(backButtonBackButtonVisibilityInt4) {
                                dirtyFlags |= 0x4000L;
                        }
                        else {
                                dirtyFlags |= 0x2000L;
                        }
                    }


                        // read viewModel.backButtonVisibility == 4 ? 0.2f : 1f
                        backButtonBackButtonVisibilityInt4Float02F10 = ((backButtonBackButtonVisibilityInt4) ? (0.2f) : (1f));
                }
                if ((dirtyFlags & 0x1041L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.categoryImage
                            viewModelCategoryImage = viewModel.getCategoryImage();
                        }
                }
                if ((dirtyFlags & 0x1011L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.clearButtonVisibility
                            viewModelClearButtonVisibility = viewModel.getClearButtonVisibility();
                        }
                }
                if ((dirtyFlags & 0x1201L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.emptyText
                            viewModelEmptyText = viewModel.getEmptyText();
                        }
                }
                if ((dirtyFlags & 0x1401L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.adapter
                            viewModelAdapter = viewModel.getAdapter();
                        }
                }
                if ((dirtyFlags & 0x1009L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.searchText
                            viewModelSearchText = viewModel.getSearchText();
                        }
                }
                if ((dirtyFlags & 0x1101L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.empty
                            viewModelEmpty = viewModel.getEmpty();
                        }
                }
                if ((dirtyFlags & 0x1801L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.loader
                            viewModelLoader = viewModel.getLoader();
                        }
                }
                if ((dirtyFlags & 0x1021L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.categoryVisibility
                            viewModelCategoryVisibility = viewModel.getCategoryVisibility();
                        }
                }
        }
        // View.setAlpha exists only from API 11, hence the SDK check before applying the computed
        // alpha.
        if ((dirtyFlags & 0x1003L) != 0) {

            if (getBuildSdkInt() >= 11) {

                this.backButton.setAlpha(backButtonBackButtonVisibilityInt4Float02F10);
            }
        }
        if ((dirtyFlags & 0x1041L) != 0) {

            com.brinetia.brinetia.views.databindings.BrinetiaViewBindingsKt.imageUrl(this.categoryImage, viewModelCategoryImage);
        }
        if ((dirtyFlags & 0x1021L) != 0) {

            this.categorySearchText.setVisibility(viewModelCategoryVisibility);
        }
        if ((dirtyFlags & 0x1081L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.categoryTitle, viewModelCategoryText);
        }
        if ((dirtyFlags & 0x1011L) != 0) {

            this.clearButton.setVisibility(viewModelClearButtonVisibility);
        }
        if ((dirtyFlags & 0x1101L) != 0) {

            this.emptyResults.setVisibility(viewModelEmpty);
        }
        if ((dirtyFlags & 0x1201L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.emptyText, viewModelEmptyText);
        }
        if ((dirtyFlags & 0x1005L) != 0) {

            this.gameSearchBox.setVisibility(viewModelSearchVisibility);
        }
        // TextViewBindingAdapter.setText leaves the view alone when the new text equals the
        // current one. Writing back a value the inverse listener has just stored therefore does
        // not reset the cursor or fire the watcher again.
        if ((dirtyFlags & 0x1009L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.searchBox, viewModelSearchText);
        }
        // The watcher is attached only on a full rebind (0x1000). A model change or property
        // change does not re-add it.
        if ((dirtyFlags & 0x1000L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.searchBox, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, searchBoxandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x1801L) != 0) {

            com.brinetia.brinetia.views.databindings.BrinetiaViewBindingsKt.show(this.searchLoad, viewModelLoader);
        }
        if ((dirtyFlags & 0x1401L) != 0) {

            // With a null model this detaches the recycler's adapter.
            this.searchRecycler.setAdapter(viewModelAdapter);
        }
    }
}
