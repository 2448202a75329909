/*
 * Builds a home screen list with a fixed layout. Row 0 is the hot hospitals title bar, row 1 is a
 * flow of hospital tags, row 2 is the hot doctors title bar, and every row from 3 on is one
 * doctor. getItemViewType maps positions to three view types. getView inflates or reuses the
 * matching holder, stores it in a shared field, and then fills it. For doctor rows that fill is
 * initDoctors, which relies on mHotDoctor having just been set for the same row. setDoctors and
 * setHotHospitals replace the data, and updateDoctor swaps one doctor in place. Clicks on title
 * bars, tags and doctor rows each start an activity for result with D.REQUEST_CODE_HOME.
 */
package cn.valmevex.mydoctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.ConstantsValue;
import cn.valmevex.mydoctor.D;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.DoctorDetailActivity;
import cn.valmevex.mydoctor.activity.DoctorListActivity;
import cn.valmevex.mydoctor.activity.HospitalDetailActivity;
import cn.valmevex.mydoctor.activity.SearchHospitalActivity;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.model.YGAdvertisement;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.view.widget.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeAdapter extends BaseAdapter {

	/**
	 * VALUE_HOT_HOSPITAL and VALUE_HOT_DOCTOR add up to the three leading non-doctor rows, and
	 * getCount and the doctor index calculation both rely on that sum.
	 */
	private final static int VALUE_HOT_HOSPITAL = 1;
	private final static int VALUE_HOT_DOCTOR = 2;
	private static int VALUE_SECTION_BAR = 0;

	private Context mContext;
	private LayoutInflater inflater;

	private List<YGHospital> hospitals;
	private List<YGDoctor> doctors;
	/**
	 * The holders below point at the most recently bound row of each type. They are shared state
	 * that getView sets right before initDoctors or setHotHospitals read them.
	 */
	private ViewHolderSectionBar mSection;
	private ViewHolderHotHospital mHotHostipal;
	private ViewHolderDoctor mHotDoctor;
	/**
	 * View type of the row currently being bound in getView.
	 */
	private int type;

	private HashMap<String, String> map = new HashMap<String, String>();

	private String hotHospitals;
	private String hotDoctors;

	public HomeAdapter(Context mContext, FragmentManager manager,
			List<YGAdvertisement> advertisements, List<YGHospital> hosiptals,
			List<YGDoctor> doctors) {
		super();
		this.mContext = mContext;
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This constructor keeps the caller's lists themselves rather than copies.
		this.hospitals = hosiptals;
		this.doctors = doctors;
	}

	public HomeAdapter(Context mContext, FragmentManager manager) {
		super();
		this.mContext = mContext;
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.doctors = new ArrayList<YGDoctor>();
		this.hospitals = new ArrayList<YGHospital>();

		// The title strings are read from resources here and reused for the title rows and the
		// doctor list intent extra.
		hotHospitals = mContext.getResources().getString(
				R.string.hot_department_title);
		hotDoctors = mContext.getResources().getString(
				R.string.hot_doctor_title);
	}

	/**
	 * Fills the doctor holder last assigned by getView for the given list position. Position 3
	 * maps to doctors[0] because 3 - 2 - 1 = 0, and it returns early when there are no doctors.
	 */
	private void initDoctors(int position) {
		if (doctors == null || doctors.size() == 0) {
			return;
		}

		YGDoctor doctor;

		if (doctors.size() > 0) {
			// Blanks every field first so that a recycled row never keeps text or a rating from
			// the doctor it showed before.
			ViewHolderDoctor.getTvCareer(mHotDoctor).setText("");
			ViewHolderDoctor.getTvStarCount(mHotDoctor).setText("");
			ViewHolderDoctor.getTvSpecial(mHotDoctor).setText("");
			ViewHolderDoctor.getTvName(mHotDoctor).setText("");
			ViewHolderDoctor.getTvTitle(mHotDoctor).setText("");
			ViewHolderDoctor.getTvProfessional(mHotDoctor).setText("");
			ViewHolderDoctor.getRatingBar(mHotDoctor).setRating(0.0f);
		}
		doctor = doctors.get(position - VALUE_HOT_DOCTOR - VALUE_HOT_HOSPITAL);
		ViewHolderDoctor.getTvName(mHotDoctor).setText(doctor.name);
		ViewHolderDoctor.getTvCareer(mHotDoctor).setText(
				doctor.getCareerDisplay(mContext));


        if(doctor.professional!=null){
		    ViewHolderDoctor.getTvProfessional(mHotDoctor).setText(doctor.professional.name);
        } else {
            ViewHolderDoctor.getTvProfessional(mHotDoctor).setText("");
        }
		
		if (TextUtils.isEmpty(doctor.title)
				|| "null".equals(doctor.title)) {
			ViewHolderDoctor.getTvTitle(mHotDoctor).setText("");
		} else {
			ViewHolderDoctor.getTvTitle(mHotDoctor).setText(doctor.title);
		}

		// The star count line is hidden when the count is zero or less, and otherwise the count is
		// formatted into the text_count_starts string.
		if (doctor.starCount > 0) {
			ViewHolderDoctor.getTvStarCount(mHotDoctor).setText(
					String.format(mContext.getResources().getString(
							R.string.text_count_starts, doctor.starCount)));
			ViewHolderDoctor.getTvStarCount(mHotDoctor).setVisibility(
					View.VISIBLE);
		} else {
			ViewHolderDoctor.getTvStarCount(mHotDoctor).setVisibility(
					View.GONE);
		}

		// Without a positive score the score text is hidden and the rating bar is reset to 0, so a
		// recycled row never shows an old rating.
		if (doctor.star > 0.0f) {
			ViewHolderDoctor.getTvScore(mHotDoctor).setText(
					doctor.getCommentScore(mContext));
			ViewHolderDoctor.getTvScore(mHotDoctor).setVisibility(
					View.VISIBLE);
			ViewHolderDoctor.getRatingBar(mHotDoctor).setRating(
					doctor.star);
		} else {
			ViewHolderDoctor.getTvScore(mHotDoctor).setVisibility(
					View.GONE);
			ViewHolderDoctor.getRatingBar(mHotDoctor).setRating(0.0f);
		}

		if (TextUtils.isEmpty(doctor.special)
				|| "null".equals(doctor.special)) {
			ViewHolderDoctor.getTvSpecial(mHotDoctor).setText("");
		} else {
			ViewHolderDoctor.getTvSpecial(mHotDoctor).setText(doctor.special);
		}

		// The loading placeholder is set first so that the row does not show the previous doctor's
		// picture while the new image loads.
		ViewHolderDoctor.getIvAvatar(mHotDoctor).setImageResource(
				R.drawable.default_avatar_loading);

		if (doctor.avatar == null || TextUtils.isEmpty(doctor.avatar)
				|| "null".equals(doctor.avatar)) {

			// With no avatar URL, gender true picks the female icon and false picks the male one.
			if (doctor.gender) {
				ViewHolderDoctor.getIvAvatar(mHotDoctor).setImageResource(
						R.drawable.icon_female_avatar);
			} else {
				ViewHolderDoctor.getIvAvatar(mHotDoctor).setImageResource(
						R.drawable.icon_male_avatar);
			}
		} else {
			ImageLoader.INSTANCE.load(doctor.avatar,
					ViewHolderDoctor.getIvAvatar(mHotDoctor));
		}

		// A fresh listener is attached on every bind, so the click always opens the doctor
		// currently shown in the row.
		ViewHolderDoctor.getLlParent(mHotDoctor).setOnClickListener(
				new DoctorClickListener(doctor));
	}

	@Override
	public int getCount() {

		// Always three fixed rows plus one per doctor. For example, 5 doctors give 8 rows, and a
		// null list gives 3.
		return doctors == null || doctors.size() < 0 ? VALUE_HOT_HOSPITAL
				+ VALUE_HOT_DOCTOR
				: doctors.size() + VALUE_HOT_HOSPITAL + VALUE_HOT_DOCTOR;
	}

	@Override
	public Object getItem(int position) {
		Object mObject = null;
		switch (position) {
		case 0:
			// Position 0 returns the hospital title string, position 1 the number of hospitals,
			// position 2 the doctor title string, and position 3 the first doctor.
			mObject = (Object) hotHospitals;
			break;
		case 1:
			if (hospitals != null) {
				mObject = (Object) hospitals.size();
			}
			break;
		case 2:
			mObject = (Object) hotDoctors;
			break;
		case 3:
			if (doctors != null) {
				mObject = (Object) doctors.get(position - VALUE_HOT_DOCTOR - VALUE_HOT_HOSPITAL);
			}
			break;
		}

		return mObject;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must stay equal to the number of distinct values returned by getItemViewType: 0 for
		// title bars, 1 for the hospital tags and 2 for doctors.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int value = 0;
		switch (position) {
		// Positions 0 and 2 share the title bar layout, so a bar recycled from one position can be
		// rebound for the other.
		case 0:
		case 2:
			value = 0;
			break;
		case 1:
			value = 1;
			break;
		default:
			value = 2;
			break;
		}

		return value;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		type = getItemViewType(position);

		if (convertView == null) {
			switch (type) {
			case 0:
				mSection = new ViewHolderSectionBar();
				convertView = inflater.inflate(R.layout.toptitle_container,
						null);
				ViewHolderSectionBar.setTvTitle(mSection, (TextView) convertView
						.findViewById(R.id.tv_title));
				ViewHolderSectionBar.setLlTitle(mSection, (LinearLayout) convertView
						.findViewById(R.id.ll_title));

				// The title and click target depend on the position, so they are set for new bars
				// here and again for recycled ones below.
				if (position == 0) {
					ViewHolderSectionBar.getTvTitle(mSection).setText(
							hotHospitals);
					ViewHolderSectionBar.getLlTitle(mSection)
							.setOnClickListener(
									new HospitalSectionClickListener());
				} else if (position == 2) {
					ViewHolderSectionBar.getTvTitle(mSection).setText(
							hotDoctors);
					ViewHolderSectionBar.getLlTitle(mSection)
							.setOnClickListener(
									new DoctorSectionClickListener());
				}

				convertView.setTag(mSection);
				break;

			case 1:
				mHotHostipal = new ViewHolderHotHospital();
				convertView = inflater.inflate(R.layout.hot_hospital_container,
						null);
				ViewHolderHotHospital.setFlowLayout(mHotHostipal, (FlowLayout) convertView
						.findViewById(R.id.flow_container));
				// Tags are built only when the row is first inflated. Later hospital changes reach
				// the row through setHotHospitals, which uses mHotHostipal.
				setHotTags(ViewHolderHotHospital.getFlowLayout(mHotHostipal));
				convertView.setTag(mHotHostipal);

				break;
			case 2:
				mHotDoctor = new ViewHolderDoctor();
				convertView = inflater.inflate(R.layout.doctor_item_widget,
						null);
				ViewHolderDoctor.setIvAvatar(mHotDoctor, (ImageView) convertView
						.findViewById(R.id.iv_avatar));
				ViewHolderDoctor.setTvName(mHotDoctor, (TextView) convertView.findViewById(R.id.tv_name));
				ViewHolderDoctor.setTvCareer(mHotDoctor, (TextView) convertView
						.findViewById(R.id.tv_career));
				ViewHolderDoctor.setTvTitle(mHotDoctor, (TextView) convertView.findViewById(R.id.tv_title));
				ViewHolderDoctor.setTvProfessional(mHotDoctor, (TextView) convertView
						.findViewById(R.id.tv_professional));
				ViewHolderDoctor.setRatingBar(mHotDoctor, (RatingBar) convertView
						.findViewById(R.id.ratingBar));
				ViewHolderDoctor.setTvScore(mHotDoctor, (TextView) convertView.findViewById(R.id.tv_score));
				ViewHolderDoctor.setTvStarCount(mHotDoctor, (TextView) convertView
						.findViewById(R.id.tv_starcount));
				ViewHolderDoctor.setTvSpecial(mHotDoctor, (TextView) convertView
						.findViewById(R.id.tv_special));
				ViewHolderDoctor.setLlParent(mHotDoctor, (LinearLayout) convertView
						.findViewById(R.id.ll_parent));
				ViewHolderDoctor.setRlExtra(mHotDoctor,
						(RelativeLayout) convertView.findViewById(R.id.rl_extra));
			    // The extra section of the doctor layout is always hidden on this screen.
			    ViewHolderDoctor.getRlExtra(mHotDoctor).setVisibility(View.GONE);
				initDoctors(position);

				convertView.setTag(mHotDoctor);
				break;
			}
		} else {
			switch (type) {
			case 0:
				mSection = (ViewHolderSectionBar) convertView.getTag();
				if (position == 0) {
					ViewHolderSectionBar.getTvTitle(mSection).setText(
							hotHospitals);
					ViewHolderSectionBar.getLlTitle(mSection)
							.setOnClickListener(
									new HospitalSectionClickListener());
				} else if (position == 2) {
					ViewHolderSectionBar.getTvTitle(mSection).setText(
							hotDoctors);
					ViewHolderSectionBar.getLlTitle(mSection)
							.setOnClickListener(
									new DoctorSectionClickListener());
				}
				break;

			case 1:
				// A recycled tag row is not rebuilt here; its tags stay as they were last built.
				mHotHostipal = (ViewHolderHotHospital) convertView.getTag();
				break;

			case 2:
				mHotDoctor = (ViewHolderDoctor) convertView.getTag();
				// Recycled doctor rows are refilled for the new position after mHotDoctor points
				// at their holder.
				initDoctors(position);
				break;
			}
		}

		return convertView;
	}

	static class ViewHolderSectionBar {
		TextView tvTitle;
		LinearLayout llTitle;

		ViewHolderSectionBar() {
		}

		public static TextView getTvTitle(ViewHolderSectionBar v) {
			return v.tvTitle;
		}

		public static void setTvTitle(ViewHolderSectionBar v,
				TextView tvTitle) {
			v.tvTitle = tvTitle;
		}

		public static LinearLayout getLlTitle(ViewHolderSectionBar v) {
			return v.llTitle;
		}

		public static void setLlTitle(ViewHolderSectionBar v, LinearLayout llTitle) {
			v.llTitle = llTitle;
		}

	}

	static class ViewHolderHotHospital {
		FlowLayout flowLayout;

		public ViewHolderHotHospital() {
		}

		public static FlowLayout getFlowLayout(ViewHolderHotHospital v) {
			return v.flowLayout;
		}

		public static void setFlowLayout(ViewHolderHotHospital v, FlowLayout flowLayout) {
			v.flowLayout = flowLayout;
		}
	}

	static class ViewHolderDoctor {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvCareer;
		TextView tvTitle;
		TextView tvProfessional;
		RatingBar ratingBar;
		TextView tvScore;
		TextView tvStarCount;
		TextView tvSpecial;
		LinearLayout llParent;
		RelativeLayout rlExtra;

		public ViewHolderDoctor() {
		}

		public static ImageView getIvAvatar(ViewHolderDoctor v) {
			return v.ivAvatar;
		}

		public static void setIvAvatar(ViewHolderDoctor v, ImageView ivAvatar) {
			v.ivAvatar = ivAvatar;
		}

		public static TextView getTvName(ViewHolderDoctor v) {
			return v.tvName;
		}

		public static void setTvName(ViewHolderDoctor v, TextView tvName) {
			v.tvName = tvName;
		}

		public static TextView getTvCareer(ViewHolderDoctor v) {
			return v.tvCareer;
		}

		public static void setTvCareer(ViewHolderDoctor v, TextView tvCareer) {
			v.tvCareer = tvCareer;
		}

		public static TextView getTvTitle(ViewHolderDoctor v) {
			return v.tvTitle;
		}

		public static void setTvTitle(ViewHolderDoctor v, TextView tvTitle) {
			v.tvTitle = tvTitle;
		}

		public static TextView getTvProfessional(ViewHolderDoctor v) {
			return v.tvProfessional;
		}

		public static void setTvProfessional(ViewHolderDoctor v, TextView tvProfessional) {
			v.tvProfessional = tvProfessional;
		}

		public static RatingBar getRatingBar(ViewHolderDoctor v) {
			return v.ratingBar;
		}

		public static void setRatingBar(ViewHolderDoctor v, RatingBar ratingBar) {
			v.ratingBar = ratingBar;
		}

		public static TextView getTvScore(ViewHolderDoctor v) {
			return v.tvScore;
		}

		public static void setTvScore(ViewHolderDoctor v, TextView tvScore) {
			v.tvScore = tvScore;
		}

		public static TextView getTvStarCount(ViewHolderDoctor v) {
			return v.tvStarCount;
		}

		public static void setTvStarCount(ViewHolderDoctor v, TextView tvStarCount) {
			v.tvStarCount = tvStarCount;
		}

		public static TextView getTvSpecial(ViewHolderDoctor v) {
			return v.tvSpecial;
		}

		public static void setTvSpecial(ViewHolderDoctor v, TextView tvSpecial) {
			v.tvSpecial = tvSpecial;
		}

		public static LinearLayout getLlParent(ViewHolderDoctor v) {
			return v.llParent;
		}

		public static void setLlParent(ViewHolderDoctor v, LinearLayout llParent) {
			v.llParent = llParent;
		}

		public static RelativeLayout getRlExtra(ViewHolderDoctor v) {
			return v.rlExtra;
		}

		public static void setRlExtra(ViewHolderDoctor v, RelativeLayout rlExtra) {
			v.rlExtra = rlExtra;
		}
	}

	/**
	 * Replaces every tag in the flow with one clickable tag per hospital, labelled with its
	 * tinyName. A null hospital list leaves the flow empty.
	 */
	public void setHotTags(FlowLayout flowLayout) {
		flowLayout.removeAllViews();
		flowLayout.setHorizontalSpacing(15);
		if (hospitals != null) {
			TextView tv;
			final int size = hospitals.size();
			YGHospital hospital = null;

			for (int i = 0; i < size; i++) {
				hospital = hospitals.get(i);
				tv = (TextView) inflater.inflate(R.layout.tag_textview, null);
				// Each tag gets its own listener bound to that hospital, so a tap opens that
				// hospital's detail screen.
				tv.setOnClickListener(new HospitalTagClickListener(hospital, i));
				tv.setText(hospital.tinyName);
				flowLayout.addView(tv);
			}
		}
	}

	/**
	 * * 医馆点击区域事件
	 * 
	 */
	class HospitalSectionClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// The cast assumes the adapter was built with an Activity as its context, since the
			// screen is opened for a result.
			Activity aty = (Activity) mContext;

			Intent intent = new Intent(mContext, SearchHospitalActivity.class);
			aty.startActivityForResult(intent, D.REQUEST_CODE_HOME);

		}

	}

	class HospitalTagClickListener implements OnClickListener {
		@SuppressWarnings("unused")
		private int position;
		private YGHospital hospital;

		public HospitalTagClickListener(YGHospital bean, int position) {
			this.hospital = bean;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, HospitalDetailActivity.class);
			intent.putExtra(ConstantsValue.KEY_HOSPITAL, hospital);
			((Activity) mContext)
					.startActivityForResult(intent, D.REQUEST_CODE_HOME);
		}
	}

	/**
	 * * 医生点击区域事件
	 * 
	 */
	class DoctorSectionClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Activity aty = (Activity) mContext;

			Intent toDoctorListActivity = new Intent(mContext,
					DoctorListActivity.class);

			// Passes the hot doctors title along to the doctor list screen as D.KEY_DOCTOR_TITLE.
			toDoctorListActivity.putExtra(D.KEY_DOCTOR_TITLE,
					hotDoctors);
			aty.startActivityForResult(toDoctorListActivity,
					D.REQUEST_CODE_HOME);

		}

	}

	/**
	 * A non-empty list replaces the current doctors. A null or empty list clears them only when
	 * hasMore is false. So setDoctors(empty, true) keeps the 5 doctors already shown, while
	 * setDoctors(empty, false) leaves 3 rows.
	 */
	public void setDoctors(List<YGDoctor> doctors, boolean hasMore) {
		if (this.doctors == null) {
			this.doctors = new ArrayList<YGDoctor>();
		}

		// 在不需要追加模式的情况下,清除doctor缓存
		if (doctors != null && doctors.size() > 0) {

			// The adapter keeps its own list object and copies the entries into it, so later
			// changes to the caller's list do not reach the adapter.
			this.doctors.clear();
			this.doctors.addAll(doctors);
		} else {
			if (!hasMore) {
				this.doctors.clear();
			}
		}

		// Called on every path, so the row count is refreshed even when the list did not change.
		notifyDataSetChanged();
	}

	/**
	 * A null list is ignored. Otherwise the hospitals are copied in and the tag row's flow is
	 * rebuilt directly through the last bound holder, if one exists.
	 */
	public void setHotHospitals(List<YGHospital> hotHospitals) {
		if (hotHospitals != null) {
			if (hospitals == null) {
				hospitals = new ArrayList<YGHospital>();
			}

			hospitals.clear();
			hospitals.addAll(hotHospitals);
			if (mHotHostipal != null && ViewHolderHotHospital.getFlowLayout(mHotHostipal) != null) {
				setHotTags(ViewHolderHotHospital.getFlowLayout(mHotHostipal));
			}
		}
	}

	class DoctorClickListener implements OnClickListener {
		private YGDoctor doctor;

		public DoctorClickListener(YGDoctor doctor) {
			this.doctor = doctor;
		}

		@Override
		public void onClick(View v) {
			Intent toDoctorDetailActivity = new Intent(mContext,
					DoctorDetailActivity.class);
			// The doctor is passed to the detail screen by its id under the key "id".
			toDoctorDetailActivity.putExtra("id", doctor.id);
			((Activity) mContext).startActivityForResult(toDoctorDetailActivity, D.REQUEST_CODE_HOME);

		}
	}

	/**
	 * Swaps in the first doctor that matches both entity type and id, keeping its index so the row
	 * stays in the same place. It expects doctors to be non-null, as both the setter and the
	 * two-argument constructor ensure.
	 */
	public void updateDoctor(YGDoctor doctor) {
		if (doctor != null) {
			int size = doctors.size();
			YGDoctor mDoctor = null;
			for (int i = 0; i < size; i++) {
				mDoctor = doctors.get(i);
				if (mDoctor.getEntityType() == doctor.getEntityType()
						&& mDoctor.id.equals(doctor.id)) {
					doctors.remove(i);
					doctors.add(i, doctor);
					break;
				}
			}
		}

		notifyDataSetChanged();
	}
}
