/*
 * Keeps one user's key, display name and global ids in memory. The id methods synchronize on the
 * profile, and addID calls hasID to keep duplicates out of the package-visible ids list that the
 * home page prints.
 */
package com.belnonex.loginapplication.example;

import com.belnonex.loginapplication.interfaces.GlobalId;
import com.belnonex.loginapplication.interfaces.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * A user profile of the example application, kept in memory only.
 */
public class MemoryUserProfile implements UserProfile {
    private final String userKey;
    private final String displayName;
    final List<GlobalId> ids = new ArrayList<GlobalId>();

    public MemoryUserProfile(String userKey, String displayName) {
        this.userKey = userKey;
        this.displayName = displayName;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public synchronized boolean hasID(GlobalId id) {
        for (GlobalId one : ids) {
            if (one.equals(id.getValue())) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean addID(GlobalId id) {
        if (hasID(id)) {
            return false;
        }
        return ids.add(id);
    }

    public synchronized boolean removeID(GlobalId id) {
        for (GlobalId one : ids) {
            if (one.equals(id.getValue())) {
                return ids.remove(one);
            }
        }
        return false;
    }
}
