/*
 * Builds one TextView tab per adapter page in a horizontal LinearLayout inside this scroll view,
 * and draws the indicator bar itself in onDraw. A private PageListener is registered on the pager.
 * Its scroll callbacks store the page position and offset, scroll the strip toward the tab and
 * redraw the bar between two tabs, while selection recolours the tabs. Each pager callback is then
 * passed on to the listener given to setOnPageChangeListener. setViewPager must come before
 * notifyDataSetChanged, because that method reads the pager directly.
 */
package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs named by the pager adapter's page titles, with a bar under the current page's
 * tab that follows the swipe. A tap on a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The scroll view's only child. It holds the tabs in page order, so a child index equals a
     * page position.
     */
    private final LinearLayout tabsContainer;
    private final PageListener pageListener = new PageListener();
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final int tabPadding;
    private ViewPager pager;
    /**
     * Receives each pager callback after the strip has handled it.
     */
    private ViewPager.OnPageChangeListener delegatePageListener;
    private boolean shouldExpand;
    private int indicatorColor = 0xFF666666;
    /**
     * currentPosition is the page whose tab the bar starts at, and currentPositionOffset (0..1) is
     * how far the bar has moved toward the next tab. Both come from onPageScrolled.
     */
    private int currentPosition;
    private float currentPositionOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filling the viewport lets expanded tabs stretch across the strip. willNotDraw false
        // makes sure onDraw runs to paint the bar.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A 3 dp bar and 12 dp of side padding per tab, converted to pixels once.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        if (this.pager != null) {
            // Removes the listener from the old pager so it stops driving this strip.
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        updateTabStyles();
        invalidate();
    }

    /** true spreads the tabs evenly over the whole width. */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        if (pager != null) {
            notifyDataSetChanged();
        }
    }

    /** Rebuilds the tabs from the pager adapter's current pages. */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        // A pager with no adapter gives an empty strip.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            // The index is copied into a final local for the click listener, so each tab opens its
            // own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 shares the width equally between tabs. Otherwise each tab
            // is as wide as its title plus padding.
            tabsContainer.addView(tab, shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The position is reset to the pager's page with no offset, so the bar sits fully under
        // that tab until the next scroll callback.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        updateTabStyles();
        invalidate();
    }

    private void updateTabStyles() {
        // The current page's tab takes the indicator colour and the rest turn dark grey; with no
        // pager, every tab is grey.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(pager != null && i == pager.getCurrentItem() ? indicatorColor : Color.DKGRAY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before tabs exist, or when the stored position has no tab after a
        // rebuild.
        if (tabsContainer.getChildCount() == 0 || currentPosition >= tabsContainer.getChildCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Moves both edges toward the next tab. At offset 0.25, going from a tab spanning 0..100
        // to one spanning 100..300 gives a bar from 25 to 150.
        if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += (next.getLeft() - left) * currentPositionOffset;
            right += (next.getRight() - right) * currentPositionOffset;
        }
        indicatorPaint.setColor(indicatorColor);
        // The bar runs along the bottom edge and is indicatorHeight tall.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            if (position < tabsContainer.getChildCount()) {
                // Keeps the tab of the left-hand page in view, with a tabPadding margin before it.
                smoothScrollTo(tabsContainer.getChildAt(position).getLeft() - tabPadding, 0);
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selection only recolours the tabs; the bar moves through onPageScrolled.
            updateTabStyles();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
