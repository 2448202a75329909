/*
 * Reads paged lists of insurance companies, plans and items, relations, hospitals and departments
 * from the local database, and deletes insurance items by id. Each query method builds a
 * WhereBuilder with one of the private helpers, skips the where clause when the builder renders as
 * a single space, and applies the shared page and PAGE_SIZE values as offset and limit. Database
 * errors are printed and swallowed, so callers get an empty list, or null for relations and
 * hospitals. getAllHospitals needs a relation list, which getAllRelations can supply.
 */
package cn.valmevex.mydoctor.db.dao;

import cn.valmevex.mydoctor.model.YGDepartment;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGInsuranceCompany;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.model.YGInsurancePlan;
import cn.valmevex.mydoctor.model.YGRelation;
import cn.valmevex.mydoctor.utils.tools.DbHelper;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * 静态数据操作类
 */
public class StaticScheduleDAO {

    /**
     * The field is private and nothing in this class assigns it, so each offset works out to 0 *
     * 100 = 0, and every query returns at most the first 100 rows.
     */
    private static int page = 0;
    private static int PAGE_SIZE = 100;

    /**
     * 获取所有保险公司
     */
    public static List<YGInsuranceCompany> getAllInsuranceCompanies() {
        List<YGInsuranceCompany> list = new ArrayList<>();
        Selector selector;
        // Offset in rows: page 0 starts at row 0, and page 2 would start at row 2 * 100 = 200.
        int mfrom = page * PAGE_SIZE;
        WhereBuilder builder = getBuilder();
        // getBuilder adds an empty expression, and comparing its text to a single space decides
        // whether the where clause is left out.
        if (builder == null || " ".equals(builder.toString()))
            selector = Selector.from(YGInsuranceCompany.class).limit(PAGE_SIZE).offset(mfrom);
        else
            selector = Selector.from(YGInsuranceCompany.class).where(builder).limit(PAGE_SIZE).offset(mfrom);
        try {
            // Each call asks DbHelper for its handle and does not keep it in a field.
            DbUtils dbUtils = DbHelper.getDbUtils((short) 1);
            list = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 根据保险公司id获取保险计划
     */
    public static List<YGInsurancePlan> getInsurancePlan(String companyId) {
        List<YGInsurancePlan> list = new ArrayList<YGInsurancePlan>();
        Selector selector;
        int mfrom = page * PAGE_SIZE;
        WhereBuilder builder = getInsurancePlanBuilder(companyId);
        if (builder == null || " ".equals(builder.toString()))
            selector = Selector.from(YGInsurancePlan.class).limit(PAGE_SIZE).offset(mfrom);
        else
            selector = Selector.from(YGInsurancePlan.class).where(builder).limit(PAGE_SIZE).offset(mfrom);
        try {
            DbUtils dbUtils = DbHelper.getDbUtils((short) 1);
            // findAll replaces the empty list, so the caller gets whatever it returns; after a
            // DbException the caller gets the empty list instead.
            list = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取所有保险类型
     */
    public static List<YGInsuranceItem> getAllInsuranceItems() {
        List<YGInsuranceItem> list = new ArrayList<>();
        Selector selector;
        int mfrom = page * PAGE_SIZE;
        WhereBuilder builder = getBuilder();
        if (builder == null || " ".equals(builder.toString()))
            selector = Selector.from(YGInsuranceItem.class).limit(PAGE_SIZE).offset(mfrom);
        else
            selector = Selector.from(YGInsuranceItem.class).where(builder).limit(PAGE_SIZE).offset(mfrom);
        try {
            DbUtils dbUtils = DbHelper.getDbUtils((short) 1);
            list = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Unlike the other getters here, this one turns a null findAll result into an empty list.
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    /**
     * 删除数据库里面的YGInsuranceItem表中的一个数据
     */
    public static void deleteInsuranceItem(String id) {
        // Errors are only printed, and the caller gets no sign of whether the row was removed.
        try {
            DbUtils dbUtils = DbHelper.getDbUtils((short) 1);
            dbUtils.deleteById(YGInsuranceItem.class, id);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取所有计划
     */
    public static List<YGInsurancePlan> getAllInsurancePlans() {
        List<YGInsurancePlan> list = new ArrayList<YGInsurancePlan>();
        Selector selector;
        int mfrom = page * PAGE_SIZE;
        WhereBuilder builder = getBuilder();
        if (builder == null || " ".equals(builder.toString()))
            selector = Selector.from(YGInsurancePlan.class).limit(PAGE_SIZE).offset(mfrom);
        else
            selector = Selector.from(YGInsurancePlan.class).where(builder).limit(PAGE_SIZE).offset(mfrom);
        try {
            DbUtils dbUtils = DbHelper.getDbUtils((short) 1);
            list = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取指定master下的所有关系
     */
    public static List<YGRelation> getAllRelations(String master) {
        // This starts as null, so a DbException makes the method return null rather than an empty
        // list.
        List<YGRelation> list = null;
        Selector selector;
        int mfrom = page * PAGE_SIZE;
        WhereBuilder builder = getRelationBuilder(master);
        if (builder == null || " ".equals(builder.toString()))
            selector = Selector.from(YGRelation.class).limit(PAGE_SIZE).offset(mfrom);
        else
            selector = Selector.from(YGRelation.class).where(builder).limit(PAGE_SIZE).offset(mfrom);
        try {
            DbUtils dbUtils = DbHelper.getDbUtils((short) 1);
            list = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 根据关系集合查出医院集合
     */
    public static List<YGHospital> getAllHospitals(List<YGRelation> relations) {
        // Same as getAllRelations: a failed query returns null.
        List<YGHospital> list = null;
        WhereBuilder builder = getHospitalBuilder(relations);
        Selector selector;
        int mfrom = page * PAGE_SIZE;
        if (builder == null || " ".equals(builder.toString()))
            selector = Selector.from(YGHospital.class).limit(PAGE_SIZE).offset(mfrom);
        else
            selector = Selector.from(YGHospital.class).where(builder).limit(PAGE_SIZE).offset(mfrom);
        try {
            DbUtils dbUtils = DbHelper.getDbUtils((short) 1);
            // The id filter can hold more than 100 ids, but the limit still caps the result at 100
            // hospitals.
            list = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取所有科室
     */
    public static List<YGDepartment> getAllDepartment() {
        List<YGDepartment> list = new ArrayList<>();
        Selector selector;
        int mfrom = page * PAGE_SIZE;
        WhereBuilder builder = getBuilder();
        if (builder == null || " ".equals(builder.toString()))
            selector = Selector.from(YGDepartment.class).limit(PAGE_SIZE).offset(mfrom);
        else
            selector = Selector.from(YGDepartment.class).where(builder).limit(PAGE_SIZE).offset(mfrom);
        try {
            DbUtils dbUtils = DbHelper.getDbUtils((short) 1);
            list = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }


    private static WhereBuilder getHospitalBuilder(List<YGRelation> relations) {
        WhereBuilder builder = WhereBuilder.b();
        StringBuilder slaves = new StringBuilder("");
        // relations must be non-null. With no entries, the list stays empty and id in () matches
        // no rows.
        for (YGRelation relation : relations) {
            // Each slave id is quoted and followed by a comma: slaves a and b give 'a','b', and
            // the substring below cuts at the last comma to leave 'a','b'.
            String slave = escapeSql(relation.slave);
            slaves.append("'").append(slave).append("'").append(",");
        }

        StringBuilder stringBuilder = new StringBuilder("");
        // A null slave becomes the quoted text 'null' and matches only an id with that text.
        stringBuilder.append("id in" + " (" + (slaves.length() == 0 ? "" : slaves.substring(0, slaves.lastIndexOf(","))) + ")");
        builder.expr(stringBuilder.toString());
        return builder;
    }

    private static WhereBuilder getRelationBuilder(String master) {
        WhereBuilder builder = WhereBuilder.b();
        StringBuilder stringBuilder = new StringBuilder("");
        // Filters relations by their master column; a null master gives master = 'null'.
        stringBuilder.append(" master = " + "'" + escapeSql(master) + "'");
        builder.expr(stringBuilder.toString());
        return builder;
    }

    /**
     * 获取计划builder
     */
    private static WhereBuilder getInsurancePlanBuilder(String companyId) {
        WhereBuilder builder = WhereBuilder.b();
        StringBuilder stringBuilder = new StringBuilder("");
        // Selects the plans of one company; getInsurancePlan uses it for every plan lookup by
        // company.
        stringBuilder.append(" companyId = '" + escapeSql(companyId) + "'");
        builder.expr(stringBuilder.toString());
        return builder;
    }

    /**
     * Holds an empty expression, so callers depend on how WhereBuilder renders it to decide
     * whether the where clause is skipped.
     */
    private static WhereBuilder getBuilder() {
        WhereBuilder builder = WhereBuilder.b();
        StringBuilder stringBuilder = new StringBuilder("");
        builder.expr(stringBuilder.toString());
        return builder;
    }

    // 转义单引号，防止拼接SQL时被注入
    private static String escapeSql(String value) {
        // Doubles each single quote so a value stays inside its quoted literal, e.g. a'b becomes
        // a''b. Null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }
}
