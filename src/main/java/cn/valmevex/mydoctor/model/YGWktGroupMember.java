package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

public class YGWktGroupMember extends Entity {

    public enum Role {
        ADMIN, MEMBER
    }

    public String userId;

    /** A Role value. */
    public String role;

    public String nickName;

    public String avatar;

    public String hxId;

    /** Index letter for the alphabetic list. */
    public String firstLetter;

    /** Selected in a list. */
    public boolean isChecked;

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
