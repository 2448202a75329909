package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last captured waveform (unsigned 8-bit samples, 128 is silence) across its width
 * while started, and a flat line while stopped.
 */
public class VisualizerWaveView extends View {

    private byte[] waveform;
    private int captureSize;
    private boolean start;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VisualizerWaveView(Context context) {
        this(context, null);
    }

    public VisualizerWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(255, 140, 0));
        paint.setStrokeWidth(2f);
    }

    public void setStart(boolean start) {
        this.start = start;
        postInvalidate();
    }

    /** Called from the capture thread; captureSize is the number of samples to draw. */
    public void updateVisualizer(byte[] waveform, int captureSize) {
        this.waveform = waveform;
        this.captureSize = Math.min(captureSize, waveform.length);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f;
        if (!start || waveform == null || captureSize < 2) {
            canvas.drawLine(0, mid, getWidth(), mid, paint);
            return;
        }
        float step = getWidth() / (float) (captureSize - 1);
        for (int i = 0; i < captureSize - 1; i++) {
            float y1 = mid + ((byte) (waveform[i] + 128)) * mid / 128f;
            float y2 = mid + ((byte) (waveform[i + 1] + 128)) * mid / 128f;
            canvas.drawLine(i * step, y1, (i + 1) * step, y2, paint);
        }
    }
}
