// Stand-in for the Samsung Knox SSO UserInfo, for building and running without it.
package android.app.enterprise.sso;

public class UserInfo {

    private String firstName;
    private String lastName;
    private String emailAddress;
    private String identityProvider;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getIdentityProvider() {
        return identityProvider;
    }
}
