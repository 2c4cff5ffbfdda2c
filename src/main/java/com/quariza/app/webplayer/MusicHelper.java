/*
 * Holds one shared static FIFO queue of music entries, each with a name and a download URL.
 */
package com.quariza.app.webplayer;

import java.util.LinkedList;
import java.util.Queue;

public class MusicHelper {

	public static Queue<MusicModel> bgMusicQueue = new LinkedList<MusicModel>();
	
	public static class MusicModel{
		public String MusicName;
		public String DownUrl;
	}
}
