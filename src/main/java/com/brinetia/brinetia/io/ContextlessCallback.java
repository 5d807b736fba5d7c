package com.brinetia.brinetia.io;

/**
 * A result that needs no context (e.g. the advertising id); every method does nothing by default.
 */
public class ContextlessCallback {
    public void onSuccess() {
    }

    public void onSuccess(String result) {
    }

    public void onSuccess(int result) {
    }

    public void onFailure() {
    }
}
