/*
 * A department with full and short names and its hospital.
 */
package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

public class YGDepartment extends Entity {

    public String name;

    public String shortName;

    public YGHospital hospital;
}
