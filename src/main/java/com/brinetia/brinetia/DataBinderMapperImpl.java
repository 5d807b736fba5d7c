/*
 * Turns an inflated root view into its generated binding for the data binding runtime, which
 * reaches this class through the MergedDataBinderMapper in androidx.databinding. getDataBinder
 * goes from layout id to binding class, getLayoutId goes back from a root tag to a layout id, and
 * convertBrIdToString turns BR ids into property names. Both directions compare against the same
 * three tag strings, so adding or renaming a layout means changing both methods.
 */
package com.brinetia.brinetia;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.brinetia.brinetia.databinding.ActivityGameSearchBindingImpl;
import com.brinetia.brinetia.databinding.BottomSheetSignupBindingImpl;
import com.brinetia.brinetia.databinding.FragmentGameSearchBindingImpl;

/**
 * The app's data binding mapper: layout id (checked against the root tag) to binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * The tag a root view must carry for its layout; the comparison is exact, so any other text
     * counts as a mismatch.
     */
    private static final String ACTIVITY_GAME_SEARCH = "layout/activity_game_search_0";
    private static final String FRAGMENT_GAME_SEARCH = "layout/fragment_game_search_0";
    private static final String BOTTOM_SHEET_SIGNUP = "layout/bottom_sheet_signup_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // A known layout whose root tag does not match throws. For example, fragment_game_search
        // with a null tag falls through to the exception ("Received: null"), while an unknown
        // layout id returns null.
        Object tag = view.getTag();
        if (layoutId == R.layout.activity_game_search) {
            if (ACTIVITY_GAME_SEARCH.equals(tag)) return new ActivityGameSearchBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_game_search) {
            if (FRAGMENT_GAME_SEARCH.equals(tag)) return new FragmentGameSearchBindingImpl(component, view);
        } else if (layoutId == R.layout.bottom_sheet_signup) {
            if (BOTTOM_SHEET_SIGNUP.equals(tag)) return new BottomSheetSignupBindingImpl(component, view);
        } else {
            return null;
        }
        throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Returns null for every id, so no layout gets a binding from an array of root views
        // through this mapper.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (ACTIVITY_GAME_SEARCH.equals(tag)) return R.layout.activity_game_search;
        if (FRAGMENT_GAME_SEARCH.equals(tag)) return R.layout.fragment_game_search;
        if (BOTTOM_SHEET_SIGNUP.equals(tag)) return R.layout.bottom_sheet_signup;
        // 0 means the tag names none of the three layouts.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Inverse of BR. For example, 9 gives "loader"; any id outside 0 to 13 gives null.
        switch (id) {
            case BR._all: return "_all";
            case BR.adapter: return "adapter";
            case BR.backButtonVisibility: return "backButtonVisibility";
            case BR.categoryImage: return "categoryImage";
            case BR.categoryText: return "categoryText";
            case BR.categoryVisibility: return "categoryVisibility";
            case BR.clearButtonVisibility: return "clearButtonVisibility";
            case BR.empty: return "empty";
            case BR.emptyText: return "emptyText";
            case BR.loader: return "loader";
            case BR.searchGamesViewModel: return "searchGamesViewModel";
            case BR.searchText: return "searchText";
            case BR.searchVisibility: return "searchVisibility";
            case BR.signupViewModel: return "signupViewModel";
            default: return null;
        }
    }
}
