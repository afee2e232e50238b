package com.ixlelor.render;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;

/** Sound effects: the files that SpriteReader.extractFrames wrote for a raw resource, in a SoundPool. */
public class SoundPlayer {
	private static final int MAX_STREAMS = 8;
	
	private SoundPool pool;
	private int[] soundIds;  // 0 = nothing loaded
	private int[] streamIds;  // the last MAX_STREAMS streams started, the only ones that can still play
	private int nextStream;
	
	public SoundPlayer(Context context, Resources resources, int rid, int count) {
		pool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		streamIds = new int[MAX_STREAMS];
		soundIds = new int[count];
		// Each sound is the file named by its index, in a directory named after the resource
		// entry.
		File dir = new File(context.getFilesDir(), resources.getResourceEntryName(rid));
		for (int i = 0; i < count; ++i)
			soundIds[i] = pool.load(new File(dir, Integer.toString(i)).getPath(), 1);
	}
	
	public synchronized void play(int index) {
		if (index < 0 || index >= soundIds.length || soundIds[index] == 0)
			return;
		int stream = pool.play(soundIds[index], 1.0f, 1.0f, 1, 0, 1.0f);
		// A failed play returns 0 and takes no slot in the ring.
		if (stream != 0) {
			streamIds[nextStream] = stream;
			// Wraps, so the oldest recorded stream id is overwritten once MAX_STREAMS have
			// started.
			nextStream = (nextStream + 1) % MAX_STREAMS;
		}
	}
	
	public synchronized void stopAll() {
		for (int i = 0; i < MAX_STREAMS; ++i) {
			if (streamIds[i] != 0)
				pool.stop(streamIds[i]);
			streamIds[i] = 0;
		}
	}
	
	// index may lie past the table, which then grows
	public synchronized void loadVoice(File file, int index) {
		if (index >= soundIds.length) {
			int[] ids = new int[index + 1];
			System.arraycopy(soundIds, 0, ids, 0, soundIds.length);
			soundIds = ids;
		}
		// Unloads the sound being replaced so the old sample is not left in the pool.
		if (soundIds[index] != 0)
			pool.unload(soundIds[index]);
		soundIds[index] = pool.load(file.getPath(), 1);
	}
}
