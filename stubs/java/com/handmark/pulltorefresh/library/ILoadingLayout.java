/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library, Chris Banes'
 * Android-PullToRefresh), which no package registry serves. Written from what this app calls.
 */
package com.handmark.pulltorefresh.library;

/**
 * The texts of a pull header or footer.
 */
public interface ILoadingLayout {
	/** Shown while pulling, before the pull is far enough to refresh. */
	void setPullLabel(CharSequence pullLabel);

	/** Shown once letting go would start a refresh. */
	void setReleaseLabel(CharSequence releaseLabel);

	/** Shown while refreshing. */
	void setRefreshingLabel(CharSequence refreshingLabel);

	/** Shown at once, e.g. the outcome of a refresh just before it completes. */
	void setImmediateLabel(CharSequence label);
}
