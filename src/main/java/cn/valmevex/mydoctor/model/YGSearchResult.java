/*
 * The result of a search, split into lists of hospitals, professionals and doctors.
 */
package cn.valmevex.mydoctor.model;

import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

public class YGSearchResult extends Entity {

    public List<YGHospital> hospitals;

    public List<YGProfessional> professionals;

    public List<YGDoctor> doctors;
}
