/*
 * Sets or clears the static feedback-notice flags on HomeActivity and CustomerServiceActivity
 * according to the application's current activity, and asks that activity to show the notice when
 * it is one of those two.
 */
package cn.valmevex.mydoctor.utils;

import android.app.Activity;

import cn.valmevex.mydoctor.activity.CustomerServiceActivity;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.easemob.activity.ChatActivity;

public class NoticeUtils {

	public static void showFeedBackNotice()
	{
		Activity act = ValmevexApplication.getApplication().getActivity();
		if(act != null)
		{
			// While a ChatActivity is current, both flags are cleared rather than set.
			if(act instanceof ChatActivity)
			{
				HomeActivity.hasFeedBackNotice = false;
				CustomerServiceActivity.hasFeedBackNotice = false;
			}
			else
			{
				HomeActivity.hasFeedBackNotice = true;
				CustomerServiceActivity.hasFeedBackNotice = true;
				if(act instanceof HomeActivity)
				{
					// Posted to the UI thread so the view update runs there whichever thread
					// called this method.
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							((HomeActivity) act).showFeedBackNotice();
						}
					});
				}
				else if(act instanceof CustomerServiceActivity)
				{
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							((CustomerServiceActivity) act).showFeedBackNotice();
						}
					});
				}
			}
		}
		else
		{
			HomeActivity.hasFeedBackNotice = true;
			CustomerServiceActivity.hasFeedBackNotice = true;
		}
	}
	
	public static void hideFeedBackNotice()
	{
		HomeActivity.hasFeedBackNotice = false;
		CustomerServiceActivity.hasFeedBackNotice = false;
	}
}
