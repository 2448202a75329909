package cn.valmevex.mydoctor.view.widget;

/**
 * Holds the listener that the day pickers report to.
 */
public class DateTimePicker {

    /**
     * Takes showChooseCalendarDialog's "yyyy-MM-dd" day as year, zero-based month and day; the
     * picker argument is null there. Every dismiss reports doCancel.
     */
    public static abstract class OnDateTimeChangeListener implements DialogFactory.TimeCallBackListener {

        public abstract void onTimeChange(DateTimePicker picker, int year, int month, int dayOfMonth);

        public abstract void doCancel();

        @Override
        public void chooseCallBack(String time) {
            String[] parts = time.split("-");
            onTimeChange(null, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        }

        @Override
        public void cancel() {
            doCancel();
        }
    }
}
