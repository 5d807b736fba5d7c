/* Stand-in for play-core's OnFailureListener (see Task). */
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
