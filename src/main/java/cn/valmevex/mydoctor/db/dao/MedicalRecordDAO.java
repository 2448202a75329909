/*
 * Reads, saves and deletes YGMedicalRecord rows through one lazily created DbUtils handle that
 * every public method sets up with checkDBUtils before use. Writes and deletes report their
 * outcome through the listener interfaces, while reads swallow database errors and fall back to
 * null or an empty list. Each record read is passed through handleYGMedical, which fills the
 * parsed images, items and hospital fields from their stored JSON strings. Query conditions are
 * raw SQL text built by string concatenation, with single quotes doubled by escapeSql.
 */
package cn.valmevex.mydoctor.db.dao;

import android.text.TextUtils;

import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.model.YGMedicalRecordItem;
import cn.valmevex.mydoctor.utils.tools.DbHelper;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicalRecordDAO {

    /**
     * handleYGMedical builds a YGHospital only when the stored hospital JSON has this exact value
     * in its _type field.
     */
    public static final String YG_HOSPITAL_TYPE = "Hospital";
    public static final String SORT_BY_CREATE = "createdAt";
    public static final String SORT_BY_DATE = "date";

    /**
     * For one saveMedicalRecord call, at most one of these callbacks runs, and neither runs when
     * the record is null.
     */
    public interface SaveMedicalRecordListener {
        void saveSuccess();

        void saveFail();
    }

    public interface DeleteMedicalRecordListener {
        void deleteSuccess();

        void deleteFail();
    }

    /**
     * Shared by every method in this class; it stays null until the first checkDBUtils call and is
     * reused after that.
     */
    private static DbUtils dbUtils;

    public static void checkDBUtils() {
        if (dbUtils == null)
            dbUtils = DbHelper.getDbUtils((short) 1);
    }

    /**
     * 添加一条病历
     */
    public static void saveMedicalRecord(YGMedicalRecord medicalRecord, SaveMedicalRecordListener listener) {
        checkDBUtils();
        // A null record returns at once without calling the listener, so a caller waiting on a
        // callback gets none.
        if (medicalRecord == null)
            return;
        try {
            // saveOrUpdate inserts a new row or updates the row that has the same id.
            dbUtils.saveOrUpdate(medicalRecord);
            if (listener != null)
                listener.saveSuccess();
        } catch (DbException e) {
            e.printStackTrace();
            if (listener != null)
                listener.saveFail();
        }
    }

    /**
     * 添加一组病历
     */
    public static void saveMedicalRecords(List<YGMedicalRecord> medicalRecordList, SaveMedicalRecordListener listener) {
        checkDBUtils();
        if (medicalRecordList == null)
            return;
        try {
            // Each element goes through saveMedicalRecord, so the listener fires once per record:
            // a list of three gives three callbacks, and null elements give none. A database
            // failure is reported inside that call, and the loop goes on to the next record.
            for (int i = 0; i < medicalRecordList.size(); i++) {
                YGMedicalRecord medicalRecord = medicalRecordList.get(i);
                saveMedicalRecord(medicalRecord, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.saveFail();
        }

    }

    /**
     * 根据病历单id删除一张病历单
     */
    public static void deleteMedicalRecord(String id, DeleteMedicalRecordListener listener) {
        checkDBUtils();
        try {
            // A null or empty id deletes nothing and calls neither callback.
            if (!TextUtils.isEmpty(id)) {
                dbUtils.deleteById(YGMedicalRecord.class, id);
                if (listener != null)
                    listener.deleteSuccess();
            }
        } catch (DbException e) {
            e.printStackTrace();
            if (listener != null)
                listener.deleteFail();
        }
    }

    /**
     * 根据id查出一张病历单，出错时返回null
     */
    public static YGMedicalRecord getMedicalRecord(String id) {
        checkDBUtils();
        YGMedicalRecord medicalRecord = null;
        try {
            // findById returns null when no row matches; only a found record is parsed.
            medicalRecord = dbUtils.findById(YGMedicalRecord.class, id);
            if (medicalRecord != null)
                handleYGMedical(medicalRecord);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception from the lookup or from parsing gives null, the same result as a
            // missing row.
            medicalRecord = null;
        }
        return medicalRecord;
    }

    /**
     * 根据userId按指定字段排序查出此userId下的所有病历单
     */
    public static List<YGMedicalRecord> getMedicalRecords(String userId, String order, boolean desc) {
        checkDBUtils();
        List<YGMedicalRecord> listYGMedicals = new ArrayList<>();
        WhereBuilder builder = getUserBuilder(userId);

        Selector selector;
        // The builder's text decides whether a where clause is added; a userId filter rendered as
        // a lone space would query the whole table.
        if (builder == null || " ".equals(builder.toString())) {
            selector = Selector.from(YGMedicalRecord.class).orderBy(order, desc);
        } else {
            selector = Selector.from(YGMedicalRecord.class).where(builder).orderBy(order, desc);
        }
        try {
            // On a DbException, listYGMedicals stays the empty list created above.
            listYGMedicals = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The overload below turns a null result into an empty list, so this method does not
        // return null.
        return getMedicalRecords(listYGMedicals);
    }

    /**
     * 处理YGMedicalRecord中的字符串字段，对字段进行解析
     */
    public static List<YGMedicalRecord> getMedicalRecords(List<YGMedicalRecord> listYGMedicals) {
        // Records are changed in place, so the list that is returned is the same list that was
        // passed in, unless it was null or empty.
        if (listYGMedicals != null && listYGMedicals.size() > 0) {
            for (int i = 0; i < listYGMedicals.size(); i++) {
                YGMedicalRecord ygMedicalRecord = listYGMedicals.get(i);
                handleYGMedical(ygMedicalRecord);
            }
        } else {
            listYGMedicals = new ArrayList<>();
        }
        return listYGMedicals;
    }

    public static WhereBuilder getIDBuilder(String id) {
        WhereBuilder builder = WhereBuilder.b();
        StringBuilder idBuilder = new StringBuilder("");
        // The id is quoted as a SQL string literal; a null id gives the text id = 'null', not IS
        // NULL.
        idBuilder.append(" id = '" + escapeSql(id) + "'");
        builder.expr(idBuilder.toString());
        return builder;
    }

    /**
     * 按userId过滤的查询条件
     */
    public static WhereBuilder getUserBuilder(String userId) {
        WhereBuilder builder = WhereBuilder.b();
        StringBuilder stringBuilder = new StringBuilder("");
        stringBuilder.append(" userId = '" + escapeSql(userId) + "'");
        builder.expr(stringBuilder.toString());
        return builder;
    }

    // 转义单引号，防止拼接SQL时被注入
    private static String escapeSql(String value) {
        // Doubling each quote keeps the value inside its literal, e.g. a'b becomes a''b. A null
        // value stays null and then turns into the word null when concatenated.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 处理medicalrecord中的字段，包括解析json,image字段等
     */
    public static void handleYGMedical(YGMedicalRecord ygMedicalRecord) {
        //处理病历单中的图片
        String images = ygMedicalRecord.imagesJSON;
        // The literal text "null" is treated like an empty field, so images keeps its previous
        // value.
        if (!TextUtils.isEmpty(images) && !"null".equals(images)) {
            try {
                // The list is replaced before parsing, so a parse error halfway leaves only the
                // entries read up to that point.
                ygMedicalRecord.images = new ArrayList<>();
                JSONArray arr = new JSONArray(images);
                for (int i = 0; i < arr.length(); i++) {
                    ygMedicalRecord.images.add(arr.get(i).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //处理病历单中的显示项
        String items = ygMedicalRecord.itemsJSON;
        if (!TextUtils.isEmpty(items) && !"null".equals(items)) {
            try {
                ygMedicalRecord.items = new ArrayList<>();
                JSONArray arr = new JSONArray(items);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    // Each element is converted by JSON.parse and cast; a failed cast throws, is
                    // caught below and stops the loop, leaving the items list partly filled.
                    ygMedicalRecord.items.add((YGMedicalRecordItem) JSON.parse(object));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //处理病历单中的医院
        String hospitalStr = ygMedicalRecord.hospitalJson;

        if (!TextUtils.isEmpty(hospitalStr) && !"null".equals(hospitalStr)) {
            try {
                JSONObject hospitalJson = new JSONObject(hospitalStr);
                // getString throws when _type is missing, and the empty catch then leaves
                // ygHospital unchanged.
                String hosType = hospitalJson.getString("_type");
                if (!TextUtils.isEmpty(hosType) && YG_HOSPITAL_TYPE.equals(hosType)) {
                    ygMedicalRecord.ygHospital = (YGHospital) JSON.parse(hospitalJson);
                }
            } catch (Exception e) {
                //无法解析的医院数据直接忽略
            }
        }
        // Records without their own medicalRecordId take the row id, so readers can always use
        // that field.
        if (TextUtils.isEmpty(ygMedicalRecord.medicalRecordId))
            ygMedicalRecord.medicalRecordId = ygMedicalRecord.id;
    }

}
