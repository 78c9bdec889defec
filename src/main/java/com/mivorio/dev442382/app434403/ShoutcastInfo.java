package com.mivorio.dev442382.app434403;

// A SHOUTcast server's status line, as its /7.html page gives it:
// current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	// Throws NumberFormatException for a field that is not a number, and
	// ArrayIndexOutOfBoundsException for a line with fewer than seven fields.
	static ShoutcastInfo parse(String line) {
		String[] fields = line.split(",", 7);
		ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.status = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		info.songTitle = fields[6];
		return info;
	}

	public String getSongTitle() {
		return this.songTitle;
	}
}
