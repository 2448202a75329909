/*
 * Keeps the signed-in user both in the application object and in shared preferences as JSON, and
 * wraps login, account creation and logout on the Easemob chat SDK. The application reference is
 * fetched lazily by check before each preference access. loginHX and registerHX first check
 * connectivity and fail at once with code -1001 when offline. Otherwise they hand the SDK's
 * results to the caller's listener on the main thread. registerHX creates the account on a worker
 * thread and then chains into loginHX, and when account creation fails it also reports to the
 * backend's /user/hx endpoint.
 */
package cn.valmevex.mydoctor.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.framework.Result;
import cn.valmevex.mydoctor.model.YGUser;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;

public class UserUtils {
    /**
     * Filled lazily by check rather than at class load, which is why every preference method calls
     * check first.
     */
    private static ValmevexApplication valmevexApplication;

    public static void saveUser(YGUser ygUser){
        check();
        // A null user is ignored and leaves the stored user unchanged; only cleanUser clears it.
        if(ygUser != null) {
            valmevexApplication.setYgUser(ygUser);
            PrefUtils.saveStringPreferences(valmevexApplication, "yg_config", "key_user_json", JSON.toJSONWithTime(ygUser));
        }
    }

    public static void cleanUser(){
        check();
        valmevexApplication.setYgUser(null);
        // Clearing writes an empty string instead of removing the key, so getYGUserJson returns ""
        // both after a logout and when nothing was ever saved.
        PrefUtils.saveStringPreferences(valmevexApplication, "yg_config", "key_user_json", "");
    }

    public static String getYGUserJson(){
        check();
        return PrefUtils.getStringPreference(valmevexApplication, "yg_config", "key_user_json", "");
    }

    private static void check(){
        if(valmevexApplication == null){
            valmevexApplication = ValmevexApplication.getApplication();
        }
    }

    //=================================环信登陆注册管理====================================================================

    /**
     * 环信登陆
     * */
    public static void loginHX(final Context context,final String downLoadPho,String downLoadPwd,final HXLoginListener hxLoginListener){
        // When offline, the listener gets -1001 with an empty message synchronously on the calling
        // thread, and the SDK is never reached.
        if(HttpRequestUtils.CheckNetWorkWithOutToast()){
            String currentUsername = downLoadPho;
            String currentPassword = downLoadPwd;
            EMChatManager.getInstance().login(currentUsername, currentPassword, new EMCallBack() {//回调
                @Override
                public void onSuccess() {
                    // Both outcomes are reposted to the main looper, so the listener runs on the
                    // main thread whichever thread the SDK calls back on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (hxLoginListener!=null) {
                                hxLoginListener.onSuccess();
                            }
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onError(final int code, final String message) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (hxLoginListener!=null) {
                                // The SDK's message is replaced with a fixed login-failed text,
                                // and only the error code is passed through.
                                hxLoginListener.onFail(code,"登录失败");
                            }
                        }
                    });
                }
            });
        }else{
            if (hxLoginListener!=null) {
                hxLoginListener.onFail(-1001,"");
            }
        }
    }
    /**
     * 环信注册
     * */
    public static void registerHX(final Context context,final String downLoadPho,final String downLoadPwd,final HXRegisterListener hxRegisterListener) {
        if(HttpRequestUtils.CheckNetWorkWithOutToast()){
            // Account creation runs on its own thread, and an SDK failure surfaces as
            // EaseMobException in the catch below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 调用sdk注册方法
                        EMChatManager.getInstance().createAccountOnServer(downLoadPho, downLoadPwd);
                        // Registration counts as successful only if the follow-up login succeeds.
                        // loginHX already delivers its results on the main thread, so they are
                        // forwarded directly, and a failed login here does not trigger
                        // bindFailedHX.
                        loginHX(context, downLoadPho, downLoadPwd, new HXLoginListener() {
                            @Override
                            public void onSuccess() {
                                if(hxRegisterListener != null)
                                    hxRegisterListener.onSuccess();
                            }

                            @Override
                            public void onFail(int errorcode, String msg) {
                                if(hxRegisterListener != null)
                                    hxRegisterListener.onFail(errorcode, msg);
                            }
                        });
                    }catch (EaseMobException e) {
                        //注册失败
                        final int errorCode=e.getErrorCode();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                if(hxRegisterListener != null)
                                    hxRegisterListener.onFail(errorCode, "注册失败");
                            }
                        });
                        // The backend is notified only after the listener's failure callback has
                        // been posted to the main thread.
                        bindFailedHX();
                   }
                }
            }).start();
        }else{
            // Offline registration fails synchronously on the caller's thread with -1001 and an
            // empty message, the same convention loginHX uses.
            if(hxRegisterListener != null)
                hxRegisterListener.onFail(-1001, "");
        }
    }

    /**
     * 环信登出, 等待登出完成
     */
    public static void logoutHX() {
        EMChatManager.getInstance().logout();
    }

    /**
     * 绑定环信失败，通知后台
     */
    private static void bindFailedHX(){
        // The request carries an empty parameter set, and its result handler does nothing, so
        // callers never learn whether the report reached the backend.
        HTTPRequestParams params = new HTTPRequestParams();
        new POSTRequest("/user/hx", params, params.getQueryObject(), new HTTPResponseListener() {
            @Override
            public void onRecvResult(Result result) {

            }
        });
    }
    //=================================接口定义==========================================================================
    public interface HXLoginListener{
        /**
         * Called on the main thread for SDK results, but on the caller's own thread in the offline
         * -1001 case.
         */
        public void onSuccess();
        public void onFail(int errorcode,String msg);
    }

    public interface HXRegisterListener{
        public void onSuccess();
        public void onFail(int errorcode,String msg);
    }
}
