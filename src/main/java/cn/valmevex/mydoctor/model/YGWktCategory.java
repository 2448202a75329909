/*
 * A weclass category entity that holds only its name.
 */
package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

public class YGWktCategory extends Entity {

    public String name;
}
