/*
 * Checks the helpers in StringsUtils, DateUtils, ListUtils, GridViewUtils and FileUtils, and the
 * SMS code receiver, each test feeding fixed inputs and comparing exact results. Phone numbers,
 * Chinese text, pinyin initials and input filters cover sign-up and search input. List differences
 * and folder deletion cover picture sync, and the grid test covers column layout. The SMS test
 * builds a received-message intent from a hex PDU and checks that the receiver hands exactly one
 * code to its listener.
 */
package cn.valmevex.mydoctor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Telephony;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valmevex.mydoctor.utils.tools.EmojiFilter;
import cn.valmevex.mydoctor.utils.tools.SMSBroadcastReceiver;

/** Input rules and the helpers that sign-up, search and record sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void phoneNumbersPasswordsAndInputFilters() {
        assertTrue(StringsUtils.verifyPhoneNum("13812345678"));
        // A leading 12 is refused while 138 passes, and the next two lines show that ten or twelve
        // digits are refused as well.
        assertFalse(StringsUtils.verifyPhoneNum("12812345678"));
        assertFalse(StringsUtils.verifyPhoneNum("1381234567"));
        assertFalse(StringsUtils.verifyPhoneNum("138123456789"));
        assertTrue(StringsUtils.isHasChinese("abc密码"));
        assertFalse(StringsUtils.isHasChinese("abc123"));

        EditText password = new EditText(RuntimeEnvironment.getApplication());
        // The filter is installed before setText, so the spaces in text set by code are dropped
        // too, not only typed ones.
        StringsUtils.inputFilterSpace(password);
        password.setText("ab c d");
        assertEquals("abcd", password.getText().toString());

        EditText search = new EditText(RuntimeEnvironment.getApplication());
        search.setFilters(new InputFilter[]{new EmojiFilter()});
        // The input holds a surrogate-pair emoji and a heart followed by a variation selector;
        // both are removed, while the Chinese letters, the space and the ASCII stay.
        search.setText("北京\uD83D\uDE00医院\u2764\uFE0F a1");
        assertEquals("北京医院 a1", search.getText().toString());
    }

    @Test
    public void membersAreFiledUnderTheirPinyinInitial() {
        assertEquals("Z", StringsUtils.getPinYinFirstLetter("张三"));
        assertEquals("L", StringsUtils.getPinYinFirstLetter("李四"));
        assertEquals("A", StringsUtils.getPinYinFirstLetter("amy"));
        // Input that is not Chinese gives its first character, upper-cased when it is a letter,
        // and an empty string gives an empty string.
        assertEquals("3", StringsUtils.getPinYinFirstLetter("3号"));
        assertEquals("", StringsUtils.getPinYinFirstLetter(""));
    }

    @Test
    public void wheelDatesCountMonthsFromOneAndPickerDatesFromZero() {
        // getDate takes a 1-based month, so 2024, 2, 29 is the leap day, a Thursday.
        assertEquals(java.util.Calendar.THURSDAY, DateUtils.getDayOfWeek(DateUtils.getDate(2024, 2, 29)));
        // toDate takes a 0-based month, as a date picker reports it, so month 0 here is the same
        // month as 1 in getDate.
        assertEquals(DateUtils.getDate(2024, 1, 31), DateUtils.toDate(2024, 0, 31));
    }

    @Test
    public void minusListGivesWhatToUploadOrDeleteAndNullForNothing() {
        List<String> local = Arrays.asList("a.jpg", "b.jpg", "c.jpg");
        List<String> remote = Arrays.asList("b.jpg", "d.jpg");
        // minusList keeps the first list's items that are missing from the second: local minus
        // remote gives what to upload, and remote minus local gives what to delete.
        assertEquals(Arrays.asList("a.jpg", "c.jpg"), ListUtils.minusList(local, remote));
        assertEquals(Arrays.asList("d.jpg"), ListUtils.minusList(remote, local));
        // When nothing is left, the result is null rather than an empty list.
        assertNull(ListUtils.minusList(remote, Arrays.asList("d.jpg", "b.jpg")));
    }

    @Test
    public void pictureGridSpreadsTheLeftoverWidthOverItsColumns() {
        // Worked example: five 180 px columns take 900 of the 1080 px, and the 180 px left over,
        // divided by 5, gives the expected 36 px padding.
        GridViewUtils.ColumnInfo grid = GridViewUtils.calculateColumnWidthAndCountInRow(1080, 180, 20);
        assertEquals(5, grid.countInRow);
        assertEquals(36, grid.padding);
    }

    @Test
    public void deleteFileSparesTheRecordsPicturesOrTakesTheWholeFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ValmeVex/MedicalRecord/u1/r1");
        File kept = new File(dir, "a/kept.jpg");
        File stale = new File(dir, "a/stale.jpg");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        stale.createNewFile();
        List<String> referenced = new ArrayList<String>();
        // The kept picture is listed under a path with a doubled slash, built from the record
        // folder's parent; the assertions show it still counts as referenced.
        referenced.add(dir.getParent() + "//r1/a/kept.jpg");

        // With false, only files not in the referenced list are deleted, so kept.jpg stays and
        // stale.jpg goes.
        FileUtils.deleteFile(dir, false, referenced);
        assertTrue(kept.exists());
        assertFalse(stale.exists());

        // With true the whole folder is removed, and a null list is accepted.
        FileUtils.deleteFile(dir, true, null);
        assertFalse(dir.exists());
    }

    @Test
    public void smsCodeIsHandedToBackFill() {
        final List<String> codes = new ArrayList<String>();
        // The listener records every code passed to backFill, so the test can check that exactly
        // one arrives.
        SMSBroadcastReceiver receiver = new SMSBroadcastReceiver(new SMSUtils.SMSBodyListener() {
            @Override
            public void backFill(String code) {
                codes.add(code);
            }
        });
        // onReceive is called directly with a built intent rather than through a broadcast, so it
        // runs at once on the test thread.
        receiver.onReceive(RuntimeEnvironment.getApplication(), sms(
                "000408810196000000004210102143650026D9775D0E1ABFC965507A0EA2E1643116C81E66A7C920F35B0EAA81DA69779D5E9E03"));
        assertEquals(Arrays.asList("4821"), codes);
    }

    /** An SMS_RECEIVED intent carrying one 3GPP PDU ("Your code is 4821, valid for 5 minutes"). */
    private static Intent sms(String hex) {
        // Two hex digits make one byte, so the PDU is half the length of the string.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // As in SMS_RECEIVED intents, the pdus extra is an Object array with one byte array per
        // PDU, and the format extra names the 3gpp encoding.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
    }
}
