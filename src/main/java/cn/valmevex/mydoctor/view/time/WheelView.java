/*
 * Draws the items of a WheelAdapter around currentItem and turns vertical drags into
 * setCurrentItem calls, which notify every registered OnWheelChangedListener. dragOffset is the
 * sub-row scroll shared by onTouchEvent and onDraw: touch accumulates it and trades each half row
 * of it for one item step, and drawing shifts all rows by it. cyclic decides whether indexes wrap
 * around or stop at the ends, both in setCurrentItem and when drawing.
 */
package cn.valmevex.mydoctor.view.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: five rows, the middle one is the current item. Dragging moves the
 * current item one row per row height dragged; each change is reported to the listeners.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final int itemHeight;
    private float lastY;
    private float dragOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        // Each row is twice the 18sp text size tall; the same height sets the measured height and
        // the size of one drag step.
        itemHeight = (int) (textSize * 2);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * The current index is kept, and moved to the last item when the new adapter is shorter.
     * Listeners are not told.
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null && currentItem >= adapter.getItemsCount()) {
            // Example: item 20 with a new 12-item adapter becomes 11; an empty adapter gives 0.
            currentItem = Math.max(0, adapter.getItemsCount() - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index out of range wraps on a cyclic wheel and is clamped on another one.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (cyclic) {
            // The double modulo keeps negatives in range: with 12 items, -1 becomes 11 and 13
            // becomes 1.
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(index, count - 1));
        }
        // Listeners hear only real changes, after currentItem already holds the new index.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chars = adapter == null ? 2 : Math.max(2, adapter.getMaximumLength());
        // Leaves room for the widest label plus one digit width on each side, and never fewer than
        // two characters.
        int width = (int) (textPaint.measureText("0") * (chars + 2)) + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        // Subtracting half of descent plus ascent centres the glyphs on the middle row; dragOffset
        // then shifts every row together.
        float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f + dragOffset;
        // Runs from -3 to 3, one row beyond each end of the five visible rows, so a row is already
        // drawn as it slides in during a drag.
        for (int row = -VISIBLE_ITEMS / 2 - 1; row <= VISIBLE_ITEMS / 2 + 1; row++) {
            int index = currentItem + row;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            textPaint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2f, baseline + row * itemHeight, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastY = event.getY();
                dragOffset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each half row of drag past centre asks for the neighbouring item and removes a
                // full row, so the offset stays within half a row: with 100 px rows, a 130 px pull
                // down asks for the previous item and leaves 30.
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // dragging down shows earlier items
                while (dragOffset > itemHeight / 2f) {
                    dragOffset -= itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                while (dragOffset < -itemHeight / 2f) {
                    dragOffset += itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                invalidate();
                break;
            default:
                // Up or cancel drops the remaining offset, snapping the wheel onto the current
                // row.
                dragOffset = 0;
                invalidate();
                break;
        }
        // Consuming every event keeps the moves of this gesture coming.
        return true;
    }
}
