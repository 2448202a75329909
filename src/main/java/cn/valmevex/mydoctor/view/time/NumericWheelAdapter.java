/*
 * Computes each item on demand as minValue plus the index, so no array is held.
 */
package cn.valmevex.mydoctor.view.time;

/**
 * The integers from minValue to maxValue, both included.
 */
public class NumericWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // The range is inclusive: 1 to 12 gives 12 items.
        return maxValue - minValue + 1;
    }

    @Override
    public Object getItem(int index) {
        return minValue + index;
    }

    @Override
    public int getMaximumLength() {
        // Uses the width in characters of the wider end, so -5 to 10 gives 2.
        return Math.max(String.valueOf(minValue).length(), String.valueOf(maxValue).length());
    }
}
