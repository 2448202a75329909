package cn.valmevex.mydoctor.framework;

import android.view.View;

/**
 * The load-more row: its layout (load_more_footer) only shows that more is loading.
 */
public class LoadMoreCell extends ListViewCell<LoadMoreEntity> {

    @Override
    public void setup(Entity item, View view, int position) {
    }
}
