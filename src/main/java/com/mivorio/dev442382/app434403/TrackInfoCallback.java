package com.mivorio.dev442382.app434403;

// Called once, on the UI thread, with the track's tags or null.
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
