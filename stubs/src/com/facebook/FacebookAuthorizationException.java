// Stand-in for the Facebook SDK's login-refused error (sign-in service, not served here).
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
