import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Resources by numeric id and the MIDI players.
 *
 * <p>Resource id n is the jar file /res/n. What is loaded is held in the group the caller names
 * (2 splash, 3 menu, 4 dialog, 5 stage, 1 shared) until {@link #pause(int)} drops that group.</p>
 */
class ResourceLoader {

	public static MIDlet midlet;

	private static final Hashtable[] groups = new Hashtable[8];

	private static Player[] midis = new Player[0];

	// Percent asked for by getStatus, halved once for each saved level given to setState.
	private static int volume = 100;
	private static int level = 0;

	private static Hashtable group(int group) {
		if (groups[group] == null) {
			groups[group] = new Hashtable();
		}
		return groups[group];
	}

	static byte[] loadBytesAt(int id, int group) {
		Integer key = new Integer(id);
		byte[] bytes = (byte[]) group(group).get(key);
		if (bytes != null) {
			return bytes;
		}
		InputStream stream = Actor.openResource(ResourceLoader.class, "/res/" + id);
		if (stream == null) {
			throw new RuntimeException("Unable to load: /res/" + id);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = stream.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			stream.close();
			bytes = out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("Unable to load: " + e);
		}
		group(group).put(key, bytes);
		return bytes;
	}

	static Image loadImageAt(int id, int group) {
		// Images are held under negative keys so they don't meet the bytes of the same id.
		Integer key = new Integer(-1 - id);
		Image image = (Image) group(group).get(key);
		if (image == null) {
			byte[] bytes = loadBytesAt(id, group);
			image = Image.createImage(bytes, 0, bytes.length);
			group(group).remove(new Integer(id));
			group(group).put(key, image);
		}
		return image;
	}

	static void pause(int group) {
		groups[group] = null;
	}

	static void allocateMidis(int count) {
		midis = new Player[count];
	}

	static void releaseAllMidis() {
		for (int i = 0; i < midis.length; i++) {
			releaseMidi(i);
		}
	}

	static int addMidi(byte[] bytes) {
		for (int i = 0; i < midis.length; i++) {
			if (midis[i] == null) {
				try {
					midis[i] = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
					midis[i].realize();
					applyVolume(midis[i]);
					return i;
				} catch (Exception e) {
					midis[i] = null;
					System.out.println("Unable to play: " + e);
					return -1;
				}
			}
		}
		return -1;
	}

	/** Returns 0 once started, -2 while the player cannot start yet, -1 for no player. */
	static int playMidi(int handle, boolean loop) {
		if (handle < 0 || handle >= midis.length || midis[handle] == null) {
			return -1;
		}
		try {
			midis[handle].setLoopCount(loop ? -1 : 1);
			midis[handle].start();
			return 0;
		} catch (MediaException e) {
			System.out.println("Unable to play: " + e);
			return -2;
		}
	}

	static void stopMidi(int handle) {
		try {
			midis[handle].stop();
		} catch (Exception e) {
		}
	}

	static void releaseMidi(int handle) {
		if (midis[handle] != null) {
			midis[handle].close();
			midis[handle] = null;
		}
	}

	private static void applyVolume(Player player) {
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(volume >> level);
		}
	}

	/** Sets the volume in percent for held and later players; returns the level in force. */
	static int getStatus(int percent) {
		volume = percent;
		for (int i = 0; i < midis.length; i++) {
			if (midis[i] != null) {
				applyVolume(midis[i]);
			}
		}
		return volume >> level;
	}

	/** Takes the saved sound level: each step halves the volume. */
	static void setState(int savedLevel) {
		level = savedLevel;
		getStatus(volume);
	}
}
