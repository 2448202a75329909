/*
 * Saves three medical records through MedicalRecordDAO, two for user u'1 and one for u2, and reads
 * u'1's records back sorted by date. It then edits one record, deletes another by id, and removes
 * u2's rows through DbUtils with the DAO's user query. The listeners append to `calls`, and the
 * last assertion checks the order of those callbacks.
 */
package cn.valmevex.mydoctor.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.utils.tools.DbHelper;

/** Medical records kept on the device: per user, sorted, updated by id, deleted by id and by user. */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordDAOTest {

    @Test
    public void recordsAreStoredReadSortedUpdatedAndDeleted() throws Exception {
        final List<String> calls = new ArrayList<>();
        // saveSuccess fires once per record: 3 for the list plus 1 for the single save gives the
        // four "saved" entries expected at the end.
        MedicalRecordDAO.SaveMedicalRecordListener saved = new MedicalRecordDAO.SaveMedicalRecordListener() {
            @Override public void saveSuccess() { calls.add("saved"); }
            @Override public void saveFail() { calls.add("save failed"); }
        };
        // The user id contains a single quote, so the per-user queries only pass if the quote is
        // treated as data.
        YGMedicalRecord first = record("@m1", "u'1", 1000);
        first.imagesJSON = "[\"a.jpg\",\"b.jpg\"]";
        first.hospitalJson = "{\"_type\":\"Hospital\",\"id\":\"@h\",\"name\":\"H\"}";
        MedicalRecordDAO.saveMedicalRecords(Arrays.asList(first, record("@m2", "u'1", 3000), record("@m3", "u2", 2000)), saved);

        List<YGMedicalRecord> mine = MedicalRecordDAO.getMedicalRecords("u'1", MedicalRecordDAO.SORT_BY_DATE, true);
        // With true, newest comes first: @m2 (3000) before @m1 (1000). @m3 is excluded because it
        // belongs to u2.
        assertEquals("[@m2, @m1]", StaticScheduleDAOTest.ids(mine));
        YGMedicalRecord read = mine.get(1);
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), read.images);
        assertEquals("H", read.ygHospital.name);
        assertEquals("@m1", read.medicalRecordId);
        assertEquals(1000, read.date.getTime());

        read.desc = "edited";
        // Saving the record that was read back updates row @m1 in place, so u'1 still has two
        // records.
        MedicalRecordDAO.saveMedicalRecord(read, saved);
        assertEquals("edited", MedicalRecordDAO.getMedicalRecord("@m1").desc);
        // With false the order reverses: @m1 (1000) comes before @m2 (3000).
        assertEquals("[@m1, @m2]", StaticScheduleDAOTest.ids(MedicalRecordDAO.getMedicalRecords("u'1", MedicalRecordDAO.SORT_BY_DATE, false)));

        MedicalRecordDAO.deleteMedicalRecord("@m2", new MedicalRecordDAO.DeleteMedicalRecordListener() {
            @Override public void deleteSuccess() { calls.add("deleted"); }
            @Override public void deleteFail() { calls.add("delete failed"); }
        });
        assertNull(MedicalRecordDAO.getMedicalRecord("@m2"));
        // u2's rows are removed directly through DbUtils, using the same where-builder the DAO
        // uses for a user.
        DbHelper.getDbUtils((short) 1).delete(YGMedicalRecord.class, MedicalRecordDAO.getUserBuilder("u2"));
        assertEquals(0, MedicalRecordDAO.getMedicalRecords("u2", MedicalRecordDAO.SORT_BY_DATE, true).size());
        // After @m2 is deleted, u'1 has one record left, whatever the sort.
        assertEquals(1, MedicalRecordDAO.getMedicalRecords("u'1", MedicalRecordDAO.SORT_BY_CREATE, true).size());
        assertEquals("[saved, saved, saved, saved, deleted]", calls.toString());
    }

    private static YGMedicalRecord record(String id, String userId, long date) {
        YGMedicalRecord record = new YGMedicalRecord();
        record.id = id;
        record.userId = userId;
        record.date = new Date(date);
        return record;
    }
}
