package com.mivorio.dev442382.app434403;

import android.content.Context;

public class PodcastPreferences
{
	private static final String NAME = "com.mivorio.dev442382.app434403.PodcastPreferences";

	// The stored player type, STREAM when none is stored.
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
