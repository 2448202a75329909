/*
 * Shows a swipeable pager of images loaded from imgUrls, with two title texts and an optional page
 * counter, opening at a chosen page. A page-change listener keeps the counter current, and a tap
 * on any image dismisses the dialog.
 */
package cn.valmevex.mydoctor.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.RecyclingPagerAdapter;
import cn.valmevex.mydoctor.framework.ImageLoader;

import java.util.List;

/**
 * Full-screen pictures to swipe through, with a title and a second title line; showBottom adds a
 * "page/count" line. A tap on a picture closes it.
 */
public class BigImgDialog extends Dialog {

    public BigImgDialog(Context context, List<String> imgUrls, String title, String titen, boolean showBottom) {
        // Opens on the first image.
        this(context, imgUrls, title, titen, showBottom, 0);
    }

    public BigImgDialog(Context context, final List<String> imgUrls, String title, String titen, boolean showBottom, int index) {
        super(context, R.style.views_big_image);
        setContentView(R.layout.dialog_big_img);
        ((TextView) findViewById(R.id.tv_big_img_title)).setText(title);
        ((TextView) findViewById(R.id.tv_big_img_titen)).setText(titen);
        final TextView indexView = (TextView) findViewById(R.id.tv_big_img_index);
        indexView.setVisibility(showBottom ? View.VISIBLE : View.GONE);
        // The counter is 1-based: index 2 of 5 images shows 3/5. It is set here because the
        // listener below only reacts to page changes.
        indexView.setText((index + 1) + "/" + imgUrls.size());
        ViewPager pager = (ViewPager) findViewById(R.id.vp_big_img);
        pager.setAdapter(new RecyclingPagerAdapter() {

            @Override
            public int getCount() {
                return imgUrls.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup container) {
                // Recycled views are reused; the old picture is cleared so it does not show while
                // the new one loads.
                ImageView image = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
                image.setImageDrawable(null);
                ImageLoader.INSTANCE.load(imgUrls.get(position), image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                return image;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indexView.setText((position + 1) + "/" + imgUrls.size());
            }
        });
        // Called after the adapter is attached, since the pager needs its pages in order to move
        // to the index.
        pager.setCurrentItem(index);
    }
}
