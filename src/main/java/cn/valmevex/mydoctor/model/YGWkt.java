package cn.valmevex.mydoctor.model;

import cn.valmevex.mydoctor.framework.Entity;

/** A weclass: a talk with its audio, its Q&A history and its chat group. */
public class YGWkt extends Entity {

    /** The state a push names a weclass by: "coming" or "finish". */
    public enum Status {
        COMING, FINISH;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    public String name;

    public String audio;

    /** A JSON array of QA. */
    public String historyContent;

    public boolean isMember;

    public boolean isAdmin;

    public YGWktGroup group;
}
