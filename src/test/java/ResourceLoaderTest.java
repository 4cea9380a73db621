/*
 * Tests the loaders on a canvas opened at the menu. Images and data are cached under the current
 * resourceGroup: the same id returns the same object until ResourceLoader.pause drops that group.
 * Unknown ids throw RuntimeException, Sprite draws frames with and without mirroring, and MIDI
 * playback starts and stops.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest {

	static MainCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.menu();
	}

	@Test
	public void loadsImagesAndDataByIdAndDropsAGroupOnPause() {
		// Loads below are cached under group 4, which pause(4) later clears.
		MainCanvas.resourceGroup = 4;
		Image tiles = MainCanvas.loadImage(245);
		assertEquals(64, tiles.getWidth());
		assertSame(tiles, MainCanvas.loadImage(245));
		byte[] map = MainCanvas.readBytes(130);
		// The first two bytes read as a big-endian 16-bit value, 0x00 and 0x30 giving 48.
		assertEquals(48, (map[0] << 8) + map[1]);
		ResourceLoader.pause(4);
		assertNotSame(tiles, MainCanvas.loadImage(245));
		assertNotSame(map, MainCanvas.readBytes(130));
	}

	@Test
	public void aMissingIdFailsLoudly() {
		try {
			MainCanvas.loadImage(999);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Unable to load"));
		}
		try {
			Sprite.readIntArray(998);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Unable to load"));
		}
	}

	@Test
	public void aSpriteDrawsMirroredAndUnmirroredFrames() {
		// A 20 x 20 sheet: left half white, right half black; frame 0 cuts the whole 20 x 10 top.
		int[] argb = new int[20 * 10];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = (i % 20) < 10 ? 0xffffffff : 0xff000000;
		}
		Sprite sprite = new Sprite(Image.createRGBImage(argb, 20, 10, false), new int[] {1, 6, 0, 0, 0, 0, 0, 0, 20, 10});
		Image target = Image.createImage(40, 10);
		Graphics g = target.getGraphics();
		sprite.setFrame(0);
		sprite.drawPart(g, 0, 0);
		// flip 2 mirrors the frame, so the right copy starts black at x 22 and turns white at x
		// 32.
		sprite.flip = 2;
		sprite.drawPart(g, 20, 0);
		int[] row = new int[40];
		target.getRGB(row, 0, 40, 0, 0, 40, 1);
		assertEquals(0xffffff, row[2] & 0xffffff);
		assertEquals(0, row[12] & 0xffffff);
		assertEquals(0, row[22] & 0xffffff);
		assertEquals(0xffffff, row[32] & 0xffffff);
	}

	@Test
	public void theDialogPathPlaysItsMusicAtTheSavedLevel() {
		// Without a sound device MicroEmulator prints its synthesizer's failure; the sequencer
		// still starts.
		MainCanvas.setSoundEnabled(true);
		MainCanvas.resourceGroup = 4;
		MainCanvas.playSound(124);
		// playMidi returns 0 while the sequence plays and -1 once stopSound has ended it.
		assertEquals(0, ResourceLoader.playMidi(0, false));
		ResourceLoader.setState(1);
		assertEquals(50, ResourceLoader.getStatus(100));
		MainCanvas.stopSound(true);
		assertEquals(-1, ResourceLoader.playMidi(0, false));
	}
}
