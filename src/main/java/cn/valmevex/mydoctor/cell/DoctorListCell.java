/*
 * Binds one doctor to a row and starts the doctor's detail on a tap. The hospital id set by the
 * list is passed along with the doctor's id. The avatar falls back to a gender icon when no
 * picture URL is given.
 */
package cn.valmevex.mydoctor.cell;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.DoctorDetailActivity;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.model.YGDoctor;

/**
 * A doctor row: avatar, name, title, years, speciality, rating and strengths. A tap opens the
 * doctor, with the hospital the list was opened for.
 */
public class DoctorListCell extends ListViewCell<YGDoctor> {

    /**
     * Protected so subclasses can reach it.
     */
    protected final Context context;
    /**
     * May stay null if setHospitalID is never called; it is then sent as a null extra.
     */
    private String hospitalID;
    /**
     * The doctor last bound, which onItemClick opens.
     */
    private YGDoctor doctor;

    public DoctorListCell(Context context) {
        this.context = context;
    }

    public void setHospitalID(String hospitalID) {
        this.hospitalID = hospitalID;
    }

    @Override
    public void setup(Entity item, View view, int position) {
        doctor = (YGDoctor) item;
        ImageView avatar = (ImageView) view.findViewById(R.id.iv_avatar);
        // An empty URL and the literal string "null" both count as no picture. gender true picks
        // the female icon and false the male icon.
        if (TextUtils.isEmpty(doctor.avatar) || "null".equals(doctor.avatar)) {
            avatar.setImageResource(doctor.gender ? R.drawable.icon_female_avatar : R.drawable.icon_male_avatar);
        } else {
            // The placeholder goes in first so a reused row does not show the previous doctor's
            // picture while the new one loads.
            avatar.setImageResource(R.drawable.default_avatar_loading);
            ImageLoader.INSTANCE.load(doctor.avatar, avatar);
        }
        ((TextView) view.findViewById(R.id.tv_name)).setText(doctor.name);
        ((TextView) view.findViewById(R.id.tv_title)).setText(doctor.title);
        ((TextView) view.findViewById(R.id.tv_career)).setText(doctor.getCareerDisplay(context));
        ((TextView) view.findViewById(R.id.tv_professional)).setText(doctor.getProfessionals());
        ((RatingBar) view.findViewById(R.id.ratingBar)).setRating(doctor.star);
        ((TextView) view.findViewById(R.id.tv_score)).setText(doctor.getCommentScore(context));
        ((TextView) view.findViewById(R.id.tv_starcount)).setText(doctor.getStarCountStr(context));
        ((TextView) view.findViewById(R.id.tv_special)).setText(doctor.special);
    }

    @Override
    public void onItemClick() {
        Intent intent = new Intent(context, DoctorDetailActivity.class);
        // The detail screen gets the ids only and loads the doctor itself.
        intent.putExtra("id", doctor.id);
        intent.putExtra("hospitalID", hospitalID);
        context.startActivity(intent);
    }
}
