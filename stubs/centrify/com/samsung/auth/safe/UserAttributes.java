// Stand-in for Centrify's UserAttributes (Samsung SAFE), for building and running without it.
package com.samsung.auth.safe;

public class UserAttributes {

    private String email;
    private String[] groups = new String[0];

    public String getEmail() {
        return email;
    }

    public String[] getGroups() {
        return groups;
    }
}
