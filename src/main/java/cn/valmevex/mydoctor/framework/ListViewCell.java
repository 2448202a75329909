package cn.valmevex.mydoctor.framework;

import android.view.View;

/**
 * Binds one list row's entity to the row's view. ListDataSource keeps the cell in the view's tag
 * and calls setup again when the row is reused.
 */
public abstract class ListViewCell<T extends Entity> {

    /** How many rows of the list hold data (load-more and placeholder rows not counted). */
    protected int dataSize;

    public abstract void setup(Entity item, View view, int position);

    public void onItemClick() {
    }

    public void onItemLongClick() {
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }
}
