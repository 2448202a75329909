/*
 * A panel that explains how to describe a medical condition, built as a RelativeLayout that
 * inflates one layout holding a ViewPager, a row of page-indicator dots, a confirm button, a close
 * icon and a disclaimer text. All constructors run initView, which wires the pager's page listener
 * and the click handlers before the layout is attached. setAdapter then builds one dot per page
 * and hands the adapter to the pager, and the inner listener moves the highlight as pages are
 * selected. The close icon and confirm button defer to an ActivityOperationListener, while the
 * disclaimer opens SettingLegalActivity directly.
 */
package cn.valmevex.mydoctor.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.SettingLegalActivity;
import cn.valmevex.mydoctor.adapter.MedicalRecordViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 病情描述说明
 */
public class MedicalRecordViewPager extends RelativeLayout implements
        OnClickListener {
    /** 定义ViewPager对象 */
    private ViewPager mViewPager;
    /** ViewPager下面显示的导航按钮 */
    private LinearLayout mPointView;
    /** 装ImageView数组 */
    private ImageView[] imageViews;
    /**
     * Index of the page last reported by onPageSelected.
     */
    private int currentIndex = 0;
    /** 上一个页面 */
    private int oldPosition = 0;
    /** 当前的状态 */
    private int vpOldState = 0;

    /** 上下文 */
    private Context mContext;
    /** 父布局，用于显示界面 */
    private ViewGroup mView;
    /** 页面数据 */
    private List<MedicalRecordViewPagerAdapter.MedicalRecordAdapterEntity> dataList = new ArrayList<MedicalRecordViewPagerAdapter.MedicalRecordAdapterEntity>();
    /** Activity掌控接口 */
    private ActivityOperationListener activityOperationListener;

    private ScheduledExecutorService scheduledExecutor;

    /** 界面上各种控件 */
    private TextView tvDisclaimer;
    private Button btnKnow;
    private ImageView ivCancel;

    /**
     * The constructors chain down to the three-argument one, so every way of creating the view
     * runs initView.
     */
    public MedicalRecordViewPager(Context context) {
        this(context, null);
    }

    public MedicalRecordViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MedicalRecordViewPager(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // mContext must be stored before initView, because initView inflates the layout and
        // creates dots with it.
        mContext = context;
        initView();
    }

    public void destroy() {
        if (mViewPager != null) {
        }
    }

    public void initView() {
        // Inflated with no parent, so the tree is attached only by the addView call at the end of
        // this method.
        mView = (ViewGroup) LayoutInflater.from(mContext).inflate(
                2130903326, null);
        mViewPager = (ViewPager) mView.findViewById(R.id.viewpager);

        // The pager's inflated layout params are replaced so that it fills its parent in both
        // directions.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mPointView = (LinearLayout) mView.findViewById(R.id.viewGroup);
        // Registered before any adapter exists; imageViews is still null then, so onPageSelected
        // skips the dot update.
        mViewPager
                .setOnPageChangeListener(new MedicalRecordViewPagerOnPageChangeListener());
        mViewPager.setLayoutParams(params);
        btnKnow = (Button) mView.findViewById(R.id.btn_know);
        btnKnow.setOnClickListener(this);
        ivCancel = (ImageView) mView.findViewById(R.id.iv_cancel);
        ivCancel.setOnClickListener(this);
        tvDisclaimer = (TextView) mView.findViewById(R.id.tv_disclaimer);
        tvDisclaimer.setOnClickListener(this);
        addView(mView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The close icon and the confirm button act the same way; with no listener set, both
        // clicks do nothing.
        case R.id.iv_cancel:
            if (activityOperationListener != null) {
                activityOperationListener.finish();
            }
            break;
        case R.id.btn_know:
        	if (activityOperationListener != null) {
                activityOperationListener.finish();
            }
            break;
        case R.id.tv_disclaimer:
        	// Opened from mContext without extra flags or data.
        	Intent intent = new Intent(mContext, SettingLegalActivity.class);
        	mContext.startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * 设置Activity操作接口.
     * 
     * @param listener
     */
    public void setActivityOperationListener(
            ActivityOperationListener listener) {
        // May be null, in which case close and confirm clicks are ignored.
        this.activityOperationListener = listener;
    }

    /**
     * 填充数据
     * 
     * @param adapter
     */
    public void setAdapter(MedicalRecordViewPagerAdapter adapter) {
        // 初始化视图
        dataList = adapter.getData();
        // A null list from the adapter becomes an empty list, so dataList is never null after this
        // method.
        if (dataList == null) {
            dataList = new ArrayList<MedicalRecordViewPagerAdapter.MedicalRecordAdapterEntity>();
        }
        // Sized by getCount even when no dots are built (zero or one page); its entries then stay
        // null, which onPageSelected skips.
        imageViews = new ImageView[adapter.getCount()];
        // Clears dots from any earlier setAdapter call so they don't pile up.
        mPointView.removeAllViews();
        // Dots appear only for two or more pages; for example, three pages give three dots with
        // the first highlighted, while one page hides the row.
        if (adapter.getCount() > 1) {
            mPointView.setVisibility(View.VISIBLE);
            for (int i = 0; i < adapter.getCount(); i++) {
                ImageView dImageView = new ImageView(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Margins are in pixels: five on each side between dots.
                layoutParams.setMargins(5, 0, 5, 0);
                dImageView.setLayoutParams(layoutParams);

                imageViews[i] = dImageView;
                if (i == 0) {
                    // 默认选中第一张图片位置
                    imageViews[i]
                            .setBackgroundResource(2130837822);
                } else {
                    // 其余未选中位置
                    imageViews[i]
                            .setBackgroundResource(2130837821);
                }
                mPointView.addView(imageViews[i]);
            }
        } else {
            mPointView.setVisibility(View.GONE);
        }
        postInvalidate();
        // The adapter is set last, so the dot array already exists when page selection starts
        // firing.
        mViewPager.setAdapter(adapter);
    }

    /**
     * 页面变化监听类
     */
    class MedicalRecordViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // Keeps the last scroll state reported by the pager (idle, dragging or settling).
            vpOldState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // For example, selecting position 2 of three dots gives dot 2 the selected background
            // and dots 0 and 1 the unselected one.
            currentIndex = position;
            // 切换点
            if (imageViews != null) {
                for (int i = 0; i < imageViews.length; i++) {
                    if (imageViews[i] == null) {
                        continue;
                    }
                    imageViews[i].setBackgroundResource(i == position ? 2130837822 : 2130837821);
                }
            }
            // 记录切换前的页面
            oldPosition = position;
        }
    }

    /**
     * APP与Activity来掌控接口
     * 
     */
    public interface ActivityOperationListener {
        /**
         * 关闭界面
         */
        void finish();
    }
}
