package cn.valmevex.mydoctor.easemob.domain;

/**
 * A user's own setting for one chat group: whether its messages are silenced.
 */
public class UserGroupNotice {
    public String id;
    public String groupID;
    public String userID;
    public boolean hasOpenDoNotDisturb;
}
