package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A picture pager that, once started, turns to the next page every few seconds and goes back to
 * the first after the last. It stops when it leaves the window.
 */
public class HospitalViewPager extends ViewPager {

    private static final int INTERVAL_MS = 3000;

    private boolean started;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
            }
            postDelayed(this, INTERVAL_MS);
        }
    };

    public HospitalViewPager(Context context) {
        super(context);
    }

    public HospitalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Repeated calls keep one timer. */
    public void onStart() {
        if (!started) {
            started = true;
            postDelayed(nextPage, INTERVAL_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        started = false;
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }
}
