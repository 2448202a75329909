/*
 * Insurance company entity: its names, description, logo, sort value, keywords, creation date and
 * the plans it offers.
 */
package cn.valmevex.mydoctor.model;

import java.util.Date;
import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

public class YGInsuranceCompany extends Entity {

    public String name;

    public String shortName;

    public String desc;

    public String logo;

    public int sort;

    public String _inspect;

    public Date createdAt;

    public List<String> keywords;

    public List<YGInsurancePlan> plans;
}
