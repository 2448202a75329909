/*
 * A banner carousel that shows advertisement pages in a ViewPager a quarter of the screen width
 * tall, with indicator dots below it, and advances the pages automatically. setAdapter builds the
 * dots and hands the adapter to the pager. onStart then starts a single-thread scheduled executor
 * whose task steps currentIndex, wrapping at the page count, and posts message 1 to a Handler that
 * moves the pager. onPageSelected writes the same currentIndex, so a manual swipe resets where
 * auto-advance continues, and onStop shuts the executor down. The task reads the pager's adapter,
 * so setAdapter must come before the first tick, five seconds after onStart.
 */
package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.AdvertisePagerAdapter;
import cn.valmevex.mydoctor.model.YGAdvertisement;
import cn.valmevex.mydoctor.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 轮播图
 * 
 */
public class AdvertiseViewPager extends RelativeLayout {
    /** 定义ViewPager对象 */
    private ViewPager mViewPager;
    /** ViewPager下面显示的导航按钮 */
    private LinearLayout mPointView;
    /** 装ImageView数组 */
    private ImageView[] imageViews;
    /**
     * Shared between the executor task, which advances it, and onPageSelected, which sets it to
     * the page actually shown.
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
    /** 轮播图数据 */
    private List<YGAdvertisement> adsList = new ArrayList<YGAdvertisement>();
    private ScheduledExecutorService scheduledExecutor;

    private boolean isStart;
    
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so
     * setCurrentItem runs there rather than on the executor thread.
     */
    private  Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
              
            switch (msg.what) {   
            case 1:    
                    // Reads currentIndex when the message is handled, not when it was posted.
                    mViewPager.setCurrentItem(currentIndex);
            }
            super.handleMessage(msg);
        }  
    };

    public AdvertiseViewPager(Context context) {
        this(context, null);
    }

    public AdvertiseViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvertiseViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Starting false lets the first onStart create the executor.
        isStart = false;
        mContext = context;
        initView();
    }

    public void destroy() {
        if (mViewPager != null) {
        }
    }

    public void initView() {
        mView = (ViewGroup) LayoutInflater.from(mContext).inflate(
                2130903324, null);
        mViewPager = (ViewPager) mView.findViewById(R.id.viewpager);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtils.getWidthPixels() / 4);

        mPointView = (LinearLayout) mView.findViewById(R.id.viewGroup);
        mViewPager
                .setOnPageChangeListener(new HospitalOnPageChangeListener());
        mViewPager.setLayoutParams(params);
        addView(mView);
    }
    
    public void onStart() {
    	// The flag makes repeated onStart calls no-ops; a new executor is created on each start
    	// because a shut-down one cannot be reused.
    	if (!isStart) {
    		isStart = true;
	        // 启动自动更新
	        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
	        // The first tick comes five seconds after start, then one every three seconds.
	        scheduledExecutor.scheduleAtFixedRate(new MyPagerTask(), 5, 3, // 5秒以后开始,并且每3秒循环一次;
	                TimeUnit.SECONDS);
    	}
    }
    
    public void onStop() {
    	if (isStart) {
    		isStart = false;
    		// shutdown stops further periodic runs; a message already posted can still switch one
    		// more page.
    		scheduledExecutor.shutdown();
    	}
    }

    /**
     * 填充数据
     * 
     * @param adapter
     */
    public void setAdapter(AdvertisePagerAdapter adapter) {
        // 初始化视图
        adsList = adapter.getAds();
        // A null list becomes an empty one, so adsList is never null after this call.
        if (adsList == null) {
            adsList = new ArrayList<YGAdvertisement>();
        }
        // The array is sized by getCount, but entries are filled only when there are two or more
        // pages; one page hides the dot row.
        imageViews = new ImageView[adapter.getCount()];
        mPointView.removeAllViews();
        if (adapter.getCount() > 1) {
            mPointView.setVisibility(View.VISIBLE);
            for (int i = 0; i < adapter.getCount(); i++) {
                ImageView dImageView = new ImageView(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.setMargins(5, 0, 5, 0);
                dImageView.setLayoutParams(layoutParams);

                imageViews[i] = dImageView;
                if (i == 0) {
                    // 默认选中第一张图片位置
                    imageViews[i]
                            .setBackgroundResource(2130837559);
                } else {
                    // 其余未选中位置
                    imageViews[i]
                            .setBackgroundResource(2130837558);
                }
                mPointView.addView(imageViews[i]);
            }
        } else {
            mPointView.setVisibility(View.GONE);
        }
        postInvalidate();
        mViewPager.setAdapter(adapter);
    
    }
    
    private class MyPagerTask implements Runnable {
        public void run() {
            // For a count of 3, currentIndex steps 0, 1, 2, then wraps back to 0.
            currentIndex++;
            if (currentIndex == mViewPager.getAdapter().getCount()) {
                currentIndex = 0;
            }
            // The page switch is handed to mHandler, because view calls belong on the thread that
            // owns the view.
            mHandler.sendEmptyMessage(1);
        }
    }
    
    /**
     * 页面变化时间监听类
     * 
     */
    class HospitalOnPageChangeListener implements ViewPager.OnPageChangeListener {

        // 划过状态
        @Override
        public void onPageScrollStateChanged(int arg0) {
            vpOldState = arg0;
        }

        // 滑动过中产生的时间
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // 每次页面切换后调用
        @Override
        public void onPageSelected(int position) {
            // Syncing here means that after a swipe to page 2, the next tick moves the pager on
            // from page 2.
            currentIndex = position;

            // 切换点
            if (imageViews != null) {
                for (int i = 0; i < imageViews.length; i++) {
                    if (imageViews[i] == null) {
                        continue;
                    }
                    imageViews[i].setBackgroundResource(i == position ? 2130837559 : 2130837558);
                }
            }
            // 记录切换前的页面
            oldPosition = currentIndex;

        }
    }
}
