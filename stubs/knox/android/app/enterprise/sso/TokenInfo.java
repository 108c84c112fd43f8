// Stand-in for the Samsung Knox SSO TokenInfo, for building and running without it.
package android.app.enterprise.sso;

public class TokenInfo {
}
