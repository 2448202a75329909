/*
 * Adds fading expand and collapse on top of ExpandableListView: expanding happens first and the
 * new rows then fade in, while collapsing waits until the rows have faded out. Both go through
 * animateChildren, which collects the child rows currently on screen and animates their alpha for
 * 300 ms, then resets it and tells the listener. A group that is closed or off screen still gets a
 * full-length animation that simply moves no rows.
 */
package cn.valmevex.mydoctor.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can open with their rows fading in, and close after their
 * rows fade out. The animation listener is told when either animation ends.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 300;

    private OnAnimationListener onAnimationListener;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnAnimationListener {
        void onAnimationEnd();
    }

    public void setOnAnimationListener(OnAnimationListener listener) {
        onAnimationListener = listener;
    }

    public void expandGroupWithAnimation(final int groupPos) {
        expandGroup(groupPos);
        // Posted so the list lays out the newly expanded rows before animateChildren looks them
        // up.
        post(new Runnable() {
            @Override
            public void run() {
                animateChildren(groupPos, 0f, 1f, null);
            }
        });
    }

    public void collapseGroupWithAnimation(final int groupPos) {
        // The group stays expanded during the fade so its rows are still there to animate;
        // collapseGroup runs at the end.
        animateChildren(groupPos, 1f, 0f, new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPos);
            }
        });
    }

    private void animateChildren(int groupPos, float from, float to, final Runnable atEnd) {
        final List<View> rows = new ArrayList<View>();
        if (isGroupExpanded(groupPos)) {
            int count = getExpandableListAdapter().getChildrenCount(groupPos);
            for (int i = 0; i < count; i++) {
                // Converts the child to its flat list position and then to a view index: a first
                // visible position of 3 and a flat position of 5 give getChildAt(2); rows off
                // screen fall outside the range and are skipped.
                int index = getFlatListPosition(getPackedPositionForChild(groupPos, i)) - getFirstVisiblePosition();
                if (index >= 0 && index < getChildCount()) {
                    rows.add(getChildAt(index));
                }
            }
        }
        ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (View row : rows) {
                    row.setAlpha((Float) animation.getAnimatedValue());
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (View row : rows) {
                    // Alpha goes back to 1 because the list reuses these views for other rows,
                    // which would otherwise stay faded.
                    row.setAlpha(1f);
                }
                if (atEnd != null) {
                    // The collapse runs before the listener, so after a collapse the listener
                    // already sees the group closed.
                    atEnd.run();
                }
                if (onAnimationListener != null) {
                    onAnimationListener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    /**
     * An adapter whose child rows come from getRealChildView and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * The adapter's child views and counts come only from these two methods; the standard ones
         * are final and delegate here.
         */
        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
