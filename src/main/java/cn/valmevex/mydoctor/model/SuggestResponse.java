package cn.valmevex.mydoctor.model;

import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;

/** The answer of the search suggestion service; status 0 means success. */
public class SuggestResponse extends Entity {

    public int status;

    public List<YGSearchIndex> data;
}
