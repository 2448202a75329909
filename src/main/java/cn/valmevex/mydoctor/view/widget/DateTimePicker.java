package cn.valmevex.mydoctor.view.widget;

/**
 * Holds the listener that the day pickers report to.
 */
public class DateTimePicker {

    /**
     * month counts from 0. doCancel is told on every dismiss, after a pick as well.
     */
    public interface OnDateTimeChangeListener {

        void onTimeChange(DateTimePicker picker, int year, int month, int dayOfMonth);

        void doCancel();
    }
}
