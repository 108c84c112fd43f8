// Stand-in for Centrify's UserInformation (Samsung SAFE), for building and running without it.
package com.samsung.auth.safe;

public class UserInformation {

    private String userName;

    public String getUserName() {
        return userName;
    }
}
