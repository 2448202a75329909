package cn.valmevex.mydoctor.model;

import java.util.Date;

import cn.valmevex.mydoctor.framework.Entity;

/** A patient's comment on a doctor or a hospital (the fields posted to /comments). */
public class YGComment extends Entity {

    public int doctorStar;

    public String doctorDesc;

    public int hospitalStar;

    public String hospitalDesc;

    public YGUser user;

    public Date createdAt;
}
