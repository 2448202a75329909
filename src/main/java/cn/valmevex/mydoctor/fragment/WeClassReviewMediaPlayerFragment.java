/*
 * Plays one lesson's audio with a play/pause button, a seek bar, elapsed and total time labels and
 * a waveform view. The url, name and id come from the arguments set by newInstance. viewDidLoad
 * binds the views, reads the arguments, builds the WeClassMediaPlayer and then attaches a
 * Visualizer to the player's audio session, in that order because each step uses what the one
 * before it set. Playback is prepared at once on WiFi; on any other network the first tap asks the
 * user to accept it. The flags isWifi, useWifi and isPrepare are shared by onClick, click and
 * preparePlayer, and onResume and onPause pair the registration of the player's noisy-audio
 * receiver.
 */
package cn.valmevex.mydoctor.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.tools.WeClassMediaPlayer;
import cn.valmevex.mydoctor.utils.tools.WeClassMediaPlayer.RefreshPositionListener;
import cn.valmevex.mydoctor.view.widget.DialogFactory;
import cn.valmevex.mydoctor.view.widget.DialogFactory.OnCommDialogClickListener;
import cn.valmevex.mydoctor.view.widget.VisualizerWaveView;

import com.easemob.util.NetUtils;

public class WeClassReviewMediaPlayerFragment extends BaseFragment implements OnClickListener
{

    private static final String PARAM_URL = "url";

    private static final String PARAM_NAME = "name";

    private static final String PARAM_WKT_ID = "id";

    private Button play;

    private SeekBar seekBar;

    private WeClassMediaPlayer player;

    /**
     * WiFi state sampled once in initMediaPlayer; onClick compares it with the live state to
     * detect a later switch to WiFi.
     */
    private boolean isWifi = false;

    /**
     * Becomes true once the user accepts non-WiFi playback or playback has started; while true,
     * taps skip the warning dialog.
     */
    private boolean useWifi = false;

    /**
     * Set by preparePlayer before prepare runs, so preparation is started at most once per
     * instance.
     */
    private boolean isPrepare = false;

    private RefreshPositionListener refreshListener;

    private String url, name, wktId;

    private TextView current_time, full_time;

    private VisualizerWaveView visualizerView;

    private Visualizer mVisualizer;

    private TextView name_tv;

    private void initData()
    {
        Bundle bundle = getArguments();
        url = bundle.getString(PARAM_URL);
        name = bundle.getString(PARAM_NAME);
        wktId = bundle.getString(PARAM_WKT_ID);
        // A null or empty name clears the label instead of keeping the layout's text.
        if (!TextUtils.isEmpty(name))
        {
            name_tv.setText(name);
        }
        else
        {
            name_tv.setText("");
        }
    }

    private void initMediaPlayer()
    {
        refreshListener = new RefreshPositionListener()
        {

            @Override
            public void currentPosition(int current)
            {
                // Positions arrive in milliseconds; for example 75000 becomes 75 seconds and is
                // shown as 01:15.
                current_time.setText(DateUtils.formatElapsedTime(current / 1000));
            }

            @Override
            public void totalTime(final int total)
            {
                // Seeking, which initView disabled, is only re-enabled once a total time is
                // reported.
                seekBar.setEnabled(true);
                seekBar.setProgress(seekBar.getMax());
                // Text and button changes are posted to the UI thread; the button stays
                // unclickable from preparePlayer until this point.
                mActivity.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        full_time.setText(DateUtils.formatElapsedTime(total / 1000));
                        play.setBackgroundResource(R.drawable.weclass_review_play);
                        play.setClickable(true);
                    }
                });
            }

        };
        // Needs seekBar from initView and url from initData, so viewDidLoad calls this after both.
        player = new WeClassMediaPlayer(mActivity, seekBar, url, refreshListener);
        player.setYGWktID(wktId);
        isWifi = isWifi();
        // Off WiFi nothing is prepared here; the first tap handles it through onClick.
        if (isWifi && !isPrepare)
        {
            preparePlayer();
            play.setClickable(false);
        }
    }

    private void initView()
    {
        play = (Button) findViewById(R.id.weclass_review_play);
        seekBar = (SeekBar) findViewById(R.id.weclass_review_seekbar);
        current_time = (TextView) findViewById(R.id.weclass_review_currenttime);
        full_time = (TextView) findViewById(R.id.weclass_review_full_time);
        name_tv = (TextView) findViewById(R.id.weclass_review_name);
        visualizerView = (VisualizerWaveView) findViewById(R.id.visualizer_view);

        play.setOnClickListener(this);
        seekBar.setEnabled(false);
    }

    private void preparePlayer()
    {
        // The flag is set first so onClick and the dialog callback see preparation as already
        // started.
        isPrepare = true;
        player.prepare();
        play.setClickable(false);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.weclass_review_play:
                // Playback goes ahead when on WiFi now or when non-WiFi use was already accepted;
                // otherwise a confirm dialog is shown.
                if (isWifi() || useWifi)
                {
                    if (!isWifi && isWifi())
                    {// 初始化时不是WiFi，现在已切换到WiFi
                        if (!isPrepare)
                        {// 判断是否已经下载了部分内容，若无，则需要下载资源
                            preparePlayer();
                            isWifi = true;
                        }
                    }
                    click();
                }
                else
                {// 提示用户警告信息
                    DialogFactory.showCommDialog(mActivity, null,
                            mActivity.getResources().getString(R.string.weclass_review_progress_msg), mActivity
                                    .getResources().getString(R.string.weclass_cancle), mActivity.getResources()
                                    .getString(R.string.weclass_yes), true, new OnCommDialogClickListener()
                            {

                                // Cancelling leaves useWifi false, so the next tap shows the
                                // dialog again.
                                @Override
                                public void leftDialogBtnClick()
                                {

                                }

                                @Override
                                public void rightDialogBtnClick()
                                {
                                    // Remembered for later taps, so the dialog is not shown again
                                    // for this instance.
                                    useWifi = true;
                                    if (!isPrepare)
                                    {
                                        preparePlayer();
                                    }
                                    click();
                                }
                            });
                }
                break;
        }
    }

    private void click()
    {
        if (!player.isPlaying())
        {// 判断播放器状态，若没有播放
            if (NetUtils.hasNetwork(mActivity))
            {//判断网络是否可用
                // Icon and waveform change only when start reports success; a failed start leaves
                // the button showing play.
                boolean start = player.start();
                if (start)
                {
                    if (!useWifi)
                    {
                        // Marking non-WiFi use as accepted here lets the performClick in onPause
                        // reach the pause branch instead of opening the dialog.
                        useWifi = true;
                    }
                    play.setBackgroundResource(R.drawable.weclass_review_pause);
                    visualizerView.setStart(true);
                }
            }
            else
            {
                ToastUtils.showNetFail(mActivity);
            }
        }
        else
        {// 已经在播放，再一次点击就停止播放
            player.pause();
            play.setBackgroundResource(R.drawable.weclass_review_play);
            visualizerView.setStart(false);
        }
    }

    private boolean isWifi()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) mActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo gives null, so this returns false.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return true;
        }
        return false;
    }

    public static WeClassReviewMediaPlayerFragment newInstance(String url, String name, String id)
    {
        WeClassReviewMediaPlayerFragment fragment = new WeClassReviewMediaPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_URL, url);
        bundle.putString(PARAM_NAME, name);
        bundle.putString(PARAM_WKT_ID, id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // fragment is resumed.
        mActivity.registerReceiver(player.noisyAudioStreamReceiver, player.intentFilter);
    }

    @Override
    public void onPause()
    {
        mActivity.unregisterReceiver(player.noisyAudioStreamReceiver);
        // Pausing goes through the button so the icon and waveform view change with the player;
        // useWifi is already true once playback has started, so onClick reaches click.
        if (player.isPlaying())
        {
            play.performClick();
        }
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Releases the player's registrations and the Visualizer bound to its audio session.
        player.unregister();
        mVisualizer.release();
        super.onDestroy();
    }

    @Override
    protected void viewDidLoad()
    {
        initMActivity();
        // The activity's hardware volume keys then adjust the music stream.
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Order matters: initData writes to name_tv found here, initMediaPlayer needs the views
        // and the url, and setupVisualizer needs the player's audio session.
        initView();
        initData();
        initMediaPlayer();
        setupVisualizer();
    }

    private void setupVisualizer()
    {
        mVisualizer = new Visualizer(player.getAudioSessionId()); // 构造Visualizer对象，绑定播放器的audio session Id
        // Uses the smallest capture size the device supports.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener()
        {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int waveformSamplingRate)
            {
                // Each capture hands the waveform bytes and the current capture size to the view
                // for drawing.
                visualizerView.updateVisualizer(waveform, v.getCaptureSize()); // 波形
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] fftBytes, int fftSamplingRate)
            {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false); // 采样频率取最大值的一半；只捕获波形数据
        mVisualizer.setEnabled(true); // 使能这个Visualizer对象进行语音捕获
    }

    public WeClassReviewMediaPlayerFragment()
    {
        super(R.layout.fragment_weclass_review_mediaplayer);
    }

}
