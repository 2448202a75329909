/*
 * Keeps a menu view beneath the activity's content and reveals it by moving the content sideways
 * with translationX. attachToActivity must run before showMenu or showContent, because that is
 * where content comes from; the touch handlers ignore events until then. The open flag is shared:
 * the show methods set it, the touch methods read it to choose what to intercept and where a drag
 * starts, and slideTo's end callback reads it to hide the menu and notify. Any mode other than
 * LEFT mirrors every offset.
 */
package cn.valmevex.mydoctor.view.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu behind an activity's content: showMenu slides the content aside until only the behind
 * offset of it is left on screen, showContent slides it back. A drag that starts at the edge opens
 * the menu; while it is open a tap or drag on the content closes it.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private static final int ANIMATION_MS = 250;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int shadowWidth;
    private int behindOffset;
    private Drawable shadow;
    private View menu;
    private View content;
    private boolean open;
    private OnOpenListener onOpenListener;
    private OnCloseListener onCloseListener;

    private final int touchSlop;
    private final int touchMargin;
    private float downX;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        setWillNotDraw(false);
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    /** LEFT puts the menu on the left, so the content slides to the right. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** TOUCHMODE_MARGIN opens the menu only by drags that start near the edge. */
    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setMenu(int layoutId) {
        if (menu != null) {
            removeView(menu);
        }
        menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        menu.setVisibility(open ? VISIBLE : INVISIBLE);
        // Index 0 draws the menu first, so the content added by attachToActivity covers it.
        addView(menu, 0);
    }

    /** SLIDING_CONTENT moves the activity's content view into this layout. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        // Takes the single view the activity set as its content, reparents it here, and puts this
        // layout where it was, filling the parent.
        content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content);
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showMenu() {
        // changed is read before open is set, so listeners fire only on a real transition, not
        // when showMenu repeats on an open menu.
        boolean changed = !open;
        open = true;
        menu.setVisibility(VISIBLE);
        slideTo(openOffset(), changed);
    }

    public void showContent() {
        boolean changed = open;
        open = false;
        slideTo(0, changed);
    }

    private float openOffset() {
        // A width of 1080 with a behind offset of 200 gives 880, which leaves 200 px of content on
        // screen; other modes use -880.
        float distance = getWidth() - behindOffset;
        return mode == LEFT ? distance : -distance;
    }

    /** The open or close listener is told at the end when the state changed. */
    private void slideTo(float translation, final boolean changed) {
        content.animate().translationX(translation).setDuration(ANIMATION_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // open is read when the slide ends rather than when it starts, so the menu is
                // hidden only if the state is still closed at that moment.
                if (!open) {
                    menu.setVisibility(INVISIBLE);
                }
                if (changed && open && onOpenListener != null) {
                    onOpenListener.onOpen();
                } else if (changed && !open && onCloseListener != null) {
                    onCloseListener.onClose();
                }
            }
        });
        invalidate();
    }

    private boolean atEdge(float x) {
        float edge = mode == LEFT ? x : getWidth() - x;
        // Outside margin mode any point counts. In margin mode the distance from the menu-side
        // edge must stay under touchMargin, so with a width of 1080 and a 144 px margin, LEFT
        // needs x below 144 and other modes need x above 936.
        return touchModeAbove != TOUCHMODE_MARGIN || edge < touchMargin;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (content == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                // While open, a touch on the visible strip of content is taken at once, so a tap
                // there closes the menu through onTouchEvent; while closed, a down is left to the
                // children.
                return open && isOnContent(ev.getX());
            case MotionEvent.ACTION_MOVE:
                // A move is taken once it passes the touch slop, and only when the menu is open or
                // the press began at the edge; downX stays as set here, since onTouchEvent then
                // gets no down.
                dragging = (open || atEdge(downX)) && Math.abs(ev.getX() - downX) > touchSlop;
                return dragging;
            default:
                return false;
        }
    }

    private boolean isOnContent(float x) {
        return mode == LEFT ? x >= content.getTranslationX() : x <= getWidth() + content.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (content == null) {
            return false;
        }
        // A drag moves relative to where the content rests: openOffset when open, 0 when closed.
        float start = open ? openOffset() : 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                return open || atEdge(downX);
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || Math.abs(ev.getX() - downX) > touchSlop;
                if (!dragging) {
                    return true;
                }
                // Example: in LEFT mode, closed, with an offset of 880, a down at x 20 followed by
                // a move to 500 gives 480; the clamp keeps the result between 0 and 880.
                float target = start + ev.getX() - downX;
                float limit = openOffset();
                content.setTranslationX(mode == LEFT ? Math.max(0, Math.min(limit, target)) : Math.min(0, Math.max(limit, target)));
                menu.setVisibility(VISIBLE);
                invalidate();
                return true;
            default:
                // Up, cancel and any other action settle the menu: a drag past half the open
                // offset (440 of 880) opens it, and a tap or shorter drag closes it.
                if (dragging && Math.abs(content.getTranslationX()) > Math.abs(openOffset()) / 2) {
                    showMenu();
                } else {
                    showContent();
                }
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && content != null && content.getTranslationX() != 0) {
            // The shadow sits on the content's leading edge, on the menu side: in LEFT mode, a
            // translation of 880 and a shadow width of 20 give a span from 860 to 880.
            int edge = (int) (mode == LEFT ? content.getTranslationX() : getWidth() + content.getTranslationX());
            if (mode == LEFT) {
                shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            } else {
                shadow.setBounds(edge, 0, edge + shadowWidth, getHeight());
            }
            shadow.draw(canvas);
        }
    }
}
