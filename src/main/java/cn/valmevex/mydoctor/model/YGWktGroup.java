package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** The chat group of a weclass; hxId is its Easemob group id. */
public class YGWktGroup extends Entity {

    public String name;

    public String hxId;

    public String noticeTitle;

    public String noticeContent;
}
