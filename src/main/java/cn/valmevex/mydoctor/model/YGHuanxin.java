package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** A user's chat (Easemob) account. */
public class YGHuanxin extends Entity {

    public String username;

    public String password;
}
