/*
 * Opens the local SQLite file "yg_static_scheduled.db" at a version the caller gives, and creates
 * its tables. onCreate makes seven tables in one pass: insurance companies, plans, departments,
 * professionals, hospitals, insurance items and a relation table. Every table is keyed by a text
 * _id except yg_relation, which uses an autoincrement integer. Date-like columns such as
 * createdAt, startDate and endDate are declared integer.
 */
package cn.valmevex.mydoctor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 静态排班数据库：保险公司、保险方案、科室、专长、医院、病种和医院科室关系
 */
public class YGStaticScheduleDBHelper extends SQLiteOpenHelper {

	public YGStaticScheduleDBHelper(Context context, int version) {
		// The caller picks the schema version; SQLiteOpenHelper compares it with the stored one to
		// decide between onCreate and onUpgrade.
		super(context, "yg_static_schedule.db", null, version);
	}

	/**
	 * SQLiteOpenHelper runs this only when the database file does not exist yet, so changes here
	 * reach only fresh installs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// desc is quoted because DESC is an SQL keyword and would not parse as a bare column name.
		db.execSQL("create table yg_insurance_company(_id text primary key,name text,shortName text,\"desc\" text,"
				+ "logo text,sort integer,_type text,_inspect text,createdAt integer,mySort integer,keywords text)");
		db.execSQL("create table yg_insurance_plan(_id text primary key,name text,createdAt integer,"
				+ "stopSaling integer,_type text,_inspect text,companyId text,mySort integer)");
		db.execSQL("create table yg_department(_id text primary key,name text,shortName text,_type text,sort integer)");
		db.execSQL("create table yg_professional(_id text primary key,name text,shortName text,_type text,sort integer)");
		db.execSQL("create table yg_hospital(_id text primary key,name text,shortName text,tinyName text,_type text)");
		db.execSQL("create table yg_insurance_item(_id text primary key,name text,number text,startDate integer,"
				+ "endDate integer,verified integer,birthday integer,standard integer,outLimit integer,inLimit integer,"
				+ "createdAt integer,userId text,planId text,companyId text)");
		// yg_relation links two text ids, slave and master, under a _type, with its own integer
		// key.
		db.execSQL("create table yg_relation(_id integer primary key autoincrement,slave text,master text,_type text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
