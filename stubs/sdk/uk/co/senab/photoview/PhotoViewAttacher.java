// Stand-in for the PhotoView library's PhotoViewAttacher: reports taps on an ImageView, with the
// tap's place within the shown picture (0..1 on each side), or a tap outside the picture.
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    private OnPhotoTapListener photoTapListener;

    /**
     * Only taps are handled here; the library's attacher also zooms on pinch and double tap, pans
     * the picture, and switches the view to the MATRIX scale type.
     */
    public PhotoViewAttacher(final ImageView imageView) {
        final GestureDetector detector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        tapped(imageView, e.getX(), e.getY());
                        return true;
                    }
                });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    private void tapped(ImageView imageView, float x, float y) {
        if (photoTapListener == null) {
            return;
        }
        Drawable d = imageView.getDrawable();
        if (d == null) {
            photoTapListener.onOutsidePhotoTap();
            return;
        }
        RectF shown = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        imageView.getImageMatrix().mapRect(shown);
        shown.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        if (shown.contains(x, y)) {
            photoTapListener.onPhotoTap(imageView, (x - shown.left) / shown.width(), (y - shown.top) / shown.height());
        } else {
            photoTapListener.onOutsidePhotoTap();
        }
    }
}
