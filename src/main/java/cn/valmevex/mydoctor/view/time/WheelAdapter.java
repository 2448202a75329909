package cn.valmevex.mydoctor.view.time;

/**
 * Items of a WheelView. getItem returns the value itself (callers cast it), and
 * getMaximumLength is the longest label in characters, which sizes the wheel.
 */
public interface WheelAdapter {

    int getItemsCount();

    Object getItem(int index);

    int getMaximumLength();
}
