// Stand-in for the Facebook SDK's AccessToken (a sign-in service that is not rebuilt): no login ever
// succeeds, so there is never a current token.
package com.facebook;

public final class AccessToken {

    private AccessToken() {}

    /**
     * Always null here; the SDK gives the signed-in user's token.
     */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
