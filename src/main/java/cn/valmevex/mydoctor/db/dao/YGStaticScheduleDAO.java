/*
 * Stores and reads the app's static reference data in a local SQLite database opened through
 * YGStaticScheduleDBHelper: insurance companies with their plans, hospitals, departments,
 * hospital–department relations, professionals and insurance items. Each save, read and remove
 * method opens the writable database itself, does its work and closes it before returning. Bulk
 * saves run inside one transaction. saveOrUpdate takes a downloaded YGStaticSCM and, for each
 * category it carries, deletes the stored rows and then inserts the new ones. Read methods copy
 * cursor columns onto fresh model objects by column position.
 */
package cn.valmevex.mydoctor.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.valmevex.mydoctor.db.YGStaticScheduleDBHelper;
import cn.valmevex.mydoctor.model.YGDepartment;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGInsuranceCompany;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.model.YGInsurancePlan;
import cn.valmevex.mydoctor.model.YGProfessional;
import cn.valmevex.mydoctor.model.YGRelation;
import cn.valmevex.mydoctor.model.YGStaticSCM;
import cn.valmevex.mydoctor.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YGStaticScheduleDAO {
	
	/**
	 * One helper per DAO instance; every method asks it for the writable database rather than
	 * keeping a connection open between calls.
	 */
	private YGStaticScheduleDBHelper ygStaticScheduleDBHelper;
	/**
	 * Holds only the connection of the method currently running; each method reassigns it at the
	 * start and closes it at the end.
	 */
	private SQLiteDatabase database;
	private Context context;

	public YGStaticScheduleDAO(Context context) {
		super();
		this.context = context;
		ygStaticScheduleDBHelper=new YGStaticScheduleDBHelper(context,1);;
	}

	/*
	 * 保存全部保险
	 */

	public void saveInsurance(List<YGInsuranceCompany> list) {
		// Companies and plans are written in one transaction. Any exception skips
		// setTransactionSuccessful, so endTransaction rolls back every row of this call before the
		// RuntimeException leaves the method.
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			// Both ContentValues are reused for every row and cleared after each insert, so no
			// column from one company or plan carries over to the next.
			ContentValues values=new ContentValues();
			ContentValues planValues=new ContentValues();
			for (int i = 0; i < list.size(); i++) {
				YGInsuranceCompany company=list.get(i);
				values.put("_id", company.getId());
				values.put("name", company.name);
				values.put("shortName", company.shortName);
				values.put("desc", company.desc);
				values.put("logo", company.logo);
				values.put("sort", company.sort);
				values.put("_type",company._type);
				values.put("_inspect",company._inspect);
				// Stored as epoch milliseconds. A company with a null createdAt throws here and
				// rolls back the whole save.
				values.put("createdAt",company.createdAt.getTime());
				// The company's position in the input list; getAllInsuranceCompanys orders by this
				// column, so reads come back in the order they were saved.
				values.put("mySort", i);
				//保存公司关键字，以逗号分隔
				StringBuilder builder=new StringBuilder();
				// Joins keywords with commas and no trailing separator, e.g. ["a","b","c"] gives
				// "a,b,c", ["a"] gives "a" and an empty list gives "".
				for (int j = 0; j < company.keywords.size(); j++) {
					builder.append(company.keywords.get(j));
					if(company.keywords.size()>1 && j<(company.keywords.size()-1)){
						builder.append(",");
					}
				}
				values.put("keywords", builder.toString());
				// insertOrThrow raises an SQLException on failure instead of returning -1, which
				// sends control to the catch block and rolls back the transaction.
				database.insertOrThrow("yg_insurance_company", "", values);
				for (int j = 0; j < company.plans.size(); j++) {
					YGInsurancePlan plan=company.plans.get(j);
					planValues.put("_id", plan.getId());
					planValues.put("name", plan.name);
					planValues.put("createdAt", plan.createdAt.getTime());
					// SQLite has no boolean type, so the flag is stored as 1 or 0.
					if(plan.stopSaling==true){
						planValues.put("stopSaling", 1);
					}else {
						planValues.put("stopSaling", 0);
					}
					planValues.put("_type", plan._type);
					planValues.put("_inspect", plan._inspect);
					planValues.put("companyId", company.getId());
					// Plans take their company's index i rather than their own index j, so
					// ordering by mySort groups plans by company order.
					planValues.put("mySort", i);
					database.insertOrThrow("yg_insurance_plan", "", planValues);
					planValues.clear();
				}
				values.clear();
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("保存保险信息失败！");
		}finally{
			database.endTransaction();
		}
		database.close();
	}

	/*
	 *保存全部科室
	 */
	public void saveDepartments(List<YGDepartment> list) {
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			for (int i = 0; i < list.size(); i++) {
				values.put("_id", list.get(i).getId());
				values.put("name", list.get(i).name);
				values.put("shortName", list.get(i).shortName);
				values.put("_type", list.get(i)._type);
				// Saves the list position so that getAllDepartment, which orders by sort, returns
				// departments in the order they were received.
				values.put("sort", i);

				// Unlike insertOrThrow, insert returns -1 on failure instead of throwing, so a
				// rejected row is skipped and the other departments still commit.
				database.insert(
						"yg_department", "", values);
				values.clear();
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("插入科室出错！");
		} finally {
			database.endTransaction();
		}
		database.close();

	}

	/*
	 * 保存全部医院
	 */
	public void saveHospitals(List<YGHospital> list) {
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			for (YGHospital object : list) {

				values.put("_id", object.getId());
				values.put("name", object.name);
				values.put("shortName", object.shortName);
				values.put("tinyName", object.tinyName);
				values.put("_type", object._type);

				database.insert(
						"yg_hospital", "", values);
				values.clear();
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("插入医院出错！");
		} finally {
			database.endTransaction();
		}
		database.close();

	}
	
	/*
	 * 保存所有的病种
	 */
	public void saveInsuranceItems(List<YGInsuranceItem> list){
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			for (int i = 0; i < list.size(); i++) {
				YGInsuranceItem yg=list.get(i);
				// Fills values from the item; clearing them after each insert matters because
				// fullItemContentValues leaves out null dates, which would otherwise keep the
				// previous item's values.
				fullItemContentValues(values, yg);
				database.insert(
						"yg_insurance_item", "", values);
				values.clear();
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			// Exceptions are printed but not rethrown here, so the transaction rolls back and the
			// caller gets no signal.
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		database.close();
	}
	//保存单个病种
	public void saveInsuranceItem(YGInsuranceItem yg){
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			fullItemContentValues(values, yg);
			database.insert(
					"yg_insurance_item", "", values);
			values.clear();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("保存病种出错！");
		} finally {
			database.endTransaction();
		}
		database.close();
	}
	/*
	 * 保存医院科室关系
	 */

	public void saveRelations(List<YGRelation> list) {
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.beginTransaction();
		ContentValues values = new ContentValues();
		try {
			for (YGRelation relation : list) {
				values.put("slave", relation.slave);
				values.put("master", relation.master);
				values.put("_type", relation._type);
				database.insert("yg_relation", "",
						values);
				values.clear();
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("插入医院科室关系出错！");
		} finally {
			database.endTransaction();
		}
		database.close();

	}
	
	/*
	 * 保存专长
	 */
	public void saveProfessionals(List<YGProfessional> list) {
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			for (int i = 0; i < list.size(); i++) {
				values.put("_id", list.get(i).getId());
				values.put("name", list.get(i).name);
				values.put("shortName", list.get(i).shortName);
				values.put("_type", list.get(i)._type);
				// As with departments, the list index becomes the sort value.
				values.put("sort", i);

				database.insert(
						"yg_professional", "", values);
				values.clear();
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("插入科室出错！");
		} finally {
			database.endTransaction();
		}
		database.close();

	}



	/*
	 * 保存一份静态排班：其中带有的每类数据替换库中的旧数据
	 */
	public void saveOrUpdate(YGStaticSCM staticSCM) {
		// A null or empty category leaves its stored rows untouched. Each remove and save pair
		// runs as two separate database sessions, so the delete is committed before the insert
		// starts. If the save then throws, that table is left empty.
		if (staticSCM.companies != null && staticSCM.companies.size() > 0) {
			removeAllInsurances();
			saveInsurance(staticSCM.companies);
		}
		if (staticSCM.hospitals != null && staticSCM.hospitals.size() > 0) {
			removeAllHospitals();
			saveHospitals(staticSCM.hospitals);
		}
		if (staticSCM.departments != null && staticSCM.departments.size() > 0) {
			removeAllDepartments();
			saveDepartments(staticSCM.departments);
		}
		if (staticSCM.relations != null && staticSCM.relations.size() > 0) {
			removeAllRelations();
			saveRelations(staticSCM.relations);
		}
		if (staticSCM.professionals != null && staticSCM.professionals.size() > 0) {
			removeAllProfessionals();
			saveProfessionals(staticSCM.professionals);
		}
		// The single item is added without clearing yg_insurance_item first, unlike the list
		// categories above.
		if (staticSCM.item != null)
			saveInsuranceItem(staticSCM.item);
	}

	/**
	 * 查询保险公司
	 */
	public  List<YGInsuranceCompany> getAllInsuranceCompanys(){
		List<YGInsuranceCompany> companys=new ArrayList<YGInsuranceCompany>();
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		// Getter indexes 0 to 5 follow the order of the select list, so changing the column list
		// means changing the indexes too. The type, inspect, keyword and createdAt columns are not
		// read back.
		Cursor cursor=database.rawQuery("select _id,name,shortName,desc,logo,sort from yg_insurance_company order by mySort", new String[]{});
		while (cursor.moveToNext()) {
			YGInsuranceCompany company=new YGInsuranceCompany();
			company.id=cursor.getString(0);
			company.name=cursor.getString(1);
			company.shortName=cursor.getString(2);
			company.desc=cursor.getString(3);
			company.logo=cursor.getString(4);
			company.sort=cursor.getInt(5);
			companys.add(company);
		}
		cursor.close();
		database.close();
		return companys;
	}
	/**
	 * 获取所有保险方案
	 */
	public  List<YGInsurancePlan> getAllInsurancePlans(){
		List<YGInsurancePlan> plans=new ArrayList<YGInsurancePlan>();
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		// Only id, name and companyId are filled; a caller can match plans to companies through
		// companyId.
		Cursor cursor=database.rawQuery("select _id,name,companyId from yg_insurance_plan order by mySort", null);
		while (cursor.moveToNext()) {
			YGInsurancePlan plan=new YGInsurancePlan();
			plan.id=cursor.getString(0);
			plan.name=cursor.getString(1);
			plan.companyId=cursor.getString(2);
			plans.add(plan);
		}
		cursor.close();
		database.close();
		return plans;
	}
	/**
	 * 获取所有病种
	 */
	public List<YGInsuranceItem> getAllItems(){
		List<YGInsuranceItem> itemList=new ArrayList<YGInsuranceItem>();
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		Cursor cursor=database.rawQuery("select _id,name,verified,standard,createdAt,userId,planId,companyId from yg_insurance_item", new String[]{});
		while (cursor.moveToNext()) {
			YGInsuranceItem item=new YGInsuranceItem();
			item.id=cursor.getString(0);
			item.name=cursor.getString(1);
			// Any stored value other than 1 reads as false.
			item.verified=cursor.getInt(2)==1?true:false;
			item.standard=cursor.getInt(3)==1?true:false;
			// createdAt is read as a string and skipped when it is empty or the literal "null". If
			// DateUtils cannot parse it and returns null, the item keeps its default createdAt.
			if(!TextUtils.isEmpty(cursor.getString(4)) && !"null".equals(cursor.getString(4))){
				Date date=DateUtils.getDateFromTimeString(cursor.getString(4));
				if(date !=null){
					item.createdAt=date;
				}
			}
			item.userId=cursor.getString(5);
			item.planId=cursor.getString(6);
			item.companyId=cursor.getString(7);
			itemList.add(item);
		}
		cursor.close();
		database.close();
		return itemList;
	}
	
	/*
	 * 取出全部科室
	 */
	public List<YGDepartment> getAllDepartment() {
		List<YGDepartment> list = new ArrayList<YGDepartment>();
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select _id,name,shortName,_type from yg_department order by sort", null);
		while (cursor.moveToNext()) {
			YGDepartment depart=new  YGDepartment();
			depart.id=cursor.getString(0);
			depart.name=cursor.getString(1);
			depart.shortName=cursor.getString(2);
			depart._type=cursor.getString(3);
			list.add(depart);
		}
		cursor.close();
		database.close();
		return list;
	}

	/*
	 * 全部医院
	 */
	public List<YGHospital> getAllHospitals(List<YGRelation> relations) {
		List<YGHospital> yghList = new ArrayList<YGHospital>();
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		// 按关系中的 slave 逐个拼接 "_id = ?" 条件
		StringBuilder builder=new StringBuilder();
		// Builds one "_id = ?" placeholder per relation and binds each relation's slave to it. For
		// example, slaves ["h1","h2"] give " where  _id = ?  or  _id = ? " with args {h1, h2}. An
		// empty list adds no where clause, so every hospital row is returned.
		String[] args=new String[relations.size()];
		for (int i = 0; i < relations.size(); i++) {
			args[i]=relations.get(i).slave;
		}

		for (int i = 0; i < args.length; i++) {
			if(i==0){
				builder.append(" where ");
			}
			builder.append(" _id = ? ");
			if(i<args.length-1){
				builder.append(" or ");
			}
		}
		String sql="select _id,name,shortName,tinyName,_type from yg_hospital"+builder.toString();
		Cursor cursor = database.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			YGHospital hospital=new YGHospital();
			hospital.id=cursor.getString(0);
			hospital.name=cursor.getString(1);
			hospital.shortName=cursor.getString(2);
			hospital.tinyName=cursor.getString(3);
			hospital._type=cursor.getString(4);
			yghList.add(hospital);
		}
		cursor.close();
		database.close();
		return yghList;
	}
	
	public List<YGRelation> getAllRelations(String userid) {
		List<YGRelation> list = new ArrayList<YGRelation>();
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		// Returns only the relations whose master equals userid, ordered by the table's _id
		// column.
		Cursor cursor = database.rawQuery("select slave,master,_type from yg_relation where master=? order by _id", new String[]{userid});
		while (cursor.moveToNext()) {
			YGRelation relation=new  YGRelation();
			relation.slave=cursor.getString(0);
			relation.master=cursor.getString(1);
			relation._type=cursor.getString(2);
			list.add(relation);
		}
		cursor.close();
		database.close();
		return list;
	}

	/*
	 * 删除科室
	 */
	public void removeAllDepartments() {
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.execSQL("delete from yg_department");
		database.close();
	}

	/*
	 * 删除全部医院
	 */
	public void removeAllHospitals() {
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.execSQL("delete from yg_hospital");
		database.close();
	}
	/*
	 * 删除全部关系
	 */
	public void removeAllRelations() {
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.execSQL("delete from yg_relation");
		database.close();
	}
	/**
	 * 删除数据库中所有保险公司和保险方案
	 */
	public void removeAllInsurances(){
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		// Clears both tables in two separate statements outside any transaction.
		database.execSQL("delete from yg_insurance_company");
		database.execSQL("delete from yg_insurance_plan");
		database.close();		
	}
	/*
	 * 删除全部的保险病种
	 */
	public void removeAllItems(){
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.execSQL("delete from yg_insurance_item");
		database.close();
	}
	/*
	 * 删除全部专长
	 */
	private void removeAllProfessionals(){
		database = ygStaticScheduleDBHelper.getWritableDatabase();
		database.execSQL("delete from yg_professional");
		database.close();
	}
	/**
	 * 填充Item的ContentValues
	 */
	public void fullItemContentValues(ContentValues values,YGInsuranceItem item){
		values.put("_id", item.getId());
		values.put("name", item.name);
		values.put("number", item.number);
		if(null != item.startDate){
			values.put("startDate", item.startDate.getTime());
		}
		if(null != item.endDate){
			values.put("endDate", item.endDate.getTime());
		}
		if(item.verified){
			values.put("verified", 1);
		}else values.put("verified", 0);
		if(null != item.birthday){
			values.put("birthday", item.birthday.getTime());
		}
		if(item.standard){
			values.put("standard", 1);
		}else values.put("standard", 0);
		values.put("outLimit", item.outLimit);
		values.put("inLimit", item.inLimit);
		values.put("createdAt", item.createdAt.getTime());
		values.put("userId", item.userId);
		values.put("planId", item.planId);
		values.put("companyId", item.companyId);
	}
}
