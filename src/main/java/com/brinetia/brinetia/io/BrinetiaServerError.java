package com.brinetia.brinetia.io;

/**
 * An error as the server would report it: code, message and domain.
 */
public class BrinetiaServerError {
    public final int code;
    public final String message;
    public final String domain;

    public BrinetiaServerError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }
}
