package com.belnonex.loginapplication.interfaces;

/**
 * A profile can hold several GlobalIds. getUserKey must not change, because it appears in page
 * URLs.
 */
public interface UserProfile {
    /**
     * A unique identification of the user associated
     * with this profile.  This appears in the URLs of the
     * users' page of the site, so it should not be easy
     * to guess.  It should also be permanent.
     */
    public String getUserKey();

    /**
     * Used for display only. No format or uniqueness rule is stated for it.
     */
    public String getDisplayName();

    /**
     * Does the user profile contain the ID?
     */
    public boolean hasID(GlobalId id);

    /**
     * Add an id to the user profile.
     *
     * @return A boolean result, which is true if successful.
     */
    public boolean addID(GlobalId id);

    /**
     * Try to remove an id from the user profile.
     *
     * @return A boolean value, which is true if the ID was removed from the profile.
     * If the ID was not in the profile, then the return value would be false.
     */
    public boolean removeID(GlobalId id);
}
