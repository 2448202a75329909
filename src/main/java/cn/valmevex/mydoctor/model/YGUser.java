package cn.valmevex.mydoctor.model;

import java.util.Date;
import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

public class YGUser extends Entity {

    /** Sent as "Authorization: Bearer <token>". */
    public String token;

    public String nickName;

    public String avatar;

    /** true: female; null: not set. */
    public Boolean gender;

    public Date birthday;

    public String phoneNumber;

    public YGHuanxin huanxin;

    public List<YGPassport> passports;
}
