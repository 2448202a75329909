package cn.valmevex.mydoctor.model;

import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

/** A part of a medical record (record, prescriptions, reports, fees) with its images. */
public class YGMedicalRecordItem extends Entity {

    public String name;

    public List<String> images;
}
