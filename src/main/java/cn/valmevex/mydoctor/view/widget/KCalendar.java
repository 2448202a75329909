/*
 * Draws one month from calendarYear and calendarMonth, working out each cell's date on the fly
 * with dayAt. A touch is mapped back to a row and column and then through the same dayAt. The view
 * is split into seven equal rows, with the weekday names in the first, so day row r is drawn in
 * view row r+1. Backgrounds and marks are kept in maps keyed by the same "yyyy-MM-dd" string that
 * clicks report, and each setter invalidates so the next onDraw picks up the change. Month steps
 * go through moveMonth, which tells the date-changed listener; showCalendar alone does not.
 */
package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A month grid: a weekday header, then six rows of seven days starting on Sunday. Months count
 * from 1. A day is enabled when the enable array has a count above 0 at its offset from today
 * (index 0 is today); only enabled days of the shown month report clicks.
 */
public class KCalendar extends View {

    /**
     * The shown year and month, with month running 1 to 12; both start at today's values.
     */
    private int calendarYear;
    private int calendarMonth;
    /**
     * Offsets from today to counts; when null, every day is enabled.
     */
    private int[] enableArray;
    /**
     * Maps a date string to the drawable resource drawn behind that day.
     */
    private final Map<String, Integer> dayBgs = new HashMap<String, Integer>();
    /**
     * Maps a date string to a mark id; drawing only checks whether the key is present.
     */
    private final Map<String, Integer> marks = new HashMap<String, Integer>();
    private OnCalendarClickListener onCalendarClickListener;
    private OnCalendarDateChangedListener onCalendarDateChangedListener;

    /**
     * A fixed locale keeps the formatted keys independent of the device language.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Indexed from Calendar.SUNDAY (1) to SATURDAY (7), which is why onDraw adds SUNDAY to the
     * column.
     */
    private final String[] week = new DateFormatSymbols(getResources().getConfiguration().locale).getShortWeekdays();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int cellHeight;

    public KCalendar(Context context) {
        this(context, null);
    }

    public KCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Cells are 40 dp, and the text is 40% of that height.
        cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        textPaint.setTextSize(cellHeight * 0.4f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Calendar today = Calendar.getInstance();
        calendarYear = today.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to keep months 1-based.
        calendarMonth = today.get(Calendar.MONTH) + 1;
    }

    public interface OnCalendarClickListener {
        void onCalendarClick(int row, int col, String dateFormat);
    }

    public interface OnCalendarDateChangedListener {
        void onCalendarDateChanged(int year, int month);
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        onCalendarClickListener = listener;
    }

    public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
        onCalendarDateChangedListener = listener;
    }

    public void setEnableArray(int[] enableArray) {
        this.enableArray = enableArray;
        invalidate();
    }

    public int getCalendarYear() {
        return calendarYear;
    }

    public int getCalendarMonth() {
        return calendarMonth;
    }

    /**
     * The month counts from 1 and is not checked here, and the date-changed listener is not told.
     */
    public void showCalendar(int year, int month) {
        calendarYear = year;
        calendarMonth = month;
        invalidate();
    }

    /** Draws the drawable resource behind the day given as "yyyy-MM-dd". */
    public void setCalendarDayBgColor(String date, int res) {
        dayBgs.put(date, res);
        invalidate();
    }

    /** Marks the days given as "yyyy-MM-dd" with a dot under the day; id names the mark. */
    public void addMarks(List<String> dates, int id) {
        for (String date : dates) {
            marks.put(date, id);
        }
        invalidate();
    }

    public void nextMonth() {
        moveMonth(1);
    }

    public void prevMonth() {
        moveMonth(-1);
    }

    private void moveMonth(int step) {
        // GregorianCalendar rolls an out-of-range month into the next or previous year, so
        // stepping back from month 1 gives month 12 of the year before.
        Calendar c = new GregorianCalendar(calendarYear, calendarMonth - 1 + step, 1);
        showCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        if (onCalendarDateChangedListener != null) {
            onCalendarDateChangedListener.onCalendarDateChanged(calendarYear, calendarMonth);
        }
    }

    /** The day in a cell of the six rows, which may lie in the month before or after. */
    private Calendar dayAt(int row, int col) {
        Calendar c = new GregorianCalendar(calendarYear, calendarMonth - 1, 1);
        // Steps back from the 1st by its weekday's distance from Sunday to reach the grid's first
        // cell, then forward by the cell index. If the 1st is a Wednesday (DAY_OF_WEEK 4), cell
        // 0,0 is three days earlier and cell 0,3 is the 1st.
        c.add(Calendar.DAY_OF_MONTH, row * 7 + col - (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        return c;
    }

    private boolean isEnabled(Calendar day) {
        if (enableArray == null) {
            return true;
        }
        Calendar today = Calendar.getInstance();
        // Today at midnight, so offsets are counted in whole days from the start of today.
        Calendar start = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // Rounding instead of truncating absorbs an hour gained or lost at a daylight-saving
        // change. A day three days ahead gives 3 and reads enableArray[3]; past days give negative
        // offsets and are disabled.
        int offset = (int) Math.round((day.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
        return offset >= 0 && offset < enableArray.length && enableArray[offset] > 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is seven cells each way (the header plus six rows, and seven columns),
        // then fitted to the parent's specs.
        int width = resolveSize(cellHeight * 7, widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(cellHeight * 7, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cells are the actual size divided by 7 in each direction, so the grid stretches to
        // whatever size the view gets.
        float cellWidth = getWidth() / 7f;
        float cellH = getHeight() / 7f;
        // The shift that centres text vertically on a y. Because ascent is negative, this comes to
        // half the glyph height.
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2f;
        textPaint.setColor(Color.GRAY);
        for (int col = 0; col < 7; col++) {
            canvas.drawText(week[col + Calendar.SUNDAY], cellWidth * (col + 0.5f), cellH / 2f + textOffset, textPaint);
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                Calendar day = dayAt(row, col);
                // Cells from the neighbouring months are left blank.
                if (day.get(Calendar.MONTH) != calendarMonth - 1) {
                    continue;
                }
                float left = cellWidth * col;
                float top = cellH * (row + 1);
                // Looks up the day in the same "yyyy-MM-dd" format that callers use as keys.
                Integer bg = dayBgs.get(format.format(day.getTime()));
                if (bg != null) {
                    Drawable d = getResources().getDrawable(bg);
                    d.setBounds((int) left, (int) top, (int) (left + cellWidth), (int) (top + cellH));
                    d.draw(canvas);
                }
                // This colour also paints the mark dot below, so marks on disabled days come out
                // light grey.
                textPaint.setColor(isEnabled(day) ? Color.BLACK : Color.LTGRAY);
                canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), left + cellWidth / 2f, top + cellH / 2f + textOffset, textPaint);
                if (marks.containsKey(format.format(day.getTime()))) {
                    canvas.drawCircle(left + cellWidth / 2f, top + cellH * 0.85f, cellH * 0.05f, textPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Reverses the drawing layout. The header maps to row -1, and the range check drops it
            // along with points outside the grid.
            int col = (int) (event.getX() / (getWidth() / 7f));
            int row = (int) (event.getY() / (getHeight() / 7f)) - 1;
            if (row < 0 || row > 5 || col < 0 || col > 6) {
                return true;
            }
            Calendar day = dayAt(row, col);
            // Uses the same tests as drawing, so only enabled days of the shown month reach the
            // listener.
            if (day.get(Calendar.MONTH) == calendarMonth - 1 && isEnabled(day) && onCalendarClickListener != null) {
                onCalendarClickListener.onCalendarClick(row, col, format.format(day.getTime()));
            }
        }
        // The event is always consumed so that the ACTION_UP arrives here after the down.
        return true;
    }
}
