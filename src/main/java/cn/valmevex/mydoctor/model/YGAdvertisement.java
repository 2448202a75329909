package cn.valmevex.mydoctor.model;

import android.graphics.Bitmap;

import cn.valmevex.mydoctor.framework.Entity;

/** An ad banner; position says on which screen it shows, rank orders it there. */
public class YGAdvertisement extends Entity {

    public int position;

    public int rank;

    public String banner;

    /** Where the banner image was saved on the SD card, if it was downloaded. */
    public String picSdPath;

    public String link;

    public String linkTitle;

    public String linkDesc;

    public String imgLink;

    public transient Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
