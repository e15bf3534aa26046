// Stand-in for the Facebook SDK's result callback (sign-in service, not served here).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
