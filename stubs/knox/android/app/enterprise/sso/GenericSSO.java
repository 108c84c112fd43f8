// Stand-in for Samsung Knox GenericSSO, for building and running without it.
// No Knox SSO service is available here: getInstance answers null.
package android.app.enterprise.sso;

import android.content.Context;

public class GenericSSO {

    private GenericSSO() {
    }

    public static GenericSSO getInstance(Context context) {
        return null;
    }

    public void getUserInfo(GenericSSOCallback callback) {
        // no SSO session
        callback.onFail(-1);
    }
}
