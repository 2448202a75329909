package cn.valmevex.mydoctor.view.time;

/**
 * The items of an array; length is the longest label in characters.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

    private T[] items;
    private int length;

    public ArrayWheelAdapter(T[] items, int length) {
        this.items = items;
        this.length = length;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public Object getItem(int index) {
        return items[index];
    }

    @Override
    public int getMaximumLength() {
        return length;
    }
}
