/*
 * Shows a birthday picker made of three vertically snapping lists for day, month and year, and
 * reports the chosen date to a host that implements DatePickerListener. Each list has one blank
 * entry at each end, so a position maps to a value by subtracting one: months become Calendar's
 * zero-based index and years are counted from maxAge years before the current year. onCreateDialog
 * inflates the view and builds the lists, and onResume scrolls them to the initial date once.
 * Scrolling the month or year list schedules a delayed task that trims the day and month lists to
 * the chosen month and the minimum age. On OK, the item nearest the middle of each list is read
 * back, checked against the same limits, and passed on only if it passes.
 */
package com.brinetia.brinetia.profile.create.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.extensions.ContextKt;
import com.brinetia.brinetia.io.PrefUtils;
import com.brinetia.brinetia.stringutils.Translator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerDialogFragment extends DialogFragment {

    private static final int modifyWait = 100; // Miliseconds to wait after screen has stopped moving to change date length
    /**
     * Oldest selectable age in years; the year list starts at the current year minus this value.
     */
    private static final int maxAge = 100;
    /**
     * Youngest selectable age. It is static, so the value set in initLayout is shared by every
     * instance, and it must be set there before the year list is built or any date is checked.
     */
    private static int minAge = 13;

    /**
     * Scroll targets stored as list positions, not date values. setInitialDate converts a date
     * into these, and the defaults apply if it is never called.
     */
    private int initialDay = 13;
    private int initialMonth = 6;
    private int initialYear = 77;
    private List<String> myMonths;

    /**
     * True until onResume has applied the initial scroll; setInitialDate sets it again so the next
     * resume scrolls again.
     */
    private boolean resetScroll = true;
    private DatePickerListener listener;
    private Activity context;
    private View root;

    private RecyclerView dayRecycler;
    private RecyclerView monthRecycler;
    private RecyclerView yearRecycler;

    private LinearLayoutManager dayManager;
    private LinearLayoutManager monthManager;
    private LinearLayoutManager yearManager;

    private DateAdapter dayAdapter;
    private DateAdapter monthAdapter;

    /**
     * After modifyWait ms of inactivity (user not scrolling) convert dates to languages and update array sizes
     */
    private void dateTaskFactory(final Handler handler) {
        // The scroll listeners cancel and re-post this task on every scroll event, so it runs only
        // once the lists have been still for modifyWait ms.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // if the layout is still there
                if(dayRecycler != null && monthRecycler != null && yearRecycler != null && dayManager != null && monthManager != null && yearManager != null && dayAdapter != null && monthAdapter != null) {
                    int newMonth = getCenterView(monthManager);
                    int newYear = getCenterView(yearManager);

                    // Position 0 is the blank pad, so position p holds month p-1 and year p-1 plus
                    // the current year minus maxAge. With current year Y, year position 1 means
                    // Y-100.
                    int month = newMonth - 1;
                    int year = newYear -1 + Calendar.getInstance().get(Calendar.YEAR) - maxAge;

                    Calendar today = Calendar.getInstance();

                    // Subtracting 2 removes the blank entries at both ends, leaving the number of
                    // real values now shown.
                    int oldNumDays = dayAdapter.size() - 2;
                    int oldNumMonths = monthAdapter.size() - 2;
                    int numDays;
                    int numMonths;

                    int age = today.get(Calendar.YEAR) - year;
                    // A year more than minAge years back allows every month and every day of the
                    // chosen month. Otherwise, which is the youngest year in the list, choices are
                    // capped at today.
                    if(age > minAge) {
                        numDays = daysInThisMonth(month, year);
                        numMonths = 12;
                    }
                    else {
                        // Counts months up to and including the current one: if today is in May
                        // (index 4), this gives 5.
                        numMonths = today.get(Calendar.MONTH) + 1;
                        // Max number of days is the max days in this month
                        if(month < today.get(Calendar.MONTH)) {
                            numDays = daysInThisMonth(month, year);
                        }
                        else {
                            // Max number of days is the same as today or whatever is smaller
                            if (numMonths == 2 && today.get(Calendar.DAY_OF_MONTH) > 28) {
                                // numMonths is 2 only when today falls in February, so the day
                                // list is capped at 28 then, even in a leap year.
                                numDays = 28;
                            }
                            else {
                                numDays = today.get(Calendar.DAY_OF_MONTH);
                            }
                        }
                    }

                    // Nothing is rebuilt when both counts already match, so a settled scroll that
                    // changes nothing leaves the lists untouched.
                    if(numDays == oldNumDays && numMonths == oldNumMonths) {
                        return;
                    }

                    if(numDays != oldNumDays) {
                        // The rebuilt list keeps the same blank padding as the one from
                        // initLayout, so positions keep mapping to values the same way.
                        List<String> days = new ArrayList<>();
                        days.add("");
                        for (int i = 1; i <= numDays; i++) {
                            days.add(i + "");
                        }
                        days.add("");
                        if(dayAdapter == null){
                            return;
                        }
                        dayAdapter.setNumbers(days);
                    }
                    if(numMonths != oldNumMonths) {
                        List<String> months = new ArrayList<>();
                        months.add("");
                        // Takes the first numMonths localized names, so a cap of 5 leaves January
                        // through May.
                        for (int i = 0; i < numMonths; i++) {
                            months.add(myMonths.get(i));
                        }
                        months.add("");
                        if(monthAdapter == null){
                            return;
                        }
                        monthAdapter.setNumbers(months);
                    }
                }
            }
        }, modifyWait);
    }

    /**
     * Takes a zero-based Calendar month. Leap years follow the Gregorian rule, so a year divisible
     * by 100 but not by 400 gets 28 days in February.
     */
    private int daysInThisMonth(int month, int year) {
        switch(month) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
            case Calendar.FEBRUARY:
                // Leap year says 29 days in Feb
                if (year % 400 == 0 || (year % 100 != 0 && year % 4 == 0)) {
                    return 29;
                }
                // Not a leap year
                return 28;
            default:
                // The remaining months have 30 days
                return 30;
        }
    }

    /**
     * Returns the screen y coordinate of the month list's vertical middle. All three lists are
     * measured against it, so they are expected to share the same vertical centre.
     */
    private int getCenterHeight() {
        int[] mLoc = new int[2];
        monthRecycler.getLocationOnScreen(mLoc);
        return mLoc[1] + (monthRecycler.getHeight()/2);
    }

    /**
     * Walks the fully visible rows and returns the position whose centre is closest, in screen
     * pixels, to the month list's centre; ties go to the earlier row. A missing manager returns
     * -1. With no fully visible rows both bounds are -1, the one lookup finds no view, and -1 is
     * returned as well.
     */
    private int getCenterView(LinearLayoutManager manager) {
        if(manager == null){
            return -1;
        }
        int first = manager.findFirstCompletelyVisibleItemPosition();
        int last = manager.findLastCompletelyVisibleItemPosition();
        int closest = first;
        int difference = 1000000; // arbitrary large starting distance
        while(first <= last) {
            View item = manager.findViewByPosition(first);
            // Rows are compared only while the dialog view still contains its middle marker box.
            if(item != null && root.findViewById(R.id.middle_box) != null) {
                int[] iLoc = new int[2];
                item.getLocationOnScreen(iLoc);
                int diff = Math.abs(iLoc[1] + (item.getHeight()/2) - getCenterHeight());
                if (diff < difference) {
                    difference = diff;
                    closest = first;
                }
            }
            first++;
        }
        return closest;
    }

    /**
     * Convert numeric day, month, and year to language specific date formats
     */
    public static String getTranslatedDate(Context context, int day, int month, int year) {
        // Japanese and Korean give year, month name and day in that order, with a fixed character
        // after the year and after the day. Every other language gives day, month name, a comma,
        // then year. month is a zero-based Calendar month.
        if(Translator.getLanguage().equals("ja")) {
            return year + "\u5e74" + context.getString(monthToStringId(month)) + day + "\u65e5";
        }
        else if(Translator.getLanguage().equals("ko")) {
            return year + "\ub144" + context.getString(monthToStringId(month)) + day + "\uc77c";
        } else {
            return day + " " + context.getString(monthToStringId(month)) + ", " + year;
        }
    }
    /**
     * Convert JSONObject with numeric date to language specific date
     */
    public static String getTranslatedDate(Context context, JSONObject obj) {
        int day;
        int month;
        int year;
        // Keys d, m and y hold day, zero-based month and year. A missing or non-integer value
        // yields an empty string instead of an exception.
        try {
            day = obj.getInt("d");
            month = obj.getInt("m");
            year = obj.getInt("y");
        }
        catch(JSONException e) {
            return "";
        }
        return getTranslatedDate(context, day, month, year);
    }

    private void initLayout() {

        // The localized month names are kept so dateTaskFactory can rebuild a shortened month list
        // from them.
        myMonths = Arrays.asList(getString(R.string.jan), getString(R.string.feb), getString(R.string.mar),
                getString(R.string.apr), getString(R.string.may), getString(R.string.jun), getString(R.string.jul),
                getString(R.string.aug), getString(R.string.sep), getString(R.string.oct), getString(R.string.nov),
                getString(R.string.dec));
        // The minimum age is 14 when the stored signup country is KR and 13 otherwise. It must be
        // set before the year list below, whose last entry depends on it.
        minAge = PrefUtils.getFromPrefs("signup_country", "").equals("KR") ? 14 : 13;

        dayRecycler = root.findViewById(R.id.day_scroll);
        dayManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        dayRecycler.setLayoutManager(dayManager);
        // The day list starts with all 31 days; dateTaskFactory trims it after the first month or
        // year scroll.
        List<String> days = new ArrayList<>();
        days.add("");
        for(int i = 1; i <= 31; i++) {
            days.add(i + "");
        }
        days.add("");
        dayAdapter = new DateAdapter(days);
        dayRecycler.setAdapter(dayAdapter);
        // The snap helper settles the list on the item nearest its centre, which is the item
        // getCenterView later reads.
        SnapHelper dayHelper = new LinearSnapHelper();
        dayHelper.attachToRecyclerView(dayRecycler);

        monthRecycler = root.findViewById(R.id.month_scroll);
        monthManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        monthRecycler.setLayoutManager(monthManager);
        List<String> months = new ArrayList<>();
        months.add("");
        months.addAll(myMonths);
        months.add("");
        monthAdapter = new DateAdapter(months);
        monthRecycler.setAdapter(monthAdapter);
        SnapHelper monthHelper = new LinearSnapHelper();
        monthHelper.attachToRecyclerView(monthRecycler);

        yearRecycler = root.findViewById(R.id.year_scroll);
        yearManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        yearRecycler.setLayoutManager(yearManager);
        List<String> years = new ArrayList<>();
        years.add("");
        // Years run from the current year minus maxAge to the current year minus minAge,
        // inclusive. With minAge 13 that is 88 years between the two blanks.
        for(int i = Calendar.getInstance().get(Calendar.YEAR) - maxAge; i <= Calendar.getInstance().get(Calendar.YEAR) - minAge; i++) {
            years.add(i + "");
        }
        years.add("");
        DateAdapter yearAdapter = new DateAdapter(years);
        yearRecycler.setAdapter(yearAdapter);
        SnapHelper yearHelper = new LinearSnapHelper();
        yearHelper.attachToRecyclerView(yearRecycler);

        // One handler serves both listeners, so a scroll in either list cancels the other's
        // pending task. Day scrolls schedule nothing because the day and month counts do not
        // depend on the chosen day.
        final Handler handler = new Handler();
        monthRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Clearing every pending callback before posting turns the stream of scroll events
                // into one delayed update.
                handler.removeCallbacksAndMessages(null);
                dateTaskFactory(handler);
            }
        });
        yearRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                handler.removeCallbacksAndMessages(null);
                dateTaskFactory(handler);
            }
        });
    }

    /**
     * Maps a zero-based Calendar month to its string resource. Out-of-range values are logged and
     * fall back to January's name.
     */
    private static int monthToStringId(int month){
        int res;
        switch(month){
            case Calendar.JANUARY: {
                res = R.string.jan;
                break;
            }
            case Calendar.FEBRUARY: {
                res = R.string.feb;
                break;
            }
            case Calendar.MARCH: {
                res = R.string.mar;
                break;
            }
            case Calendar.APRIL: {
                res = R.string.apr;
                break;
            }
            case Calendar.MAY: {
                res = R.string.may;
                break;
            }
            case Calendar.JUNE: {
                res = R.string.jun;
                break;
            }
            case Calendar.JULY: {
                res = R.string.jul;
                break;
            }
            case Calendar.AUGUST: {
                res = R.string.aug;
                break;
            }
            case Calendar.SEPTEMBER: {
                res = R.string.sep;
                break;
            }
            case Calendar.OCTOBER: {
                res = R.string.oct;
                break;
            }
            case Calendar.NOVEMBER: {
                res = R.string.nov;
                break;
            }
            case Calendar.DECEMBER: {
                res = R.string.dec;
                break;
            }
            default: {
                Log.d("setDate", "genderToStringId: Tried to set impossible month");
                res = R.string.jan;
            }
        }
        return res;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host context that implements DatePickerListener receives results. Otherwise
        // listener stays null, and OK and cancel report nothing.
        if (context instanceof DatePickerListener) {
            listener = (DatePickerListener) context;
        }
        else {
            Log.e("DatePicker", "onAttach: Activity does not implement DatePickerListener interface");
            listener = null;
        }
    }

    /**
     * The negative button also calls this, so both tapping Cancel and cancelling the dialog report
     * cancelDate.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(listener != null)
            listener.cancelDate();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create builder and stylize
        context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.LightDialogStyle)
                .setTitle(getString(R.string.input_birthday_description))
                .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDateClick();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel(dialog);
                    }
                });

        // root must be inflated before initLayout, which looks up the three lists in it.
        LayoutInflater inflater = context.getLayoutInflater();
        root = inflater.inflate(R.layout.dialog_birthday, null);
        builder.setView(root);

        initLayout();

        return builder.create();
    }

    /**
     * Reads the centred position of each list, converts it to a day, a zero-based month and a
     * year, and calls setDate only if the combination passes the same limits dateTaskFactory
     * applies. An invalid pick sends no callback.
     */
    public void onDateClick() {
        if(dayRecycler != null && monthRecycler != null && yearRecycler != null && dayManager != null && monthManager != null && yearManager != null && dayAdapter != null && monthAdapter != null) {
            int day = getCenterView(dayManager);
            int month = getCenterView(monthManager);
            int year = getCenterView(yearManager);

            boolean validDate = true;
            month -= 1; // Adjust months to align with Calendar object (January=0, not 1)
            year = year - 1 + Calendar.getInstance().get(Calendar.YEAR) - maxAge; // Adjust years to reflect actual number (-1)

            Calendar today = Calendar.getInstance();
            int age = today.get(Calendar.YEAR) - year;
            // For older years only the month length is checked. For example, day 30 in February of
            // a non-leap year exceeds 28 and is rejected.
            if(age > minAge) {
                if (day > daysInThisMonth(month, year)) {
                    validDate = false;
                }
            }
            else {
                // Max number of months is the same as this month
                int numMonths = today.get(Calendar.MONTH) + 1;

                int numDays;
                // Max number of days is the max days in this month
                if(month < today.get(Calendar.MONTH)) {
                    numDays = daysInThisMonth(month, year);
                }
                else {
                    // Max number of days is the same as today or whatever is smaller
                    if(numMonths == 2 && today.get(Calendar.DAY_OF_MONTH) > 28) {
                        numDays = 28;
                    } else {
                        numDays = today.get(Calendar.DAY_OF_MONTH);
                    }
                }
                // This also covers picks made before the delayed task trimmed the lists, such as a
                // month after the current one in the youngest year.
                if(day > numDays || month >= numMonths) {
                    validDate = false;
                }
            }
            if(validDate && listener != null) {
                listener.setDate(day, month, year);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The month list's screen centre in pixels is passed as the distance from each list's top
        // at which the initial item is placed.
        int height = getCenterHeight();
        // Scrolling happens only on the first resume after creation or after setInitialDate, so
        // resuming again keeps the user's current position.
        if(resetScroll) {
            resetScroll = false;
            // Scroll to the initial date
            dayManager.scrollToPositionWithOffset(initialDay, height);
            monthManager.scrollToPositionWithOffset(initialMonth, height);
            yearManager.scrollToPositionWithOffset(initialYear, height);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Colours the OK button with the theme's dialogInfo colour. The dialog exists here because
        // onCreateDialog has already run.
        Button okButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(ContextKt.getAttrColor(context, R.attr.dialogInfo));
    }

    /**
     * Sets the dialog's initial scroll position
     * @param initDay initial day to scroll to
     * @param initMonth initial month to scroll to
     * @param initYear initial year to scroll to
     */
    public void setInitialDate(int initDay, int initMonth, int initYear) {
        // Converts a date into list positions. Day d is stored as d-1, and the year as its offset
        // from the current year minus maxAge, so with current year Y the year Y-23 becomes 77. The
        // month is stored unchanged, and the call must come before the dialog resumes for the
        // scroll to apply.
        this.initialDay = initDay - 1;
        this.initialMonth = initMonth;
        this.initialYear = initYear - Calendar.getInstance().get(Calendar.YEAR) + maxAge;
        this.resetScroll = true;
    }
}
