package cn.valmevex.mydoctor.model;

import java.util.Date;
import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

/** A user's insurance card. */
public class YGInsuranceItem extends Entity {

    public String name;

    public String fullName;

    public String number;

    /** "reviewing", "valid" or "invalid". */
    public String status;

    public String systemId;

    public List<String> images;

    public Date startDate;

    public Date endDate;

    public Date birthday;

    public Date createdAt;

    public boolean verified;

    public boolean standard;

    /** Limits; -1 when not set. */
    public int outLimit = -1;

    public int inLimit = -1;

    public String userId;

    public String planId;

    public String companyId;

    /** All its responsibilities, those without a value included. */
    public List<YGInsuranceAttribute> attributes;
}
