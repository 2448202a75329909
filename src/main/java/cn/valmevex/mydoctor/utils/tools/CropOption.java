package cn.valmevex.mydoctor.utils.tools;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/** An app that can crop the picked picture. */
public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
