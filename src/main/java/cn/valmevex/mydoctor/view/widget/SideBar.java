/*
 * Splits the view's height into one equal slot per letter, and both onDraw and onTouchEvent use
 * that same division, so the highlighted letter is the one under the finger. The field touched
 * links the two: touch handling sets it and invalidates, and drawing paints that slot blue and the
 * rest dark gray.
 */
package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A column of section letters; touching or sliding over it reports the letter under the finger.
 */
public class SideBar extends View {

    private String[] sections = new String[0];
    /**
     * -1 means no letter is highlighted.
     */
    private int touched = -1;
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        onTouchingLetterChangedListener = listener;
    }

    /** The letters to show, top to bottom. */
    public void setSectionUpCase(String[] sections) {
        this.sections = sections;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sections.length == 0) {
            return;
        }
        // With a height of 260 and 26 letters, each slot is 10 pixels tall, so letter 3 is
        // centered at y = 35.
        float slot = getHeight() / (float) sections.length;
        for (int i = 0; i < sections.length; i++) {
            paint.setColor(i == touched ? Color.BLUE : Color.DKGRAY);
            // Subtracting half of ascent plus descent moves the baseline so the glyph is centered
            // vertically in its slot, not sitting on the slot's middle.
            canvas.drawText(sections[i], getWidth() / 2f, slot * i + slot / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sections.length == 0) {
            // With no letters, touches pass through to the views underneath.
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lifting the finger or a cancel clears the highlight without telling the listener.
            touched = -1;
            invalidate();
            return true;
        }
        // The y position maps to a slot and is clamped, so y = -5 gives the first letter and a
        // finger dragged below the bottom gives the last.
        int index = Math.max(0, Math.min(sections.length - 1, (int) (event.getY() / getHeight() * sections.length)));
        // The listener is told only when the slot changes, so sliding within one letter reports it
        // once.
        if (index != touched) {
            touched = index;
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(sections[index]);
            }
            invalidate();
        }
        // Returning true for the down event is what keeps the following move events arriving.
        return true;
    }
}
