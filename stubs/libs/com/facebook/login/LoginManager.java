// Stand-in for the Facebook SDK's LoginManager (a sign-in service that is not rebuilt): nobody is
// ever logged in, so logging out has nothing to do.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
