package cn.valmevex.mydoctor.model;

import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

/**
 * An entry of the static schedule data (/schedules/static): a user's insurance item with the
 * companies, hospitals, departments, professionals and relations kept locally for it.
 */
public class YGStaticSCM extends Entity {

    public YGInsuranceItem item;

    public List<YGInsuranceCompany> companies;

    public List<YGHospital> hospitals;

    public List<YGDepartment> departments;

    public List<YGProfessional> professionals;

    public List<YGRelation> relations;
}
