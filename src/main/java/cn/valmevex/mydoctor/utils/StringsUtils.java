package cn.valmevex.mydoctor.utils;

import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class StringsUtils {
    private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");
    /** Mainland mobile numbers: 11 digits starting with 13-19. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /** GB2312 codes where each pinyin initial's block starts, and those initials. */
    private static final int[] GB_STARTS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
            0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
            0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
    private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /** bold in bold and the given colour, followed by rest as it is. */
    public static SpannableStringBuilder getBoldText(String bold, String rest, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(bold == null ? "" : bold);
        int end = builder.length();
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (rest != null) {
            builder.append(rest);
        }
        return builder;
    }

    /**
     * Upper-case first letter of the pinyin of the text's first character (GB2312 hanzi), or that
     * character upper-cased when it is no hanzi; "" for empty text.
     */
    public static String getPinYinFirstLetter(String text) {
        if (text == null || text.trim().length() == 0) {
            return "";
        }
        String first = text.trim().substring(0, 1);
        byte[] gb = first.getBytes(Charset.forName("GB2312"));
        int code = gb.length == 2 ? ((gb[0] & 0xff) << 8) | (gb[1] & 0xff) : 0;
        if (code >= GB_STARTS[0] && code < GB_STARTS[GB_STARTS.length - 1]) {
            int i = GB_LETTERS.length() - 1;
            while (code < GB_STARTS[i]) {
                i--;
            }
            return String.valueOf(GB_LETTERS.charAt(i));
        }
        return first.toUpperCase();
    }

    /** The whole stream as text, or null when it cannot be read. The stream is closed. */
    public static String getStrFromInputStream(InputStream in, String charsetName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), charsetName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Keeps spaces out of what is typed into the field. */
    public static void inputFilterSpace(EditText editText) {
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (!Character.isWhitespace(source.charAt(i))) {
                        kept.append(source.charAt(i));
                    }
                }
                return kept.length() == end - start ? null : kept.toString();
            }
        }});
    }

    public static boolean isHasChinese(String text) {
        return text != null && CHINESE.matcher(text).find();
    }

    public static boolean verifyPhoneNum(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
