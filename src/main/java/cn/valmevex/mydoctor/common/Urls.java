/*
 * Holds the server base address, the share-page prefixes and the REST path fragments the app joins
 * onto them. setHost turns the environment flags into a scheme and a host segment. The static
 * block runs it once when the class loads, so it must be called again before a changed preference
 * takes effect. getMopHostUrl returns a stored request-address override, falling back to whatever
 * base setHost last built. The path constants are plain suffixes: several share one string, and
 * those holding ":id" or ending in "/" are not complete paths on their own.
 */
package cn.valmevex.mydoctor.common;

import android.text.TextUtils;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.utils.PrefUtils;

public class Urls {

    public static final boolean NEED_SHOW_CHANGE_HOST = true;
    /**
     * Not final: setHost overwrites both flags, and the fields derived from them below only follow
     * when setHost recomputes them too.
     */
    public static boolean IS_PRODUCTION_ENVIRONMENT = false;
    public static boolean IS_TEST_ENVIRONMENT = false;
    public static final String UPDATE_APP = "";
    public static String HTTP_SCHEME = "http";
    public static String HTTPS_SCHEME = "https";
    /**
     * These initial values are computed with both flags false, so until the static block runs
     * SCHEME is http and HOST is the ".dev" segment; setHost then replaces them.
     */
    public static String SCHEME = IS_PRODUCTION_ENVIRONMENT ? HTTPS_SCHEME : HTTP_SCHEME;
    public static String DEV_HOST = ".dev";
    public static String TEST_HOST = ".test";
    public static String DEBUG_HOST = IS_TEST_ENVIRONMENT ? TEST_HOST : DEV_HOST;
    public static String HOST = IS_PRODUCTION_ENVIRONMENT ? "" : DEBUG_HOST;
    /**
     * Built by concatenation: production gives the https scheme, "://api", an empty HOST and then
     * the domain, while dev inserts ".dev" right after "api".
     */
    public static String BASE_HYR_MOBILE_URL = SCHEME + "://api" + HOST + ".clinic-app.example";
    public static final String METHOD_USER_INFO = "/user";

    //域名设置
    public static final String getMopHostUrl() {
        // Reads key_app_requesturl from the yg_config preferences; the default argument is read at
        // call time, so with no stored value the result is the base last computed by setHost, not
        // the one from class load.
        return PrefUtils.getStringPreference(
                ValmevexApplication.getApplication().getApplicationContext(), "yg_config",
                "key_app_requesturl", BASE_HYR_MOBILE_URL);
    }

    /**
     * Uses HTTP_SCHEME rather than SCHEME, so share links stay on http even in production; only
     * the host segment varies with the environment.
     */
    public static String METHOD_SHARE_DOCTOR = HTTP_SCHEME + "://m" + HOST + ".clinic-app.example/doctor/";
    public static String METHOD_SHARE_HOSPITAL = HTTP_SCHEME + "://m" + HOST + ".clinic-app.example/hospital/";

    public static void setHost() {
        // Lowercased before comparing, though the equalsIgnoreCase checks below would accept mixed
        // case anyway.
        String host = PrefUtils.getStringPreference(ValmevexApplication.getApplication(), "yg_config",
                "api_host_key", "").toLowerCase();
        // No stored value means production: https and an empty host segment.
        if (TextUtils.isEmpty(host)) {
            IS_PRODUCTION_ENVIRONMENT = true;
            IS_TEST_ENVIRONMENT = false;
        } else if (host.equalsIgnoreCase("dev")) {
            IS_PRODUCTION_ENVIRONMENT = false;
            IS_TEST_ENVIRONMENT = false;
        } else if (host.equalsIgnoreCase("test")) {
            IS_PRODUCTION_ENVIRONMENT = false;
            IS_TEST_ENVIRONMENT = true;
        } else {
            IS_PRODUCTION_ENVIRONMENT = true;
            IS_TEST_ENVIRONMENT = false;
        }
        // These must run after the branch, since they read the flags just set, and before the
        // concatenations, which read HOST; for "test" this yields http, DEBUG_HOST ".test" and
        // HOST ".test", so the base becomes http, "://api", ".test", then the domain.
        SCHEME = IS_PRODUCTION_ENVIRONMENT ? HTTPS_SCHEME : HTTP_SCHEME;
        DEBUG_HOST = IS_TEST_ENVIRONMENT ? TEST_HOST : DEV_HOST;
        HOST = IS_PRODUCTION_ENVIRONMENT ? "" : DEBUG_HOST;
        BASE_HYR_MOBILE_URL = SCHEME + "://api" + HOST + ".clinic-app.example";
        METHOD_SHARE_HOSPITAL = HTTP_SCHEME + "://m" + HOST + ".clinic-app.example/hospital/";
        METHOD_SHARE_DOCTOR = HTTP_SCHEME + "://m" + HOST + ".clinic-app.example/doctor/";
    }

    static {
        // Static initialisers run in textual order, so this sees the initial values above; it
        // reads preferences through the application object, so Urls must not be first touched
        // before that application exists.
        setHost();
    }

    //登录相关
    public static final String METHOD_COMPLETE_LOGIN = "/auth/local/signin"; //登录
    public static final String METHOD_COMPLETE_BIND = "/auth/local/connect"; //绑定手机号
    public static final String METHOD_COMPLETE_UNBIND = "/auth/local/disconnect";//解绑手机号
    public static final String METHOD_COMPLET_REGISTER = "/auth/local/signup"; //注册
    public static final String METHOD_REPEAT_PHONE = "/auth/local/existed"; //注册时判重号码
    public static final String METHOD_RESET_PWD = "/auth/local/resetPassword"; //忘记密码 重置密码
    public static final String METHOD_CHANGE_PWD = "/auth/local/changePassword"; //登录后修改密码
    public static final String METHOD_SEND_SMS = "/auth/local/sendSMSVerifyCode"; // 发送验证码

    //首页相关
    public static final String METHOD_GET_DEPARTMENT = "/schedules/static"; //获取科室列表
    public static final String METHOD_DOCTOR_LIST = "/doctors"; //获取好大夫列表
    public static final String METHOD_GET_BODY_PART = "/bodyParts"; //获取部位
    public static final String METHOD_GET_PROFESSIONAL = "/professionals"; //获取职称
    public static final String METHOD_SCHEDULE = "/schedule";   //获取可预约列表数据
    public static final String METHOD_SEARCH_SUGGEST = "/search/suggest"; //获取自动提示
    public static final String METHOD_GET_HOT_SEARCH = "/search/hot"; //获取热词
    public static final String METHOD_SCHEDULE_LIST = "/schedules"; //获取整个schedule列表
    public static final String METHOD_GET_SHOPCATEGORY = "/shopCategories"; //获取积分兑换类别
    public static final String METHOD_GET_CURRENT_CITY = "/cities/current"; //获取当前城市
    public static final String METHOD_GET_CITIES = "/cities"; //获取城市列表

    //问诊相关
    public static final String METHOD_MAKE_APPOINTMENT = "/appointments"; // 预约
    /**
     * Same path as METHOD_MAKE_APPOINTMENT; editing one leaves the other unchanged.
     */
    public static final String METHOD_GET_MY_APPOINT = "/appointments"; //我的预约底页的预约单接口
    /**
     * Holds a literal ":id" segment, so the string is not a usable path until that segment is
     * replaced.
     */
    public static final String METHOD_UPDATE_APPOINTMENT = "/appointments/:id";//更新预约状态
    public static final String METHOD_GET_MESSAGE_LIST = "/messages"; //消息列表
    /**
     * Ends with "/" so an identifier can be appended directly; METHOD_GET_MESSAGE_LIST is the same
     * path without the slash.
     */
    public static final String METHOD_GET_MESSAGE = "/messages/"; //消息详情
    public static final String METHOD_READ_MESSAGE = "/messages/:id"; //更新消息状态
    public static final String METHOD_NEW_MESSAGE_COUNT = "/messages/count"; //未读消息数
    public static final String METHOD_WKT = "/wkt"; //问工头接口
    public static final String METHOD_WKT_CATEGORY = "/wkt/category";
    public static final String METHOD_WKT_HISTORY = "/wkt/history"; //我的问工头历史记录
    public static final String METHOD_GET_SCHEDULES_SUMMARY = "/schedules/summary"; //获得某个schedules的一周安排
    public static final String METHOD_WKT_GROUP = "/wkt/group"; //群组问诊列表接口
    public static final String METHOD_WE_GROUP_DETAIL = "/wkt/group/:id"; //群组问诊详情
    public static final String METHOD_WE_GROUP_DETAIL_WITH_HX = "/wkt/group/hx/:id"; //群组问诊详情
    public static final String METHOD_WKT_COMING = "/wkt/coming"; //获取当前正在问诊的信息
    public static final String METHOD_GET_DETAIL = "/wkt/:id";
    public static final String METHOD_GET_ASK_TYPE = "/static";
    public static final String METHOD_GET_MY_MEDICALRECORDS = "/medicalRecords"; //我的病历
    public static final String METHOD_GET_HISTORY = "/wkt/history/:id";
    public static final String METHOD_GET_SEARCH = "/search";
    public static final String METHOD_WKT_GROUP_BLACK_LIST = "/wkt/group/:id/blacklist";
    public static final String METHOD_WKT_GROUP_CHAT_MEMBERS = "/wkt/group/:id/members";

    //图片上传
    public static final String METHOD_UPLOAD_IMAGE = "/upload/request"; //图片上传申请
    public static final String METHOD_UPLOAD_IMAGE_CASE = "/medicalRecords"; //上传病例到我的病历

    //医院
    public static final String METHOD_GET_HOSPITAL = "/hospitals/"; //获取医院信息
    /**
     * Identical to METHOD_GET_HOSPITAL; both are only a prefix, and whatever is appended decides
     * the request.
     */
    public static final String METHOD_GET_HOSPITAL_COMMENT = "/hospitals/";//获取医院评论

    //我的保险
    public static final String METHOD_GET_INSURANCE_ITEM_HOSPITALS = "/insuranceItemHospitals";//保险信息
    public static final String METHOD_GET_QUESTION = "/faq";//常见问题
    public static final String METHOD_GET_COMPANY = "/insurance/company";//保险公司
    public static final String METHOD_GET_INSURE_PLANS = "/insurance/plan";
    public static final String METHOD_GET_INSURE_PLAN = "/insurance/plan/:id";
    public static final String METHOD_GET_MEDICAL_RECORD = "/medicalRecords";//病历
    public static final String METHOD_POST_BIND_HX = "/user/hx";//绑定环信
    public static final String METHOD_GET_INSURANCE_PLAN_HOSPITALS = "/insurancePlanHospitals";//保险公司
    /**
     * Same string as METHOD_GET_INSURANCE_ITEM_HOSPITALS.
     */
    public static final String METHOD_POST_INSURANCE_ITEM_HOSPITALS = "/insuranceItemHospitals";//添加保险公司信息
    public static final String METHOD_INSURANCE_ITEM_HOSPITALS = "/insuranceItemHospitals/:id";//删除保险公司信息
    public static final String METHOD_INSURANCE_ATTRIBUTES = "/insuranceAttributes/:id";//获取保险属性
    public static final String METHOD_UPDATE_INSURANCE_ATTRIBUTES = "/insuranceAttributes";//提交保险信息
    public static final String METHOD_GET_INSURANCE_PLANS = "/insurancePlans";//公司信息
    public static final String METHOD_GET_INSURANCE_PLAN = "/insurancePlans/:id";//公司销售信息
    public static final String METHOD_GET_MYINSURANCE = "/insuranceItems";//我的保险
    public static final String METHOD_DELETE_MYINSURANCE = "/insuranceItems/";//删除我的保险
    public static final String METHOD_INSURANCE_ITEM = "/insuranceItems/:id";//获取我的保险
    public static final String METHOD_GET_ADS = "/ads";// 首页广告
    public static final String METHOD_GET_REDEEMS = "/redeems";// 积分列表
    public static final String METHOD_GET_SALE = "/shops";//保险销售点
    public static final String METHOD_VALMEVEX_CARD = "/card";

    //录音提交
    public static final String METHOD_POST_AUDIO_ERROR_FEEDBACKS = "/feedbacks";//录音错误反馈
    //跟医生评论
    public static final String METHOD_GET_DOCTOR_COMMENT = "/doctors/";//获取医生评论
    public static final String METHOD_COMMENT = "/comments";//发表评论
    public static final String METHOD_COMMENT_DISLIKE = "/comments/:id/dislike";//取消点赞
    public static final String METHOD_COMMENT_LIKE = "/comments/:id/like";//点赞
    public static final String METHOD_FAVORITE = "/favorites";//添加收藏
    /**
     * Same path as METHOD_FAVORITE; the constant alone does not tell adding from deleting.
     */
    public static final String METHOD_DELETE_FAVORITE = "/favorites";//删除收藏
    public static final String METHOD_FIND_MEDICAL_RECORD = "/user/medicalRecord";//检查是否存在病历
    public static final String METHOD_CREATE_MEDICAL_RECORD = "/user/medicalRecord";//创建病历
    public static final String METHOD_UPDATE_MEDICAL_RECORD = "/user/medicalRecord/:id";//更新病历
    public static final String METHOD_UPDATE_MEDICAL_RECORED = "/medicalRecords/:id";//修改医疗信息
    /**
     * Same path as METHOD_FIND_MEDICAL_RECORD and METHOD_CREATE_MEDICAL_RECORD.
     */
    public static final String METHOD_DELETE_ALL_MEDICAL_RECORD = "/user/medicalRecord";//删除所有检查信息
    /**
     * Same path as METHOD_GET_MY_MEDICALRECORDS, METHOD_UPLOAD_IMAGE_CASE and
     * METHOD_GET_MEDICAL_RECORD.
     */
    public static final String METHOD_REMOVE_ALL_MEDICAL_RECORD = "/medicalRecords";//清空所有医疗信息
    public static final String METHOD_FIND_SERVER_MEDICAL_RECORD_COUNT = "/user/medicalRecord/count";//获取服务器检查信息个数

    //调用过的获取图片空间接口
    public static final String METHOD_GET_IMAGES = "/ads";
}
