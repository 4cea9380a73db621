import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stages 6, 7 and 8, the run-ups to a line, each set up as GameStage.initLevel holds it behind its seal check. */
public class RaceTest {

	static MainCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.device = new String[] {"--resizableDevice", "240", "320"};
		canvas = Emulator.menu();
	}

	/** What initLevel builds for stages 6 and 7: the runner, the finish, the line at 1900 px, the mark and the row behind the finish. */
	static Actor runUp(int n, int runner, int finishX, int pieces) throws Exception {
		MainCanvas.resetState();
		GameStage stage = Emulator.bare(canvas, n);
		stage.freeHorizontalScroll = true;
		GameStage.playerStats[2] = 0;
		GameStage.playerStats[1] = 0;
		GameStage.player = Emulator.spawn(runner, GameStage.objectHead, false);
		Actor finish = Emulator.spawn(28, GameStage.player, true);
		finish.x = finishX;
		finish.y = MainCanvas.screenHeight << 8;
		Actor line = Emulator.spawn(27, GameStage.player, true);
		line.x = 486400;
		line.y = MainCanvas.screenHeight << 8;
		Actor mark = Emulator.spawn(33, GameStage.objectHead, false);
		mark.x = mark.startX = finish.x + (finish.animator.getMaxX() << 8);
		mark.y = mark.startY = finish.y + (finish.animator.getBottom() << 8);
		Emulator.row(finish.x, 0x6400, -0x3c00, pieces, (MainCanvas.screenWidth << 1 << 8) / 0x6400, finish);
		GameStage.player.x = MainCanvas.screenWidth >> 1 << 8;
		GameStage.player.y = MainCanvas.screenHeight - (finish.animator.regionH >> 1) << 8;
		GameStage.player.flags |= 2;
		GameStage.camera.setTarget(GameStage.player, true);
		return mark;
	}

	/** The actions initLevel ends with, and the counters startLevel sets after it, for the last of three attempts. */
	static void go(int best) {
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			a.setAction(-1);
		}
		GameStage.frame = GameStage.elapsedTicks = 0;
		GameStage.playerStats[0] = 1;
		GameStage.playerStats[5] = best;
	}

	/** Whether a player presses 5: to close a hint, or while the meter shows its marker inside the target. */
	static boolean beat(Actor runner) {
		Actor meter = GameStage.findObjectByType(29);
		return MainCanvas.textVisible || runner.action == 1 && meter != null && meter.action == 1 && meter.animator.currentAnimation == 1;
	}

	@Test
	public void theRunUpTheThrowAndABestDistanceOfTheLastAttemptLeadIntoTheNextDialog() throws Exception {
		runUp(6, 22, 588800, 5);
		// The last of three attempts (no hints then), after an earlier throw of 130 points.
		go(13000);
		Actor runner = GameStage.player;
		int lives = MainCanvas.lives;
		boolean reachedTheLine = false;
		String firstText = null;
		for (int i = 0; i < 3000 && MainCanvas.pendingState == 4 && !GameStage.pendingReset; i++) {
			if (MainCanvas.textVisible) {
				if (firstText == null) {
					firstText = ((String[]) Emulator.get(MainCanvas.class, null, "wrappedText"))[0];
				}
				Emulator.press(canvas, 53);
			} else if (runner.action == 9) {
				reachedTheLine = runner.x >= 486400;
				Emulator.press(canvas, 53);
				assertEquals(2, runner.action);
				assertEquals(runner.dx, runner.speed);
			} else {
				canvas.update();
			}
		}
		assertTrue(reachedTheLine);
		assertTrue(firstText.startsWith(MainCanvas.getString(107)));
		assertEquals(5, MainCanvas.pendingState);
		assertEquals(2, MainCanvas.dialogRow);
		assertEquals(0, GameStage.playerStats[0]);
		assertEquals(lives, MainCanvas.lives);
		Emulator.render(canvas);
	}

	@Test
	public void theMetersBeatsTheTakeOffAndTheAngleOfTheLastJumpLeadIntoTheNextDialog() throws Exception {
		Actor mark = runUp(7, 32, 512000, 1);
		mark.parent = GameStage.player;
		mark.flags |= 2;
		go(0);
		Actor jumper = GameStage.player;
		int runSpeed = 0;
		for (int i = 0; i < 3000 && MainCanvas.pendingState == 4 && !GameStage.pendingReset; i++) {
			if (beat(jumper)) {
				Emulator.press(canvas, 53);
			} else if (jumper.action == 9 && jumper.x + jumper.dx >= 512000 - 512) {
				// Take-off just before the line at 2000 px, then the angle at gauge 4.
				runSpeed = jumper.dx;
				Emulator.press(canvas, 53);
			} else if (jumper.action == 0 && GameStage.playerStats[1] == 4) {
				Emulator.press(canvas, 53);
			} else {
				canvas.update();
			}
		}
		// Each beat hit adds 128 to the starting speed of 1536.
		assertTrue(runSpeed > 1536 + 5 * 128);
		assertTrue(GameStage.playerStats[5] >= 1200);
		assertEquals(5, MainCanvas.pendingState);
		assertEquals(5, MainCanvas.dialogRow);
	}

	@Test
	public void theBeatsTheStopAfterTheLineAndAGoodThrowOfTheLastAttemptLeadIntoTheNextDialog() throws Exception {
		MainCanvas.resetState();
		GameStage stage = Emulator.bare(canvas, 8);
		stage.freeHorizontalScroll = true;
		GameStage.playerStats[2] = 0;
		GameStage.playerStats[1] = 0;
		Actor thrower = GameStage.player = Emulator.spawn(40, GameStage.objectHead, false);
		thrower.y = (MainCanvas.screenHeight << 8) - 0x2800;
		thrower.x = MainCanvas.screenWidth << 8;
		Actor line = new Actor(42);
		thrower.linkBefore(line);
		line.x = thrower.x;
		line.y = thrower.y;
		Emulator.row(line.x, 0x6400, -0x3c00, 5, (MainCanvas.screenWidth << 1 << 8) / 0x6400, line);
		GameStage.camera.setTarget(thrower, true);
		go(0);
		int power = 0;
		for (int i = 0; i < 3000 && MainCanvas.pendingState == 4 && !GameStage.pendingReset; i++) {
			if (beat(thrower)) {
				Emulator.press(canvas, 53);
			} else if (thrower.action == 9 && GameStage.elapsedTicks > 20) {
				// Past the line: the first stop it takes, then the angle at gauge 4.
				power = thrower.counter;
				Emulator.press(canvas, 53);
				assertEquals(0, thrower.action);
			} else if (thrower.action == 0 && GameStage.playerStats[1] == 4) {
				Emulator.press(canvas, 53);
			} else {
				canvas.update();
			}
		}
		assertEquals(12, power);
		assertTrue(GameStage.playerStats[5] >= 21000);
		assertEquals(5, MainCanvas.pendingState);
		assertEquals(4, MainCanvas.dialogRow);
	}
}
