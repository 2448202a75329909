package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** One question and its answer in the history of a past weclass. */
public class QA extends Entity {

    public String question;

    public String answer;
}
