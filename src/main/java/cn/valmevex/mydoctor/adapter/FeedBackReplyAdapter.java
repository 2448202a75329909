/*
 * Shows the replies of a feedback conversation as a chat list with two row layouts.
 * getItemViewType marks a reply of type "dev_reply" as a developer reply and every other reply as
 * a user reply. getConvertViewView inflates the matching layout, and a getViewTypeCount of 2 makes
 * the list recycle rows only within the same type. getView then fills in status markers for
 * developer rows, text or an image for user rows, and a timestamp line.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;

import com.umeng.fb.image.a_2;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.util.c;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedBackReplyAdapter extends BaseAdapter {
	private Context mContext;
	private Conversation mConversation;
	private final int VIEW_TYPE_USER = 0;
	private final int VIEW_TYPE_DEV = 1;

	public FeedBackReplyAdapter(Context context, Conversation conversation) {
		mContext = context;
		mConversation = conversation;
	}

	@Override
	public int getItemViewType(int position) {
		return "dev_reply".equals(getItem(position).type) ? VIEW_TYPE_DEV
				: VIEW_TYPE_USER;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return mConversation.getReplyList().size();
	}

	@Override
	public Reply getItem(int position) {
		return mConversation.getReplyList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflation happens only for a new row; a recycled row already has the layout for this
			// position's type because the list pools rows per type.
			convertView = getConvertViewView(convertView, position);
			viewHolder = new ViewHolder();
			viewHolder.replyContent = (TextView) convertView.findViewById(R.id.reply_content);
			viewHolder.replyImageContent = (ImageView) convertView.findViewById(R.id.reply_image_content);
			viewHolder.replyProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
			viewHolder.replyStateFailed = (ImageView) convertView.findViewById(R.id.reply_state_failed);
			viewHolder.replyData = (TextView)convertView.findViewById(R.id.reply_data);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Reply reply = getItem(position);
		switch (getItemViewType(position)) {
		case VIEW_TYPE_DEV:
			// Developer rows show the failure marker for status "not_sent" and the progress bar
			// for "sending"; any other status hides both.
			if ("not_sent".equals(reply.status)) {
				viewHolder.replyStateFailed.setVisibility(View.VISIBLE);
			} else {
				viewHolder.replyStateFailed.setVisibility(View.GONE);
			}
			if ("sending".equals(reply.status)) {
				viewHolder.replyProgressBar.setVisibility(View.VISIBLE);
			} else {
				viewHolder.replyProgressBar.setVisibility(View.GONE);
			}
			viewHolder.replyContent.setText(reply.content);
			break;
		case VIEW_TYPE_USER:
			// Only "text_reply" and "image_reply" change the row; any other content type leaves
			// the recycled row's views as they were.
			switch (reply.content_type) {
			case "text_reply":
				viewHolder.replyContent.setVisibility(View.VISIBLE);
				viewHolder.replyImageContent.setVisibility(View.GONE);
				viewHolder.replyContent.setText(reply.content);
				break;
			case "image_reply":
				viewHolder.replyContent.setVisibility(View.GONE);
				viewHolder.replyImageContent.setVisibility(View.VISIBLE);
				// The image is requested at getPhotoSize, the shorter side of the screen.
				a_2.a().a(c.b(mContext, reply.reply_id), viewHolder.replyImageContent,getPhotoSize(mContext));
				break;
			}
			break;
		}
		// Date reads created_at as milliseconds, so the time is shown under a reply only when the
		// next reply came more than 100 seconds later. For example, created_at 0 followed by
		// 150000 shows it, and 0 followed by 90000 hides it. The last reply never gets a time.
		if (position+1<getCount()
				&&getItem(position+1).created_at-reply.created_at>100000L) {
			Date param = new Date(reply.created_at);
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			viewHolder.replyData.setText(simpleDateFormat.format(param));
			viewHolder.replyData.setVisibility(View.VISIBLE);
		} else {
			viewHolder.replyData.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Returns the smaller of width and height in pixels, for example 1080 both for a 1080x1920
	 * portrait screen and for 1920x1080 landscape.
	 */
	private int getPhotoSize(Context context) {		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
			return displaymetrics.heightPixels;
		}
		return displaymetrics.widthPixels;
	}

	class ViewHolder {
		private TextView 		replyContent;
		private ImageView 		replyImageContent;
		private ProgressBar 	replyProgressBar;
		private ImageView 		replyStateFailed;
		private TextView 		replyData;
	}

	/**
	 * getItemViewType returns only these two values, so a new view is always inflated here.
	 */
	private View getConvertViewView(View convertView, int position) {
		switch (getItemViewType(position)) {
		case VIEW_TYPE_USER:
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_feedback_user_layout, null);
			break;
		case VIEW_TYPE_DEV:
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_feedback_dev_layout, null);
			break;
		}
		return convertView;
	}
}
