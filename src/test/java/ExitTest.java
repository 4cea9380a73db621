/*
 * Walks the menu to its exit item and confirms twice, then checks that the game canvas is gone and
 * the MIDlet has no Display.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitFromTheMenuEndsTheMidlet() throws Exception {
		MainCanvas canvas = Emulator.menu();
		Emulator.press(canvas, -7);
		for (int i = 0; i < 4; i++) {
			// Selection wraps modulo 5, so four steps down from item 0 reach item 4, exit.
			Emulator.press(canvas, 56);
		}
		Emulator.press(canvas, 53);
		Emulator.press(canvas, 53);
		Emulator.ticks(canvas, 2);
		assertNull(Asterix4.canvas);
		try {
			javax.microedition.lcdui.Display.getDisplay(MainCanvas.app);
			fail("the MIDlet is destroyed");
		} catch (NullPointerException e) {
		}
	}
}
