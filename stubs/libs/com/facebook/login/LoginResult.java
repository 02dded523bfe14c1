// Stand-in for the Facebook SDK's LoginResult (a sign-in service that is not rebuilt): never made,
// since no login succeeds.
package com.facebook.login;

public final class LoginResult {

    private LoginResult() {}
}
