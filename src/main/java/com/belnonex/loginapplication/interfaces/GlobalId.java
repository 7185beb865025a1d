package com.belnonex.loginapplication.interfaces;

/**
 * StringGlobalId lowercases every value, so getValue returns lowercase text and equals ignores
 * case.
 */
public interface GlobalId {
    /**
     * Given a string, see if it identifies the same ID as this one.
     */
    public boolean equals(String otherId);

    /**
     * This method returns a String that the systems uses to communicate the ID from
     * the Authentication Service and the Authentication service can handle.
     *
     * It may be used in a database query, and other technical matters.
     */
    public String getValue();
}
