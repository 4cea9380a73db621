import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new game's story played by keys through stages 0-4, on the 240 x 320 screen that the stages
 * built by GameStage.initLevel lay out on (the race's lanes start 200 pixels down).
 */
public class StoryTest {

	static MainCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.device = new String[] {"--resizableDevice", "240", "320"};
		canvas = Emulator.menu();
		MainCanvas.random = new Random(1);
	}

	/** Fire through a running cutscene until it ends. */
	static void endCutscene() {
		for (int i = 0; i < 300 && GameStage.cutsceneActive; i++) {
			Emulator.press(canvas, 53);
		}
	}

	/** Fire where the player stands, then the ticks until a cutscene it opens has ended. */
	static void talk() {
		Emulator.ticks(canvas, 3);
		Emulator.press(canvas, 53);
		Emulator.ticks(canvas, 2);
		endCutscene();
		Emulator.ticks(canvas, 2);
	}

	/** Fire at a door, and the ticks until it starts the change to its stage. */
	static void enter() {
		Emulator.ticks(canvas, 3);
		Emulator.press(canvas, 53);
		for (int i = 0; i < 5 && MainCanvas.pendingState != 3; i++) {
			canvas.update();
		}
		assertEquals(3, MainCanvas.pendingState);
	}

	@Test
	public void aNewGameIsPlayedFromTheGuideOn() throws Exception {
		MainCanvas.resetState();
		MainCanvas.spareCounter = 0;
		Emulator.stage(canvas, 0);
		endCutscene();
		// The guide counts the step once it is on screen; the door to the race is still shut.
		Emulator.walkTo(canvas, 740);
		assertEquals(1, MainCanvas.keys);
		talk();
		assertEquals(4, MainCanvas.pendingState);
		Emulator.walkTo(canvas, 620);
		talk();
		assertEquals(0, GameStage.objectHead.prev.parent.flags & 0x000c);
		Emulator.walkTo(canvas, 740);
		enter();
		assertEquals(5, MainCanvas.dialogRow);
	}
}
