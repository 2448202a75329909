package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** Links a master (e.g. an insurance item) to a slave (e.g. a hospital id). */
public class YGRelation extends Entity {

    public String master;

    public String slave;
}
