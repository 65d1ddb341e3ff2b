// Stand-in for the Facebook SDK's FacebookException: the error a Facebook call reports.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
