/*
 * Measures and places children with the same row-wrapping rule. onMeasure totals the width and
 * height, and onLayout repeats the breaking against the final width to set positions. Children
 * that are GONE are skipped in both passes, and one spacing value separates both the children
 * within a row and the rows themselves.
 */
package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new row when one does not fit. The spacing
 * is put between the children of a row and between rows.
 */
public class FlowLayout extends ViewGroup {

    /**
     * The gap in pixels between neighbours in a row and between rows; it is 0 by default.
     */
    private int horizontalSpacing;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The gap in pixels. */
    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        // A full layout is requested because both the size and the positions depend on the gap.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width every child fits in one row. Otherwise the limit is the width
        // inside the padding.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children are measured against the available width as AT_MOST, or UNSPECIFIED when
            // there is no limit. The padding is added back because measureChild subtracts it
            // again.
            measureChild(child, MeasureSpec.makeMeasureSpec(maxWidth == Integer.MAX_VALUE ? 0
                    : maxWidth + getPaddingLeft() + getPaddingRight(),
                    maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // A child starts a new row only when the row already holds one and the child would
            // cross the limit, so a child wider than the limit still gets a row of its own.
            // Example: limit 100, gap 10, widths 40, 40, 40. x goes 0, 50, 100, and the third
            // child tests 100 + 40 > 100 and wraps.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + horizontalSpacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + horizontalSpacing;
            // x carries a trailing gap after each child, so that gap is removed when the widest
            // row is recorded.
            width = Math.max(width, x - horizontalSpacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row's height is added here, since inside the loop only a wrap adds a row.
        height += rowHeight;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            // Uses the same break test as onMeasure, but x starts at the left padding, so
            // positions are in the view's own coordinates.
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += rowHeight + horizontalSpacing;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + child.getMeasuredHeight());
            x += w + horizontalSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
