/*
 * Lets the user edit a list of insurance attributes and save them all in one PUT request. The list
 * arrives through a static field that is read once. The adapter calls back through
 * ResetTitleBarListener to enable the save label once something changes. On save, the attribute
 * count is compared with the adapter's list of edited entries that still hold real text; only if
 * that count reaches the full size is the PUT sent. On success the edited list goes to
 * EditInsurance's static listener and the screen closes.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.InsureEditResponseAdapter;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGInsuranceAttribute;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InsureEditResponseActivity extends BaseActivity implements OnClickListener{
	
	private ListView listView;
	
	private List<YGInsuranceAttribute> attributes;
	private InsureEditResponseAdapter adapter; 
	
	/**
	 * Handoff slot set before launch: initData copies its entries into a new list and then clears
	 * it. The list is used only once, and a launch without it starts empty.
	 */
	public static List<YGInsuranceAttribute> staticAttributes;
	
	private ResetTitleBarListener listener;
	
	@Override
	protected int getLayoutID() {
		return R.layout.insure_edit_response_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleBar();
		initView();
		initData();
	}
	
	private void initTitleBar(){
		navigationBar.setTitle(getString(R.string.insure_response_tip_respon));
		navigationBar.showBackButton();
		navigationBar.setRightLabel(getString(R.string.action_save));
		navigationBar.setRightLabelClick(this);		
		navigationBar.setRightLabelTextColor(getResources().getColor(R.color.title_right_label_d));
		// Save starts greyed out and disabled; only the adapter, through the listener's reset,
		// turns it on.
		navigationBar.setRightLabelEnable(false);
	}
	
	private void initView(){
		listView = (ListView) findViewById(R.id.listView);		
	}
	
	private void initData(){
		attributes = new ArrayList<YGInsuranceAttribute>();
		if(staticAttributes != null){
			attributes.addAll(staticAttributes);
			staticAttributes = null;
		}
		listener = new ResetTitleBarListener() {
			
			@Override
			public void reset() {
				navigationBar.setRightLabelEnable(true);
				navigationBar.setRightLabelTextColor(getResources().getColor(R.color.title_right_label));
			}
		};
		adapter = new InsureEditResponseAdapter(mContext, attributes,listener);
		listView.setAdapter(adapter);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.nav_btn_right_label:
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	            // Hiding the keyboard and then moving focus to the save label takes the cursor out
	            // of the edit fields before the values are read.
	            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
	            
	            //隐藏光标
	            navigationBar.getRightLabelView().setFocusable(true);
				navigationBar.getRightLabelView().setFocusableInTouchMode(true);
				navigationBar.getRightLabelView().requestFocus();
				
				if(adapter != null){
					// size is the full attribute count, and the count from modifyList must reach
					// it before anything is sent.
					final int size = attributes.size();
					
					List<YGInsuranceAttribute> modifyList = new ArrayList<YGInsuranceAttribute>();
					modifyList = adapter.getModifyList();
					int count = 0;
					
					// 处理空字符串或者分隔符
					String separator = getResources().getString(R.string.insure_response_clause_separator);
					// A value counts when it still has text after each separator is replaced by a
					// space and the ends are trimmed. With 3 attributes, the values "a", "b" and a
					// lone separator give count 2, which is below 3, so the warning is shown. A
					// null value stops the loop, so entries after it are not counted.
					for(YGInsuranceAttribute attr: modifyList){
						String attrValue = attr.value;
						if(attrValue == null)
							break;
						else if(!TextUtils.isEmpty(attrValue)){
							String attrValuePure = attrValue.replace(separator, " ").trim();
							if(!TextUtils.isEmpty(attrValuePure)){
								count++;
							}		
						}
					}
					
					/* count大于size-1: 表示全部有填写 */ 
					if(count >= (size)){ 
						// The full attribute list is sent, not only modifyList.
						updateInusreAttributes(attributes);						 
					} else {
						ToastUtils.showWarning(mContext, getString(R.string.response_id_empty_warning));
					}
				}
				break;
			}
	}
	
	/**
	 * Each attribute becomes an {id, value} map, and the whole list goes out in one PUT. No error
	 * callback is overridden here, so this class does nothing when the save fails and the screen
	 * stays open.
	 */
	private void updateInusreAttributes(final List<YGInsuranceAttribute> attributes){
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map;
		for(YGInsuranceAttribute attribute:attributes){
			map = new HashMap<String, Object>();
			map.put("id", attribute.id);
			map.put("value", attribute.value);
			list.add(map);
		}
		
		new PUTTRequest("/insuranceAttributes", list,new HTTPResponseListener<Object>() {
			
			@Override
			public void onSuccess(Object result) {
				EditInsurance.listener.addResponse(attributes);				
				finish();
			}

		});
	}
	
	/**
	 * Lets the adapter re-enable the save label after the user edits; it has a single callback
	 * with no arguments.
	 */
	public interface ResetTitleBarListener{
		public void reset();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.insure_edit_response_title));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onPageStart(this, mContext.getResources().getString(R.string.insure_edit_response_title));
	}
}
