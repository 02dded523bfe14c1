// Stand-in for the Facebook SDK's GraphResponse (a sign-in service that is not rebuilt): the answer
// of a Graph request, which without a login is always an error.
package com.facebook;

public final class GraphResponse {

    private final String error;

    GraphResponse(String error) {
        this.error = error;
    }

    /**
     * A String here; the SDK returns a FacebookRequestError.
     */
    public String getError() {
        return error;
    }
}
