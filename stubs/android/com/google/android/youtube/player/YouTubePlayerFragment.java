/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerFragment (the player jar is not
 * served here): a framework fragment that NewsDetailActivity's layout holds and hides. It shows an
 * empty player area and plays nothing.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
