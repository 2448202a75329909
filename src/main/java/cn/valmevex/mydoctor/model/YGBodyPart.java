package cn.valmevex.mydoctor.model;

import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

/** A part of the body with the symptoms found there, for adults or for children. */
public class YGBodyPart extends Entity {

    public String name;

    public List<YGSymptom> symptoms;
}
