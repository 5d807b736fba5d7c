package com.brinetia.brinetia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.extensions.ContextKt;
import com.brinetia.brinetia.stringutils.Translator;
import com.brinetia.brinetia.user.User;

/**
 * Screen sizes and unit conversions, and the colours of the system bars. Sizes in dp are turned
 * into pixels with the screen's density; a null context uses the system's.
 */
public class ScreenUtils {
    /** Width in dp of one digit of a units amount, and of the rest of a units view. */
    private static final float UNIT_DIGIT_SIZE = 9f;
    private static final float MIN_UNIT_SIZE = 30f;
    private static final int WIDESCREEN_DP = 600;

    private static DisplayMetrics metrics(Context context) {
        return (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics();
    }

    public static float getDensity(Context context) {
        return metrics(context).density;
    }

    public static int getPixels(Context context, int dp) {
        return getPixels(context, (float) dp);
    }

    public static int getPixels(Context context, float dp) {
        return Math.round(dp * getDensity(context));
    }

    /**
     * A size in pixels as a text size in sp, so it follows the user's font scale.
     */
    public static float getDynamicPixels(Context context, int px) {
        return px / metrics(context).scaledDensity;
    }

    public static int getScreenWidthPixels(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        return metrics(context).heightPixels;
    }

    public static boolean isWidescreen(Context context) {
        DisplayMetrics m = metrics(context);
        return m.widthPixels / m.density >= WIDESCREEN_DP;
    }

    private static int getSystemDimen(Activity activity, String name) {
        Resources resources = activity == null ? Resources.getSystem() : activity.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimen(activity, "status_bar_height");
    }

    public static int getNavBarHeight(Activity activity) {
        return getSystemDimen(activity, "navigation_bar_height");
    }

    public static void setStatusBarFromColorInt(Activity activity, int color) {
        if (activity == null) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }

    public static void setStatusBarColor(Activity activity, int colorAttr) {
        if (activity == null) return;
        setStatusBarFromColorInt(activity, ContextKt.getAttrColor(activity, colorAttr));
    }

    public static void setDarkStatusBar(Activity activity) {
        setStatusBarColor(activity, R.attr.colorStatusBarDark);
    }

    /**
     * Light (white) status bar icons and text, or dark ones on a light bar.
     */
    @SuppressWarnings("deprecation")
    public static void setStatusBarLightText(Activity activity, boolean lightText) {
        if (activity == null) return;
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(lightText ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void changeNavBarColor(Activity activity, Window window, int colorAttr) {
        if (activity == null || window == null) return;
        window.setNavigationBarColor(ContextKt.getAttrColor(activity, colorAttr));
    }

    /**
     * Hides the status bar and gives the window the colour behind it.
     */
    public static void fullScreen(Activity activity, int backgroundAttr) {
        if (activity == null) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setBackgroundColor(ContextKt.getAttrColor(activity, backgroundAttr));
    }

    public static void removeFullScreen(Activity activity) {
        if (activity == null) return;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Tells a screen that shows the user's balance the new one.
     */
    public static void updateUnitsView(Activity activity, User user) {
        if (user == null || !(activity instanceof UnitAwareActivity)) return;
        ((UnitAwareActivity) activity).onUpdateUnits(user.credits);
        ((UnitAwareActivity) activity).onUpdateGems(user.gems);
    }

    public static void updateCurrencyView(Activity activity, User user, boolean useGems) {
        if (user == null || !(activity instanceof UnitAwareActivity)) return;
        if (useGems) {
            ((UnitAwareActivity) activity).onUpdateGems(user.gems);
        } else {
            ((UnitAwareActivity) activity).onUpdateUnits(user.credits);
        }
    }

    /**
     * A units amount as shown: never below 0.
     */
    public static int correctUnits(int units) {
        return Math.max(units, 0);
    }

    public static float getUnitDigitSize() {
        return UNIT_DIGIT_SIZE;
    }

    public static float getMinUnitSize() {
        return MIN_UNIT_SIZE;
    }

    /**
     * Width in pixels of a units view that shows the amount with its digits and separators.
     */
    public static int getUnitsViewSize(Context context, int units) {
        int characters = Translator.getFormattedNumber(correctUnits(units)).length();
        return getPixels(context, characters * UNIT_DIGIT_SIZE + MIN_UNIT_SIZE);
    }
}
