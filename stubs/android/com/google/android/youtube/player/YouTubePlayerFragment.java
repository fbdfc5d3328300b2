/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerFragment (the player jar is not
 * served here): a framework fragment that NewsDetailActivity's layout holds and hides. initialize
 * answers at once with a player that plays nothing: the fragment's view shows the cued video's id.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView view;
    private String cuedVideoId = "";

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, videoId -> {
            cuedVideoId = videoId;
            if (view != null) view.setText(videoId);
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(cuedVideoId);
        return view;
    }
}
