/*
 * One player type, STREAM, which PodcastPreferences returns when none is stored.
 */
package com.mivorio.dev442382.app434403;

public enum PlayerType
{
	STREAM
}
