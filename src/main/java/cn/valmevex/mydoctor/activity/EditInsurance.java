/*
 * Lets the user edit one insurance item that the previous screen hands over through static fields;
 * setup copies `insuranceItem`, `mParentData` and `mChildData` into instance fields and sets the
 * statics to null. `initData` picks one of two field layouts. The card layout is used when the
 * item has images, a number and status "valid"; otherwise the layout with an editable name and a
 * photo-verify entry is used. Responsibilities appear in an expandable list grouped by category,
 * and the static listener lets the adapter and `InsureResponsibilityActivity` report added or
 * edited entries back here. Saving sends a PUT and deleting sends a DELETE; both end with
 * `RESULT_OK` and `finish` on success.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.InsuranceDetailEditResopAdapter;
import cn.valmevex.mydoctor.db.dao.StaticScheduleDAO;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.DELETETRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGInsuranceAttribute;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditInsurance extends BaseActivity implements OnClickListener {

	/**
	 * Responsibility attributes per group, set before launch; `setResponsibility` copies them and
	 * sets this to null, so each value is used by one launch only.
	 */
	public static List<List<YGInsuranceAttribute>> mChildData;
	public static List<String> mParentData;
	/**
	 * Item to edit, set before launch; `initData` moves it into `item` and clears this, and it
	 * reads `item` right after, so it must be set before the first launch.
	 */
	public static YGInsuranceItem insuranceItem;
	/**
	 * The edited item; its `id` addresses the PUT, DELETE and hospital requests.
	 */
	private YGInsuranceItem item;
	/**
	 * Category names; `childData.get(i)` holds the attributes shown under `parentData.get(i)`, so
	 * both lists must keep the same length and order.
	 */
	private List<String> parentData;
	private List<List<YGInsuranceAttribute>> childData;
	private LinearLayout img_ll;
	private ImageView img_up_iv;
	private ImageView img_down_iv;
	private TextView person_name_tv;
	private TextView card_num_tv;
	private TextView card_useless_date;
	private EditText outLimit_tv;
	private EditText inLimit_tv;
	private View in_line;
	private View out_line;
	private View name_line;
	private View no_out_line;
	private View no_in_line;
	private LinearLayout no_img_ll;
	private EditText name_tv, no_outLimit_edit, no_inLimit_tv;
	private LinearLayout edit_cell_ll;
	private LinearLayout insure_photo_verify_ll;
	private LinearLayout insure_hos_ll;
	private Button insure_delete_btn;
	private LinearLayout edit_inusre_respon_ll;
	private InsuranceDetailEditResopAdapter adapter;
	private ExpandableListView insure_add_respon_elv;
	/**
	 * Static so other screens can call back into this activity; set in `initData` and cleared in
	 * `onDestroy`.
	 */
	public static UpdateInsureItemListener listener;
	/**
	 * Text of `R.string.notimg`, used as the value of a responsibility with no value;
	 * `addInsureItem` offers attributes with this value, and `updateInusreAttributes` drops
	 * attributes reset to it.
	 */
	private String nullResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before `initData`, because the listener and update callbacks compare attribute
		// values against it.
		nullResponse = getResources().getString(R.string.notimg);
		initTiteBar();
		initView();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the Baidu page timing that `onResume` started under the same title string.
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.edit_insure_title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this, mContext.getResources().getString(R.string.edit_insure_title));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference so later callbacks from other screens no longer reach this
		// closed activity.
		listener = null;
	}

	private void initTiteBar() {
		navigationBar.setTitle(getString(R.string.edit_insure_title));
		navigationBar.showBackButton();
		navigationBar.setRightLabel(getString(R.string.completed));
		// Makes this activity the right label's click handler; `onClick`'s save branch sends the
		// update.
		navigationBar.setRightLabelClick(this);
	}

	/**
	 * Looks up the views of both layouts, since `initData` only later decides which one to show.
	 */
	private void initView() {
		edit_cell_ll = (LinearLayout) findViewById(R.id.edit_cell_ll);
		img_ll = (LinearLayout) findViewById(R.id.img_ll);
		img_up_iv = (ImageView) findViewById(R.id.img_up_iv);
		img_down_iv = (ImageView) findViewById(R.id.img_down_iv);
		person_name_tv = (TextView) findViewById(R.id.person_name_tv);
		card_useless_date = (TextView) findViewById(R.id.card_useless_date);
		card_num_tv = (TextView) findViewById(R.id.card_num_tv);
		outLimit_tv = (EditText) findViewById(R.id.outLimit_tv);
		inLimit_tv = (EditText) findViewById(R.id.inLimit_tv);
		out_line = findViewById(R.id.out_line);
		in_line = findViewById(R.id.in_line);

		no_img_ll = (LinearLayout) findViewById(R.id.no_img_ll);
		name_tv = (EditText) findViewById(R.id.name_tv);
		no_outLimit_edit = (EditText) findViewById(R.id.no_outLimit_edit);
		no_inLimit_tv = (EditText) findViewById(R.id.no_inLimit_tv);
		name_line = findViewById(R.id.name_line);
		no_out_line = findViewById(R.id.no_out_line);
		no_in_line = findViewById(R.id.no_in_line);

		insure_photo_verify_ll = (LinearLayout) findViewById(R.id.insure_photo_verify_ll);
		insure_hos_ll = (LinearLayout) findViewById(R.id.insure_hos_ll);
		edit_inusre_respon_ll = (LinearLayout) findViewById(R.id.edit_inusre_respon_ll);
		insure_add_respon_elv = (ExpandableListView) findViewById(R.id.insure_add_respon_elv);
		insure_delete_btn = (Button) findViewById(R.id.insure_delete_btn);
		insure_delete_btn.setOnClickListener(this);
		insure_hos_ll.setOnClickListener(this);
		findViewById(R.id.insure_more_hos_ll).setOnClickListener(this);
		insure_photo_verify_ll.setOnClickListener(this);
		img_up_iv.setOnClickListener(this);
		img_down_iv.setOnClickListener(this);
	}

	private void initData() {
		listener = new UpdateInsureItemListener() {
			@Override
			public void addResponse(List<YGInsuranceAttribute> attrs) {
				// A null or empty list changes nothing.
				if (attrs != null && attrs.size() > 0) {
					// The group is taken from the first attribute's category, and all of `attrs`
					// are appended to that one group.
					int index = parentData.indexOf(attrs.get(0).category);
					// First removes every attribute with an empty id from all groups, so only
					// entries with an id stay before the new ones are appended.
					for (int i = 0; i < parentData.size(); i++) {
						Iterator<YGInsuranceAttribute> iterator = childData.get(i).iterator();
						while (iterator.hasNext()) {
							YGInsuranceAttribute attr = iterator.next();
							if (TextUtils.isEmpty(attr.id)) {
								iterator.remove();
							}
						}
					}
					childData.get(index).addAll(attrs);
					adapter.refreshData(parentData, childData, true);
				}
			}

			@Override
			public void updateResponse(YGInsuranceAttribute attr) {
				// Applies the same empty-id cleanup as `addResponse`, refreshes the list, then
				// sends the edited value to the server.
				for (int i = 0; i < parentData.size(); i++) {
					Iterator<YGInsuranceAttribute> iterator = childData.get(i).iterator();
					while (iterator.hasNext()) {
						YGInsuranceAttribute attrItem = iterator.next();
						if (TextUtils.isEmpty(attrItem.id)) {
							iterator.remove();
						}
					}
				}
				adapter.refreshData(parentData, childData, false);
				updateInusreAttributes(attr);
			}

			@Override
			public void addInsureItem(int groupPosition) {
				// Offers the group's responsibilities that have no value yet.
				List<YGInsuranceAttribute> choices = new ArrayList<YGInsuranceAttribute>();
				// Scans all of the item's attributes and keeps those in the clicked group's
				// category whose value is still the no-value marker.
				if (item.attributes != null) {
					for (YGInsuranceAttribute attr : item.attributes) {
						if (parentData.get(groupPosition).equals(attr.category) && nullResponse.equals(attr.value)) {
							choices.add(attr);
						}
					}
				}
				// Hands the choices over through a static field before the next screen starts.
				InsureResponsibilityActivity.staticAttributes = choices;
				pushActivity(InsureResponsibilityActivity.class);
			}
		};

		if (insuranceItem != null) {
			item = insuranceItem;
			insuranceItem = null;
		}
		// The card layout is shown only when all three hold: at least one image, a non-empty
		// number, and status "valid". For example, an item with images but status "pending" goes
		// to the else branch.
		if ((item.images != null && item.images.size() > 0) && !TextUtils.isEmpty(item.number) && "valid".equals(item.status)) {
			img_ll.setVisibility(View.VISIBLE);
			insure_photo_verify_ll.setVisibility(View.GONE);
			// The first image goes to the upper view and the last image to the lower one; with one
			// image, both show the same picture.
			ImageLoader.INSTANCE.load(item.images.get(0), img_up_iv);
			ImageLoader.INSTANCE.load(item.images.get(item.images.size() - 1), img_down_iv);
			// -1 means no limit and shows as an empty field; a limit of 5000 shows "5000".
			outLimit_tv.setText(item.outLimit == -1 ? "" : item.outLimit + "");
			inLimit_tv.setText(item.inLimit == -1 ? "" : item.inLimit + "");
			if (!TextUtils.isEmpty(item.fullName))
				person_name_tv.setText(item.fullName);
			if (item.endDate != null)
				card_useless_date.setText(DateUtils.dateFormatYZMZDZ(item.endDate));
			if (!TextUtils.isEmpty(item.number))
				card_num_tv.setText(item.number.replace(" ", "-"));

			// Each focus listener colours its underline orange while the field has focus and
			// `text_item` otherwise.
			outLimit_tv.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
						out_line.setBackgroundColor(getResources().getColor(R.color.text_item));
					else
						out_line.setBackgroundColor(getResources().getColor(R.color.orange));
				}
			});

			inLimit_tv.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
						in_line.setBackgroundColor(getResources().getColor(R.color.text_item));
					else
						in_line.setBackgroundColor(getResources().getColor(R.color.orange));
				}
			});

		} else {
			// Name-editing layout: the photo-verify entry stays visible so the card can be
			// verified later.
			insure_photo_verify_ll.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(item.fullName)) {
				int length = item.fullName.length();
				name_tv.setText(item.fullName);
				// Puts the cursor after the prefilled name.
				name_tv.setSelection(length);
			}
			no_img_ll.setVisibility(View.VISIBLE);
			no_outLimit_edit.setText(item.outLimit == -1 ? "" : item.outLimit + "");
			no_inLimit_tv.setText(item.inLimit == -1 ? "" : item.inLimit + "");

			no_outLimit_edit.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
						no_out_line.setBackgroundColor(getResources().getColor(R.color.text_item));
					else
						no_out_line.setBackgroundColor(getResources().getColor(R.color.orange));
				}
			});
			no_inLimit_tv.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
						no_in_line.setBackgroundColor(getResources().getColor(R.color.text_item));
					else
						no_in_line.setBackgroundColor(getResources().getColor(R.color.orange));
				}
			});
			name_tv.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
						name_line.setBackgroundColor(getResources().getColor(R.color.text_item));
					else
						name_line.setBackgroundColor(getResources().getColor(R.color.orange));
				}
			});
		}
		// Runs last because the adapter is built with `item` and `listener`, and both are set
		// above.
		setResponsibility();
	}
	
	public interface UpdateInsureItemListener {
		/**增加责任*/
		public void addResponse(List<YGInsuranceAttribute> attrs);
		/**修改责任回调*/
		public void updateResponse(YGInsuranceAttribute attr);
		/**选择要添加到该组的责任*/
		public void addInsureItem(int groupPosition);
	}

	private void setResponsibility() {
		parentData = new ArrayList<String>();
		childData = new ArrayList<List<YGInsuranceAttribute>>();
		// The responsibility section is shown only for a non-empty group list, and child data is
		// copied only in that case.
		if(mParentData != null && mParentData.size() > 0){
			edit_inusre_respon_ll.setVisibility(View.VISIBLE);
			parentData.addAll(mParentData);
			mParentData = null;
			if(mChildData != null){
				childData.addAll(mChildData);
				mChildData = null;
			}
		}
		adapter = new InsuranceDetailEditResopAdapter(mContext, parentData, childData, item,listener);
		insure_add_respon_elv.setAdapter(adapter);
		// Expands every group at start.
		for (int i = 0,len = parentData.size(); i < len; i++) {
			insure_add_respon_elv.expandGroup(i);
		}
		// Returning true consumes group clicks, so groups stay expanded.
		insure_add_respon_elv.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
	}

	/**
	 * Collects the non-empty fields of the visible layout into the request; only the name-editing
	 * layout also sends `fullName`.
	 */
	private void updateInsuranceItem() {
		String outLimit , inLimit;
		HTTPRequestParams params = new HTTPRequestParams();
		// The field pair is the one initData showed.
		if(img_ll.getVisibility() == View.VISIBLE){
			outLimit = outLimit_tv.getText().toString().trim();
			inLimit = inLimit_tv.getText().toString().trim();
			if(!TextUtils.isEmpty(outLimit)){
				params.addParameter("outLimit", outLimit);
			}
			if(!TextUtils.isEmpty(inLimit)){
				params.addParameter("inLimit", inLimit);
			}
		}else{
			outLimit = no_outLimit_edit.getText().toString().trim();
			inLimit = no_inLimit_tv.getText().toString().trim();
			String name = name_tv.getText().toString().trim();
		    if(!TextUtils.isEmpty(outLimit)){
		    	params.addParameter("outLimit", outLimit);
		    }
			if(!TextUtils.isEmpty(inLimit)){
				params.addParameter("inLimit", inLimit);
			}
			if(!TextUtils.isEmpty(name)){
				params.addParameter("fullName", name);
			}
		}
		// Each filled limit must parse as int. Empty fields are skipped. "3000000000" is rejected
		// as beyond int range.
		try {
			if (!TextUtils.isEmpty(outLimit))
				Integer.valueOf(outLimit);
			if (!TextUtils.isEmpty(inLimit))
				Integer.valueOf(inLimit);
		} catch (Exception e) {
			ToastUtils.showWarning(mContext, getString(R.string.txt_error_long_length_form));
			return;
		}
		// When every field is empty, no request is sent and the screen stays open.
		if(params.getQueryObject().size()>0){
			new PUTTRequest("/insuranceItems/:id", item.id, params.getQueryObject(),new HTTPResponseListener() {
				@Override
				public void onSuccess(Object o) {
					// Reports `RESULT_OK` to the caller and closes only after the server accepts
					// the change.
					setResult(RESULT_OK);
					finish();
				}
			});
		}
	}
	
	/**
	 * Sends only the attribute's new value. On success, if that value is the no-value marker, each
	 * group drops its first entry with the same id. The list is refreshed in both cases.
	 */
	private void updateInusreAttributes(final YGInsuranceAttribute attr){
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("value", attr.value);
		new PUTTRequest("/insuranceAttributes/:id", attr.id, params,new HTTPResponseListener() {
			@Override
			public void onSuccess(Object o) {
				ToastUtils.showSuccess(mContext, mContext.getResources().getString(R.string.toast_success_modify));
				if(nullResponse.equals(attr.value)){
					for(int i = 0 ; i < parentData.size() ; i++){
						Iterator<YGInsuranceAttribute> iterator = childData.get(i).iterator();
						while(iterator.hasNext()){
							YGInsuranceAttribute listAttr = iterator.next();
							if(attr.id.equals(listAttr.id)){
								iterator.remove();
								break;
							}
						}
					}
				}
				adapter.refreshData(parentData, childData, true);
			}
		});
	}
	/**
	 * After the server deletes the item, it is also removed through `StaticScheduleDAO`, and then
	 * the screen closes with `RESULT_OK`.
	 */
	private void deleteInsuranceItem() {
		new DELETETRequest("/insuranceItems/:id", item.id, new HTTPResponseListener() {
			@Override
			public void onSuccess(Object o) {
				StaticScheduleDAO.deleteInsuranceItem(item.id);
				ToastUtils.showSuccess(mContext,mContext.getResources().getString(R.string.delete_success));
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_btn_right_label:
			// Hides the keyboard and moves focus to `insure_hos_ll`, so the edited field loses
			// focus and its underline reverts, then saves.
			hideSoftKeyboard();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			insure_hos_ll.setFocusable(true);
			insure_hos_ll.setFocusableInTouchMode(true);
			insure_hos_ll.requestFocus();
			updateInsuranceItem();
			break;
		case R.id.insure_delete_btn:
			// The item is deleted only when the dialog reports confirmation.
			DialogFactory.showNormalDialog(mContext, null, getString(R.string.delete_insure_txt), true, new DialogFactory.OnWhichListener() {
				@Override
				public void onConfirmClick(int which) {
					// Only which == CHOOSE_SUBMIT counts as confirmation.
					if (which == DialogFactory.OnWhichListener.CHOOSE_SUBMIT)
						deleteInsuranceItem();
				}
			});
			break;
		case R.id.insure_hos_ll:
			Intent intent = new Intent(this, InsureHospitalManager.class);
			// The hospital manager gets the item id under the extra key "id".
			intent.putExtra("id", item.id);
			startActivity(intent);
			break;
		case R.id.insure_more_hos_ll:
			// Hands the item over through a static field, the same way this screen receives its
			// own item.
			InsureMoreHospital.mInsuranceItem = item;
			pushActivity(InsureMoreHospital.class);
			break;
		case R.id.insure_photo_verify_ll:
			// Sends the typed name and limits along so the card screen starts from the current
			// input; request code 1 is matched in `onActivityResult`.
			intent = new Intent(mContext, AddInsuranceCardActivity.class);
			intent.putExtra("type", "EditInsurance");
			intent.putExtra("name",name_tv.getText().toString().trim());
			String outLimit , inLimit;
			if(img_ll.getVisibility() == View.VISIBLE){
				outLimit = outLimit_tv.getText().toString().trim();
				inLimit = inLimit_tv.getText().toString().trim();
			}else{
				outLimit = no_outLimit_edit.getText().toString().trim();
				inLimit = no_inLimit_tv.getText().toString().trim();
			}
			intent.putExtra("outLimit", outLimit);
			intent.putExtra("inLimit", inLimit);
			AddInsuranceCardActivity.staticItem = item;
			startActivityForResult(intent, 1);
			break;
		// Either card image opens the full list of images.
		case R.id.img_up_iv:
			if (item.images != null && item.images.size() > 0) {
				DialogFactory.showBigImage(mContext, item.images, null, null, false);
			}
			break;
		case R.id.img_down_iv:
			if (item.images != null && item.images.size() > 0) {
				DialogFactory.showBigImage(mContext, item.images, null, null, false);
			}
			break;

		// Same keyboard and focus handling as the save branch, but nothing is saved.
		case R.id.edit_cell_ll:
			InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm1.hideSoftInputFromWindow(v.getWindowToken(), 0);
			insure_hos_ll.setFocusable(true);
			insure_hos_ll.setFocusableInTouchMode(true);
			insure_hos_ll.requestFocus();
			break;

		default:
			break;
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_edit_insureitem;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with `RESULT_OK` closes this screen too, passing `RESULT_OK` up to its
		// caller.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				setResult(RESULT_OK);
				finish();
				break;

			default:
				break;
			}
		}
	}
}
