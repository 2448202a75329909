/*
 * Binds an album's ImageItem list to grid cells, reusing recycled cells and redrawing each cell's
 * check state from the shared selection list on every bind. The adapter never changes either list.
 * A tap only reaches the listener, together with the cell's toggle and check image, so the
 * listener can update them.
 */
package cn.valmevex.mydoctor.photoview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ToggleButton;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.utils.tools.ImageItem;

import java.util.ArrayList;

/**
 * The album's pictures in a grid; a tap on a picture toggles its check and is reported to the
 * listener, which keeps the selection.
 */
public class AlbumGridViewAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(ToggleButton toggleButton, int position, boolean isChecked, ImageView scaleButton);
    }

    private final Context mContext;
    private final ArrayList<ImageItem> dataList;
    /**
     * Membership is tested with contains, so ImageItem equality decides which cells show as
     * selected.
     */
    private final ArrayList<ImageItem> selectedDataList;
    private OnItemClickListener mOnItemClickListener;

    public AlbumGridViewAdapter(Context context, ArrayList<ImageItem> dataList, ArrayList<ImageItem> selectedDataList) {
        mContext = context;
        this.dataList = dataList;
        this.selectedDataList = selectedDataList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_album_grid, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_album_image);
        final ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.tb_album_select);
        final ImageView check = (ImageView) convertView.findViewById(R.id.iv_album_check);
        ImageItem item = dataList.get(position);
        // Thumbnails are requested square, at the grid item width in pixels.
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.thumb_gridview_item_width);
        ImageLoader.loadNativeImage(item.imagePath, image, size, size);
        // The state must be set on every bind, because a recycled cell still shows the previous
        // picture's check.
        boolean selected = selectedDataList.contains(item);
        toggle.setChecked(selected);
        check.setBackgroundResource(selected ? R.drawable.album_check_on : R.drawable.album_check_off);
        // A new click listener per bind replaces the recycled cell's old one, so the position
        // reported is the one last bound.
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // isChecked is read after the ToggleButton has flipped itself, so it gives the
                    // new state; the check image is left for the listener to change.
                    mOnItemClickListener.onItemClick(toggle, position, toggle.isChecked(), check);
                }
            }
        });
        return convertView;
    }
}
