/*
 * Fetches the static schedule list from the /schedules/static endpoint and stores it locally,
 * either through a lazily created YGStaticScheduleDAO or through a shared DbUtils handle taken
 * from DbHelper. A preference flag under has_loaded_static_schedule records whether a load
 * finished: getAllStaticSchedules clears it when its request starts, and each path sets it to true
 * once every fetched item is saved. The DbUtils paths also replace the stored YGInsuranceItem rows
 * with the items carried by the fetched schedules.
 */
package cn.valmevex.mydoctor.utils;

import android.content.Context;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.db.dao.YGStaticScheduleDAO;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.model.YGStaticSCM;
import cn.valmevex.mydoctor.utils.tools.DbHelper;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.exception.DbException;

import java.util.List;

public class StaticScheduleUtils {
	
	/**
	 * Created on the first getAllStaticSchedules call and reused afterwards, keeping the Context
	 * of that first call.
	 */
	private static YGStaticScheduleDAO dao;
	
	/**
	 * Shared by all DbUtils methods here; the fetch methods reassign it from DbHelper on each
	 * call, while the insurance helpers fetch it only when still null.
	 */
	private static DbUtils dbUtils;

	public static void getAllStaticSchedules(Context context)
	{
		if(dao == null)
		{
			dao = new YGStaticScheduleDAO(context);
		}
		new GETTRequest("/schedules/static",new HTTPRequestParams(),new GETTRequest.GETTRequestCallBack(){
						
			@Override
			public void onStart()
			{
				saveStaticTag(false);
			}
			@Override
			public void onLoading(long total, long current) {}

			@Override
			public void onSuccess(Object result) 
			{
				List<YGStaticSCM> staticSchedules = (List<YGStaticSCM>) result;
				for(YGStaticSCM staticSCM : staticSchedules)
				{
					dao.saveOrUpdate(staticSCM);
				}
				
				saveStaticTag(true);
				// 通知静态排班数据已更新
				ValmevexConstants.sendNoticeForNotifyStaticSchedule();
			}
			
		});
	}
	
	private static void saveStaticTag(boolean isLoaded)
	{
		PrefUtils.saveBooleanData(ValmevexApplication.getApplication(), "has_loaded_static_schedule", isLoaded);
	}
	
	public static void setAllStaticSchedulesWithoutDB()
	{
		dbUtils = DbHelper.getDbUtils((short) 1);
		new GETTRequest("/schedules/static",new HTTPRequestParams(),new GETTRequest.GETTRequestCallBack(){
						
			@Override
			public void onStart(){}
			@Override
			public void onLoading(long total, long current) {}

			@Override
			public void onSuccess(Object result) 
			{
				List<YGStaticSCM> staticSchedules = (List<YGStaticSCM>) result;
				// Existing insurance items are wiped only when the new list has entries, so an
				// empty response keeps the old rows.
				if(staticSchedules != null && staticSchedules.size() != 0)
				{
					deleteAllInsuranceItem();
				}
				if(staticSchedules == null)
					return;
				try {
					for(YGStaticSCM staticSCM : staticSchedules)
					{
						dbUtils.saveOrUpdate(staticSCM);
						// Each schedule's own insurance item is stored next to it; a null item is
						// skipped inside saveInsuranceItem.
						saveInsuranceItem(staticSCM.item);
					}
					saveStaticTag(true);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	public static void setAllStaticSchedulesWithoutDB(final OnExceptionListener onException)
	{
		dbUtils = DbHelper.getDbUtils((short) 1);
		new GETTRequest("/schedules/static",new HTTPRequestParams(),new GETTRequest.GETTRequestCallBack(){
						
			@Override
			public void onStart(){}
			@Override
			public void onLoading(long total, long current) {}

			@Override
			public void onSuccess(Object result) 
			{
				List<YGStaticSCM> staticSchedules = (List<YGStaticSCM>) result;
				if(staticSchedules != null && staticSchedules.size() != 0)
				{
					deleteAllInsuranceItem();
				}
				try {
					for(YGStaticSCM staticSCM : staticSchedules)
					{
						dbUtils.saveOrUpdate(staticSCM);
						saveInsuranceItem(staticSCM.item);
					}
					saveStaticTag(true);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCaughtException() {
				// Request failures are forwarded to the caller's listener when one was given.
				if(onException != null)
					onException.onCaughtException();
			}
			
		});
	}

	public static void saveInsuranceItem(YGInsuranceItem mItem) {
		if(dbUtils == null)
			dbUtils = DbHelper.getDbUtils((short) 1);
		try {
			if(mItem != null)
				dbUtils.saveOrUpdate(mItem);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteAllInsuranceItem()
	{
		if(dbUtils == null)
			dbUtils = DbHelper.getDbUtils((short) 1);
		try 
		{
			// deleteAll runs only when at least one insurance row exists.
			if(dbUtils.findAll(YGInsuranceItem.class) != null && dbUtils.findAll(YGInsuranceItem.class).size()!=0)
				dbUtils.deleteAll(YGInsuranceItem.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public interface OnExceptionListener
	{
		public void onCaughtException();
	}
	
}
