/*
 * Shows the user's past search keywords as a list, one TextView per row, drawn from historyList.
 * Tapping a keyword hands it to the OnClickToSearchListener and hides the soft keyboard.
 * refreshHistoryKey swaps in a new list and redraws. The context passed in must be an Activity,
 * since hideSoftKeyboard casts it.
 */
package cn.valmevex.mydoctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.NavigationBar;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchAdapter extends BaseAdapter {

    private Context mContext;
    private NavigationBar navigationBar;
    private LayoutInflater inflater;
    private ArrayList<String> historyList = new ArrayList<String>();
    private ArrayList<String> hotList = new ArrayList<String>();
    /**
     * Holder of the row being bound; getView assigns it right before initHistoryKey reads it, so
     * initHistoryKey is only valid inside that sequence.
     */
    private HistoryKeyViewHolder hisKeyViewHolder;
    private OnClickToSearchListener click;
    private HashMap<String, String> map = new HashMap<String, String>();
    public interface OnClickToSearchListener{
        void click(String s);
    }
    public SearchAdapter(Context context, NavigationBar navBar,  ArrayList<String> hot_list, ArrayList<String> his_list, OnClickToSearchListener click) {
        mContext = context;
        navigationBar = navBar;
        hotList = hot_list;
        historyList = his_list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.click = click;
    }
    
    
  //初始化历史关键字
    private void initHistoryKey(int position)
    {
        // With a null or empty list the row is left as inflated, with no text or listener.
        if(historyList != null && historyList.size() != 0)
    	{
    		final String name = historyList.get(position);
    		hisKeyViewHolder.hisKey.setText(name);
    		// Text and listener are reset on every bind so a recycled row shows and searches its
    		// current keyword.
    		hisKeyViewHolder.hisKey.setGravity(Gravity.LEFT);
    		hisKeyViewHolder.hisKey.setOnClickListener(new HistoryKeyListener(name));
    	}
       
    }
    class HistoryKeyViewHolder{
    	LinearLayout hisKeyLayout;
    	TextView hisKey;
    }
	@Override
	public int getCount() {
		// A null history list yields zero rows instead of throwing.
		return historyList == null ? 0:historyList.size();
	}
	@Override
	public Object getItem(int position) {
		if(historyList == null || historyList.size() == 0)
		{
			return null;
		}else
		{
			return historyList.get(position);
		}
		
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null)
		{
			// Holder is created and filled before initHistoryKey runs, because that method writes
			// through the holder field.
			hisKeyViewHolder = new HistoryKeyViewHolder();
			convertView = inflater.inflate(R.layout.status_history_key, null);
			hisKeyViewHolder.hisKey = (TextView)convertView.findViewById(R.id.status_history_key_tv);
			hisKeyViewHolder.hisKeyLayout = (LinearLayout)convertView.findViewById(R.id.status_history_layout);
			initHistoryKey(position);
			convertView.setTag(hisKeyViewHolder);
		}else
		{
			hisKeyViewHolder = (HistoryKeyViewHolder)convertView.getTag();
			initHistoryKey(position);
		}
		return convertView;
	}
	
	class HistoryKeyListener implements View.OnClickListener{
		String key;
		public HistoryKeyListener(String k) {
			this.key = k;
		}
		
		@Override
		public void onClick(View v) {
			click.click(key);
			hideSoftKeyboard();
		}
	}
	
	 //隐藏软键盘
    public void hideSoftKeyboard()
    {
	    // The cast throws if mContext is not an Activity; with no focused view there is no window
	    // token, so nothing is hidden.
	    View v = ((Activity)mContext).getCurrentFocus();
		if (v != null)
		{
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
    }
    
	/**
	 * 刷新历史关键字
	 */
	public void refreshHistoryKey(ArrayList<String> list) {
		// A null list is ignored and the previous keywords stay shown; otherwise the given list is
		// held directly, not copied.
		if (list != null) {
			historyList = list;
			notifyDataSetChanged();
		}
	}
}
