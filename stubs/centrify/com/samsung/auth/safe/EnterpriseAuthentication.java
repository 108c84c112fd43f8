// Stand-in for Centrify's EnterpriseAuthentication (Samsung SAFE), for building and running without it.
// No enterprise session is ever available: every lookup throws.
package com.samsung.auth.safe;

import android.content.Context;

public class EnterpriseAuthentication {

    public UserInformation getUserInformation(Context context) throws Exception {
        throw new Exception("No enterprise authentication session");
    }

    public UserAttributes userLookup(Context context, String[] attributes) throws Exception {
        throw new Exception("No enterprise authentication session");
    }
}
