/*
 * Doctor entity: profile, rating figures, speciality and comments, plus helpers that format these
 * values into text through string resources. Each helper reads only this object's fields and the
 * context's strings.
 */
package cn.valmevex.mydoctor.model;

import android.content.Context;

import java.util.List;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.Entity;

public class YGDoctor extends Entity {

    public String name;

    public String avatar;

    /** true: female. */
    public boolean gender;

    public String title;

    public String special;

    public String desc;

    /** Years in practice. */
    public int career;

    /** Average rating, 0 to 5. */
    public float star;

    /** Number of ratings. */
    public int starCount;

    /** Share of good comments in percent. */
    public float goodCommentsRate;

    public String hospitalID;

    public YGProfessional professional;

    public List<YGComment> comments;

    /**
     * A career of 0 or less gives an empty string, so the field can stay blank.
     */
    public String getCareerDisplay(Context context) {
        return career > 0 ? context.getString(R.string.model_career, career) : "";
    }

    public String getCommentScore(Context context) {
        return context.getString(R.string.model_comment_score, star);
    }

    public String getStarCountStr(Context context) {
        return context.getString(R.string.model_star_count, starCount);
    }

    /**
     * Same count as getStarCountStr, but formatted with the comment-count resource.
     */
    public String getStarCount(Context context) {
        return context.getString(R.string.model_comment_count, starCount);
    }

    public String getGoodCommentsRate(Context context) {
        // The rate is rounded to a whole number before formatting, e.g. 96.6 becomes 97.
        return context.getString(R.string.model_good_comments_rate, Math.round(goodCommentsRate));
    }

    public String getProfessionals() {
        // Gives an empty string when the speciality or its name is missing, never null.
        return professional == null || professional.name == null ? "" : professional.name;
    }
}
