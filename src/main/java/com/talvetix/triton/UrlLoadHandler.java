/*
 * Receives the fetched text on success, or notice that fetching failed.
 */
package com.talvetix.triton;

public interface UrlLoadHandler {
    public void onUrlLoaded(String resultString);
    public void onNetworkError();
}
