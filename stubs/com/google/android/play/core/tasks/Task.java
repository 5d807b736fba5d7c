/*
 * Stand-in for play-core's Task (Play Core is not used for real: in-app review is a store
 * service, see review.ReviewManager). Only the members the app calls.
 */
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {
    public abstract boolean isSuccessful();

    public abstract ResultT getResult();

    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);

    public abstract Task<ResultT> addOnFailureListener(OnFailureListener listener);
}
