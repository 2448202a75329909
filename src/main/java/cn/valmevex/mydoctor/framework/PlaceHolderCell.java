/*
 * Fills the placeholder row's single text view with the title the entity carries.
 */
package cn.valmevex.mydoctor.framework;

import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;

/**
 * Shows a PlaceHolderEntity's title in place_holder_single_line.
 */
public class PlaceHolderCell extends ListViewCell<PlaceHolderEntity> {

    /**
     * The untyped item is cast here, so only a PlaceHolderEntity may reach this cell.
     */
    @Override
    public void setup(Entity item, View view, int position) {
        ((TextView) view.findViewById(R.id.place_holder_title)).setText(((PlaceHolderEntity) item).title);
    }
}
