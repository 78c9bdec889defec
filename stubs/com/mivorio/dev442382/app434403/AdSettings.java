package com.mivorio.dev442382.app434403;

// Stand-in for the ad service's settings: only the placement that the pages name.
public class AdSettings
{
	public enum AdPlacement
	{
		CONTENT
	}
}
