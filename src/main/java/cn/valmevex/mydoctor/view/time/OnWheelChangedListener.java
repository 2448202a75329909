package cn.valmevex.mydoctor.view.time;

/**
 * Told when a wheel's current item changes, with the old and new indexes.
 */
public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
