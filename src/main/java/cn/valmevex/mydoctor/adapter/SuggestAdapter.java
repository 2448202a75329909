/*
 * Supplies search suggestions to a filterable text view: its filter fetches suggestions over HTTP
 * for the typed text, and the adapter shows each suggestion's hanzi field. Version name, channel,
 * city and token are read once in the constructor and sent with every request, so later changes
 * appear only in a new adapter. Per Filter's contract, performFiltering runs on a worker thread
 * and publishResults on the UI thread, where suggests is replaced.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.model.SuggestResponse;
import cn.valmevex.mydoctor.model.YGSearchIndex;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.ChannelUtils;
import cn.valmevex.mydoctor.utils.HttpUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;

import com.bratavik.framework.swordfish.util.PackageInfoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SuggestAdapter extends BaseAdapter implements Filterable {
    private List<YGSearchIndex> suggests;
    private LayoutInflater inflater;
    private Context mContext;
    private String versionName;
    private String channelName;
    private String city;
    private String token;
    /**
     * Chunk size in bytes for each read in InputStreamTOString.
     */
    static final int BUFFER_SIZE = 4096;

    class ViewHolder {
        TextView title;
    }
    public SuggestAdapter(Context context) {
        mContext = context;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        suggests = new ArrayList<YGSearchIndex>();
        versionName = PackageInfoUtils.getVersionName(ValmevexApplication.getApplication());
        channelName = ChannelUtils.getChannelName(ValmevexApplication.getApplication());
        city = getCity();
        token = getToken();
    }
    
    @SuppressWarnings("unused")
	private String InputStreamTOString(InputStream in) throws Exception{
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count = -1;
        while((count = in.read(data,0,BUFFER_SIZE)) != -1)
            outStream.write(data, 0, count);
         data = null;
         return new String(outStream.toByteArray(),"UTF-8");
    }
    
    private String getCity(){
		// Falls back to an empty string when no location is stored.
		String userLocaltion = PrefUtils.getUserCityPreference(ValmevexApplication.valmevexApplication, "user_location", "userlocation", "");
        return userLocaltion;
    }
    private String getToken(){
        // Stays empty when no user is logged in, so requests then carry an empty token.
        String token = "";
        YGUser user = ValmevexApplication.getApplication().getYgUser();
        if(user != null){
            token = user.token;
        }
        return token;
    }

    @Override
    public int getCount() {
        return suggests.size();
    }
    
    /**
     * One filter instance per adapter; getFilter always returns this same object.
     */
    Filter mFilter = new SuggestFilter(this);

    class SuggestFilter extends Filter {
    	
    	private SuggestAdapter adapter;
    	
    	public SuggestFilter(SuggestAdapter ad){
    		adapter = ad;
    	}
        @Override
        protected FilterResults performFiltering(CharSequence arg0) {
        	FilterResults results = new FilterResults();
	        SuggestResponse response = HttpUtils.getSuggest(1, arg0.toString(), versionName, channelName, city, token);
	        // Only a non-null response with status 0 and non-null data fills the results;
	        // otherwise values stay null and count stays 0.
	        if (response != null && response.status == 0 && response.data != null) {
	        	results.values = response.data;
	        	results.count = response.data.size();
	        }
            return results;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence arg0, FilterResults arg1) {
            // When a request failed, values is null, so the previous suggestions are kept and the
            // list is only redrawn.
            if (arg1 != null && arg1.values != null) {
                adapter.suggests = (List<YGSearchIndex>) arg1.values;
            }
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public YGSearchIndex getItem(int arg0) {
        return suggests.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listitem_suggest, null);

            holder.title = (TextView)convertView.findViewById(R.id.title_suggest);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Displays the hanzi field of the suggestion at this position.
        holder.title.setText(suggests.get(position).hanzi);
        return convertView;
    }
}
