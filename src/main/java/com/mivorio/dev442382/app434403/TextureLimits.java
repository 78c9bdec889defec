package com.mivorio.dev442382.app434403;

// The largest bitmap that a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout read it.
public class TextureLimits
{
	public static int maxWidth;
	public static int maxHeight;
}
