import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest {

	static MainCanvas canvas;
	static boolean musicPlayed;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.menu();
	}

	/** Pages a dialog row through on fire, counting the pictures it shows, until it hands over. */
	static int play(int row) throws Exception {
		MainCanvas.dialogRow = row;
		MainCanvas.pendingState = 5;
		canvas.update();
		int pictures = 0;
		Image last = null;
		for (int i = 0; i < 400 && MainCanvas.pendingState == 5; i++) {
			Image portrait = (Image) Emulator.get(MainCanvas.class, null, "portraitImage");
			if (portrait != last) {
				pictures++;
				last = portrait;
			}
			musicPlayed |= ((Boolean) Emulator.get(MainCanvas.class, null, "soundPaused")).booleanValue();
			Emulator.render(canvas);
			Emulator.press(canvas, 53);
			if (MainCanvas.pendingState == 5) {
				canvas.update();
			}
		}
		return pictures;
	}

	@Test
	public void everyRowPagesThroughToItsStageOrTheMenuAndTwoLinesAutosave() throws Exception {
		MainCanvas.setSoundEnabled(true);
		int[] stages = {0, 6, 11, 8, 7, 10, 9};
		for (int row = 0; row < stages.length; row++) {
			MainCanvas.savedState = -1;
			musicPlayed = false;
			int pictures = play(row);
			// Rows 0, 1 and 6 have a step with music, which plays while sound is on.
			assertEquals(row == 0 || row == 1 || row == 6, musicPlayed);
			assertEquals(4, MainCanvas.pendingState);
			assertEquals(stages[row], MainCanvas.dialogRow);
			assertTrue(pictures >= 1);
			// Lines 78 (row 1) and 92 (row 6) save a resume point at their own dialog.
			if (row == 1 || row == 6) {
				assertEquals(5, MainCanvas.savedState);
				assertEquals(row, MainCanvas.savedRow);
			} else {
				assertEquals(-1, MainCanvas.savedState);
			}
			// The stage's HUD and layers load; its objects wait behind the seal check.
			canvas.update();
			assertNotNull(MainCanvas.gameScreen);
			// initLevel gives every stage its list and a player; unloading the stage needs both.
			Emulator.list();
			FrameEntry.TABLE[0].load();
			GameStage.player = new Actor(0);
		}
		play(7);
		assertEquals(2, MainCanvas.pendingState);
		assertEquals(4, MainCanvas.nextState);
		canvas.update();
		assertEquals(4, MenuScreen.state);
	}

	@Test
	public void aKeyOtherThanFireOrTheSoftKeyDoesNotTurnThePage() throws Exception {
		MainCanvas.dialogRow = 0;
		MainCanvas.pendingState = 5;
		canvas.update();
		String[] page = (String[]) Emulator.get(MainCanvas.class, null, "wrappedLines");
		Emulator.press(canvas, 50);
		Emulator.ticks(canvas, 12);
		assertSame(page, Emulator.get(MainCanvas.class, null, "wrappedLines"));
		assertEquals(5, MainCanvas.leftHud);
	}
}
