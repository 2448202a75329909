/*
 * Collapses a TextView to a fixed number of lines and animates it between that height and its full
 * height. The constructor adds a pre-draw listener that runs once, at the first draw: it records
 * the full line count, measures both heights, clamps the view if the text is taller, and reports
 * the outcome to the listener. startScroll flips the expanded flag kept as a Boolean tag on
 * ivDescMore and animates the layout height. It keeps descView disabled until the indicator image
 * is swapped at the end. needMore and needLess call startScroll only when the state differs, and
 * needMore also scrolls the nearest ScrollView ancestor.
 */
package cn.valmevex.mydoctor.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class ViewScrollUtils {
    private Context context;
    private View descView;
    private TextView tvDescContent;
    private ImageView ivDescMore;
    private String desc;

    /**
     * Images set on ivDescMore when an animation ends: drawableUp after expanding, drawableDown
     * after collapsing; replaceable through the setters.
     */
    private int drawableUp = 2130837674;
    private int drawableDown = 2130837672;

    /**
     * Number of lines shown while collapsed; it sets the start height.
     */
    private int line;
    /**
     * True only when the full text measured taller than the collapsed height; exposed through
     * getState.
     */
    private boolean canScroll;
    /**
     * Stays true until the view has been clamped, so the clamp runs at most once.
     */
    private boolean isShort = true;

    private CanScrollListener mListener;
    // 字体大小
    private int textSize = 16;
    // 间距大小
    private int lineSpace = 9;
    // 间距倍数
    private int lineSpaceMult = 1;
    // 全部展开时的行数
    private int maxLines;
    //是否测量
    private boolean hasMeasure = false;

    /**
     * Nearest ScrollView ancestor of descView, found lazily and possibly null.
     */
    private ScrollView mScrollView;
    private boolean needScroll = true;

    /**
     * Called once, after the first measurement, with whether the text can expand.
     */
    public interface CanScrollListener{
        void canScroll(boolean isScroll);
    }
    /**
     * Measuring waits for the first pre-draw, so the text size and line-spacing setters still take
     * effect if they are called before the view is drawn.
     */
    public ViewScrollUtils(Context context, View descView, TextView tvDescContent, ImageView ivDescMore, String desc, int line, CanScrollListener mListener){
        this.context = context;
        this.descView = descView;
        this.tvDescContent = tvDescContent;
        this.desc = desc;
        this.ivDescMore = ivDescMore;
        this.line = line;
        this.mListener = mListener;
        initTextViewObserver();
    }

    private void initScrollView() {
        ivDescMore.setTag(false);

        if(isShort) {
            if (getMeaSureEndHeight() > getMeaSureStartHeight()) {
                tvDescContent.getLayoutParams().height = getMeaSureStartHeight();
                isShort = false;
                canScroll = true;
            }else{
                canScroll = false;
            }
        }
    }

    private void initTextViewObserver(){

        ivDescMore.setTag(false);
        // The listener is never removed; hasMeasure makes its body run only on the first pre-draw,
        // and returning true lets every draw proceed.
        tvDescContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                if(!hasMeasure){
                    // 首次绘制前记录全文行数，再决定是否折叠
                    maxLines = tvDescContent.getLineCount();
                    hasMeasure = true;
                    if(isShort){
                        int endH = getMeaSureEndHeight();
                        int startH = getMeaSureStartHeight();
                        // With line = 3 and text laid out on 8 lines, the 8-line height plus top
                        // margin exceeds the 3-line height, so the view is clamped and canScroll
                        // becomes true.
                        if(endH > startH){
                            tvDescContent.getLayoutParams().height = startH;
                            isShort = false;
                            canScroll = true;
                        }else{
                            canScroll = false;
                        }
                        if(mListener != null){
                            mListener.canScroll(canScroll);
                        }
                    }
                    if(needScroll){
                        mScrollView = getScrollView();
                    }
                }
                return true;
            }
        });

    }

    public boolean getState(){
        return canScroll;
    }

    public void setDrawableDown(
            int drawableDown) {
        this.drawableDown = drawableDown;
    }

    public void setDrawableUp(    int drawableUp) {
        this.drawableUp = drawableUp;
    }

    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    public void setLineSpaceMult(int lineSpaceMult) {
        this.lineSpaceMult = lineSpaceMult;
    }

    public void setNeedScroll(boolean needScroll) {
        this.needScroll = needScroll;
    }

    public void setTextSize(    int textSize) {
        this.textSize = textSize;
    }

    public void startScroll(){

        // The tag must hold a Boolean; the constructor sets it to false, meaning collapsed.
        boolean isExpanded = (Boolean) (ivDescMore.getTag());
        ValueAnimator animator;
        final ViewGroup.LayoutParams lp = tvDescContent.getLayoutParams();
        // Both heights are measured again on every call, so they follow the current width and
        // settings.
        int h1 = getMeaSureStartHeight();
        int h2 = getMeaSureEndHeight();
        if (isExpanded) {
            ivDescMore.setTag(false);
            animator = ValueAnimator.ofInt(h2, h1);
        }else{
            ivDescMore.setTag(true);

            animator = ValueAnimator.ofInt(h1, h2);
        }

        // Disabling descView blocks a second trigger during the animation; onAnimationEnd enables
        // it again.
        descView.setEnabled(false);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // Each frame writes the interpolated height and reassigns the params so the view
                // is laid out at that height.
                lp.height = value;
                tvDescContent.setLayoutParams(lp);
            }
        });
        animator.addListener(new ValueAnimatorListener());
        // The 300 ms here matches the delay used in needMore.
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Expands the text if it is collapsed; with needScroll, the enclosing ScrollView then moves
     * down by the height the text gained.
     */
    public void needMore() {
        if (!(Boolean) ivDescMore.getTag()) {
            // Computed before startScroll flips the tag; with a start height of 80 px and an end
            // height of 200 px, the ScrollView moves 120 px.
            final int gained = getMeaSureEndHeight() - getMeaSureStartHeight();
            startScroll();
            if (needScroll) {
                if (mScrollView == null) {
                    mScrollView = getScrollView();
                }
                if (mScrollView != null) {
                    // Waiting as long as the animation lasts lets the scroll run after the text
                    // has reached its full height.
                    mScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.smoothScrollBy(0, gained);
                        }
                    }, 300);
                }
            }
        }
    }

    /** Collapses the text if it is expanded. */
    public void needLess() {
        if ((Boolean) ivDescMore.getTag()) {
            startScroll();
        }
    }

    private int getMeaSureStartHeight() {
        // Width is pinned to the real view's current measured width; the AT_MOST 10000 height lets
        // the text take its natural height below that cap.
        int widthMeasureSpec =  View.MeasureSpec.makeMeasureSpec(tvDescContent.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST);
        // A fresh TextView is styled from textSize, lineSpace, lineSpaceMult and desc, so the
        // collapsed height is right only while these match the real view.
        TextView textView = getTextView();

        textView.setLines(line);
        textView.setMaxLines(line);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        // Adds the top margin; the cast requires tvDescContent's params to be
        // LinearLayout.LayoutParams, otherwise a ClassCastException is thrown.
        int height = textView.getMeasuredHeight()+((LinearLayout.LayoutParams)tvDescContent.getLayoutParams()).topMargin;

        return height;
    }
    private int getMeaSureEndHeight() {
        int widthMeasureSpec =  View.MeasureSpec.makeMeasureSpec(tvDescContent.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST);
        // Measures the real view itself, and setLines(maxLines) leaves it fixed at the full line
        // count.
        TextView textView = tvDescContent;
        textView.setLines(maxLines);
        textView.setMaxLines(maxLines);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        int height = textView.getMeasuredHeight()+((LinearLayout.LayoutParams)tvDescContent.getLayoutParams()).topMargin;
        return height;
    }
    private TextView getTextView() {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setLayoutParams(tvDescContent.getLayoutParams());
        textView.setLineSpacing(lineSpace, lineSpaceMult);
        textView.setText(desc);
        return textView;
    }

    private class ValueAnimatorListener implements Animator.AnimatorListener{

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The tag was flipped when the animation started, so it already holds the new state.
            boolean isExpanded = (Boolean) ivDescMore.getTag();
            if (isExpanded) {
                ivDescMore.setImageResource(drawableUp);
            } else {
                ivDescMore.setImageResource(drawableDown);
            }

            descView.setEnabled(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Climbs parents from descView until it finds a ScrollView or reaches a parent that is null or
     * not a View, returning null in that case.
     */
    private ScrollView getScrollView(){
        View view = descView;
        ScrollView scrollView = null;
        while (true){
            ViewParent parent = view.getParent();
            if(parent != null && parent instanceof View){
                view = ((View)parent);
                if(parent instanceof ScrollView){
                    scrollView = (ScrollView)parent;
                    break;
                }
            }else{
                break;
            }
        }
        return scrollView;
    }
}
