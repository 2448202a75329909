/*
 * A message with its title, its url and whether it was read.
 */
package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

public class YGMessage extends Entity {

    public String title;

    public String url;

    public boolean read;
}
