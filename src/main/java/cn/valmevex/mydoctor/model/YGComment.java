package cn.valmevex.mydoctor.model;

import java.util.Date;

import cn.valmevex.mydoctor.framework.Entity;

/** A patient's rating and comment on a doctor or a hospital. */
public class YGComment extends Entity {

    /** 1 to 5. */
    public int star;

    public String content;

    public String nickName;

    public Date createdAt;
}
