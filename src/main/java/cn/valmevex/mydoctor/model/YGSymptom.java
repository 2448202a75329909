/*
 * A symptom with the specialities linked to it through YGSymptomProfessional.
 */
package cn.valmevex.mydoctor.model;

import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

public class YGSymptom extends Entity {

    public String name;

    public List<YGSymptomProfessional> professionals;
}
