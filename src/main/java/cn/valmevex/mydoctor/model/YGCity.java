/*
 * A city with its name, administrative code, latitude and longitude.
 */
package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

public class YGCity extends Entity {

    public String name;

    /** The administrative code, e.g. "110000". */
    public String cityId;

    public double latitude;

    public double longitude;
}
