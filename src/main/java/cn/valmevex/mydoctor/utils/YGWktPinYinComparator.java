/*
 * Orders group members by first letter, placing every "#" member after all lettered ones and
 * ordering "#" members among themselves by nickname.
 */
package cn.valmevex.mydoctor.utils;

import cn.valmevex.mydoctor.model.YGWktGroupMember;

import java.util.Comparator;

public class YGWktPinYinComparator implements Comparator<YGWktGroupMember>{
    public int compare(YGWktGroupMember o1, YGWktGroupMember o2) {
        if(o1.firstLetter.equals("#") && o2.firstLetter.equals("#")){
            return o1.nickName.compareTo(o2.nickName);
        }else if(o1.firstLetter.equals("#")) {
            return 1;
        }else if(o2.firstLetter.equals("#")){
            return -1;
        }else{
            return o1.firstLetter.compareTo(o2.firstLetter);
        }
    }
}
