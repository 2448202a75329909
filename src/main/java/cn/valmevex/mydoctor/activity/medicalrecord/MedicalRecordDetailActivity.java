/*
 * Displays one locally stored medical record and lets the user edit or delete it. It switches
 * between a read-only view mode and an edit mode, tracked in mIsEdit. onCreate measures the
 * picture grid, binds the views and loads the record named by the intent's "id" extra through
 * MedicalRecordDAO. setNormalData or setUpdateData then fills either the TextViews or the editors,
 * and both rebuild the title bar and the four picture groups through setViewState and
 * initGridViewAdapter. Saving runs update, which validates the form, turns each group's pictures
 * into a YGMedicalRecordItem, stores the record and queues it for synchronisation. Deleting first
 * removes the record from each enabled remote store, counting successes in deleteSuccess, and
 * deletes the local row and picture folder only once that count reaches targetDeleteSuccess.
 */
package cn.valmevex.mydoctor.activity.medicalrecord;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.adapter.MedicalRecordAdapter;
import cn.valmevex.mydoctor.adapter.SuggestAdapter;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.DELETETRequest;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.Pagination;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.model.YGMedicalRecordItem;
import cn.valmevex.mydoctor.model.YGSearchIndex;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.onedrive.DefaultCallback;
import cn.valmevex.mydoctor.onedrive.OneDriveUtils;
import cn.valmevex.mydoctor.photoview.activity.AlbumActivity;
import cn.valmevex.mydoctor.photoview.activity.BigImageActivity;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.utils.FileUtils;
import cn.valmevex.mydoctor.utils.GridViewUtils;
import cn.valmevex.mydoctor.utils.LogUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.ViewScrollUtils;
import cn.valmevex.mydoctor.utils.tools.MedicalRecordItem;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.google.gson.Gson;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 病历详情页面
 */
public class MedicalRecordDetailActivity extends BaseActivity implements
		OnClickListener {
	// 病历Id
	private String mID;
	// 用户信息
	private YGUser mYGUser;
	// 简介的展开/收起工具
	private ViewScrollUtils viewScrollUtils;
	// 简介更多
	private ImageView descMore;
	// 简介布局
	private View descView;
	// 外层滚动
	ScrollView svMedicalRecord;
	// 患者
	EditText etPersonName;
	/**
	 * Read-only twin of etPersonName. setViewState makes exactly one of the pair visible: the
	 * editor in edit mode, this view otherwise. The hospital, department, disease, price and
	 * description fields below are paired the same way.
	 */
	TextView tvPersonName;
	/**
	 * Divider under the patient row, shown only in edit mode. Every vUnder* view below follows the
	 * same rule in setViewState.
	 */
	View vUnderPerson;
	// 日期
	TextView tvDate;
	/**
	 * The date has no separate editor. tvDate stays visible in both modes, and onClick opens the
	 * date picker from it only while mIsEdit is true.
	 */
	View vUnderDate;
	// 医院
	AutoCompleteTextView actvHospital;
	TextView tvHospital;
	View vUnderHospital;
	// 科室
	EditText etProfessional;
	TextView tvProfessional;
	View vUnderProfessional;
	// 病况
	EditText etDisease;
	TextView tvDisease;
	View vUnderDisease;
	// 费用
	EditText etPrice;
	TextView tvPrice;
	View vUnderFee;
	// 简介
	EditText etDesc;
	/**
	 * Shows the description in view mode. setNormalData puts a resource string here when the
	 * record has no description, and ViewScrollUtils collapses and expands this view.
	 */
	TextView tvDesc;
	// 病历
	GridView gvMedicalRecord;
	TextView tvMedicalRecord;
	// 处方单
	GridView gvPrescriptionList;
	TextView tvPrescriptionList;
	// 检查报告
	GridView gvInspectionReport;
	TextView tvInspectionReport;
	// 费用单
	GridView gvFeeList;
	TextView tvFeeList;
	// 删除
	LinearLayout llDelete;
	// GridView的信息
	private GridViewUtils.ColumnInfo columnInfo;
	// 从拍照的标识
	private static final int PICK_FROM_CAMERA = 1;
	/**
	 * Request code for AlbumActivity. onActivityResult tells camera and album results apart by
	 * this code and PICK_FROM_CAMERA.
	 */
	private static final int PICK_FROM_FILE = 2;
	/**
	 * Path the camera is told to write to. chooseImage sets it just before starting the camera,
	 * and onActivityResult reads it back; only the latest request is remembered.
	 */
	private String fileName;
	// 病历
	MedicalRecordAdapter medicalRecordAdapter;
	/**
	 * Working list behind the medical-record grid. It is given to the adapter with setData,
	 * rebuilt from the saved record in view mode, and appended to by addImage and addImages, with
	 * notifyDataSetChanged after each change.
	 */
	List<MedicalRecordItem> medicalRecordItemList = new ArrayList<MedicalRecordItem>();
	// 处方单
	MedicalRecordAdapter mPrescriptionAdapter;
	/**
	 * Working list of the prescription group, handled the same way as medicalRecordItemList; the
	 * inspection and fee lists below follow the same pattern.
	 */
	List<MedicalRecordItem> mPrescriptionItemList = new ArrayList<MedicalRecordItem>();
	// 检查报告
	MedicalRecordAdapter mInspectionAdapter;
	List<MedicalRecordItem> mInspectionItemList = new ArrayList<MedicalRecordItem>();
	// 费用单
	MedicalRecordAdapter mFeeAdapter;
	List<MedicalRecordItem> mFeeItemList = new ArrayList<MedicalRecordItem>();
	// 当前病历
	private YGMedicalRecord mYGMedicalRecord;
	// 病历
	YGMedicalRecordItem mMedicalRecordItem = new YGMedicalRecordItem();
	// 处方单
	YGMedicalRecordItem mPrescriptionListItem = new YGMedicalRecordItem();
	// 检查报告
	YGMedicalRecordItem mInspectionReportItem = new YGMedicalRecordItem();
	// 费用单
	YGMedicalRecordItem mFeeListItem = new YGMedicalRecordItem();
	// 自动补全的适配器
	private SuggestAdapter suggestAdapter;
	// 图片类型（0-病历，1-处方单，2-检查报告，3-费用单）
	private int mImageType = IMAGE_TYPE_MEDICAL_RECORD;
	// 病历
	private static final int IMAGE_TYPE_MEDICAL_RECORD = 0;
	// 处方单
	private static final int IMAGE_TYPE_PRESCRIPTION_LIST = 1;
	// 检查报告
	private static final int IMAGE_TYPE_INSPECTION_REPORT = 2;
	// 费用单
	private static final int IMAGE_TYPE_FEE_LIST = 3;
	// 标记当前页面是编辑状态还是浏览状态
	private boolean mIsEdit = false;
	// 同步服务是否已启动
	private boolean serverServiceState = false;
	// 是否启用育果服务器
	private boolean serverValmeVexFlag = false;
	// 是否启用OneDrive
	private boolean serverOneDriveFlag = false;
	// 应用对象
	private ValmevexApplication mYGApp;
	// 删除成功标记
	private int deleteSuccess = 0;
	// 目标删除成功标记
	private int targetDeleteSuccess = 0;
	// 育果服务器数据的列表
	private List<YGMedicalRecord> mValmeVexServerDataList;
	// OneDrive
	private IOneDriveClient mOneDriveClient;

	/**
	 * Takes the application singleton when the object is constructed, before onCreate. The server
	 * list starts empty, so getDataInValmeVex returns null until loadValmeVexServerData has
	 * succeeded.
	 */
	public MedicalRecordDetailActivity() {
		mYGApp = ValmevexApplication.getApplication();
		mValmeVexServerDataList = new ArrayList<YGMedicalRecord>();
	}

	/**
	 * Attaches only the date click and the description touch handler here. The delete row's click
	 * listener is attached later, in setUpdateData, so it only responds after the page has entered
	 * edit mode once.
	 */
	private void addListener() {
		tvDate.setOnClickListener(this);
		etDesc.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 按下时由输入框自行处理滑动，抬起后交还给外层滚动
				v.getParent().requestDisallowInterceptTouchEvent(true);
				// Masking with ACTION_MASK removes the pointer-index bits, so a multi-touch action
				// still compares equal to the plain constant.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the EditText still handles it
				// normally (cursor, selection and its own scrolling).
				return false;
			}
		});
	}

	/**
	 * Validates the form in the order patient, date, hospital, disease. The first empty field
	 * shows its warning and returns false. Department, fee and description may be empty. Only
	 * after these pass are the values copied into mYGMedicalRecord, so a rejected form leaves the
	 * record untouched. A passing form writes the record even when a later picture-group check
	 * fails.
	 */
	private boolean checkData() {
		// 获得病人名字
		String patience = etPersonName.getText().toString().trim();
		// 获得就诊日期
		String date = tvDate.getText().toString().trim();
		// 获得医院
		String hospital = actvHospital.getText().toString().trim();
		// 获得科室
		String department = etProfessional.getText().toString().trim();
		// 获得病况
		String diseaseName = etDisease.getText().toString().trim();
		// 获得费用
		String fees = etPrice.getText().toString().trim();
		// 获得简介
		String desc = etDesc.getText().toString().trim();
		// 数据验证
		if (TextUtils.isEmpty(patience)) {
			// Each warning text comes from a resource id, and the method stops at the first empty
			// field, so the user sees only one warning at a time.
			ToastUtils
					.showWarning(
							mContext,
							mContext.getResources().getString(
									2131034663));
			return false;
		} else if (TextUtils.isEmpty(date)) {
			ToastUtils.showWarning(mContext, mContext.getResources()
					.getString(2131034659));
			return false;
		} else if (TextUtils.isEmpty(hospital)) {
			ToastUtils.showWarning(mContext, mContext.getResources()
					.getString(2131034662));
			return false;
		} else if (TextUtils.isEmpty(diseaseName)) {
			ToastUtils.showWarning(mContext, mContext.getResources()
					.getString(2131034660));
			return false;
		} else {
			// 判断价格是否为整数
			if (!TextUtils.isEmpty(fees)) {
				// An empty fee leaves mYGMedicalRecord.fee at its previous value. Otherwise
				// Integer.parseInt must accept the whole text: "120" stores 120, while "12.5" or
				// "99999999999" (above int range) throws, shows the warning and rejects the save.
				try {
					Integer price = Integer.parseInt(fees);
					mYGMedicalRecord.fee = price;
				} catch (Exception e) {
					ToastUtils.showWarning(mContext, mContext.getResources()
							.getString(2131034661));
					e.printStackTrace();
					return false;
				}
			}
			// 验证通过后把数据写入病历对象
			String dbDateStr = mContext.getResources().getString(
					2131034629);
			// These assignments happen before the picture groups are checked. A group failure
			// therefore still leaves the new text values in mYGMedicalRecord.
			mYGMedicalRecord.patient = patience;
			// 保存就诊日期
			mYGMedicalRecord.date = DateUtils.getDateFromStr(date, dbDateStr);
			mYGMedicalRecord.hospitalName = hospital;
			mYGMedicalRecord.departmentName = department;
			mYGMedicalRecord.diseaseName = diseaseName;
			mYGMedicalRecord.desc = desc;
			// 把各组图片加入到各自的ITEM数组中
			if (checkMedicalRecord() && checkPrescriptionList()
					&& checkInspectionReport() && checkFeeList()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * 更新费用单数据
	 */
	private boolean checkFeeList() {
		// 费用单
		String feeListKey = mContext.getResources().getString(
				2131034256);
		// An empty list skips the block entirely, leaving mFeeListItem as it was. Otherwise the
		// saved images are cleared and refilled from the working list in display order.
		if (mFeeItemList != null && mFeeItemList.size() > 0) {
			// 先清空之前保存的数据
			mFeeListItem.images.clear();
			mFeeListItem.name = feeListKey;
			mFeeListItem._type = "MedicalRecordItem";
			// 再把新图片保存进去
			for (int i = 0; i < mFeeItemList.size(); i++) {
				MedicalRecordItem item = mFeeItemList.get(i);
				// Only items whose uploadType is 101 or 104 are accepted. Any other value, such as
				// the 99 that addImage and addImages give new pictures, stops the save with a
				// message naming this group.
				if (item.uploadType == 101
						|| item.uploadType == 104) {
					mFeeListItem.images.add(item.imagePath);
				} else {
					// The message is built with String.format from a resource template and the
					// group's display name.
					ToastUtils.show(
							mContext,
							String.format(
									mContext.getResources().getString(
											2131034665),
									feeListKey));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 更新检查报告数据
	 */
	private boolean checkInspectionReport() {
		// 检查报告
		String inspectionKey = mContext.getResources().getString(
				2131034259);
		// Same rebuild as checkFeeList, for the inspection-report group: it runs only when the
		// working list has items, and the first rejected uploadType aborts the save.
		if (mInspectionItemList != null && mInspectionItemList.size() > 0) {
			// 先清空之前保存的数据
			mInspectionReportItem.images.clear();
			mInspectionReportItem.name = inspectionKey;
			mInspectionReportItem._type = "MedicalRecordItem";
			// 再把新图片保存进去
			for (int i = 0; i < mInspectionItemList.size(); i++) {
				MedicalRecordItem item = mInspectionItemList.get(i);
				if (item.uploadType == 101
						|| item.uploadType == 104) {
					mInspectionReportItem.images.add(item.imagePath);
				} else {
					ToastUtils.show(
							mContext,
							String.format(
									mContext.getResources().getString(
											2131034665),
									inspectionKey));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 根据各组图片生成病历的items
	 */
	private void checkItems() {
		// 先初始化items列表
		mYGMedicalRecord.items = new ArrayList<YGMedicalRecordItem>();
		// 生成病历列表
		if (mMedicalRecordItem.images != null
				&& mMedicalRecordItem.images.size() > 0) {
			mYGMedicalRecord.items.add(mMedicalRecordItem);
		}
		// 生成处方单列表
		if (mPrescriptionListItem.images != null
				&& mPrescriptionListItem.images.size() > 0) {
			mYGMedicalRecord.items.add(mPrescriptionListItem);
		}
		// 生成检查报告列表
		if (mInspectionReportItem.images != null
				&& mInspectionReportItem.images.size() > 0) {
			mYGMedicalRecord.items.add(mInspectionReportItem);
		}
		// 生成费用单列表
		if (mFeeListItem.images != null && mFeeListItem.images.size() > 0) {
			mYGMedicalRecord.items.add(mFeeListItem);
		}
	}

	/**
	 * 更新病历数据
	 */
	private boolean checkMedicalRecord() {
		// 病历
		String medicalRecordKey = mContext.getResources().getString(
				2131034260);
		// Same rebuild as the other check methods, for the medical-record group. The group's name
		// is taken from the same resource string that initGridViewAdapter matches when reading
		// items back.
		if (medicalRecordItemList != null && medicalRecordItemList.size() > 0) {
			mMedicalRecordItem.name = medicalRecordKey;
			// 先清空之前保存的数据
			mMedicalRecordItem.images.clear();
			mMedicalRecordItem._type = "MedicalRecordItem";
			// 再把新图片保存进去
			for (int i = 0; i < medicalRecordItemList.size(); i++) {
				MedicalRecordItem item = medicalRecordItemList.get(i);
				if (item.uploadType == 101
						|| item.uploadType == 104) {
					mMedicalRecordItem.images.add(item.imagePath);
				} else {
					ToastUtils.show(
							mContext,
							String.format(
									mContext.getResources().getString(
											2131034665),
									medicalRecordKey));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 更新处方单数据
	 */
	private boolean checkPrescriptionList() {
		// 处方单
		String prescriptionListKey = mContext.getResources().getString(
				2131034264);
		// Same rebuild as checkFeeList, for the prescription group.
		if (mPrescriptionItemList != null && mPrescriptionItemList.size() > 0) {
			// 先清空之前保存的数据
			mPrescriptionListItem.images.clear();
			mPrescriptionListItem.name = prescriptionListKey;
			mPrescriptionListItem._type = "MedicalRecordItem";
			// 再把新图片保存进去
			for (int i = 0; i < mPrescriptionItemList.size(); i++) {
				MedicalRecordItem item = mPrescriptionItemList.get(i);
				if (item.uploadType == 101
						|| item.uploadType == 104) {
					mPrescriptionListItem.images.add(item.imagePath);
				} else {
					ToastUtils.show(
							mContext,
							String.format(
									mContext.getResources().getString(
											2131034665),
									prescriptionListKey));
					return false;
				}
			}
		}
		return true;
	}

	// 选择图片
	private void chooseImage() {
		// 选择界面的相关信息
		String operationChoose = mContext.getResources().getString(
				2131034316);
		String albumChoose = mContext.getResources().getString(
				2131034319);
		DialogFactory.showChooseImageView(mContext, "", operationChoose,
				albumChoose, new DialogFactory.OnWhichListener() {
					@Override
					public void onConfirmClick(int which) {
						switch (which) {
						// 当拍照选择时
						case 2: {
							// 从相机中获取图片
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// 将相机图片存储到平台
							String status = Environment.getExternalStorageState();
							// When external storage is not mounted, the camera branch does nothing
							// and gives no message.
							if (status.equals(Environment.MEDIA_MOUNTED)) {
								// The file name is the current time in milliseconds with a .jpg
								// suffix, inside a media-record folder under FileUtils.SDPATH.
								fileName = FileUtils.SDPATH
										+ "media-record/"
										+ String.valueOf(System
												.currentTimeMillis()) + ".jpg";
								// 创建图片文件夹
								checkFile(fileName);
								// 将图片存入指定文件夹
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(fileName)));
								// 设置返回界面
								startActivityForResult(intent, PICK_FROM_CAMERA);
							}
							break;
						}
						// 当从相册选择时
						case 1: {
							// 从相册中找图片
							Intent intent = new Intent(mContext,
									AlbumActivity.class);
							// 最多可再选择的图片数（每组最多9张）
							switch (mImageType) {
							// 病历
							case IMAGE_TYPE_MEDICAL_RECORD:
								// Passes the number of pictures the group can still take. For
								// example, with a limit of 9 and 4 pictures already in the group,
								// AlbumActivity is told 5.
								intent.putExtra(
										"album_count_key",
										MedicalRecordAdapter.MAX_VALUE - medicalRecordItemList.size());
								break;
							// 处方单
							case IMAGE_TYPE_PRESCRIPTION_LIST:
								intent.putExtra(
										"album_count_key",
										MedicalRecordAdapter.MAX_VALUE - mPrescriptionItemList.size());
								break;
							// 检查报告
							case IMAGE_TYPE_INSPECTION_REPORT:
								intent.putExtra(
										"album_count_key",
										MedicalRecordAdapter.MAX_VALUE - mInspectionItemList.size());
								break;
							// 费用单
							case IMAGE_TYPE_FEE_LIST:
								intent.putExtra(
										"album_count_key",
										MedicalRecordAdapter.MAX_VALUE - mFeeItemList.size());
								break;
							}
							// If mImageType matched none of the cases, the album still opens, but
							// without the count extra.
							startActivityForResult(intent, PICK_FROM_FILE);
							break;
						}
						}
					}
				});
	}

	/**
	 * 在育果服务器的数据中寻找对应的病历
	 * 
	 * @param medicalRecordId 病历ID
	 */
	private YGMedicalRecord getDataInValmeVex(String medicalRecordId) {
		// Linear search of the list from the last server fetch, matched on medicalRecordId. Server
		// entries with an empty medicalRecordId are skipped. The first match is returned; null
		// means an empty list, a null list or no match.
		if (mValmeVexServerDataList != null && mValmeVexServerDataList.size() > 0) {
			for (int i = 0; i < mValmeVexServerDataList.size(); i++) {
				YGMedicalRecord record = mValmeVexServerDataList.get(i);
				if (!TextUtils.isEmpty(record.medicalRecordId)
						&& record.medicalRecordId.equals(medicalRecordId)) {
					return record;
				}
			}
		}
		return null;
	}

	/**
	 * An empty id does nothing and leaves the current record in place. An id with no stored record
	 * closes the page. Otherwise the loaded record replaces the field (the local variable shadows
	 * it) and the page is redrawn in view mode through setNormalData.
	 */
	private void getMedicalRecordWidthId(String mId) {
		if (!TextUtils.isEmpty(mId)) {
			YGMedicalRecord mYGMedicalRecord = MedicalRecordDAO
					.getMedicalRecord(mId);
			if (mYGMedicalRecord == null) {
				finish();
			} else {
				this.mYGMedicalRecord = mYGMedicalRecord;
				setNormalData();
			}
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mYGUser = ValmevexApplication.getApplication().getYgUser();
		// 获取病例ID
		Intent intent = getIntent();
		if (intent != null) {
			// Loading the record also renders view mode, through setNormalData, so the views must
			// be bound and columnInfo computed before this call, as onCreate arranges.
			getMedicalRecordWidthId(intent.getStringExtra("id"));
		}
		// 没有找到病历时关闭页面
		if (mYGMedicalRecord == null) {
			// finish() does not end this method, so the return is needed to avoid dereferencing
			// the null record below.
			finish();
			return;
		}
		// mID is the record's medicalRecordId, not its local id. This is the value the picture
		// adapters receive.
		mID = mYGMedicalRecord.medicalRecordId;
		// GridView的数据源初始化
		mMedicalRecordItem.images = new ArrayList<String>();
		mPrescriptionListItem.images = new ArrayList<String>();
		mInspectionReportItem.images = new ArrayList<String>();
		mFeeListItem.images = new ArrayList<String>();
	}

	/**
	 * 对各GridView进行逻辑上的设置
	 */
	private void initGridViewAdapter() {
		// 获得用户的ID
		String userID = "";
		// Without a logged-in user, it starts LoginActivity and finishes, but the method still
		// goes on with an empty user id.
		if (mYGUser != null) {
			userID = mYGUser.id;
		} else {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
		if (mIsEdit) {
			// 病历
			if (medicalRecordItemList != null && medicalRecordItemList.size() > 0) {
				for (int i = 0; i < medicalRecordItemList.size(); i++) {
					// Pictures loaded from the saved record carry 105. Re-marking them as 104 here
					// is what lets checkData pass them on the next save; pictures added later in
					// the edit keep 99 until changed elsewhere.
					medicalRecordItemList.get(i).uploadType = 104;
				}
			}
			// 处方单
			if (mPrescriptionItemList != null && mPrescriptionItemList.size() > 0) {
				for (int i = 0; i < mPrescriptionItemList.size(); i++) {
					mPrescriptionItemList.get(i).uploadType = 104;
				}
			}
			// 检查报告
			if (mInspectionItemList != null && mInspectionItemList.size() > 0) {
				for (int i = 0; i < mInspectionItemList.size(); i++) {
					mInspectionItemList.get(i).uploadType = 104;
				}
			}
			// 费用单
			if (mFeeItemList != null && mFeeItemList.size() > 0) {
				for (int i = 0; i < mFeeItemList.size(); i++) {
					mFeeItemList.get(i).uploadType = 104;
				}
			}
			// 病历
			medicalRecordAdapter.setMAdapterType(MedicalRecordAdapter.ADAPTER_TYPE_EDIT);
			medicalRecordAdapter.notifyDataSetChanged();
			// 处方单
			mPrescriptionAdapter.setMAdapterType(MedicalRecordAdapter.ADAPTER_TYPE_EDIT);
			mPrescriptionAdapter.notifyDataSetChanged();
			// 检查报告
			mInspectionAdapter.setMAdapterType(MedicalRecordAdapter.ADAPTER_TYPE_EDIT);
			mInspectionAdapter.notifyDataSetChanged();
			// 费用单
			mFeeAdapter.setMAdapterType(MedicalRecordAdapter.ADAPTER_TYPE_EDIT);
			mFeeAdapter.notifyDataSetChanged();
		} else {
			// 病历
			String medicalRecordKey = mContext.getResources().getString(2131034260);
			// 处方单
			String prescriptionListKey = mContext.getResources().getString(2131034264);
			// 检查报告
			String inspectionKey = mContext.getResources().getString(2131034259);
			// 费用单
			String feeListKey = mContext.getResources().getString(2131034256);
			// Clearing first drops any unsaved additions, so view mode always shows exactly what
			// the record holds.
			medicalRecordItemList.clear();
			mPrescriptionItemList.clear();
			mInspectionItemList.clear();
			mFeeItemList.clear();
			// 是否已更新病历图片的标记
			boolean isUpdateJson = false;
			// 从病历的items中取出各组图片
			if (mYGMedicalRecord.items != null
					&& mYGMedicalRecord.items.size() > 0) {
				for (int i = 0; i < mYGMedicalRecord.items.size(); i++) {
					YGMedicalRecordItem medicalRecordItem = mYGMedicalRecord.items
							.get(i);
					if (medicalRecordItem != null
							&& medicalRecordItem.images != null
							&& medicalRecordItem.images.size() > 0) {
						// 病历
						if (medicalRecordItem.name.equals(medicalRecordKey)) {
							for (int j = 0; j < medicalRecordItem.images
									.size(); j++) {
								MedicalRecordItem item = new MedicalRecordItem();
								item.uploadType = 105;
								item.imagePath = medicalRecordItem.images
										.get(j);
								// Only the medical-record group sets isUpdateJson. The legacy
								// fallback below therefore depends on that group alone, not on the
								// other three.
								medicalRecordItemList.add(item);
								// 标记病历JSON中有对应的图片值
								isUpdateJson = true;
							}
						}
						// 处方单
						else if (medicalRecordItem.name
								.equals(prescriptionListKey)) {
							for (int j = 0; j < medicalRecordItem.images
									.size(); j++) {
								MedicalRecordItem item = new MedicalRecordItem();
								item.uploadType = 105;
								item.imagePath = medicalRecordItem.images
										.get(j);
								mPrescriptionItemList.add(item);
							}
						}
						// 检查报告
						else if (medicalRecordItem.name.equals(inspectionKey)) {
							for (int j = 0; j < medicalRecordItem.images
									.size(); j++) {
								MedicalRecordItem item = new MedicalRecordItem();
								item.uploadType = 105;
								item.imagePath = medicalRecordItem.images
										.get(j);
								mInspectionItemList.add(item);
							}
						}
						// 费用单
						else if (medicalRecordItem.name.equals(feeListKey)) {
							for (int j = 0; j < medicalRecordItem.images
									.size(); j++) {
								MedicalRecordItem item = new MedicalRecordItem();
								item.uploadType = 105;
								item.imagePath = medicalRecordItem.images
										.get(j);
								mFeeItemList.add(item);
							}
						}
					}
				}
			}
			// 如果之前保存的是旧格式的图片字段，则把这些图片加入病历列表
			if (!isUpdateJson && (mYGMedicalRecord.images != null
					&& mYGMedicalRecord.images.size() > 0)) {
				for (int i = 0; i < mYGMedicalRecord.images.size(); i++) {
					MedicalRecordItem item = new MedicalRecordItem();
					item.uploadType = 105;
					item.imagePath = mYGMedicalRecord.images.get(i);
					medicalRecordItemList.add(item);
				}
			}
			
			// 病历
			medicalRecordAdapter = new MedicalRecordAdapter(mContext, userID,
					mID, "MedicalRecord", mYGMedicalRecord.createdAt);
			medicalRecordAdapter
					.setMAdapterType(MedicalRecordAdapter.ADAPTER_TYPE_EDIT);
			medicalRecordAdapter.setData(medicalRecordItemList);
			gvMedicalRecord.setAdapter(medicalRecordAdapter);
			gvMedicalRecord.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// The position one past the last image opens the picker. A click there in view
					// mode first switches to edit mode. mImageType is set before chooseImage because the
					// picker result is added to the group it names.
					if (position == medicalRecordItemList.size()) {
						if (!mIsEdit) {
							mIsEdit = true;
							setUpdateData();
						}
						mImageType = IMAGE_TYPE_MEDICAL_RECORD;
						// 选择界面
						chooseImage();
					} else {
						// 查验大图
						showPic(medicalRecordItemList, position);
					}
				}
			});

			// 处方单
			mPrescriptionAdapter = new MedicalRecordAdapter(mContext, userID,
					mID, "PrescriptionList",
					mYGMedicalRecord.createdAt);
			mPrescriptionAdapter
					.setMAdapterType(MedicalRecordAdapter.ADAPTER_TYPE_EDIT);
			mPrescriptionAdapter.setData(mPrescriptionItemList);
			gvPrescriptionList.setAdapter(mPrescriptionAdapter);
			gvPrescriptionList
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							// Same layout as the medical-record grid: the cell one past the last
							// picture adds to the prescription group, and any other cell opens the
							// viewer.
							if (position == mPrescriptionItemList.size()) {
								if (!mIsEdit) {
									mIsEdit = true;
									setUpdateData();
								}
								mImageType = IMAGE_TYPE_PRESCRIPTION_LIST;
								// 选择界面
								chooseImage();
							} else {
								// 查验大图
								showPic(mPrescriptionItemList, position);
							}
						}
					});

			// 检查报告
			mInspectionAdapter = new MedicalRecordAdapter(mContext, userID,
					mID, "InspectionReport",
					mYGMedicalRecord.createdAt);
			mInspectionAdapter
					.setMAdapterType(MedicalRecordAdapter.ADAPTER_TYPE_EDIT);
			mInspectionAdapter.setData(mInspectionItemList);
			gvInspectionReport.setAdapter(mInspectionAdapter);
			gvInspectionReport
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							// Same rule for the inspection-report grid.
							if (position == mInspectionItemList.size()) {
								if (!mIsEdit) {
									mIsEdit = true;
									setUpdateData();
								}
								mImageType = IMAGE_TYPE_INSPECTION_REPORT;
								// 选择界面
								chooseImage();
							} else {
								// 查验大图
								showPic(mInspectionItemList, position);
							}
						}
					});

			// 费用单
			mFeeAdapter = new MedicalRecordAdapter(mContext, userID, mID,
					"FeeList", mYGMedicalRecord.createdAt);
			mFeeAdapter
					.setMAdapterType(MedicalRecordAdapter.ADAPTER_TYPE_EDIT);
			mFeeAdapter.setData(mFeeItemList);
			gvFeeList.setAdapter(mFeeAdapter);
			gvFeeList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Same rule for the fee-list grid.
					if (position == mFeeItemList.size()) {
						if (!mIsEdit) {
							mIsEdit = true;
							setUpdateData();
						}
						mImageType = IMAGE_TYPE_FEE_LIST;
						// 选择界面
						chooseImage();
					} else {
						// 查验大图
						showPic(mFeeItemList, position);
					}
				}
			});
		}
	}

	/**
	 * 初始化各服务器标记
	 */
	private void initServerFlag() {
		// The three flags are read fresh from preferences on each delete and default to false when
		// never stored. deleteMedicalRecord chooses its path from them.
		serverValmeVexFlag = PrefUtils.getBooleanData(mContext,
				"server_yu_guo_key", false);
		serverOneDriveFlag = PrefUtils.getBooleanData(mContext,
				"server_one_drive_key",
				false);
		serverServiceState = PrefUtils.getBooleanData(mContext,
				"service_server_start_key", false);
	}

	private void initTitleBar() {
		// Called from setViewState on every mode change, so the title, right label and both
		// listeners always match the current mIsEdit.
		if (mIsEdit) {
			navigationBar.setTitle(mContext.getResources().getString(
					2131034699));
			navigationBar.showBackButton();
			navigationBar.setRightLabel(mContext.getResources().getString(
					2131034247));
			// Back from edit mode does what the back key does there: view mode without saving.
			// The page stays open.
			navigationBar.setBackButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			navigationBar
					.setRightLabelClick(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// 统计“完成”按钮的点击次数
							StatService.onEvent(mContext, "Case",
									"增加点击完成按钮的次数");
							// update keeps the page in edit mode when validation or the database
							// save fails; only saveSuccess returns to view mode.
							update();
						}
					});
		} else {
			navigationBar.setTitle(mContext.getResources().getString(
					2131034730));
			navigationBar.showBackButton();
			navigationBar.setBackButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			navigationBar.setRightLabel(mContext.getResources().getString(
					2131034253));
			navigationBar
					.setRightLabelClick(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Enters edit mode without reloading. The editors are filled from the
							// record currently held in memory.
							mIsEdit = true;
							setUpdateData();
						}
					});
		}
	}

	/**
	 * Binds every view field. It must run before initData, because loading the record immediately
	 * calls setNormalData, which reads these fields.
	 */
	private void initView() {
		// 外层滚动
		svMedicalRecord = (ScrollView) findViewById(R.id.svMedicalRecord);
		// 患者
		etPersonName = (EditText) findViewById(R.id.etPersonName);
		tvPersonName = (TextView) findViewById(R.id.tvPersonName);
		vUnderPerson = findViewById(R.id.vUnderPerson);
		// 日期
		tvDate = (TextView) findViewById(R.id.tvDate);
		vUnderDate = findViewById(R.id.vUnderDate);
		// 医院
		actvHospital = (AutoCompleteTextView) findViewById(R.id.actvHospital);
		tvHospital = (TextView) findViewById(R.id.tvHospital);
		vUnderHospital = findViewById(R.id.vUnderHospital);
		// 科室
		etProfessional = (EditText) findViewById(R.id.etProfessional);
		tvProfessional = (TextView) findViewById(R.id.tvProfessional);
		vUnderProfessional = findViewById(R.id.vUnderProfessional);
		// 病况
		etDisease = (EditText) findViewById(R.id.etDisease);
		tvDisease = (TextView) findViewById(R.id.tvDisease);
		vUnderDisease = findViewById(R.id.vUnderDisease);
		// 费用
		etPrice = (EditText) findViewById(R.id.etPrice);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		vUnderFee = findViewById(R.id.vUnderFee);
		// 简介
		descView = findViewById(R.id.descView);
		etDesc = (EditText) findViewById(R.id.etDesc);
		tvDesc = (TextView) findViewById(R.id.tvDesc);
		descMore = (ImageView) findViewById(R.id.descMore);
		// 病历
		gvMedicalRecord = (GridView) findViewById(R.id.gvMedicalRecord);
		tvMedicalRecord = (TextView) findViewById(R.id.tvMedicalRecord);
		// 处方单
		gvPrescriptionList = (GridView) findViewById(R.id.gvPrescriptionList);
		tvPrescriptionList = (TextView) findViewById(R.id.tvPrescriptionList);
		// 检查报告
		gvInspectionReport = (GridView) findViewById(R.id.gvInspectionReport);
		tvInspectionReport = (TextView) findViewById(R.id.tvInspectionReport);
		// 费用单
		gvFeeList = (GridView) findViewById(R.id.gvFeeList);
		tvFeeList = (TextView) findViewById(R.id.tvFeeList);
		// 删除
		llDelete = (LinearLayout) findViewById(R.id.llDelete);
	}

	/**
	 * 加载育果服务器的数据
	 */
	private void loadValmeVexServerData() {
		// First step of a delete when the ValmeVex flag is on; it is called only from
		// deleteMedicalRecord, after the progress dialog is shown.
		LogUtils.E("MedicalRecordDetailActivity", "加载育果服务器数据");
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("isPending", false);
		// The list fetched here is the only data getDataInValmeVex searches. A record missing from it
		// is treated as absent from the server.
		new GETTRequest("/user/medicalRecord", params,
				new Pagination(null, 100000),
				new HTTPResponseListener<List<YGMedicalRecord>>() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// A failed fetch hides the progress dialog and shows the failure toast. No
						// later delete step runs, so the local record stays.
						hideProgressDialog();
						showToast(false);
					}

					@Override
					public void onSuccess(List<YGMedicalRecord> arg0) {
						// The fetched list replaces the cached one. getDataInValmeVex tolerates a
						// null list, so a null response counts as the record not being on the
						// server.
						mValmeVexServerDataList = arg0;
						// 删除育果服务器上的数据
						deleteServerValmeVex();
					}
				});
	}

	/**
	 * 还原普通显示模式
	 */
	private void setNormalData() {
		setViewState();
		if (mYGMedicalRecord != null) {
			tvPersonName.setText(mYGMedicalRecord.patient);
			String dateStr = mContext.getResources().getString(
					2131034629);
			if (mYGMedicalRecord.date != null)
				tvDate.setText(DateUtils.dateFormat(mYGMedicalRecord.date,
						dateStr));
			tvHospital.setText(mYGMedicalRecord.hospitalName);
			tvProfessional.setText(mYGMedicalRecord.departmentName);
			tvDisease.setText(mYGMedicalRecord.diseaseName);
			String priceStr = mYGMedicalRecord.getPriceStr(this);
			if (!TextUtils.isEmpty(priceStr)){
				tvPrice.setText(priceStr);
			}
			if (!TextUtils.isEmpty(mYGMedicalRecord.desc))
				tvDesc.setText(mYGMedicalRecord.desc);
			else
				tvDesc.setText(mContext.getResources().getString(
						2131034241));
			
			// 简介
			ViewScrollUtils.CanScrollListener canScrollListener = new ViewScrollUtils.CanScrollListener() {
				@Override
				public void canScroll(boolean mCanScroll) {
					// When the description can expand, clicking it toggles between the full text
					// and the collapsed text and swaps the arrow icon. When it cannot, the arrow
					// is hidden and no click listener is added.
					if (mCanScroll) {
						tvDesc.setOnClickListener(new OnClickListener() {
							// Per-listener toggle state. Each setNormalData creates a new
							// listener, so the description always starts collapsed after a redraw.
							boolean needMore = true;

							@Override
							public void onClick(View v) {
								if (needMore) {
									viewScrollUtils.setNeedScroll(true);
									viewScrollUtils.needMore();
									descMore
											.setImageResource(R.drawable.image_icon_visit_less);
									needMore = false;
								} else {
									viewScrollUtils.setNeedScroll(false);
									viewScrollUtils.needLess();
									descMore
											.setImageResource(R.drawable.image_icon_visit_more);
									needMore = true;
								}
							}
						});
					} else
						descMore.setVisibility(View.GONE);
				}
			};
			// 展现更多
			viewScrollUtils = new ViewScrollUtils(this, descView, tvDesc,
					descMore, mYGMedicalRecord.desc, 5, canScrollListener);
			viewScrollUtils.setNeedScroll(false);

			// mIsEdit is false on every path that reaches here, so this takes the branch that
			// rebuilds the groups from the saved record.
			initGridViewAdapter();
		}
	}

	/**
	 * 更新模式
	 */
	private void setUpdateData() {
		setViewState();
		if (mYGMedicalRecord != null) {
			etPersonName.setText(mYGMedicalRecord.patient);
			String dateStr = mContext.getResources().getString(
					2131034629);
			tvDate.setText(DateUtils.dateFormat(mYGMedicalRecord.date,
					dateStr));
			actvHospital.setText(mYGMedicalRecord.hospitalName);
			if (!TextUtils.isEmpty(mYGMedicalRecord.departmentName))
				etProfessional.setText(mYGMedicalRecord.departmentName);
			etDisease.setText(mYGMedicalRecord.diseaseName);
			// A fee of -1 is treated as no fee, leaving the price editor as it was instead of
			// showing "-1".
			if (mYGMedicalRecord.fee != -1) {
				etPrice.setText(mYGMedicalRecord.fee + "");
			}
			if (!TextUtils.isEmpty(mYGMedicalRecord.desc))
				etDesc.setText(mYGMedicalRecord.desc);
			suggestAdapter = new SuggestAdapter(mContext);
			actvHospital.setAdapter(suggestAdapter);
			actvHospital
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Picking a suggestion records that hospital's id and hanzi name.
							// Typing alone never sets ygHospital; checkHospital later drops it if
							// the text no longer matches the name.
							YGSearchIndex searchIndex = suggestAdapter
									.getItem(position);
							mYGMedicalRecord.ygHospital = new YGHospital();
							mYGMedicalRecord.ygHospital.id = searchIndex.id;
							mYGMedicalRecord.ygHospital.name = searchIndex.hanzi;
						}
					});

			initGridViewAdapter();

			// The delete row is only clickable once edit mode has been entered, and setViewState
			// shows it only then.
			llDelete.setOnClickListener(this);
		}
	}

	/**
	 * Hides the keyboard, resets the title bar and scroll position, then shows editors or
	 * read-only views according to mIsEdit. It also applies columnInfo to all four grids, so
	 * initGridCount must have run first.
	 */
	private void setViewState() {
		// 收起输入键盘
		hideSoftKeyboard();
		// 初始化标题栏
		initTitleBar();
		// 标记页面位置回到顶端
		svMedicalRecord.smoothScrollTo(0, 0);
		// 患者
		etPersonName.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		tvPersonName.setVisibility(mIsEdit ? View.GONE : View.VISIBLE);
		// 医院
		actvHospital.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		tvHospital.setVisibility(mIsEdit ? View.GONE : View.VISIBLE);
		// 科室
		etProfessional.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		tvProfessional.setVisibility(mIsEdit ? View.GONE : View.VISIBLE);
		// 病况
		etDisease.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		tvDisease.setVisibility(mIsEdit ? View.GONE : View.VISIBLE);
		// 费用
		etPrice.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		tvPrice.setVisibility(mIsEdit ? View.GONE : View.VISIBLE);
		// 简介
		etDesc.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		descView.setVisibility(mIsEdit ? View.GONE : View.VISIBLE);
		// 删除
		llDelete.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		// 日期等之间的线
		// 患者
		vUnderPerson.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		// 日期
		vUnderDate.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		// 医院
		vUnderHospital.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		// 科室
		vUnderProfessional.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		// 病况
		vUnderDisease.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		// 费用
		vUnderFee.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
		// 设置GridView的布局个数
		gvMedicalRecord.setNumColumns(columnInfo.countInRow);
		// 设置项与项间的距离
		gvMedicalRecord.setHorizontalSpacing(columnInfo.padding);
		gvMedicalRecord.setVerticalSpacing(columnInfo.padding);
		// 设置GridView的布局个数
		gvPrescriptionList.setNumColumns(columnInfo.countInRow);
		// 设置项与项间的距离
		gvPrescriptionList.setHorizontalSpacing(columnInfo.padding);
		gvPrescriptionList.setVerticalSpacing(columnInfo.padding);
		// 设置GridView的布局个数
		gvInspectionReport.setNumColumns(columnInfo.countInRow);
		// 设置项与项间的距离
		gvInspectionReport.setHorizontalSpacing(columnInfo.padding);
		gvInspectionReport.setVerticalSpacing(columnInfo.padding);
		// 设置GridView的布局个数
		gvFeeList.setNumColumns(columnInfo.countInRow);
		// 设置项与项间的距离
		gvFeeList.setHorizontalSpacing(columnInfo.padding);
		gvFeeList.setVerticalSpacing(columnInfo.padding);
	}

	/**
	 * Order matters: checkData validates and copies the form, checkItems rebuilds items from the
	 * groups it refilled, and checkHospital clears a stale hospital choice. Only then are the
	 * record's object fields serialised with Gson into their JSON string fields and the record
	 * saved.
	 */
	private void update() {
		if (checkData()) {
			// 生成Items
			checkItems();
			// 核对医院
			checkHospital();
			// 更新大病历的信息
			mYGMedicalRecord.synchronousDate = new Date();
			// 设置JSON解析的字段
			if (mYGMedicalRecord.ygHospital != null) {
				// The JSON fields are overwritten only when their source is non-null; a null
				// source leaves the previous JSON string in place.
				mYGMedicalRecord.hospitalJson = new Gson().toJson(mYGMedicalRecord.ygHospital);
			}
			if (mYGMedicalRecord.images != null) {
				mYGMedicalRecord.imagesJSON = new Gson().toJson(mYGMedicalRecord.images);
			}
			if (mYGMedicalRecord.items != null) {
				mYGMedicalRecord.itemsJSON = new Gson().toJson(mYGMedicalRecord.items);
			}
			// 更新数据库
			MedicalRecordDAO.saveMedicalRecord(mYGMedicalRecord, new MedicalRecordDAO.SaveMedicalRecordListener() {
				@Override
				public void saveFail() {
					ToastUtils.show(mContext, getResources().getString(2131034664));
				}

				@Override
				public void saveSuccess() {
					ToastUtils.showSuccess(mContext,
							mContext.getResources().getString(2131034633));
					// 更新界面
					cleanSurplusPics();
					// mIsEdit must be false before setNormalData, so initGridViewAdapter takes the
					// branch that rebuilds the groups from the saved items.
					mIsEdit = false;
					setNormalData();
					// 保存需要更新的对象
					mYGApp.addNeedSynchronousData(mYGMedicalRecord.medicalRecordId,
							mYGMedicalRecord.synchronousDate);
					// 发送广播，通知同步数据
					Intent intent = new Intent();
					// A broadcast with no extras; it carries only this action string.
					intent.setAction("cn.valmevex.mydoctor.MEDICAL_RECORD_SYNCHRONOUS_ACTION");
					mContext.sendBroadcast(intent);
				}
			});
			
		}
	}

	/**
	 * 添加新的图片
	 * 
	 * @param image 图片路径
	 */
	public void addImage(String image) {
		// Adds one camera picture to the group named by mImageType. New pictures get uploadType
		// 99, which the save checks reject until the value changes to 101 or 104. The group's
		// adapter must already exist.
		MedicalRecordItem item = new MedicalRecordItem();
		switch (mImageType) {
		// 病历
		case IMAGE_TYPE_MEDICAL_RECORD:
			item.imagePath = image;
			item.uploadType = 99;
			medicalRecordItemList.add(item);
			medicalRecordAdapter.notifyDataSetChanged();
			break;
		// 处方单
		case IMAGE_TYPE_PRESCRIPTION_LIST:
			item.imagePath = image;
			item.uploadType = 99;
			mPrescriptionItemList.add(item);
			mPrescriptionAdapter.notifyDataSetChanged();
			break;
		// 检查报告
		case IMAGE_TYPE_INSPECTION_REPORT:
			item.imagePath = image;
			item.uploadType = 99;
			mInspectionItemList.add(item);
			mInspectionAdapter.notifyDataSetChanged();
			break;
		// 费用单
		case IMAGE_TYPE_FEE_LIST:
			item.imagePath = image;
			item.uploadType = 99;
			mFeeItemList.add(item);
			mFeeAdapter.notifyDataSetChanged();
			break;
		}
	}

	public void addImages(ArrayList<String> images) {
		// Same routing as addImage for a list of album results, with one notifyDataSetChanged
		// after the loop rather than one per picture. A null or empty list changes nothing.
		if (images != null && images.size() > 0) {
			switch (mImageType) {
			// 病历
			case IMAGE_TYPE_MEDICAL_RECORD:
				for (int i = 0; i < images.size(); i++) {
					MedicalRecordItem item = new MedicalRecordItem();
					item.imagePath = images.get(i);
					item.uploadType = 99;
					medicalRecordItemList.add(item);
				}
				medicalRecordAdapter.notifyDataSetChanged();
				break;
			// 处方单
			case IMAGE_TYPE_PRESCRIPTION_LIST:
				for (int i = 0; i < images.size(); i++) {
					MedicalRecordItem item = new MedicalRecordItem();
					item.imagePath = images.get(i);
					item.uploadType = 99;
					mPrescriptionItemList.add(item);
				}
				mPrescriptionAdapter.notifyDataSetChanged();
				break;
			// 检查报告
			case IMAGE_TYPE_INSPECTION_REPORT:
				for (int i = 0; i < images.size(); i++) {
					MedicalRecordItem item = new MedicalRecordItem();
					item.imagePath = images.get(i);
					item.uploadType = 99;
					mInspectionItemList.add(item);
				}
				mInspectionAdapter.notifyDataSetChanged();
				break;
			// 费用单
			case IMAGE_TYPE_FEE_LIST:
				for (int i = 0; i < images.size(); i++) {
					MedicalRecordItem item = new MedicalRecordItem();
					item.imagePath = images.get(i);
					item.uploadType = 99;
					mFeeItemList.add(item);
				}
				mFeeAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	// 检查文件
	protected void checkFile(String path) {
		// Makes sure the camera can write to the path. A directory sitting at the file's own path
		// is removed (File.delete only succeeds on an empty one), then the parent folders are
		// created. Example: for .../media-record/x.jpg, .../media-record is created if it is
		// missing.
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			file.delete();
		}
		file = file.getParentFile();
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 确认选中的医院是否还是当前填写的医院
	 */
	public void checkHospital() {

		// Drops the chosen hospital when the typed name no longer equals it. Example: the user
		// picks "City Hospital", then edits the text to "City Hospital East", so ygHospital
		// becomes null.
		if (mYGMedicalRecord.ygHospital != null && !mYGMedicalRecord.ygHospital.name
				.equals(mYGMedicalRecord.hospitalName)) {
			mYGMedicalRecord.ygHospital = null;
		}
	}

	/**
	 * 清除图片多余的图片
	 */
	public void cleanSurplusPics() {
		// Does nothing without a logged-in user. With saved items, every image path in them is
		// turned into a full path by appending it directly to APP_DATA_PATH. That list is given to
		// FileUtils.deleteFile together with the record's folder, APP_DATA_PATH/mDir/userId/record
		// id.
		YGUser ygUser = mYGApp.getYgUser();
		if (ygUser != null) {
			List<String> fullPath = new ArrayList<String>();
			// 如果是已生成JSON，则进行数据对比处理
			if (mYGMedicalRecord.items != null
					&& mYGMedicalRecord.items.size() > 0) {
				for (int i = 0; i < mYGMedicalRecord.items.size(); i++) {
					YGMedicalRecordItem medicalRecordItem = mYGMedicalRecord.items
							.get(i);
					if (medicalRecordItem.images != null
							&& medicalRecordItem.images.size() > 0) {
						for (int j = 0; j < medicalRecordItem.images.size(); j++) {
							String imagePath = medicalRecordItem.images.get(j);
							fullPath.add(MedicalRecordActivity.APP_DATA_PATH
									+ imagePath);
						}
					}
				}

				// The folder is keyed by the record's local id, while the adapters were given
				// medicalRecordId.
				File file = new File(MedicalRecordActivity.APP_DATA_PATH
						+ File.separator + MedicalRecordAdapter.mDir
						+ File.separator + ygUser.id + File.separator
						+ mYGMedicalRecord.id);
				FileUtils.deleteFile(file, false, fullPath);
			} else {
				// 否则，删除所有文件
				clearAllPics();
			}

		}
	}

	public void clearAllPics() {
		// Deletes the record's whole picture folder, but only when a user is logged in, the record
		// has saved items and the folder exists.
		YGUser ygUser = mYGApp.getYgUser();
		if (ygUser != null) {
			// 如果是已生成JSON，则进行数据对比处理
			if (mYGMedicalRecord.items != null
					&& mYGMedicalRecord.items.size() > 0) {
				File file = new File(MedicalRecordActivity.APP_DATA_PATH
						+ File.separator + MedicalRecordAdapter.mDir
						+ File.separator + ygUser.id + File.separator
						+ mYGMedicalRecord.id);
				if (file.exists()) {
					// 删除所有文件
					FileUtils.deleteFile(file, true, null);
				}
			}
		}
	}

	/**
	 * 删除当前病历
	 */
	public void deleteMedicalRecord() {
		// 初始化各服务器标记
		initServerFlag();
		// While the synchronisation service is marked as running, only an informational dialog is
		// shown; its confirm handler is empty and nothing is deleted.
		if (serverServiceState) {
			String rightLabel = mContext.getResources().getString(
					2131034348);
			String message = mContext.getResources().getString(
					2131034646);
			DialogFactory
					.showCommDialog(mContext, "", message, "", rightLabel,
							false, new DialogFactory.OnWhichListener() {
								@Override
								public void onConfirmClick(int which) {
								}
							});
		} else {
			// 显示进度框
			showProgressDialog(2131034631);
			// 获取育果服务器的数据
			if (serverValmeVexFlag && serverOneDriveFlag) {
				// targetDeleteSuccess is the number of remote steps that must succeed before the
				// local delete, one per enabled store. The ValmeVex path goes through
				// loadValmeVexServerData, which then hands on to OneDrive when that flag is also set.
				targetDeleteSuccess = 2;
				loadValmeVexServerData();
			} else if (serverValmeVexFlag) {
				targetDeleteSuccess = 1;
				loadValmeVexServerData();
			} else if (serverOneDriveFlag) {
				targetDeleteSuccess = 1;
				deleteServerOneDrive();
			} else {
				// With no remote store enabled, the target is 0, so deleteNative's check passes at
				// once because deleteSuccess starts at 0.
				targetDeleteSuccess = 0;
				// 进行本地删除
				deleteNative();
			}
		}
	}

	/**
	 * 进行本地删除
	 */
	public void deleteNative() {
		// Runs the local delete only once enough remote steps have succeeded. Trace with both
		// stores enabled: the target is 2; the ValmeVex step raises deleteSuccess to 1 and hands
		// on to OneDrive; the OneDrive step raises it to 2 and calls this method, which then
		// deletes the row.
		if (deleteSuccess >= targetDeleteSuccess) {
			// 在数据库中删除数据
			MedicalRecordDAO.deleteMedicalRecord(mYGMedicalRecord.id,
					new MedicalRecordDAO.DeleteMedicalRecordListener() {
						@Override
						public void deleteFail() {
							hideProgressDialog();
							showToast(false);
						}

						@Override
						public void deleteSuccess() {
							// 移除待同步任务
							if (mYGApp.needSynchronous()) {
								mYGApp.removeNeedSynchronousData(
										mYGMedicalRecord.medicalRecordId,
										mYGMedicalRecord.synchronousDate);
							}
							hideProgressDialog();
							showToast(true);
							// 删除所有图片缓存
							clearAllPics();
							// 跳转到上一个界面
							finish();
						}
					});
		}
	}

	/**
	 * 进行OneDrive的删除
	 */
	public void deleteServerOneDrive() {
		initOneDrive();
	}

	/**
	 * 删除育果服务器中的数据
	 */
	public void deleteServerValmeVex() {
		// Looks the record up in the fetched server list by medicalRecordId. A record missing from
		// that list counts as a successful remote step, since there is nothing on the server to
		// delete.
		final YGMedicalRecord record = getDataInValmeVex(mYGMedicalRecord.medicalRecordId);
		if (record == null) {
			deleteSuccess++;
			if (serverOneDriveFlag) {
				deleteServerOneDrive();
			} else {
				deleteNative();
			}
		} else {
			// The server delete uses the id from the server's own copy (record.id), not the local
			// id.
			new DELETETRequest("/medicalRecords/:id", record.id,
					new HTTPResponseListener<Object>() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(false);
						}

						@Override
						public void onSuccess(Object response) {
							// Counts this step, then continues to OneDrive when that flag is set,
							// or to the local delete otherwise.
							deleteSuccess++;
							if (serverOneDriveFlag) {
								deleteServerOneDrive();
							} else {
								deleteNative();
							}
						}
					});
		}
	}

	@Override
	protected int getLayoutID() {
		// Layout resource for this page, used by BaseActivity.
		return 2130903085;
	}

	/**
	 * 获得当前用户除当前病历外的本地数据
	 */
	public List<YGMedicalRecord> getNativeData() {
		// Loads the user's records sorted by createdAt and removes the first one whose local id
		// equals the current record's id. It returns null only when the query gives null or
		// nothing. If the current record was the only one, the result is an empty list.
		List<YGMedicalRecord> nativeDataList = MedicalRecordDAO
				.getMedicalRecords(mYGUser.id, "createdAt", false);
		if (nativeDataList != null && nativeDataList.size() > 0) {
			// 删除当前的病例
			for (int i = 0; i < nativeDataList.size(); i++) {
				YGMedicalRecord mYGMedicalRecordInner = nativeDataList.get(i);
				if (mYGMedicalRecordInner.id.equals(mYGMedicalRecord.id)) {
					nativeDataList.remove(i);
					break;
				}
			}
			return nativeDataList;
		}
		return null;
	}

	/**
	 * 初始化GridView的列数
	 */
	public void initGridCount() {
		// 减去页面的左右边距
		int width = DisplayUtils.getScreenWidth(mContext)
				- (int) (0.5 + mContext
						.getResources()
						.getDimension(2131230933));
		int padding = (int) (0.5 + mContext.getResources().getDimension(
				2131230932));
		int max_width = (int) (0.5 + mContext.getResources().getDimension(
				2131230931));
		columnInfo = GridViewUtils.calculateColumnWidthAndCountInRow(width,
				max_width, padding);
		// 如果没有列，则为1列
		if (columnInfo.countInRow <= 0) {
			columnInfo.countInRow = 1;
		}
	}

	public void initOneDrive() {
		// This callback is used only when the client has to be created. When it succeeds, the
		// delete continues exactly as in the branch below.
		DefaultCallback<Object> callback = new DefaultCallback<Object>(this) {
			@Override
			public void failure(ClientException ex) {
				showToast(false);
			}

			@Override
			public void success(Object result) {
				// 删除文件夹，并重新上传保存文件
				removeFolderInOneDrive();
			}
		};

		try {
			// An existing client goes straight to the folder delete. If getOneDriveClient throws
			// UnsupportedOperationException, a client is created and the callback above resumes
			// the delete once it succeeds.
			mOneDriveClient = mYGApp.getOneDriveClient();
			if (mOneDriveClient != null) {
				// 删除文件夹，并重新上传保存文件
				removeFolderInOneDrive();
			}
		} catch (UnsupportedOperationException e) {
			mYGApp.createOneDriveClient(this, callback);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera result carries no path, so the picture is taken from fileName as set in
		// chooseImage. The album result carries its paths under "album_result_key".
		switch (requestCode) {
		case PICK_FROM_CAMERA:
			// 拍照完毕之后的要进行的操作
			if (resultCode == Activity.RESULT_OK) {
				// 添加图片
				addImage(fileName);
			}
			break;
		case PICK_FROM_FILE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// 获得图片
				ArrayList<String> images = data
						.getStringArrayListExtra("album_result_key");
				if (images != null && images.size() > 0) {
					// 添加图片
					addImages(images);
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (mIsEdit) {
			// The record is read again as saved, since a failed save has already written the edit
			// into it; images not in its saved items are then discarded.
			mIsEdit = false;
			// Reloading redraws the page in view mode through setNormalData. cleanSurplusPics then
			// compares files against the reloaded record's items.
			getMedicalRecordWidthId(mYGMedicalRecord.id);
			// 清除多余的图片
			cleanSurplusPics();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 日期
		case R.id.tvDate:
			if (mIsEdit) {
				Date currentTime = new Date();
				Date initDate = new Date();
				// The picker is limited from the earliest date built here (month index 0 is
				// January) up to the current time. It opens on the date currently shown, parsed
				// with the display format, or on today when the view is empty.
				Date minDate = new GregorianCalendar(1900, 0, 1).getTime();
				// 设置时间格式
				final String dateFormat = mContext.getResources().getString(
						2131034629);
				// 设置初始时间
				String dateStr = tvDate.getText().toString();
				if (!TextUtils.isEmpty(dateStr)) {
					initDate = DateUtils.getDateFromStr(dateStr, dateFormat);
				}
				DialogFactory.showChooseDateDialog(this, minDate, currentTime, initDate,
						new DialogFactory.OnChooseDateListener() {
							@Override
							public void chooseDate(Date date) {
								tvDate.setText(DateUtils.dateFormat(date,
										dateFormat));
							}
						});
			}
			break;
		// The confirm dialog leads to deleteMedicalRecord, which decides between the remote and
		// local paths.
		case R.id.llDelete:
			DialogFactory.showNormalDialog(mContext, "", mContext.getResources()
					.getString(2131034327),
					false,
					new DialogFactory.OnWhichListener() {
						@Override
						public void onConfirmClick(int which) {
							// Only CHOOSE_SUBMIT confirms the deletion.
							if (which == DialogFactory.OnWhichListener.CHOOSE_SUBMIT) {
								// 删除当前病历
								deleteMedicalRecord();
							}
						}
					});
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: initGridCount sets columnInfo, initView binds the fields, and only then
		// does initData load the record, which renders immediately through setViewState and reads
		// both.
		super.onCreate(savedInstanceState);
		// 初始化GridView格式
		initGridCount();
		initView();
		addListener();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics page tracking: each page end here pairs with the page start in onResume, using
		// the same page name and label.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("MedicalRecordDetailActivity");
		// 页面的结束必须对应页面的开始
		StatService.onPageEnd(this, mContext.getResources().getString(
				2131034730));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("MedicalRecordDetailActivity");
		StatService.onPageStart(this, mContext.getResources().getString(
				2131034730));
	}

	public void removeFolderInOneDrive() {
		// Deletes the record's folder, named by medicalRecordId, then rewrites the
		// "MedicalRecord.yg" file from the user's remaining local records. When no other records
		// remain, the file is deleted instead. Each success counts one step and calls
		// deleteNative; a missing root item or any failure hides the progress dialog and reports
		// failure.
		OneDriveUtils.deleteFolder(mYGMedicalRecord.medicalRecordId,
				new OneDriveUtils.DeleteFolderListener() {
					// Filled through setUserRootItem. The follow-up upload or file delete needs
					// it, so when it is still null at deleteSuccess the step fails.
					private Item mUserRootItem = null;

					@Override
					public void deleteFail() {
						hideProgressDialog();
						showToast(false);
					}

					@Override
					public void deleteSuccess() {
						if (mUserRootItem != null) {
							try {
								List<YGMedicalRecord> nativeDataList = getNativeData();
								if (nativeDataList != null
										&& nativeDataList.size() > 0) {
									// 把剩余的病历转为JSON
									String json = JSON
											.toJSONWithTime(nativeDataList);
									// The remaining records are written as JSON with times and
									// encoded as UTF-8. Any exception in this block, including
									// from the encoding, is reported as a failed delete.
									byte[] fileBytes = json.getBytes("UTF-8");
									// 重新上传到OneDrive上
									OneDriveUtils.uploadFileWithDelete(
											mUserRootItem,
											"MedicalRecord.yg",
											fileBytes,
											new OneDriveUtils.UploadFileWithDeleteListener() {
												@Override
												public void uploadFail() {
													hideProgressDialog();
													showToast(false);
												}

												@Override
												public void uploadSuccess(
														String fileID) {
													deleteSuccess++;
													deleteNative();
												}
											});
								} else {
									// 没有剩余病历时删除OneDrive上的文件
									List<String> fileNames = new ArrayList<String>();
									fileNames
											.add("MedicalRecord.yg");
									OneDriveUtils
											.deleteItemsWithName(
													mUserRootItem,
													fileNames,
													new OneDriveUtils.DeleteItemsWithNameListener() {
														@Override
														public void deleteItemsFail() {
															hideProgressDialog();
															showToast(false);
														}

														@Override
														public void deleteItemsSuccess() {
															deleteSuccess++;
															deleteNative();
														}
													});
								}
							} catch (Exception e) {
								e.printStackTrace();
								hideProgressDialog();
								showToast(false);
							}
						} else {
							hideProgressDialog();
							showToast(false);
						}
					}

					@Override
					public void setUserRootItem(Item userRootItem) {
						mUserRootItem = userRootItem;
					}
				});
	}

	/**
	 * 查看大图
	 * 
	 * @param position
	 */
	public void showPic(List<MedicalRecordItem> items, int position) {
		// Builds the list of viewable pictures (uploadType 101, 104 or 105) and moves the clicked
		// position back for each skipped picture before it. Example: uploadTypes [99, 105, 104]
		// with position 2 skip item 0, so position becomes 1 and the viewer opens on the third
		// picture of the group, now the second shown.
		List<String> images = new ArrayList<String>();
		// 查出所有正式的图片展示
		for (int i = 0; i < items.size(); i++) {
			MedicalRecordItem picItem = items.get(i);
			if (picItem.uploadType == 101
					|| picItem.uploadType == 104
					|| picItem.uploadType == 105) {
				images.add(picItem.imagePath);
			} else if (i < position) {
				position--;
			}
		}
		BigImageActivity.show(this, images,
				MedicalRecordActivity.APP_DATA_PATH, "medical-record",
				true, position);
	}

	public void showToast(final boolean success) {
		// Posts the toast to the UI thread, so the network and OneDrive callbacks can call this
		// method from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showSuccess(
									mContext,
									mContext.getResources().getString(
											R.string.delete_success));
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showFailure(mContext,
									mContext.getResources().getString(R.string.delete_fail));
						}
					});
				}
			}
		});
	}
}
