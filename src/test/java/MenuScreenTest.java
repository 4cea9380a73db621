/*
 * A JUnit class that drives the game's menu through the emulator on one static canvas. start()
 * ticks the canvas through the clock-driven splash until currentState reaches 2, keeping each
 * distinct splash image and the menu screen it landed on. Each later test reaches a fresh menu
 * through toMenu, then presses keys and asserts on MainCanvas and MenuScreen statics. All tests
 * share that static state, so a test that changes musicOn, cheatUnlocked or pendingState sets it
 * back before it returns.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest {

	static MainCanvas canvas;
	static Vector splash = new Vector();
	/**
	 * MenuScreen.state read the moment the splash ended, checked by the first test.
	 */
	static int firstScreen;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.game();
		// The splash script runs on the clock: six logos of two seconds each.
		while (((Integer) Emulator.get(MainCanvas.class, null, "currentState")).intValue() != 2) {
			canvas.update();
			Object logo = Emulator.get(MainCanvas.class, canvas, "splashImage");
			// The same image stays in splashImage for many ticks, so contains counts each logo
			// once.
			if (logo != null && !splash.contains(logo)) {
				splash.addElement(logo);
			}
			// Real time must pass, since the script advances on the clock and not on updates.
			Thread.sleep(100);
		}
		firstScreen = MenuScreen.state;
	}

	/** Game over, then the key that leaves it: a fresh menu on screen 4, first item selected. */
	static void toMenu(int downs) {
		MainCanvas.pendingState = 6;
		canvas.update();
		// The soft key -6 leaves game over for the menu.
		Emulator.press(canvas, -6);
		canvas.update();
		// Each key 56 moves the selection one down: 0 New game, 1 Continue, 2 sound, 3 help, 4
		// exit, as the tests use them.
		for (int i = 0; i < downs; i++) {
			Emulator.press(canvas, 56);
		}
	}

	@Test
	public void theSixSplashLogosLeadToTheSoundQuestionThenTheMenu() throws Exception {
		// All six triples of the script were shown; the first may have passed before the loop.
		assertEquals(new Integer(18), Emulator.get(MainCanvas.class, canvas, "scriptPos"));
		// At least five and not six, since the first logo may have passed before the loop sampled
		// it.
		assertTrue(splash.size() >= 5);
		assertEquals(96, ((Image) splash.lastElement()).getWidth());
		assertEquals(3, firstScreen);
		MainCanvas.pendingState = 0;
		Emulator.ticks(canvas, 3);
		assertEquals(3, MenuScreen.state);
		// Key 53 answers the sound question with yes, which opens the menu with music on.
		Emulator.press(canvas, 53);
		assertEquals(4, MenuScreen.state);
		assertTrue(MainCanvas.musicOn);
		Emulator.render(canvas);
	}

	@Test
	public void theSoundSettingIsSavedToTheRecordStore() {
		toMenu(2);
		boolean before = MainCanvas.musicOn;
		Emulator.press(canvas, 53);
		assertEquals(!before, MainCanvas.musicOn);
		// Only loadGame can now bring back the toggled value, which proves it was written to the
		// record store.
		MainCanvas.musicOn = before;
		MainCanvas.loadGame();
		assertEquals(!before, MainCanvas.musicOn);
	}

	@Test
	public void aNewGameOpensTheFirstDialog() {
		MainCanvas.cheatUnlocked = false;
		// A nonzero progress makes the reset to 0 by New game visible, and a locked cheat skips
		// the stage chooser (state 9).
		MainCanvas.progress = 6;
		toMenu(0);
		Emulator.press(canvas, 53);
		canvas.update();
		assertEquals(5, MainCanvas.leftHud);
		assertEquals(0, MainCanvas.dialogRow);
		assertEquals(0, MainCanvas.progress);
	}

	@Test
	public void continueGoesOnAtASavedResumePointAndStaysWithoutOne() throws Exception {
		// A resume point of -1 means Continue has nowhere to go, so currentState stays 2.
		MainCanvas.savedState = -1;
		MainCanvas.saveGame();
		toMenu(1);
		Emulator.press(canvas, 53);
		canvas.update();
		assertEquals(2, ((Integer) Emulator.get(MainCanvas.class, null, "currentState")).intValue());

		MainCanvas.savedState = 5;
		MainCanvas.savedRow = 3;
		MainCanvas.saveGame();
		// Cleared in memory, so the row and HUD asserted below must come from the store.
		MainCanvas.savedState = -1;
		Emulator.press(canvas, 53);
		canvas.update();
		assertEquals(3, MainCanvas.dialogRow);
		assertEquals(5, MainCanvas.leftHud);
	}

	@Test
	public void theCheatCodeTypedOnTheHelpPageLetsANewGameChooseItsStage() throws Exception {
		toMenu(3);
		Emulator.press(canvas, 53);
		assertEquals(8, MenuScreen.state);
		// Every help line starts on the screen as the page centres it.
		String[] page = (String[]) Emulator.get(MenuScreen.class, Emulator.get(MainCanvas.class, null, "menuScreen"), "page");
		for (int i = 0; i < page.length; i++) {
			// Subtraction binds tighter than >> and >> tighter than >=, so this is (width -
			// textWidth) / 2 >= 0.
			assertTrue(page[i], MainCanvas.screenWidth - MainCanvas.measureText(page[i]) >> 1 >= 0);
		}
		int[] code = {55, 49, 55, 51, 52, 51, 56, 56};
		for (int i = 0; i < 5; i++) {
			Emulator.press(canvas, code[i]);
		}
		// Key 50 breaks the sequence after five correct keys, so cheatProgress falls back to 0.
		Emulator.press(canvas, 50);
		assertEquals(0, ((Integer) Emulator.get(MainCanvas.class, null, "cheatProgress")).intValue());
		for (int i = 0; i < code.length; i++) {
			Emulator.press(canvas, code[i]);
		}
		assertTrue(MainCanvas.cheatUnlocked);
		Emulator.press(canvas, -7);
		assertEquals(4, MenuScreen.state);

		toMenu(0);
		Emulator.press(canvas, 53);
		assertEquals(9, MenuScreen.state);
		// Two moves down in the stage chooser pick dialog row 2.
		Emulator.press(canvas, 56);
		Emulator.press(canvas, 56);
		Emulator.press(canvas, 53);
		assertEquals(4, MainCanvas.pendingState);
		assertEquals(2, MainCanvas.dialogRow);
		MainCanvas.cheatUnlocked = false;
	}

	@Test
	public void exitAsksFirst() {
		toMenu(4);
		Emulator.press(canvas, 53);
		assertEquals(5, MenuScreen.state);
		Emulator.press(canvas, -7);
		assertEquals(4, MenuScreen.state);
		Emulator.press(canvas, 53);
		Emulator.press(canvas, 53);
		assertEquals(7, MainCanvas.pendingState);
		// Resets pendingState so that later tests don't start with the game exiting.
		MainCanvas.pendingState = 2;
	}
}
