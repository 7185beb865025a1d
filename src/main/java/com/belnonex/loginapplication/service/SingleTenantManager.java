/*
 * Maps every tenant ID to the one UserManager given at construction, so all tenants share a single
 * user store.
 */
package com.belnonex.loginapplication.service;

import com.belnonex.loginapplication.interfaces.TenantManager;
import com.belnonex.loginapplication.interfaces.UserManager;

public class SingleTenantManager implements TenantManager {

    private UserManager theOnlyUserManager;

    /**
     * The tenantId is ignored, even when null.
     */
    public UserManager getUserManager(String tenantId) throws Exception {
        return theOnlyUserManager;
    }

    public SingleTenantManager(UserManager aUserManager) {
        theOnlyUserManager = aUserManager;
    }
}
