/*
 * One suggestion text; SuggestResponse.data lists these entries.
 */
package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** A search suggestion. */
public class YGSearchIndex extends Entity {

    public String hanzi;
}
