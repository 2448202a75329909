package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

public class YGCard extends Entity {

    public String enName;

    public String fullName;

    public String displayNumber;

    /** A card of an old (senior) member. */
    public boolean legacy;

    /** The card number in groups of four digits, as printed on a card. */
    public String getDisplayNumber() {
        if (displayNumber == null) {
            return "";
        }
        String digits = displayNumber.replace(" ", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }
}
