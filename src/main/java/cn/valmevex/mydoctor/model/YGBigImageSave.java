package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** An image shown full size and saved, remembered by its url. */
public class YGBigImageSave extends Entity {

    public String url;
}
