/*
 * Keeps the content child's top edge in contentTop, which ranges from 0 (panel covered) to the
 * panel's measured height (panel fully shown), and onLayout places both children from it. A drag
 * changes contentTop in onTouchEvent and calls requestLayout, so the slide happens through
 * repeated layout passes and not through translation. onInterceptTouchEvent takes a gesture from
 * the children only once a move lies at or below the content's top and has gone further than the
 * touch slop from the down point. On release, contentTop snaps to the nearer end.
 */
package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two children: a top panel and the content below it. A vertical drag on the content slides it
 * over the panel or back, and on release it settles fully open or closed. With touch mode off the
 * drags go to the children instead.
 */
public class DragTopLayout extends ViewGroup {

    /**
     * When false, both touch methods return false, so the layout neither takes nor handles any
     * gesture.
     */
    private boolean touchMode = true;
    /**
     * -1 means no layout has happened yet, and onLayout then puts the content right under the
     * panel.
     */
    private int contentTop = -1;
    /**
     * The panel height from the previous layout, used to tell whether the panel was fully open.
     */
    private int panelHeight;
    private float downY;
    private float lastY;
    private final int touchSlop;

    public DragTopLayout(Context context) {
        this(context, null);
    }

    public DragTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTouchMode(boolean touchMode) {
        this.touchMode = touchMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View top = getChildAt(0);
        // The panel may take up to the full height and keeps its own wanted height. The content is
        // forced to exactly the layout's size, so at contentTop 0 it covers the panel completely.
        measureChild(top, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View top = getChildAt(0);
        View content = getChildAt(1);
        int topHeight = top.getMeasuredHeight();
        // The content resets to fully open on the first layout, when the panel shrinks below the
        // saved offset, or when it sat at the old panel height. For example, an open panel growing
        // from 100 to 150 px moves contentTop from 100 to 150, while a half-dragged offset of 40
        // is kept.
        if (contentTop < 0 || contentTop > topHeight || contentTop == panelHeight) {
            contentTop = topHeight; // an open panel keeps the content below it as it fills
        }
        panelHeight = topHeight;
        top.layout(0, 0, r - l, topHeight);
        content.layout(0, contentTop, r - l, contentTop + content.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchMode) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is also recorded here because the down usually goes on to a
                // child, and only the later moves are taken by this layout.
                downY = lastY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only a move at or below the content's top edge that has passed the slop is
                // taken, so taps and drags on the panel stay with the children.
                return ev.getY() >= contentTop && Math.abs(ev.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchMode) {
            return false;
        }
        int topHeight = getChildAt(0).getMeasuredHeight();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Adds the change since the last event and clamps it to 0..panel height. With
                // contentTop 80, a finger going from y 300 to 330 gives 110, which a 100 px panel
                // caps at 100. Updating lastY afterwards makes each move add only its own step.
                contentTop = Math.max(0, Math.min(topHeight, contentTop + (int) (ev.getY() - lastY)));
                lastY = ev.getY();
                requestLayout();
                break;
            default:
                // Up, cancel and any other action snap the content: past half the panel it opens
                // fully, otherwise it closes. With a 100 px panel, 51 opens and 50 closes.
                contentTop = contentTop > topHeight / 2 ? topHeight : 0;
                requestLayout();
                break;
        }
        // Returning true keeps the rest of the gesture coming to this method after the down.
        return true;
    }
}
