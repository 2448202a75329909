/*
 * One common question paired with the answer to it.
 */
package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

public class YGCommonQuestion extends Entity {

    public String question;

    public String answer;
}
