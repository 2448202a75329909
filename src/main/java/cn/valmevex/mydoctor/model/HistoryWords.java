package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** A word searched for, kept as search history (one row per search). */
public class HistoryWords extends Entity {

    public String names;

    public HistoryWords() {
    }

    public HistoryWords(String uuid, String word) {
        this.id = uuid;
        this.names = word;
    }

    public String getNames() {
        return names;
    }
}
