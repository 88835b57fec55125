/*
 * Plays one sound at a time through an MMAPI player. play skips a name that is already playing,
 * stops and releases the previous player, loads /sound/<name>.mid with the MIME type chosen by
 * index, then starts it.
 */
package app.core;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	private Player player;
	/**
	 * Indexed by mimeIndex, so only 0 to 2 are valid; any other index throws inside loadSound, is
	 * caught, and leaves player null.
	 */
	private String[] mimeTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };
	private String currentName = "";
	public boolean looping;
	public String currentSound = "";

	public final void loadSound(String name, boolean loop, int mimeIndex) {
		try {
			InputStream is;
			if ((is = getClass().getResourceAsStream(String.valueOf(String.valueOf(new StringBuffer("/sound/")
					.append(name).append(".mid"))))) != null) {
				player = Manager.createPlayer(is, mimeTypes[mimeIndex]);
				player.realize();
				if (loop) {
					// A loop count of -1 repeats the sound indefinitely.
					player.setLoopCount(-1);
				}
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void play(String name, boolean loop, int mimeIndex) {
		if (currentName.equals(name)) {
			return;
		}
		stop();
		loadSound(name, loop, mimeIndex);
		currentSound = name;
		looping = loop;
		try {
			if (player != null) {
				player.realize();
				player.prefetch();
				player.start();
				// This is set only after a successful start and is cleared by stop, so a failed
				// play can be retried with the same name.
				currentName = name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
				currentName = "";
				System.gc();
			}
		} catch (Exception e) {
		}
	}
}
