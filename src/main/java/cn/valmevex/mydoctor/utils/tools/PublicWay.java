package cn.valmevex.mydoctor.utils.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The album screens that are open. */
public class PublicWay {
    public static List<Activity> activityList = new ArrayList<Activity>();
}
