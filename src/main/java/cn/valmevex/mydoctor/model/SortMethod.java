package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** An entry of a sort menu: its id, the label shown and the value sent as the sort key. */
public class SortMethod extends Entity {

    public String name;

    public String value;

    public SortMethod(String id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
