/*
 * Shows a six-step picture sequence that two buttons page through, a seven-day chart of phone use
 * in hours against a daily goal, and inputs that save a goal in hours or one event record. Dates
 * are taken with the clock moved back six hours, so setDailyGoal and getWeeklyUsage both treat a
 * day as running from 06:00 to 06:00. onResume rebuilds the chart each time the page comes back.
 * It reads the goal from FocusModeConfig, drops leading days without data and tells the form where
 * its day labels begin.
 */
package locker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.view.ComicsView;
import com.tencent.qqpimsecure.plugin.locker.common.view.HourUsageForm;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusModeConfig;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import uilib.frame.BasePage;
import uilib.frame.BaseTemplate;
import uilib.templates.TitleTemplate;

public class UsageGoalPage extends BasePage implements View.OnClickListener {

    private LockerPlugin lockerHelper = LockerPlugin.getInstance();
    /**
     * Holds six groups of one frame each and is kept in step with pageIndex by onClick.
     */
    private ComicsView comicsView;

    /**
     * Index of the ComicsView group on screen, kept within 0 to 5 by the previous and next buttons
     * to match the six groups added in onCreate.
     */
    private int pageIndex = 0;
    HourUsageForm hourUsageForm;
    private EditText hoursInput;
    private EditText eventNameInput;
    private EditText classificationIdInput;
    private EditText eventIdInput;

    public UsageGoalPage(Context context) {
        super(context, R.layout.v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        comicsView = new ComicsView(mContext);
        // One group of frames per page: the plant at each of its six stages.
        for (int frame : new int[] {R.drawable.bj, R.drawable.bk, R.drawable.bl, R.drawable.bm, R.drawable.bn, R.drawable.bo}) {
            comicsView.addGroupResource(new int[] {frame});
        }
        // Starts on the first group so the view matches pageIndex 0.
        comicsView.transformGroups(0);
        ((ViewGroup) mContentView).addView(comicsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Previous page, next page and save-goal buttons; onClick tells them apart by id.
        LockerPlugin.findView(this, R.id.c5).setOnClickListener(this);
        LockerPlugin.findView(this, R.id.c6).setOnClickListener(this);
        LockerPlugin.findView(this, R.id.ca).setOnClickListener(this);
        hoursInput = (EditText) LockerPlugin.findView(this, R.id.c_);
        hourUsageForm = (HourUsageForm) LockerPlugin.findView(this, R.id.c9);
        eventNameInput = (EditText) LockerPlugin.findView(this, R.id.cb);
        classificationIdInput = (EditText) LockerPlugin.findView(this, R.id.cc);
        eventIdInput = (EditText) LockerPlugin.findView(this, R.id.cd);
        // Save-record and query buttons, also handled in onClick by id.
        LockerPlugin.findView(this, R.id.ce).setOnClickListener(this);
        LockerPlugin.findView(this, R.id.cf).setOnClickListener(this);

        getHandler().sendEmptyMessage(-1);
    }

    /**
     * Starts the week six days before the current six-hour-shifted day; onResume treats the result
     * as seven entries, with index 6 as today and -1 as no data. At 03:00 the shifted time is
     * 21:00 of the day before, so the week ends on yesterday's calendar date.
     */
    public long[] getWeeklyUsage() {
        final GregorianCalendar queryDay = new GregorianCalendar();
        queryDay.setTimeInMillis(System.currentTimeMillis() - 6 * DateUtils.HOUR_IN_MILLIS - 6 * DateUtils.DAY_IN_MILLIS);
        return PstimeStore.getInstance().loadWeekPstime(queryDay);
    }

    /**
     * Saves the goal in milliseconds under a yyyy-MM-dd key; before 06:00 the key is the previous
     * day's date because the time is moved back six hours first. Calendar.MONTH counts from 0,
     * hence the +1 before formatting.
     */
    public void setDailyGoal(long time) {
        final GregorianCalendar queryDay = new GregorianCalendar();

        queryDay.setTimeInMillis(System.currentTimeMillis() - 6 * DateUtils.HOUR_IN_MILLIS);
        int year = queryDay.get(Calendar.YEAR);
        int month = queryDay.get(Calendar.MONTH) + 1;
        int day = queryDay.get(Calendar.DAY_OF_MONTH);
        String amDate = String.format("%d-%02d-%02d", year, month, day);

        PstimeStore.getInstance().savePstime(amDate, time);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initialises the config with the plugin context on first use so the goal can be read
        // below.
        if (FocusModeConfig.getInstance() == null) {
            FocusModeConfig.init(PiLocker.getInstance().getPluginContext());
        }
        hourUsageForm.setGoal(FocusModeConfig.getInstance().getPhoneUseTimeGoal());
        long[] weeklyUsage = getWeeklyUsage();
        // Today's entry is never left at -1: a missing value becomes one minute, which the chart
        // shows as about 0.017 hours.
        if (weeklyUsage[6] == -1L) {
            weeklyUsage[6] = DateUtils.MINUTE_IN_MILLIS;
        }
        // skip leading days without data and shift the rest to the front
        int start = 0;
        // Counts leading -1 days. The bound stops before index 6, so start is at most 6 and
        // today's entry always survives the shift. For [-1, -1, 5, ...] start is 2.
        for (int index = 0; index < weeklyUsage.length - 1; index++) {
            if (weeklyUsage[index] == -1L) {
                start++;
            } else {
                break;
            }
        }
        // Moves the remaining days to the front; with start 2, entries 2 to 6 land in slots 0 to
        // 4, and the two freed slots at the end are set to 0 by the next loop.
        for (int index = 0; index < 7 - start; index++) {
            weeklyUsage[index] = weeklyUsage[index + start];
        }
        for (int index = 7 - start; index < 7; index++) {
            weeklyUsage[index] = 0;
        }
        float[] weeklyHours = new float[7];
        for (int index = 0; index < weeklyHours.length; index++) {
            // Milliseconds to hours; for example 5,400,000 ms becomes 1.5.
            weeklyHours[index] = (float) (weeklyUsage[index] / 1000.0 / 60 / 60);
        }
        hourUsageForm.setData(weeklyHours);

        final GregorianCalendar queryDay = new GregorianCalendar();
        queryDay.setTimeInMillis(System.currentTimeMillis());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so this is 0 to 6; adding start gives the form an
        // offset between 0 and 12 for its day labels.
        int todayDoW = queryDay.get(Calendar.DAY_OF_WEEK) - 1;
        hourUsageForm.setDayTextOffset(start + todayDoW);
    }

    public Object loadData() {
        return BitmapFactory.decodeResource(lockerHelper.getResources(), R.drawable.a3);
    }

    public BaseTemplate createTemplate() {
        return new TitleTemplate(mContext, lockerHelper.getString(R.string.x));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.c5: {
                // Previous does nothing on the first group.
                if (pageIndex > 0) {
                    pageIndex--;
                    comicsView.transformGroups(pageIndex);
                }
            }
                break;
            case R.id.c6: {
                // Next is capped at the last of the six groups; the view is set again even when it
                // is already there.
                if (pageIndex < 5) {
                    pageIndex++;
                }
                comicsView.transformGroups(pageIndex);
            }
                break;
            case R.id.ca: {
                // Empty or non-numeric text saves nothing.
                try {
                    // Integer.parseInt times the long constant gives a long product, so an input
                    // of 2 saves 7,200,000 ms without int overflow.
                    setDailyGoal(Integer.parseInt(hoursInput.getText().toString()) * DateUtils.HOUR_IN_MILLIS);
                } catch (NumberFormatException e) {
                }
            }
                break;
            case R.id.ce: {
                // Each field is sent as a one-element array. An empty or non-numeric id saves
                // nothing.
                try {
                    UsageStore.getInstance().saveRecords(
                            new String[] {
                                eventNameInput.getText().toString()
                            },
                            new String[] {
                                classificationIdInput.getText().toString()
                            },
                            new Long[] {
                                Long.parseLong(eventIdInput.getText().toString())
                            });
                } catch (NumberFormatException e) {
                }
            }
                break;
            case R.id.cf: {
                // Start point is the same time of day six calendar days back; add rolls the month
                // and year over when needed.
                final GregorianCalendar queryDay = new GregorianCalendar();
                queryDay.setTimeInMillis(System.currentTimeMillis());
                queryDay.add(Calendar.DAY_OF_MONTH, -6);
                for (Object e : UsageStore.getInstance().queryRecords(queryDay, 3)) {
                }
            }
                break;
            default:
                break;
        }
    }

}
