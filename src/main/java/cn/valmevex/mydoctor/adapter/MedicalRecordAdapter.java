/*
 * Drives a grid of up to MAX_VALUE picture cells for one medical record, with a trailing add cell
 * unless the adapter type is ADAPTER_TYPE_SHOW. getView reads each item's uploadType to choose
 * which overlays are visible (progress frame, percentage, delete, re-upload). It then loads the
 * picture from disk or the network through loadImage. An item still at 99 also starts a
 * CopyImageTask, which copies the picked file under MedicalRecordActivity.APP_DATA_PATH, moves the
 * item to 101 or 103 and refreshes the grid. Cell width and height are shared fields, measured
 * once from the first bound picture view and otherwise taken from R.dimen.sgm_grid_size.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.medicalrecord.MedicalRecordActivity;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.utils.tools.MedicalRecordItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @描述: <br/>
 *      病历 Adapter. <br/>
 */
public class MedicalRecordAdapter extends BaseAdapter {
	
	LayoutInflater mInflater = null;
	private Context mContext;
	/**
	 * Replaced by setData with the caller's own list object, so removals made here and the path
	 * and type changes made by CopyImageTask show up in the caller's list too.
	 */
	private List<MedicalRecordItem> imageItemList = new ArrayList<MedicalRecordItem>();
	/**
	 * Target size for image decoding; it stays 0 until the first pre-draw measurement or the
	 * dimension fallback in loadNativeImage and loadNetWorkImage fills it.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Set by the first pre-draw listener that runs, so later binds never overwrite mWidth and
	 * mHeight.
	 */
	private boolean hasMeasure = false;
	private String mUserName;
	private String mId;
	private Date mCreatedDate;
	/**
	 * Incremented for each CopyImageTask started; its value goes into the copy's file name, so two
	 * copies made in the same millisecond get different names.
	 */
	int mNum = 0;
	/** 最大显示数量 */
	public static final int MAX_VALUE = 9;
	
	/** 可增加 */
	public static final int ADAPTER_TYPE_ADD = 0;
	/** 不可增加 */
	public static final int ADAPTER_TYPE_SHOW = 1;
	/** 可增加 */
	public static final int ADAPTER_TYPE_EDIT = 2;
	/**
	 * Read only by getCount, where it decides whether the extra add cell is counted;
	 * ADAPTER_TYPE_EDIT counts like ADAPTER_TYPE_ADD.
	 */
	private int mAdapterType = ADAPTER_TYPE_ADD;
	
	/** 用户归类的文件夹 */
	public static final String mDir = "ValmeVex" + File.separator + "MedicalRecord";
	public static final String DIR_MEDICAL_RECORD = "MedicalRecord";
	public static final String DIR_PRESCRIPTION_LIST = "PrescriptionList";
	public static final String DIR_INSPECTION_REPORT = "InspectionReport";
	public static final String DIR_FEE_LIST = "FeeList";
	
	/**
	 * Used twice in each copy path: as the last folder and as the file-name prefix.
	 */
	private String mSaveDirPath = "";
	/**
	 * @param userName
	 *            用户名
	 * @param createdDate
	 *            为空时使用当前时间
	 */
	public MedicalRecordAdapter(Context context, String userName, String Id, String dirPath, Date createdDate) {
		mContext = context;
		mUserName = userName;
		mId = Id;
		mSaveDirPath = dirPath;
		if (null != createdDate) {
			mCreatedDate = createdDate;
		} else {
			mCreatedDate = new Date();
		}
		mInflater = LayoutInflater.from(context);
	}
	
	/** 本地 加载 drawable */
	private void loadDrawableImage(int resId, ImageView committeeItemImageView) {
		ImageLoader.loadDrawableImage(resId, committeeItemImageView);
	}
	
	/** 加载图片, 优先级为 本地.从服务器上取得的图片 */
	private void loadImage(String pathOrId, ImageView committeeItemImageView) {
		// Tries pathOrId as a full path first, then relative to APP_DATA_PATH, which is the form
		// CopyImageTask stores after a copy; only when neither file exists is it handed to the
		// network loader.
		File imageFile = new File(pathOrId);
		File imageFile1 = new File(MedicalRecordActivity.APP_DATA_PATH + pathOrId);
		if (imageFile.exists()) {
			loadNativeImage(pathOrId, committeeItemImageView);
		} else if (imageFile1.exists()) {
			loadNativeImage(MedicalRecordActivity.APP_DATA_PATH + pathOrId, committeeItemImageView);
		} else {
			loadNetWorkImage(pathOrId, committeeItemImageView);
		}
	}
	
	// 获取指定路径的图片，并加载到第二个参数中对应的组件
	private void loadNativeImage(String imagePath, ImageView committeeItemImageView) {
		final String path = imagePath;
		final ImageView imageView = committeeItemImageView;
		// Until a pre-draw measurement has run, the grid-size dimension stands in for the cell
		// size, so the very first bind loads at that size.
		if (mWidth <= 0) {
			mWidth = (int) mContext.getResources().getDimension(R.dimen.sgm_grid_size);
		}
		if (mHeight <= 0) {
			mHeight = (int) mContext.getResources().getDimension(R.dimen.sgm_grid_size);
		}
		ImageLoader.loadNativeImage(path, imageView, mWidth, mHeight);
	}
	
	// 加载网络图片
	private void loadNetWorkImage(String imagePath, ImageView committeeItemImageView) {
		if (mWidth <= 0) {
			mWidth = (int) mContext.getResources().getDimension(R.dimen.sgm_grid_size);
		}
		if (mHeight <= 0) {
			mHeight = (int) mContext.getResources().getDimension(R.dimen.sgm_grid_size);
		}
		ImageLoader.INSTANCE.load(imagePath, committeeItemImageView, 3, mWidth, mHeight, 1);
	}
	
	/** 删除某一个已选中元素 */
	private void removeMedicalRecordItem(int position) {
		// Ignores positions at or beyond the end of the list, such as a click on a cell whose item
		// was already removed; a valid removal shifts later items down by one and rebinds the
		// grid.
		if (imageItemList != null && imageItemList.size() > 0 && imageItemList.size() > position) {
			imageItemList.remove(position);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		// Worked counts: 3 items give 4 cells with the add cell, or 3 in show mode; 9 or more
		// items give 9 cells and no add cell, so items past the ninth are never shown.
		int count = MAX_VALUE;
		if (imageItemList.size() < MAX_VALUE) {
			if (mAdapterType == ADAPTER_TYPE_SHOW) {
				count = imageItemList.size();
			} else {
				count = imageItemList.size() + 1;
			}
		}
		return count;
	}
	
	@Override
	public MedicalRecordItem getItem(int position) {
		MedicalRecordItem medicalRecordItem = null;
		// The add-cell position equals the list size and gets null here.
		if (position <= imageItemList.size() - 1) {
			medicalRecordItem = imageItemList.get(position);
		}
		return medicalRecordItem;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_medical_record, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_item_medical_record);
			holder.tvProgress = (TextView) convertView.findViewById(R.id.tv_medical_record_progress);
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_item_medical_record_delete);
			holder.btnReUpload = (Button) convertView.findViewById(R.id.ibtn_item_medical_record_re_upload);
			holder.flProgress = (FrameLayout) convertView.findViewById(R.id.fl_medical_record_progress);
			holder.pbUploaded = (ProgressBar) convertView.findViewById(R.id.pb_medical_record_uploaded);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Only position == size is the add cell, and it exists only when getCount counted it; in
		// show mode or with 9 or more items, every position is an item.
		if (position != imageItemList.size()) {
			MedicalRecordItem medicalRecordItem = getItem(position);
			final ImageView imageView = holder.imageView;
			// Registered on every item bind; each listener removes itself at its first pre-draw,
			// and only the first one to run records the size.
			holder.imageView.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
				
				@Override
				public boolean onPreDraw() {
					if (!hasMeasure) {
						mWidth = imageView.getMeasuredWidth();
						mHeight = imageView.getMeasuredHeight();
						hasMeasure = true;
					}
					imageView.getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}
			});
			switch (medicalRecordItem.uploadType) {
			case 99:
				// 99: the picture shows with no overlays while its copy is pending.
				holder.ivDelete.setVisibility(View.GONE);
				holder.flProgress.setVisibility(View.GONE);
				holder.btnReUpload.setVisibility(View.GONE);
				
				loadImage(medicalRecordItem.imagePath, holder.imageView);
				
				// Started on every bind while the item is still 99, so a rebind before the copy
				// ends starts another task; that task does nothing once the item has left 99.
				CopyImageTask mCopyImageTask = new CopyImageTask(medicalRecordItem, mNum++);
				mCopyImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, medicalRecordItem.imagePath);
				
				break;
			
			case 100:
				// 100: progress frame showing the item's percentage.
				holder.flProgress.setVisibility(View.VISIBLE);
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.pbUploaded.setVisibility(View.VISIBLE);
				holder.ivDelete.setVisibility(View.GONE);
				holder.btnReUpload.setVisibility(View.GONE);
				
				loadImage(medicalRecordItem.imagePath, holder.imageView);
				
				holder.tvProgress.setText(medicalRecordItem.progress + "%");
				
				break;
			
			case 101:
				holder.flProgress.setVisibility(View.GONE);
				holder.ivDelete.setVisibility(View.VISIBLE);
				holder.btnReUpload.setVisibility(View.GONE);
				
				loadImage(medicalRecordItem.imagePath, holder.imageView);
				
				break;
			
			case 102:
				// 102: progress frame without bar or percentage, plus the delete and re-upload
				// buttons.
				holder.flProgress.setVisibility(View.VISIBLE);
				holder.tvProgress.setVisibility(View.GONE);
				holder.pbUploaded.setVisibility(View.GONE);
				holder.ivDelete.setVisibility(View.VISIBLE);
				holder.btnReUpload.setVisibility(View.VISIBLE);
				
				loadImage(medicalRecordItem.imagePath, imageView);
				
				holder.btnReUpload.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
					}
				});
				
				break;
			
			case 103:
				// 103: progress frame with the text ERROR and no bar, plus the delete button.
				holder.ivDelete.setVisibility(View.VISIBLE);
				holder.flProgress.setVisibility(View.VISIBLE);
				holder.pbUploaded.setVisibility(View.GONE);
				holder.tvProgress.setVisibility(View.VISIBLE);
				holder.btnReUpload.setVisibility(View.GONE);
				
				loadImage(medicalRecordItem.imagePath, holder.imageView);
				
				holder.tvProgress.setText("ERROR");
				
				break;
			
			case 104:
				holder.ivDelete.setVisibility(View.VISIBLE);
				holder.flProgress.setVisibility(View.GONE);
				holder.btnReUpload.setVisibility(View.GONE);
				
				loadImage(medicalRecordItem.imagePath, holder.imageView);
				
				break;
			
			case 105:
				holder.ivDelete.setVisibility(View.GONE);
				holder.flProgress.setVisibility(View.GONE);
				holder.btnReUpload.setVisibility(View.GONE);
				
				loadImage(medicalRecordItem.imagePath, holder.imageView);
				
				break;
			
			default:
				break;
			}
			
			// Set for every item cell even when delete is hidden; a removal rebinds the grid, so
			// each listener holds the position from the latest bind.
			holder.ivDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					removeMedicalRecordItem(position);
				}
			});
		} else {
			// 最后一格为添加按钮
			loadDrawableImage(R.drawable.medical_record_image_add, holder.imageView);
			
			// The add cell may be a recycled item view, so overlays left by an item cell are
			// hidden here.
			holder.ivDelete.setVisibility(View.GONE);
			holder.flProgress.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	public class ViewHolder {
		ImageView imageView;
		/** 上传进度条 */
		ProgressBar pbUploaded;
		/** 进度条背景 */
		FrameLayout flProgress;
		/** 百分比 */
		TextView tvProgress;
		/** 删除按钮 */
		ImageView ivDelete;
		/** 重新上传按钮 */
		Button btnReUpload;
	}
	
	/**
	 * 图片复制
	 */
	private class CopyImageTask extends AsyncTask<String, Void, String> {
		/**
		 * Sequence number taken from the outer counter at creation and used in the copy's file
		 * name.
		 */
		private int mNum;
		private MedicalRecordItem medicalRecordItem;
		
		public CopyImageTask(MedicalRecordItem medicalRecordItem, int mNum) {
			this.medicalRecordItem = medicalRecordItem;
			this.mNum = mNum;
		}
		
		/**
		 * Copies the picked file params[0] into the record's folder under APP_DATA_PATH
		 * (mDir/user/record id/group); returns the copy's path after APP_DATA_PATH, "" on failure.
		 */
		@Override
		protected String doInBackground(String... params) {
			String copyResult = "";
			if (medicalRecordItem.uploadType != 99) {
				return copyResult;
			}
			String name = new File(params[0]).getName();
			// Example: user u1, record 7, mSaveDirPath FeeList, file a.jpg, time 1000 and number 3
			// give /ValmeVex/MedicalRecord/u1/7/FeeList/FeeList_1000_3.jpg with the platform
			// separator; a name with no dot, such as photo, is appended whole, giving
			// FeeList_1000_3photo.
			String path = File.separator + mDir + File.separator + mUserName + File.separator + mId
					+ File.separator + mSaveDirPath + File.separator + mSaveDirPath + "_"
					+ System.currentTimeMillis() + "_" + mNum + name.substring(Math.max(0, name.lastIndexOf('.')));
			File target = new File(MedicalRecordActivity.APP_DATA_PATH + path);
			try {
				// Creates the record folders on first use; if they still can't be written, opening
				// the output throws an IOException and the copy counts as failed.
				target.getParentFile().mkdirs();
				InputStream in = new FileInputStream(params[0]);
				try {
					OutputStream out = new FileOutputStream(target);
					try {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				copyResult = path;
			} catch (IOException e) {
				e.printStackTrace();
				// Removes any partial copy; onPostExecute then sees an empty result and marks the
				// item 103.
				target.delete();
			}
			return copyResult;
		}
		
		/** The first copy that ends marks the picture ready (101), or failed (103). */
		@Override
		protected void onPostExecute(String copyResult) {
			if (medicalRecordItem.uploadType == 99) {
				if (copyResult.length() > 0) {
					// The item's imagePath switches to the relative copy path, which loadImage
					// resolves against APP_DATA_PATH.
					medicalRecordItem.imagePath = copyResult;
					medicalRecordItem.uploadType = 101;
				} else {
					medicalRecordItem.uploadType = 103;
				}
				// Rebinding makes the cell show its new state and stops this item from starting
				// further copies.
				notifyDataSetChanged();
			}
		}
	}
	
	public void setData(List<MedicalRecordItem> arrayList) {
		// Does not call notifyDataSetChanged, so the grid shows the new list only at the next
		// refresh.
		imageItemList = arrayList;
	}
	
	/**
	 * Like setData, this takes effect at the next refresh; with fewer than MAX_VALUE items,
	 * switching to or from ADAPTER_TYPE_SHOW changes getCount by one.
	 */
	public void setMAdapterType(int mAdapterType) {
		this.mAdapterType = mAdapterType;
	}
	
}
