package cn.valmevex.mydoctor.utils.tools;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps emoji (and other pictographs) out of typed or pasted text.
 */
public class EmojiFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        int i = start;
        while (i < end) {
            int cp = Character.codePointAt(source, i);
            if (!isEmoji(cp)) {
                kept.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return kept.length() == end - start ? null : kept.toString();
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)     // pictographs, emoticons, flags
                || (cp >= 0x2600 && cp <= 0x27BF)   // symbols and dingbats
                || (cp >= 0x2B00 && cp <= 0x2BFF)   // arrows, stars
                || (cp >= 0xFE00 && cp <= 0xFE0F)   // variation selectors
                || cp == 0x200D || cp == 0x20E3;    // joiner, keycap
    }
}
