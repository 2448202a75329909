package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/**
 * What a sync does with a medical record. serverValmeVex: 1 upload, 11 download, -1 nothing;
 * serverOneDrive: 2 upload, 12 download, -1 nothing.
 */
public class YGServerState extends Entity {

    public int serverValmeVex = -1;

    public int serverOneDrive = -1;

    public YGServerState() {
        // Travels inside the record's JSON between the sync services.
        _type = "ServerState";
    }
}
