package cn.valmevex.mydoctor.model;

import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

/** A medical speciality; children are its sub-specialities. */
public class YGProfessional extends Entity {

    public String name;

    public String shortName;

    public int sort;

    public List<YGProfessional> children;
}
