package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** Links a symptom to a speciality that treats it. */
public class YGSymptomProfessional extends Entity {

    public YGProfessional professional;
}
