/*
 * Lists insurance attributes, each with a text field beside its name for entering a new value.
 * When a field loses focus holding non-empty text that differs from the attribute's value, the
 * attribute takes that text and is appended to the list returned by getModifyList. Each text
 * change also tells the title bar listener to reset.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.InsureEditResponseActivity;
import cn.valmevex.mydoctor.model.YGInsuranceAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName:InsureEditResponseAdapter
 * Description:关于修改保险责任列表的adapter
 */

public class InsureEditResponseAdapter extends BaseAdapter {
	private List<YGInsuranceAttribute> attributes;
	/**
	 * Holds edited attributes in the order they were committed. An attribute committed twice with
	 * different text appears twice.
	 */
	private List<YGInsuranceAttribute> selectedAttributes;
	private Context          mContext;
	private InsureEditResponseActivity.ResetTitleBarListener listener;
	/**
	 * Resource text. When a typed value equals it, the attribute's detail is set to it as well.
	 */
	private String nullResponse;
	/**
	 * 该类用于保存列表项主要信息的类
	 */
	private class HospitalHolder {
		public EditText value;
		public View response_edit_line;
		public TextView name;
	}

	/**
	 * 构造方法
	 *
	 * @param context 上下文
	 * @param list    需要显示的保险责任列表
	 * @param listener 重置标题栏的回调
	 */
	public InsureEditResponseAdapter(Context context, List<YGInsuranceAttribute> list, InsureEditResponseActivity.ResetTitleBarListener listener) {
		mContext = context;
		attributes = list;
		selectedAttributes = new ArrayList<>();
		this.listener = listener;
		nullResponse = mContext.getResources().getString(R.string.response_null);
	}
	public List<YGInsuranceAttribute> getModifyList(){
		return selectedAttributes;
	}

	@Override
	public int getCount() {
		return attributes.size();
	}

	@Override
	public Object getItem(int position) {
		return attributes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HospitalHolder holder;
		YGInsuranceAttribute item = attributes.get(position);
		if (convertView == null) {
			holder = new HospitalHolder();
			convertView = View.inflate(mContext, R.layout.insure_response_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.title_tv);
			holder.value = (EditText) convertView.findViewById(R.id.respon_tv);
			holder.response_edit_line = convertView.findViewById(R.id.response_edit_line);
			convertView.setTag(holder);
		} else {
			holder = (HospitalHolder) convertView.getTag();
		}
		// The field always starts empty instead of showing item.value, so rows left blank are
		// never recorded.
		holder.value.setText("");
		holder.value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Empty text is ignored. Only text that differs from item.value is recorded,
					// and it becomes item.value.
					if (!TextUtils.isEmpty(holder.value.getText().toString())){
						if (!holder.value.getText().toString().equals(item.value)) {
							selectedAttributes.add(item);
							item.value = holder.value.getText().toString();
							if(holder.value.getText().toString().equals(nullResponse)){
								item.detail = nullResponse;
							}
							holder.value.setTextColor(mContext.getResources().getColor(R.color.edit_text));
						}
					}
				}
			}
		});
		holder.value.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, whether or not the text is later committed on focus loss.
				listener.reset();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		holder.name.setText(item.name);
		return convertView;
	}

	/**
	 * Swaps the list, while the modify list keeps any attributes recorded from the previous list.
	 */
	public void refreshData(List<YGInsuranceAttribute> list) {
		attributes = list;
		notifyDataSetChanged();
	}
}
