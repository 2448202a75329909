/*
 * Inflates the calendar layout as the window's content and wires its parts together. KCalendar
 * clicks report the date string, the previous and next buttons move the month, and each month
 * change rewrites the title from the localised year and month words. Closing works as in PopMenu:
 * an outside touch reports dismisview(true) and every close calls setDefalut.
 */
package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;

/**
 * A drop-down month calendar for picking a day, reported as "yyyy-MM-dd". The caller shows it
 * under its anchor (parent) and closes it. A null enableArray enables every day.
 */
public class PopupWindows extends PopupWindow {

    public interface TimeCallBackListener {
        void setTime(String str);

        /** The calendar closed, however it was closed. */
        void setDefalut();

        /** isTouch: the calendar is closing because of a touch outside it. */
        void dismisview(boolean isTouch);
    }

    public PopupWindows(final Context context, View parent, int[] enableArray, final TimeCallBackListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.view_choose_calendar, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background lets outside touches close the window.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reported before the window closes itself; returning false does not stop that
                // close.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE && listener != null) {
                    listener.dismisview(true);
                }
                return false;
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.setDefalut();
                }
            }
        });
        View view = getContentView();
        final TextView title = (TextView) view.findViewById(R.id.tv_caltitle);
        final KCalendar calendar = (KCalendar) view.findViewById(R.id.kc_calendar);
        calendar.setEnableArray(enableArray);
        final String year = context.getResources().getString(R.string.Calendar_year);
        final String month = context.getResources().getString(R.string.month);
        // The title starts at the calendar's own month, today's, built as year number, year word,
        // month number, month word, with the month counting from 1.
        title.setText(calendar.getCalendarYear() + year + calendar.getCalendarMonth() + month);
        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {
            @Override
            public void onCalendarClick(int row, int col, String dateFormat) {
                if (listener != null) {
                    // A day pick does not close the window; closing is left to the caller.
                    listener.setTime(dateFormat);
                }
            }
        });
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
            @Override
            public void onCalendarDateChanged(int y, int m) {
                // Fired by prevMonth and nextMonth through moveMonth, so the title follows the
                // arrows. y and m already carry over year ends, and m counts from 1.
                title.setText(y + year + m + month);
            }
        });
        view.findViewById(R.id.tv_pub_calendar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.prevMonth();
            }
        });
        view.findViewById(R.id.tv_pub_calendar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.nextMonth();
            }
        });
    }
}
