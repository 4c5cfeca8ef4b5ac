/*
 * Builds a frame holding a centred video view, then once the view exists attaches media controls,
 * sets the path from the arguments and starts playback; pausing the fragment pauses the video.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video file given in the argument "path", with the media controls.
 */
public class VideoViewFragment extends Fragment {

	public static final String ARG_PATH = "path";

	private VideoView videoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		videoView = new VideoView(getActivity());
		layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MediaController controller = new MediaController(getActivity());
		// Anchored to the video view so the controls show over it.
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setVideoPath(getArguments().getString(ARG_PATH));
		videoView.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback is paused so it doesn't go on while the fragment is not in front.
		videoView.pause();
	}
}
