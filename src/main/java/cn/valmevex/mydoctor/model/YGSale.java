package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** A special offer of a hospital, shown as a coloured tag. */
public class YGSale extends Entity {

    public String name;

    public String title;

    public String desc;

    /** Tag colour, e.g. "#FF6600". */
    public String colorHEX;
}
