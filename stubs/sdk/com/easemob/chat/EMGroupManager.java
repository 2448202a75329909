// Stand-in for the Easemob chat SDK's EMGroupManager: keeps in memory which groups' messages are
// blocked.
package com.easemob.chat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EMGroupManager {
    private static final EMGroupManager INSTANCE = new EMGroupManager();

    public final Set<String> blockedGroups = Collections.synchronizedSet(new HashSet<String>());

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    public void blockGroupMessage(String groupId) {
        blockedGroups.add(groupId);
    }

    public void unblockGroupMessage(String groupId) {
        blockedGroups.remove(groupId);
    }
}
