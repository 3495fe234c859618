package com.google.android.play.core.review;

/**
 * Stand-in for the Play in-app review token; the stand-in manager never hands one out.
 */
public class ReviewInfo {
}
