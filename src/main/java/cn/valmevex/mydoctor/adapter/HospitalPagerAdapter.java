/*
 * Shows each picture URL as a full page through the recycling pager base. Pages dropped by the
 * pager come back as convertView. setImages swaps the list and makes every page rebuild.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.valmevex.mydoctor.framework.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per hospital picture URL.
 */
public class HospitalPagerAdapter extends RecyclingPagerAdapter {

    private final Context context;
    /**
     * Starts empty, so the pager shows no pages until setImages.
     */
    private List<String> images = new ArrayList<String>();

    public HospitalPagerAdapter(Context context) {
        this.context = context;
    }

    public void setImages(List<String> images) {
        // The given list is kept, not copied, and notifyDataSetChanged rebuilds each page from it.
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
        // Set again on every bind because a recycled page may be passed in.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.INSTANCE.load(images.get(position), imageView);
        return imageView;
    }
}
