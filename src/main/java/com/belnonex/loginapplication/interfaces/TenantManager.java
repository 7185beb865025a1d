package com.belnonex.loginapplication.interfaces;

/**
 * InitializeParams.getUserManager forwards here. SingleTenantManager ignores tenantId entirely, so
 * any id, including null, reaches the same manager.
 */
public interface TenantManager {
    /**
     *Get a User Manager associated with the tenant that is
     * specified by the tenantId string.  The tenant Id may have
     * been derived from an URL through a rewrite rule or other
     * situation.
     *
     * It is up to this interface to turn the connection to the
     * tenant into appropriate user profiles and user management
     * capabilities.  It may be a complex association with a lot
     * of moving parts.  Or it might be a simple mapping from
     * tenantId to an array of users.  You never know!
     */
   public UserManager getUserManager(String tenantId) throws Exception;

}
