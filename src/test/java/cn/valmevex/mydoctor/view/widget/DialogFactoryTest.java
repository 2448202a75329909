/*
 * Drives the dialogs that DialogFactory shows on a bare activity. Each test opens one, takes it as
 * Robolectric's latest dialog, acts on its views by id, records what the callback receives in the
 * shared got list, and then compares that list. The tests cover the common two-button dialog with
 * three listener types, the year/month/day wheel date chooser within a range, the city list, and
 * the KCalendar picker, which is measured and laid out at 700 px so that taps can be placed by
 * coordinate. Dates are compared in yyyy-MM-dd form, and date() takes 1-based months.
 */
package cn.valmevex.mydoctor.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGCity;
import cn.valmevex.mydoctor.view.time.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {

    private final SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Each callback appends here; JUnit makes a new instance for each test, so the lists never
     * mix.
     */
    private final List<String> got = new ArrayList<String>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void commDialogReportsTheButtonToEachListenerType() {
        // With a which-style listener, the left button is reported as 0 and the dialog dismisses
        // itself.
        DialogFactory.showCommDialog(activity, "t", "m", null, null, true, which -> got.add("which" + which));
        Dialog dialog = latest();
        dialog.findViewById(R.id.b_left).performClick();
        assertFalse(dialog.isShowing());
        DialogFactory.showCommDialog(activity, null, "m", "no", "yes", true, new DialogFactory.OnCommDialogClickListener() {
            @Override
            public void leftDialogBtnClick() {
                got.add("left");
            }

            @Override
            public void rightDialogBtnClick() {
                got.add("right");
            }
        });
        // With the left/right listener only the right button is clicked, so only right is
        // recorded.
        latest().findViewById(R.id.b_right).performClick();
        DialogFactory.OnDialogButtonClickListener done = new DialogFactory.OnDialogButtonClickListener() {
            @Override
            public void dialogDone() {
                got.add("done");
            }
        };
        // OnDialogButtonClickListener hears only one button: left records done, and the right
        // click below adds nothing, as the expected list shows.
        DialogFactory.showCommDialog(activity, "", "m", "ok", "cancel", true, done);
        latest().findViewById(R.id.b_left).performClick();
        DialogFactory.showCommDialog(activity, "", "m", "ok", "cancel", true, done);
        latest().findViewById(R.id.b_right).performClick();
        assertEquals(Arrays.asList("which0", "right", "done"), got);
    }

    @Test
    public void chooseDateReportsTheWheelsAtMonthYearAndRangeEnds() {
        // The range runs from 1900-01-01 to 2020-06-10, with a preset of 2019-12-31.
        DialogFactory.showChooseDateDialog(activity, date(1900, 1, 1), date(2020, 6, 10), date(2019, 12, 31),
                d -> got.add(ymd.format(d)));
        Dialog dialog = latest();
        WheelView year = (WheelView) dialog.findViewById(R.id.year);
        WheelView month = (WheelView) dialog.findViewById(R.id.month);
        WheelView day = (WheelView) dialog.findViewById(R.id.day);
        View confirm = dialog.findViewById(R.id.btn_confirm);
        // The first confirm reports the preset unchanged.
        confirm.performClick();
        // Moving the year wheel to 2020 reports 2020-06-10, so month and day are pulled back to
        // the range end.
        year.setCurrentItem(year.getCurrentItem() + 1);
        confirm.performClick();
        // Month item 0 is January, and the day stays at 10 after the earlier pull-back, giving
        // 2020-01-10.
        month.setCurrentItem(0);
        confirm.performClick();
        // Back in 2019, December shows 31 days and February 28; day 10 carries over, so the last
        // confirm gives 2019-02-10.
        year.setCurrentItem(year.getCurrentItem() - 1);
        month.setCurrentItem(11);
        assertEquals(31, day.getAdapter().getItemsCount());
        month.setCurrentItem(1);
        assertEquals(28, day.getAdapter().getItemsCount());
        confirm.performClick();
        assertEquals(Arrays.asList("2019-12-31", "2020-06-10", "2020-01-10", "2019-02-10"), got);
    }

    @Test
    public void chooseDateInOneYearStartsAtTheBoundBeforeWhichThePresetLies() {
        // The range runs from March 10 to May 20, 2020, and the January 5 preset lies before it.
        DialogFactory.showChooseDateDialog(activity, date(2020, 3, 10), date(2020, 5, 20), date(2020, 1, 5),
                d -> got.add(ymd.format(d)));
        // Confirming at once reports the lower bound, so a preset before the range is replaced by
        // its start.
        latest().findViewById(R.id.btn_confirm).performClick();
        assertEquals(Arrays.asList("2020-03-10"), got);
    }

    @Test
    public void chooseCityReportsThePickedRow() {
        YGCity beijing = new YGCity();
        beijing.name = "北京";
        YGCity shanghai = new YGCity();
        shanghai.name = "上海";
        // Row 1 is Shanghai; the listener receives the row position, and the dialog closes after
        // the pick.
        DialogFactory.showChooseCity(activity, beijing, shanghai, Arrays.asList(beijing, shanghai), p -> got.add("city" + p));
        Dialog dialog = latest();
        ((ListView) dialog.findViewById(R.id.lv_city)).performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("city1"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void calendarReportsOnlyEnabledDaysWithAZeroBasedMonth() {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Today's date is passed in the same yyyy-MM-dd form; the assertion shows that tapping
        // today reports nothing while tapping tomorrow is reported.
        DialogFactory.showChooseCalendarDialog(activity, new int[] { 0, 3 }, ymd.format(today.getTime()),
                new DateTimePicker.OnDateTimeChangeListener() {
                    @Override
                    public void onTimeChange(DateTimePicker picker, int year, int month, int dayOfMonth) {
                        got.add(year + "/" + month + "/" + dayOfMonth);
                    }

                    @Override
                    public void doCancel() {
                        got.add("cancel");
                    }
                });
        KCalendar calendar = (KCalendar) latest().findViewById(R.id.kc_calendar);
        // An exact 700 × 700 measure and layout give the grid the size that tap() assumes, seven
        // 100 px columns.
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        calendar.layout(0, 0, 700, 700);
        tap(calendar, today);
        // If tomorrow falls in the next month, the calendar is paged first, or the tap would land
        // on a cell in the wrong month.
        if (tomorrow.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
            calendar.nextMonth();
        }
        tap(calendar, tomorrow);
        // Pending main-looper work runs here, and the final cancel entry shows that doCancel
        // follows the reported date.
        ShadowLooper.idleMainLooper();
        // The month is expected 0-based, as Calendar.MONTH gives it.
        assertEquals(Arrays.asList(tomorrow.get(Calendar.YEAR) + "/" + tomorrow.get(Calendar.MONTH) + "/"
                + tomorrow.get(Calendar.DAY_OF_MONTH), "cancel"), got);
    }

    /** Taps the day's cell: a header row, then weeks starting on Sunday, each cell 100 px. */
    private static void tap(KCalendar calendar, Calendar day) {
        Calendar first = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1);
        // Example: a month starting on Wednesday has offset 3, so the 10th is cell 12, which is
        // column 5 of week row 1.
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
        long now = SystemClock.uptimeMillis();
        // x is the column centre; y skips the header row and then centres in the 100 px cell. An
        // ACTION_UP alone is enough for the tap to register.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cell % 7 * 100 + 50, (cell / 7 + 1) * 100 + 50, 0));
    }

    private static Date date(int year, int month, int day) {
        // GregorianCalendar months are 0-based, so the 1-based month is reduced by one.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}
