/*
 * Orders YGHospital objects by their firstLetter string so that "#" entries come first.
 */
package cn.valmevex.mydoctor.utils;

import cn.valmevex.mydoctor.model.YGHospital;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PinyinComparator implements Comparator<YGHospital> {
	public static List<String> letters = new ArrayList<String>();

	@Override
	public int compare(YGHospital o1, YGHospital o2) {
		// 按首字母排序，"#" 排在最前
        if (o1.firstLetter.equals("#")) {  
            return o2.firstLetter.equals("#") ? 0 : -1;  
        } else if (o2.firstLetter.equals("#")) {  
            return 1;  
        } else {  
            // Plain String.compareTo by UTF-16 code units, so "A" sorts before "B" and uppercase
            // before lowercase.
            return o1.firstLetter.compareTo(o2.firstLetter);  
        }  
	} 
}
