// Stand-in for the Facebook SDK 3 FacebookRequestError (a sign-in service): not Facebook's code.
package com.facebook;

/**
 * Only a message here; the SDK's error also carries error codes and a category.
 */
public final class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + mErrorMessage;
    }
}
