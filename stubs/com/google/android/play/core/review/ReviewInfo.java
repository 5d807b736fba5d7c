/* Stand-in for play-core's ReviewInfo (see ReviewManager): the ticket for one review flow. */
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
