/*
 * A shop category entity that holds only its name.
 */
package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

public class YGShopCategory extends Entity {

    public String name;
}
