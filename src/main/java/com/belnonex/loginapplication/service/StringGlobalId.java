/*
 * Holds an ID lowercased at construction, so matching ignores case; a null ID throws.
 */
package com.belnonex.loginapplication.service;

import com.belnonex.loginapplication.interfaces.GlobalId;

public class StringGlobalId implements GlobalId {
    private String idValue = null;

    public StringGlobalId(String id) {
        idValue = id.toLowerCase();
    }

    public boolean equals(String otherId) {
        otherId = otherId.toLowerCase();
        if (otherId.equals(idValue)) {
            return true;
        }
        // IDs that differ only in the scheme ("http:" vs "https:") are treated as equal
        int thisSlash = idValue.indexOf("/");
        int thatSlash = otherId.indexOf("/");
        // Equal slash positions, including both missing (-1), never count as a scheme variant.
        if (thisSlash == thatSlash) {
            return false;
        }
        if (thisSlash < 5 || thatSlash < 5 || thisSlash > 6 || thatSlash > 6 ) {
            return false;
        }
        if (idValue.substring(thisSlash).equals(otherId.substring(thatSlash))) {
            return true;
        }
        return false;
    }

    public String getValue() {
        return idValue;
    }
}
