// Stand-in for the Facebook SDK 3 Response (a sign-in service): not Facebook's code; carries a request's
// error, if any.
package com.facebook;

public class Response {
    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mError = error;
    }

    public final FacebookRequestError getError() {
        return mError;
    }
}
