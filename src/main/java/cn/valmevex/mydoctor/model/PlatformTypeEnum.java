package cn.valmevex.mydoctor.model;

/** The sign-in providers; the value is the passport's provider name on the server. */
public enum PlatformTypeEnum {
    Wechat("wechat"), QQ("qq"), Weibo("weibo"), Local("local");

    private final String value;

    PlatformTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
