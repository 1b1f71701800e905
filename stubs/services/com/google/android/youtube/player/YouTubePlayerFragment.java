// Stand-in for the YouTube Android Player API fragment (com.google.android.youtube.player.YouTubePlayerFragment).
// It shows and plays nothing; it only keeps the id of the video it was handed.
package com.google.android.youtube.player;

import android.app.Fragment;

public class YouTubePlayerFragment extends Fragment {

    private String videoId;

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    /**
     * The real fragment has no such method; cueVideo belongs to YouTubePlayer.
     */
    public void cueVideo(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }
}
