package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** A sign-in account bound to a user; provider is a PlatformTypeEnum value. */
public class YGPassport extends Entity {

    public String provider;
}
