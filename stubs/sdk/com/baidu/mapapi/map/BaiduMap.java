// Stand-in for the Baidu map SDK's BaiduMap: keeps the map type, status and markers it is given.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public int mapType;
    public MapStatus mapStatus;
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
    }

    public void addOverlay(MarkerOptions options) {
        markers.add(options);
    }
}
