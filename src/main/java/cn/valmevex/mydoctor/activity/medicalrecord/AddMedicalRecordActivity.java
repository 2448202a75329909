/*
 * Collects a new medical visit record: the patient, visit date, hospital, department, illness, fee
 * and a note, plus four image categories that each have their own grid. Tapping a grid either
 * opens an album-or-camera chooser or the image viewer. The tapped category is kept in mImageType
 * so that onActivityResult can append the returned paths to the matching list. Save runs
 * checkData, which validates the text and rebuilds each category's YGMedicalRecordItem; add then
 * fills the shared YGMedicalRecord, serialises parts of it with Gson and stores it through
 * MedicalRecordDAO. A random id chosen in initData also names the record's image folder, which a
 * successful save prunes and the back button deletes.
 */
package cn.valmevex.mydoctor.activity.medicalrecord;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.adapter.MedicalRecordAdapter;
import cn.valmevex.mydoctor.adapter.SuggestAdapter;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.model.YGMedicalRecordItem;
import cn.valmevex.mydoctor.model.YGSearchIndex;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.photoview.activity.AlbumActivity;
import cn.valmevex.mydoctor.photoview.activity.BigImageActivity;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.utils.FileUtils;
import cn.valmevex.mydoctor.utils.GridViewUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.tools.MedicalRecordItem;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class AddMedicalRecordActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * 从相机中取
	 */
	private static final int PICK_FROM_CAMERA = 1;
	/**
	 * 从相册中取
	 */
	private static final int PICK_FROM_FILE = 2;
	/**
	 * 就诊人
	 */
	EditText etPersonName;
	/**
	 * 就诊日期
	 */
	TextView tvDate;
	/**
	 * 就诊医院
	 */
	AutoCompleteTextView actvHospital;
	/**
	 * 就诊科室
	 */
	EditText etProfessional;
	/**
	 * 病症
	 */
	EditText etDisease;
	/**
	 * 费用
	 */
	EditText etPrice;
	/**
	 * 说明
	 */
	EditText etDesc;

	/**
	 * 病历图片列表
	 */
	GridView gvMedicalRecord;
	/**
	 * 处方单图片列表
	 */
	GridView gvPrescriptionList;
	/**
	 * 检验报告图片列表
	 */
	GridView gvInspectionReport;
	/**
	 * 费用清单图片列表
	 */
	GridView gvFeeList;

	/**
	 * GridView 列信息 （总列数和列宽）
	 */
	private GridViewUtils.ColumnInfo columnInfo;

	/**
	 * 存储图片的数组
	 */
	List<MedicalRecordItem> medicalRecordItemList = new ArrayList<MedicalRecordItem>();
	/**
	 * Each adapter is handed its list through setData in initData, so appending to the list and
	 * calling notifyDataSetChanged is enough to refresh that grid; the same pairing holds for the
	 * three lists and adapters below.
	 */
	MedicalRecordAdapter medicalRecordAdapter;
	/**
	 * 存储处方单图片的数组
	 */
	List<MedicalRecordItem> mPrescriptionItemList = new ArrayList<MedicalRecordItem>();
	MedicalRecordAdapter mPrescriptionAdapter;

	/**
	 * 存储检验报告图片的数组
	 */
	List<MedicalRecordItem> mInspectionItemList = new ArrayList<MedicalRecordItem>();
	MedicalRecordAdapter mInspectionAdapter;

	/**
	 * 存储就诊小计图片的数组
	 */
	List<MedicalRecordItem> mFeeItemList = new ArrayList<MedicalRecordItem>();
	MedicalRecordAdapter mFeeAdapter;

	/**
	 * 保存在sdcard中的文件名称
	 */
	private String fileName;
	/**
	 * 添加病历记录的用户
	 */
	private YGUser mYGUser;
	/**
	 * 本条病历记录的id
	 */
	private String mID;

	/**
	 * These four category objects are reused across save attempts and refilled by the checkX
	 * methods. Their images lists are null until initData creates them, so checkData must not run
	 * before initData.
	 */
	YGMedicalRecordItem mMedicalRecordItem = new YGMedicalRecordItem();
	YGMedicalRecordItem mPrescriptionListItem = new YGMedicalRecordItem();
	YGMedicalRecordItem mInspectionReportItem = new YGMedicalRecordItem();
	YGMedicalRecordItem mFeeListItem = new YGMedicalRecordItem();

	/**
	 * 当前选择图片到哪一个类型，病例清单，费用清单等
	 */
	private int mImageType = IMAGE_TYPE_MEDICAL_RECORD;
	/**
	 * 病例清单
	 */
	private static final int IMAGE_TYPE_MEDICAL_RECORD = 0;
	/**
	 * 处方单
	 */
	private static final int IMAGE_TYPE_PRESCRIPTION_LIST = 1;
	/**
	 * 检验报告清单
	 */
	private static final int IMAGE_TYPE_INSPECTION_REPORT = 2;
	/**
	 * 就诊费用清单
	 */
	private static final int IMAGE_TYPE_FEE_LIST = 3;
	/**
	 * One record object lives for the whole screen. checkData, the hospital suggestion listener
	 * and add each write parts of it, and a failed save leaves those values in place for the next
	 * attempt.
	 */
	private YGMedicalRecord mYGMedicalRecord;
	private ValmevexApplication mYGApp;
	private SuggestAdapter suggestAdapter;

	/**
	 * The record and the application reference are set up in the constructor, before onCreate, so
	 * both are ready by the time any listener fires.
	 */
	public AddMedicalRecordActivity() {
		mYGMedicalRecord = new YGMedicalRecord();
		mYGApp = ValmevexApplication.getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order below matters. initView reads columnInfo, which initGridCount sets.
		// addListener and initData use views that initView looks up. Reordering these calls would
		// dereference null fields.
		super.onCreate(savedInstanceState);
		initGridCount();
		initTitleBar();
		initView();
		addListener();
		initData();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.inc_add_medical_record;
	}

	private void addListener() {
		tvDate.setOnClickListener(this);

		etDesc.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down, the parent is asked not to steal touch events, so the
				// multi-line note field can scroll inside a scrolling parent. The request is
				// released on ACTION_UP. Returning false lets the EditText still handle the touch
				// itself.
				v.getParent().requestDisallowInterceptTouchEvent(true);

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				return false;
			}
		});
	}

	private boolean checkData() {

		// Fields are checked in a fixed order: patient, date, hospital, then illness. The first
		// empty one shows a warning and returns false, so only one message appears at a time.
		// Department and note may be left empty.
		boolean result = false;
		// 就诊人
		String personName = etPersonName.getText().toString().trim();
		// 就诊日期
		String date = tvDate.getText().toString().trim();
		// 就诊医院
		String hospitalName = actvHospital.getText().toString().trim();
		// 就诊科室
		String professional = etProfessional.getText().toString().trim();
		// 病症
		String disease = etDisease.getText().toString().trim();
		// 费用
		String price = etPrice.getText().toString().trim();
		// 说明
		String desc = etDesc.getText().toString().trim();

		// 检查就诊人
		if (TextUtils.isEmpty(personName)) {
			ToastUtils.showWarning(mContext,
					mContext.getResources().getString(R.string.errpersonname));
			return result;
		}
		if (TextUtils.isEmpty(date)) {
			ToastUtils.showWarning(mContext,
					mContext.getResources().getString(R.string.errorvisitdate));
			return result;
		}

		if (TextUtils.isEmpty(hospitalName)) {
			ToastUtils.showWarning(mContext,
					mContext.getResources().getString(R.string.errvisithospital));
			return result;
		}

		if (TextUtils.isEmpty(disease)) {
			ToastUtils.showWarning(mContext,
					mContext.getResources().getString(R.string.errdiseasename));
			return result;
		}
		// The fee is optional. For example, "120" stores 120, while "12.5" or "abc" make parseInt
		// throw, so the method warns and returns false. An empty fee leaves mYGMedicalRecord.fee
		// at whatever value it already had.
		try {
			if (!TextUtils.isEmpty(price)) {
				Integer feeResult = Integer.parseInt(price);
				mYGMedicalRecord.fee = feeResult;
			}
		} catch (Exception e) {
			ToastUtils.showWarning(mContext, mContext.getResources()
					.getString(R.string.errdiseasefee));
			e.printStackTrace();
			return result;
		}
		// The record fields are written only after all text checks pass. The date is parsed with
		// the same format string that the date picker in onClick uses to write tvDate.
		String dateFormat = mContext.getResources().getString(
				R.string.dateFormat);
		mYGMedicalRecord.patient = personName;
		mYGMedicalRecord.date = DateUtils.getDateFromStr(date, dateFormat);
		mYGMedicalRecord.hospitalName = hospitalName;
		mYGMedicalRecord.departmentName = professional;
		mYGMedicalRecord.diseaseName = disease;
		mYGMedicalRecord.desc = desc;

		// The && chain stops at the first category whose images are not all ready, so later
		// categories are not rebuilt on that attempt and only one upload warning is shown.
		if (checkMedicalRecord() && checkPrescriptionList()
				&& checkInspectionReport() && checkFeeList()) {
			result = true;
		}

		return result;
	}

	/**
	 * 检查费用清单
	 */
	private boolean checkFeeList() {
		// An empty list passes and leaves this item's images empty, so checkItems leaves the
		// category out. The list is cleared first so that repeated save attempts do not duplicate
		// paths. Any item whose uploadType is not 101 aborts the check with a message naming the
		// category. Items added by addImage carry 99 and fail here until that value becomes 101.
		boolean result = true;
		String typeName = mContext.getResources().getString(R.string.feeList);
		// 检查是否选择图片
		if (mFeeItemList != null && mFeeItemList.size() > 0) {
			mFeeListItem.images.clear();
			mFeeListItem.name = typeName;
			mFeeListItem._type = "MedicalRecordItem";

			MedicalRecordItem item;
			for (int i = 0; i < mFeeItemList.size(); i++) {
				item = mFeeItemList.get(i);
				if (item.uploadType == 101) {
					mFeeListItem.images.add(item.imagePath);
				} else {
					result = false;
					ToastUtils
							.show(mContext,
									String.format(
											mContext.getResources().getString(
													R.string.uploaderr),
											typeName));
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * 检查检验报告图片列表
	 */
	private boolean checkInspectionReport() {
		// Follows the same rule as checkFeeList, for the inspection report list: empty passes, the
		// list is rebuilt from scratch, and one item not at 101 fails the check.
		boolean result = true;
		String typeName = mContext.getResources().getString(
				R.string.inspection);
		// 检查是否选择图片
		if (mInspectionItemList != null && mInspectionItemList.size() > 0) {
			mInspectionReportItem.images.clear();
			mInspectionReportItem.name = typeName;
			mInspectionReportItem._type = "MedicalRecordItem";
			MedicalRecordItem item;
			for (int i = 0; i < mInspectionItemList.size(); i++) {
				item = mInspectionItemList.get(i);
				if (item.uploadType == 101) {
					mInspectionReportItem.images.add(item.imagePath);
				} else {
					result = false;
					ToastUtils
							.show(mContext,
									String.format(
											mContext.getResources().getString(
													R.string.uploaderr),
											typeName));
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * 检查病例清单图片列表
	 */
	private boolean checkMedicalRecord() {
		// Follows the same rule as checkFeeList, for the medical record image list. The category
		// name string also fills the uploaderr message.
		boolean result = true;
		String medication = mContext.getResources().getString(
				R.string.medication);

		// 检查是否选择图片
		if (medicalRecordItemList != null && medicalRecordItemList.size() > 0) {
			mMedicalRecordItem.name = medication;
			mMedicalRecordItem.images.clear();
			mMedicalRecordItem._type = "MedicalRecordItem";
			MedicalRecordItem item;
			for (int i = 0; i < medicalRecordItemList.size(); i++) {
				item = medicalRecordItemList.get(i);
				if (item.uploadType == 101) {
					mMedicalRecordItem.images.add(item.imagePath);
				} else {
					result = false;
					ToastUtils
							.show(mContext,
									String.format(
											mContext.getResources().getString(
													R.string.uploaderr),
											medication));
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * 检查处方单图片列表
	 */
	private boolean checkPrescriptionList() {
		// Follows the same rule as checkFeeList, for the prescription list.
		boolean result = true;
		String typeName = mContext.getResources().getString(
				R.string.prescription);
		// 检查是否选择图片
		if (mPrescriptionItemList != null && mPrescriptionItemList.size() > 0) {
			mPrescriptionListItem.images.clear();
			mPrescriptionListItem.name = typeName;
			mPrescriptionListItem._type = "MedicalRecordItem";
			MedicalRecordItem item;
			for (int i = 0; i < mPrescriptionItemList.size(); i++) {
				item = mPrescriptionItemList.get(i);
				if (item.uploadType == 101) {
					mPrescriptionListItem.images.add(item.imagePath);
				} else {
					result = false;
					ToastUtils
							.show(mContext,
									String.format(
											mContext.getResources().getString(
													R.string.uploaderr),
											typeName));
					return result;
				}
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvDate:
			// The picker allows dates from 1 January 1900 up to the current moment. It opens on
			// the date already in tvDate, or on today if the field is empty.
			Calendar calendar = new GregorianCalendar(1900,
					Calendar.JANUARY, 1);
			Date minDate = calendar.getTime();
			Date maxDate = new Date();
			Date date = new Date();
			final String dateFormatStr = mContext.getResources().getString(R.string.dateFormat);
			String dateStr = tvDate.getText().toString();
			if (!TextUtils.isEmpty(dateStr))
				date = DateUtils.getDateFromStr(dateStr, dateFormatStr);
			DialogFactory.OnChooseDateListener listener = new DialogFactory.OnChooseDateListener() {

				@Override
				public void chooseDate(Date date) {
					// Writes the date back in the dateFormat pattern, which checkData later parses
					// into mYGMedicalRecord.date.
					tvDate.setText(DateUtils.dateFormat(date, dateFormatStr));
				}

			};
			DialogFactory.showChooseDateDialog(this, minDate, maxDate, date,
					listener);
			break;
		}
	}

	private void initTitleBar() {
		navigationBar.setTitle(mContext.getResources().getString(
				R.string.add_medical_record_title));
		navigationBar.setRightLabel(mContext.getResources().getString(
				R.string.save_button));
		// The right-hand title label is the save action. Each tap calls add, which validates again
		// from scratch.
		navigationBar.setRightLabelClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});

		navigationBar.showBackButton();
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		// 获取界面控件
		etPersonName = (EditText) findViewById(R.id.etPersonName);
		tvDate = (TextView) findViewById(R.id.tvDate);
		actvHospital = (AutoCompleteTextView) findViewById(R.id.atvHospital);
		etProfessional = (EditText) findViewById(R.id.etProfessional);
		etDisease = (EditText) findViewById(R.id.etDisease);
		etPrice = (EditText) findViewById(R.id.etPrice);
		etDesc = (EditText) findViewById(R.id.etDesc);

		gvMedicalRecord = (GridView) findViewById(R.id.gvMedicalRecord);
		gvPrescriptionList = (GridView) findViewById(R.id.gvPrescriptionList);
		gvInspectionReport = (GridView) findViewById(R.id.gvInspectionReport);
		gvFeeList = (GridView) findViewById(R.id.gvFeeList);

		// All four grids share one column count and spacing, taken from initGridCount, so their
		// thumbnails line up.
		gvMedicalRecord.setNumColumns(columnInfo.countInRow);
		gvMedicalRecord.setHorizontalSpacing(columnInfo.padding);
		gvMedicalRecord.setVerticalSpacing(columnInfo.padding);

		gvPrescriptionList.setNumColumns(columnInfo.countInRow);
		gvPrescriptionList.setHorizontalSpacing(columnInfo.padding);
		gvPrescriptionList.setVerticalSpacing(columnInfo.padding);

		gvInspectionReport.setNumColumns(columnInfo.countInRow);
		gvInspectionReport.setHorizontalSpacing(columnInfo.padding);
		gvInspectionReport.setVerticalSpacing(columnInfo.padding);

		gvFeeList.setNumColumns(columnInfo.countInRow);
		gvFeeList.setHorizontalSpacing(columnInfo.padding);
		gvFeeList.setVerticalSpacing(columnInfo.padding);

		suggestAdapter = new SuggestAdapter(mContext);
		actvHospital.setAdapter(suggestAdapter);
		actvHospital.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a suggestion attaches a hospital with the suggestion's id and hanzi
				// text. Typing a name without picking one keeps any earlier pick, which
				// checkHospital later drops if the names differ.
				YGSearchIndex index = suggestAdapter.getItem(position);
				mYGMedicalRecord.ygHospital = new YGHospital();
				mYGMedicalRecord.ygHospital.id = index.id;
				mYGMedicalRecord.ygHospital.name = index.hanzi;
				mYGMedicalRecord.ygHospital._type = "Hospital";
			}

		});

	}

	/**
	 * 初始化一些基本数据
	 */
	private void initData() {
		mYGUser = mYGApp.getYgUser();
		// A new random id for each opening of the screen. It becomes the record id and
		// medicalRecordId and names the image directory used by the adapters, cleanSurplusPics and
		// clearAllPics.
		mID = UUID.randomUUID().toString();
		String userId = "";
		// With no logged-in user, the login screen is started and this one finishes. Setup below
		// still runs, with an empty user id.
		if (mYGUser != null) {
			userId = mYGUser.id;
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		mYGMedicalRecord.createdAt = new Date();
		// Each adapter gets the same user id, record id and creation time, plus a category tag.
		// createdAt is set before the adapters are built so they all receive the same value.
		medicalRecordAdapter = new MedicalRecordAdapter(mContext, userId, mID,
				"MedicalRecord", mYGMedicalRecord.createdAt);
		medicalRecordAdapter.setData(medicalRecordItemList);
		gvMedicalRecord.setAdapter(medicalRecordAdapter);
		gvMedicalRecord.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position equal to the list size is the cell after the last image and is
				// treated as the add cell. It records the category before opening the chooser, so
				// the result lands in this list. Any other position opens the viewer.
				if (position == medicalRecordItemList.size()) {
					mImageType = IMAGE_TYPE_MEDICAL_RECORD;
					chooseImage();
				} else {
					showPic(medicalRecordItemList, position);
				}
			}
		});

		mPrescriptionAdapter = new MedicalRecordAdapter(mContext, userId, mID,
				"PrescriptionList", mYGMedicalRecord.createdAt);
		mPrescriptionAdapter.setData(mPrescriptionItemList);
		gvPrescriptionList.setAdapter(mPrescriptionAdapter);
		gvPrescriptionList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == mPrescriptionItemList.size()) {
					mImageType = IMAGE_TYPE_PRESCRIPTION_LIST;
					chooseImage();
				} else {
					showPic(mPrescriptionItemList, position);
				}
			}
		});

		mInspectionAdapter = new MedicalRecordAdapter(mContext, userId, mID,
				"InspectionReport", mYGMedicalRecord.createdAt);
		mInspectionAdapter.setData(mInspectionItemList);
		gvInspectionReport.setAdapter(mInspectionAdapter);
		gvInspectionReport.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == mInspectionItemList.size()) {
					mImageType = IMAGE_TYPE_INSPECTION_REPORT;
					chooseImage();
				} else {
					showPic(mInspectionItemList, position);
				}
			}
		});

		mFeeAdapter = new MedicalRecordAdapter(mContext, userId, mID,
				"FeeList", mYGMedicalRecord.createdAt);
		mFeeAdapter.setData(mFeeItemList);
		gvFeeList.setAdapter(mFeeAdapter);
		gvFeeList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == mFeeItemList.size()) {
					mImageType = IMAGE_TYPE_FEE_LIST;
					chooseImage();
				} else {
					showPic(mFeeItemList, position);
				}
			}
		});

		// The checkX methods and checkItems read these lists, so they must exist before the first
		// save.
		mMedicalRecordItem.images = new ArrayList<String>();
		mPrescriptionListItem.images = new ArrayList<String>();
		mInspectionReportItem.images = new ArrayList<String>();
		mFeeListItem.images = new ArrayList<String>();
	}

	/**
	 * 添加病历
	 */
	private void add() {
		// Nothing is saved unless checkData passes. checkItems must follow it because it reads the
		// image lists that checkData just rebuilt. checkHospital must run before hospitalJson is
		// built so that a dropped hospital is not serialised.
		if (checkData()) {
			checkItems();
			checkHospital();
			mYGMedicalRecord.id = mID;
			mYGMedicalRecord.user = mYGUser;
			mYGMedicalRecord.userId = mYGUser.id;
			mYGMedicalRecord.medicalRecordId = mID;
			mYGMedicalRecord._type = "MedicalRecord";
			// The save time stored here is also the value registered for synchronisation once the
			// save succeeds.
			mYGMedicalRecord.synchronousDate = new Date();
			mYGMedicalRecord.isPending = false;
			// The nested objects are also kept as JSON strings. A null part leaves its JSON field
			// unset instead of writing "null".
			if (mYGMedicalRecord.ygHospital != null) {
				mYGMedicalRecord.hospitalJson = new Gson()
						.toJson(mYGMedicalRecord.ygHospital);
			}
			if (mYGMedicalRecord.images != null) {
				mYGMedicalRecord.imagesJSON = new Gson()
						.toJson(mYGMedicalRecord.images);
			}
			if (mYGMedicalRecord.items != null) {
				mYGMedicalRecord.itemsJSON = new Gson()
						.toJson(mYGMedicalRecord.items);
			}
			MedicalRecordDAO.saveMedicalRecord(mYGMedicalRecord,
					new MedicalRecordDAO.SaveMedicalRecordListener() {

						@Override
						public void saveSuccess() {
							// On success the record id and save time are queued with the
							// application for synchronisation, the caller receives RESULT_OK, and
							// the folder is then pruned. On failure only a message is shown, and
							// the screen and its images stay in place.
							ToastUtils.showSuccess(
									mContext,
									mContext.getResources().getString(
											R.string.save_success_tip));
							mYGApp.addNeedSynchronousData(
									mYGMedicalRecord.medicalRecordId,
									mYGMedicalRecord.synchronousDate);
							setResult(RESULT_OK);
							finish();
							cleanSurplusPics();
						}

						@Override
						public void saveFail() {
							ToastUtils.show(
									mContext,
									getResources().getString(
											R.string.save_fail_tip));
						}
					});
		}
	}

	private void checkItems() {
		// Rebuilt on every save, in the fixed order: medical record, prescription, inspection
		// report, fee list. Categories with no images are left out entirely.
		mYGMedicalRecord.items = new ArrayList<YGMedicalRecordItem>();
		if (mMedicalRecordItem.images != null
				&& mMedicalRecordItem.images.size() > 0) {
			mYGMedicalRecord.items.add(mMedicalRecordItem);
		}
		if (mPrescriptionListItem.images != null
				&& mPrescriptionListItem.images.size() > 0) {
			mYGMedicalRecord.items.add(mPrescriptionListItem);
		}
		if (mInspectionReportItem.images != null
				&& mInspectionReportItem.images.size() > 0) {
			mYGMedicalRecord.items.add(mInspectionReportItem);
		}
		if (mFeeListItem.images != null && mFeeListItem.images.size() > 0) {
			mYGMedicalRecord.items.add(mFeeListItem);
		}
	}

	public void checkHospital() {
		// The picked hospital is kept only if its name equals the trimmed hospital text exactly.
		// For example, after picking "City Hospital" and then editing the text to "City Hospital
		// East", the hospital object is dropped and only hospitalName is saved.
		if (mYGMedicalRecord.ygHospital != null
				&& !mYGMedicalRecord.ygHospital.name.equals(mYGMedicalRecord.hospitalName)) {
			mYGMedicalRecord.ygHospital = null;
		}
	}

	public void cleanSurplusPics() {
		// Only runs while a user is logged in, because the directory path includes the user id.
		YGUser user = mYGApp.getYgUser();
		if (user != null) {
			List<String> imagePathList = new ArrayList<String>();
			// Builds the list of paths to keep by prefixing APP_DATA_PATH to each saved image
			// path, without adding a separator. That list and false go to FileUtils.deleteFile for
			// the directory APP_DATA_PATH/mDir/userId/recordId. If the record has no image items,
			// the whole directory is removed instead.
			if (mYGMedicalRecord.items != null
					&& mYGMedicalRecord.items.size() > 0) {
				String imagePath;
				for (int i = 0; i < mYGMedicalRecord.items.size(); i++) {
					YGMedicalRecordItem item = mYGMedicalRecord.items.get(i);
					if (item.images != null && item.images.size() > 0) {
						for (int j = 0; j < item.images.size(); j++) {
							imagePath = item.images.get(j);
							imagePathList
									.add(MedicalRecordActivity.APP_DATA_PATH
											+ imagePath);
						}
					}
				}
				File dir = new File(MedicalRecordActivity.APP_DATA_PATH
						+ File.separator + MedicalRecordAdapter.mDir
						+ File.separator + user.id + File.separator
						+ mYGMedicalRecord.id);
				FileUtils.deleteFile(dir, false, imagePathList);
			} else {
				clearAllPics();
			}
		}

	}

	/**
	 * Deletes this record's whole image directory, named by this screen's record id.
	 */
	public void clearAllPics() {
		// Nothing happens without a logged-in user or when the directory does not exist. Here the
		// flag is true and no keep list is given, unlike the pruning call in cleanSurplusPics.
		YGUser user = mYGApp.getYgUser();
		if (user != null) {
			if (mID != null) {
				File dir = new File(MedicalRecordActivity.APP_DATA_PATH
						+ File.separator + MedicalRecordAdapter.mDir
						+ File.separator + user.id + File.separator
						+ mID);
				if (dir.exists()) {
					FileUtils.deleteFile(dir, true, null);
				}
			}
		}

	}

	/**
	 * 选择图片
	 */
	private void chooseImage() {
		// The keyboard is hidden before the chooser dialog appears so the dialog is not covered.
		hideSoftKeyboard();
		String btnNames[] = new String[] {
				mContext.getResources().getString(R.string.selectFromAlbum),
				mContext.getResources().getString(R.string.selectFromCamera) };
		DialogFactory.OnWhichListener whichListener = new DialogFactory.OnWhichListener() {

			@Override
			public void onConfirmClick(int which) {
				// 1：从相册选择，2：拍照
				switch (which) {
				case 1:
					Intent albumIntent = new Intent(mContext,
							AlbumActivity.class);
					// The album may return at most the remaining capacity of the current category.
					// For example, if MAX_VALUE were 9 and the list held 3 images, the album would
					// allow 6 more.
					switch (mImageType) {
					case IMAGE_TYPE_MEDICAL_RECORD:
						albumIntent.putExtra("album_count_key",
								MedicalRecordAdapter.MAX_VALUE - medicalRecordItemList.size());
						break;
					case IMAGE_TYPE_PRESCRIPTION_LIST:
						albumIntent.putExtra("album_count_key",
								MedicalRecordAdapter.MAX_VALUE - mPrescriptionItemList.size());
						break;
					case IMAGE_TYPE_INSPECTION_REPORT:
						albumIntent.putExtra("album_count_key",
								MedicalRecordAdapter.MAX_VALUE - mInspectionItemList.size());
						break;
					case IMAGE_TYPE_FEE_LIST:
						albumIntent.putExtra("album_count_key",
								MedicalRecordAdapter.MAX_VALUE - mFeeItemList.size());
						break;
					}
					startActivityForResult(albumIntent, PICK_FROM_FILE);
					break;
				case 2:
					// 判断内存卡是否可用
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera is launched only when external storage is mounted. Otherwise the
					// tap does nothing and shows no message.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// The target path is built from the current time in milliseconds and kept
						// in the field, because the camera result carries no path and
						// onActivityResult reads fileName instead. checkFile makes sure the parent
						// directory exists before the camera writes there.
						fileName = FileUtils.SDPATH + "media-record/"
								+ String.valueOf(System.currentTimeMillis())
								+ ".jpg";
						checkFile(fileName);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(fileName)));
						startActivityForResult(intent, PICK_FROM_CAMERA);
					}
					break;
				}
			}
		};
		DialogFactory.showChooseImageView(mContext, "", btnNames[0],
				btnNames[1], whichListener);
	}

	/**
	 * 添加单张图片
	 */
	public void addImage(String fileName) {
		// New images enter with uploadType 99 in the category chosen by the last grid tap. An
		// mImageType outside the four cases adds nothing.
		MedicalRecordItem item = new MedicalRecordItem();
		switch (mImageType) {
		case IMAGE_TYPE_MEDICAL_RECORD:
			item.imagePath = fileName;
			item.uploadType = 99;
			medicalRecordItemList.add(item);
			medicalRecordAdapter.notifyDataSetChanged();
			break;
		case IMAGE_TYPE_PRESCRIPTION_LIST:
			item.imagePath = fileName;
			item.uploadType = 99;
			mPrescriptionItemList.add(item);
			mPrescriptionAdapter.notifyDataSetChanged();
			break;
		case IMAGE_TYPE_INSPECTION_REPORT:
			item.imagePath = fileName;
			item.uploadType = 99;
			mInspectionItemList.add(item);
			mInspectionAdapter.notifyDataSetChanged();
			break;
		case IMAGE_TYPE_FEE_LIST:
			item.imagePath = fileName;
			item.uploadType = 99;
			mFeeItemList.add(item);
			mFeeAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * 添加多张图片
	 */
	public void addImages(ArrayList<String> fileNames) {
		// A null or empty list is ignored. Each path becomes its own item with uploadType 99, and
		// the adapter is notified once after the whole batch.
		if (fileNames != null && fileNames.size() > 0) {
			switch (mImageType) {
			case IMAGE_TYPE_MEDICAL_RECORD:
				MedicalRecordItem item;
				for (int i = 0; i < fileNames.size(); i++) {
					item = new MedicalRecordItem();
					item.imagePath = fileNames.get(i);
					item.uploadType = 99;
					medicalRecordItemList.add(item);
				}
				medicalRecordAdapter.notifyDataSetChanged();
				break;
			case IMAGE_TYPE_PRESCRIPTION_LIST:
				item = null;
				for (int i = 0; i < fileNames.size(); i++) {
					item = new MedicalRecordItem();
					item.imagePath = fileNames.get(i);
					item.uploadType = 99;
					mPrescriptionItemList.add(item);
				}
				mPrescriptionAdapter.notifyDataSetChanged();
				break;
			case IMAGE_TYPE_INSPECTION_REPORT:
				item = null;
				for (int i = 0; i < fileNames.size(); i++) {
					item = new MedicalRecordItem();
					item.imagePath = fileNames.get(i);
					item.uploadType = 99;
					mInspectionItemList.add(item);
				}
				mInspectionAdapter.notifyDataSetChanged();
				break;
			case IMAGE_TYPE_FEE_LIST:
				item = null;
				for (int i = 0; i < fileNames.size(); i++) {
					item = new MedicalRecordItem();
					item.imagePath = fileNames.get(i);
					item.uploadType = 99;
					mFeeItemList.add(item);
				}
				mFeeAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results with any code other than RESULT_OK are ignored. A camera result uses the stored
		// fileName. An album result must carry a non-empty list under "album_result_key".
		switch (requestCode) {
		case PICK_FROM_CAMERA:
			if (resultCode == RESULT_OK) {
				addImage(fileName);
			}
			break;
		case PICK_FROM_FILE:
			if (resultCode == RESULT_OK && data != null) {
				ArrayList<String> fileNames = data
						.getStringArrayListExtra("album_result_key");
				if (fileNames != null && fileNames.size() > 0) {
					addImages(fileNames);
				}
			}
			break;
		}
	}

	/**
	 * 检查文件是否存在
	 */
	protected void checkFile(String path) {
		// Clears the way for a file at path: a directory already sitting at that exact path is
		// deleted, and missing parent directories are created.
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			file.delete();
		}
		File dir = file.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * 初始化列表列数
	 */
	public void initGridCount() {
		// 屏幕宽度
		int screenWidth = DisplayUtils.getScreenWidth(mContext);
		// Dimensions are rounded to the nearest pixel by adding 0.5 before truncation. For
		// example, 7.6 becomes 8 and 7.4 becomes 7.
		int padding = (int) (.5 + mContext.getResources().getDimension(
				R.dimen.margin_priority_low));
		int parentHPadding = (int) (.5 + mContext.getResources().getDimension(
				R.dimen.common_h_padding));
		int columnWidth = (int) (.5 + mContext.getResources().getDimension(
				R.dimen.thumb_gridview_item_width));

		// Only the parent's horizontal padding is subtracted from the screen width before the
		// number of columns that fit is calculated.
		screenWidth = screenWidth - parentHPadding;
		columnInfo = GridViewUtils.calculateColumnWidthAndCountInRow(
				screenWidth, columnWidth, padding);
		// Clamped to at least one column, so a thumbnail wider than the available width still gets
		// a single-column grid instead of zero columns.
		if (columnInfo.countInRow <= 0)
			columnInfo.countInRow = 1;
	}

	@Override
	public void onBackPressed() {
		// Leaving with back deletes the images gathered for this unsaved record. This runs before
		// super so that the deletion happens before the screen finishes.
		clearAllPics();
		super.onBackPressed();
	}

	/**
	 * Only images with uploadType 101, 104 or 105 are shown in the viewer; position counts only
	 * those.
	 */
	public void showPic(List<MedicalRecordItem> items, int position) {
		// The position is shifted down by each hidden item before it. For example, with
		// uploadTypes [99, 101, 101] and a tap on index 2, the 99 at index 0 lowers the position
		// to 1. The viewer then gets two paths and opens the second, which is the tapped image.
		List<String> imagePathList = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			MedicalRecordItem item = items.get(i);
			if (item.uploadType == 101
					|| item.uploadType == 104
					|| item.uploadType == 105) {
				imagePathList.add(item.imagePath);
			} else if (i < position) {
				position--;
			}
		}
		BigImageActivity.show(this, imagePathList,
				MedicalRecordActivity.APP_DATA_PATH, "medical-record",
				true, position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics page start is paired with the page end in onPause. Both use the class name
		// and the screen title string, so their keys must stay identical.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("AddMedicalRecordActivity");
		StatService.onPageStart(this, mContext.getResources().getString(
				R.string.add_medical_record_title));
	}

	@Override
	protected void onPause() {
		// Ends the page timing started in onResume with the same keys.
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("AddMedicalRecordActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(
				R.string.add_medical_record_title));
	}
}
