/*
 * Both touch entry points depend on canScroll. When it is false, the pager neither takes gestures
 * from its pages nor moves under a drag.
 */
package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; setCurrentItem still changes the page.
 */
public class NoScrollViewPager extends ViewPager {

    private boolean canScroll = true;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void isCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because of the short-circuit, super is not called at all while scrolling is off, so the
        // pager's own drag tracking sees no events.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A false result leaves the event unconsumed, so it goes back to the parent.
        return canScroll && super.onTouchEvent(ev);
    }
}
