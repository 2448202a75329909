package cn.valmevex.mydoctor.model;

import java.util.Date;

import cn.valmevex.mydoctor.framework.Entity;

public class YGInsurancePlan extends Entity {

    public String name;

    public String desc;

    public String companyId;

    public boolean stopSaling;

    public String _inspect;

    public Date createdAt;
}
