/*
 * Shows short toasts, either the platform's plain text toast or a custom layout with an icon and a
 * message, sized from the screen width. The custom path inflates the layout, sizes its container
 * and then gets a toast from create. create cancels the toast it produced last, so a new custom
 * toast replaces an old one instead of queueing behind it, while the plain show methods bypass
 * that shared toast. The status helpers differ only in the icon they pass; the network and server
 * error helpers also load their message from string resources.
 */
package cn.valmevex.mydoctor.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valmevex.mydoctor.R;

/**
 * 关于Toast的统一工具类
 *
 */
public class ToastUtils{

    /**
     * Fraction of the screen width used for both the width and the height of the custom toast's
     * container.
     */
    private static final float LENGTH_SCALE = 0.4f;

    /** 自定义Toast图标 */
    public static final int TOAST_NET_FAIL = R.drawable.icon_basic_info_ddze;
    /** 自定义Toast图标 */
    public static final int TOAST_SERVER_ERROR = R.drawable.icon_yda;
    /** 自定义Toast图标 */
    public static final int TOAST_SUCCESS = R.drawable.icon_tips_sucess;
    /** 自定义Toast图标 */
    public static final int TOAST_WARNING = R.drawable.icon_tips_bottom;

    /** 四舍五入*/
    private static final float ROUND_DIFFERENCE = 0.5f;

    /**
     * Last toast handed out by create, shared by all callers and replaced on every call; toasts
     * from the plain show methods are never stored here.
     */
    private static Toast toast = null;

    /**
     * 得到toast对象
     * @param context
     * @return Toast 对象
     */
    public static Toast create(Context context) {
        // Cancelling the previous toast first makes a new custom toast hide one still on screen
        // rather than wait for it to expire.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

        return toast;
    }

    /**
     * Toast最简单的形式，注意内存泄露(Leak)问题
     * @param context   上下文
     * @param resId     字符串资源id
     */
    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast最简单的形式，注意内存泄露(Leak)问题
     * @param context     上下文
     * @param msg   要显示的内容
     */
    public static void show(Context context, String msg) {
        // Null or empty messages are dropped without showing anything, so no blank toast appears.
        if(!TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 显示自定义的Toast
     * @param context
     * @param resId     图标
     * @param msg       要显示的内容
     */
    public static void showCustomToast(Context context, int resId, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.layout_toast, null);
        LinearLayout container = (LinearLayout) layout.findViewById(R.id.llToastContainer);
        ImageView imageView = (ImageView) layout.findViewById(R.id.ivToastImage);
        TextView textView = (TextView) layout.findViewById(R.id.tvToastHint);
        // The cast to LinearLayout.LayoutParams holds only while the container's parent in
        // layout_toast is a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        // Both sides use the screen width, so the box is square, and adding 0.5 before the int
        // cast rounds to nearest; for example, a 1080 px wide screen gives 1080 * 0.4 + 0.5 =
        // 432.5, which is cast to 432.
        params.width = (int) (DisplayUtils.getScreenWidth(context)*LENGTH_SCALE + ROUND_DIFFERENCE);
        params.height = (int) (DisplayUtils.getScreenWidth(context)*LENGTH_SCALE + ROUND_DIFFERENCE);
        container.setLayoutParams(params);
        imageView.setImageResource(resId);
        textView.setText(msg);
        // This local shadows the static field but holds the same object that create just stored
        // there, so the next create call can cancel it.
        Toast toast = create(context);
        toast.setView(layout);
        toast.show();
    }
    
    /**
     *	 显示连接网络失败状态
     * */
    public static void showNetFail(Context context){
    	String msg = context.getResources().getString(R.string.http_network_failed);
    	showCustomToast(context, TOAST_NET_FAIL, msg);
    }
    
    /**
     *	 显示服务器错误状态
     * */
    public static void showServerError(Context context){
    	String msg = context.getResources().getString(R.string.http_server_error);
    	showCustomToast(context, TOAST_SERVER_ERROR, msg);
    }
    
    /**
     *	 显示成功状态
     * */
    public static void showSuccess(Context context,String msg){
    	showCustomToast(context, TOAST_SUCCESS, msg);
    }
    
    /**
     *	 显示失败状态
     * */
    public static void showFailure(Context context,String msg){
    	// Failures reuse the server-error icon; there is no separate failure icon.
    	showCustomToast(context, TOAST_SERVER_ERROR, msg);
    }
    
    /**
     *	 显示警告状态
     * */
    public static void showWarning(Context context,String msg){
    	showCustomToast(context, TOAST_WARNING, msg);
    }
}
