/*
 * Binds each CropOption to a row of utils_crop_selector, showing its icon and title, in a list the
 * user picks a crop app from.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.valmevex.mydoctor.R;

/** Rows of the crop apps to choose from: icon and name. */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {
    private final LayoutInflater inflater;

    public CropOptionAdapter(Context context, List<CropOption> options) {
        super(context, R.layout.utils_crop_selector, options);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup group) {
        // A recycled row is reused as it is; only a missing row is inflated, with attachToRoot
        // false because the list adds it itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.utils_crop_selector, group, false);
        }
        CropOption item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.iv_crop_icon)).setImageDrawable(item.icon);
        ((TextView) convertView.findViewById(R.id.tv_crop_name)).setText(item.title);
        return convertView;
    }
}
