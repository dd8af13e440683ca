/*
 * Plays one MIDI resource through the MMAPI, with all state held in static fields shared by every
 * caller. setResource names the resource and its MIME index, and enable moves state from -1 to 0;
 * play, playLooped and stop do nothing until then. Loading reads the whole resource into a byte
 * array and builds a realized, prefetched Player from it. playLooped starts that player, loading
 * it first if needed, while stop stops, deallocates and closes it and clears the field so the next
 * playback reloads from the resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MidiPlayer implements PlayerListener {
	static final String[] mimeTypes = { "audio/midi" };

	static int state = -1;

	private static String resourceName;

	private static int mimeIndex;

	private static Player player;

	public static int enable() {
		state = 0;
		return state;
	}

	public static void setResource(String aResource, int aMime) {
		resourceName = aResource;
		mimeIndex = aMime;
	}

	/**
	 * Only loads and prefetches the player when none exists; it does not start playback.
	 */
	public static void play() {
		if (state == 0 && player == null) {
			loadPlayer();
		}
	}

	public static void playLooped(int times) {
		if (state == 0) {
			// A count of -2 becomes -1, which Player.setLoopCount takes as looping without end;
			// any other value passes through unchanged.
			startPlayback(times == -2 ? -1 : times);
		}
	}

	public static void stop() {
		if (state == 0) {
			release();
		}
	}

	/**
	 * Returns false when the resource is missing or any step throws, and in that case leaves the
	 * player field as it was.
	 */
	private static boolean loadPlayer() {
		boolean error = false;
		InputStream is = null;
		byte[] bytes;
		if ((bytes = readResource(resourceName, AdvMain.instance)) == null) {
			return false;
		}

		Player p = null;
		try {
			is = new ByteArrayInputStream(bytes);
			// mimeIndex indexes mimeTypes, which has one entry, so any index but 0 throws inside
			// the try and is reported as a failed load.
			if ((p = Manager.createPlayer(is, mimeTypes[mimeIndex])) != null) {
				p.realize();
				p.prefetch();
				player = p;
			} else {
				error = true;
			}
			is.close();
		} catch (IllegalArgumentException iane) {
			iane.printStackTrace();
			error = true;
		} catch (MediaException me) {
			me.printStackTrace();
			if (p != null) {
				p.close();
			}
			error = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			error = true;
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
		}

		return !error;
	}

	private static void startPlayback(int loops) {
		if (player == null) {
			if (!loadPlayer()) {
				return;
			}
		}
		// Only a prefetched player is started, so calling this while playing does nothing.
		if (player.getState() == Player.CLOSED) {
			return;
		}
		try {
			if (player.getState() == Player.STARTED) {
				return;
			} else if (player.getState() == Player.PREFETCHED) {
				player.setLoopCount(loops);
				player.start();
			}
		} catch (IllegalArgumentException iane) {
			iane.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A started player is stopped before deallocate and close; the field is cleared even when the
	 * player was already closed.
	 */
	private static void release() {
		if (player == null) {
			return;
		}

		int playerState = player.getState();
		if (playerState == Player.STARTED) {
			try {
				player.stop();
			} catch (MediaException me) {
			}
		}

		playerState = player.getState();
		if (playerState != Player.CLOSED) {
			player.deallocate();
			player.close();
		}
		player = null;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
	}

	/**
	 * Copies the resource byte by byte into memory; returns null when the resource is absent or a
	 * read fails.
	 */
	private static byte[] readResource(final String resourcePath, MIDlet midlet) {
		InputStream is = midlet.getClass().getResourceAsStream(resourcePath);
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int data = 0;
		try {
			while ((data = is.read()) != -1) {
				baos.write(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				baos.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return null;
		}

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] resultBytes = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultBytes;
	}
}
