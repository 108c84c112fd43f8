// Stand-in for the Samsung Knox GenericSSOCallback, for building and running without it.
package android.app.enterprise.sso;

public interface GenericSSOCallback {

    void userInfoSuccess(UserInfo userInfo);

    void tokenInfoSuccess(TokenInfo tokenInfo);

    void onFail(int errorStatus);
}
