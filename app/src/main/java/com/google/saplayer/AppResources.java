package com.google.saplayer;

import lab.yahami.igetter.R;

/**
 * Resource ids the player widgets read, kept in one place so that the widgets do not import the
 * host's R class themselves.
 */
public final class AppResources {

	private AppResources() {
	}

	public static final class LayoutIds {
		public static final int standalone_videoview = R.layout.standalone_videoview;
	}

	public static final class ViewIds {
		public static final int videoSurfaceContainer = R.id.videoSurfaceContainer;
		public static final int videoSurface = R.id.videoSurface;
		public static final int progressBar1 = R.id.progressBar1;
	}
}
