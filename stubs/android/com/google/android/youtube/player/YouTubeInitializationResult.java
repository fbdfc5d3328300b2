/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the player jar is not
 * served here): the failure reason NewsDetailActivity logs; the stand-in player never fails.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
