import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 6, the race, set up as GameStage.initLevel holds it behind its seal check. */
public class RaceTest {

	static MainCanvas canvas;
	static GameStage stage;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.menu();
		MainCanvas.resetState();
		stage = Emulator.bare(canvas, 6);
		stage.freeHorizontalScroll = true;
		GameStage.playerStats[2] = 0;
		GameStage.playerStats[1] = 0;
		GameStage.player = Emulator.spawn(22, GameStage.objectHead, false);
		Actor finish = Emulator.spawn(28, GameStage.player, true);
		finish.x = 588800;
		finish.y = MainCanvas.screenHeight << 8;
		Actor line = Emulator.spawn(27, GameStage.player, true);
		line.x = 486400;
		line.y = MainCanvas.screenHeight << 8;
		Actor mark = Emulator.spawn(33, GameStage.objectHead, false);
		mark.x = mark.startX = finish.x + (finish.animator.getMaxX() << 8);
		mark.y = mark.startY = finish.y + (finish.animator.getBottom() << 8);
		Method row = GameStage.class.getDeclaredMethod("spawnRow", new Class[] {int.class, int.class, int.class, int.class, int.class, Actor.class});
		row.setAccessible(true);
		row.invoke(stage, new Object[] {new Integer(finish.x), new Integer(0x6400), new Integer(-0x3c00), new Integer(5),
			new Integer((MainCanvas.screenWidth << 1 << 8) / 0x6400), finish});
		GameStage.player.x = MainCanvas.screenWidth >> 1 << 8;
		GameStage.player.y = MainCanvas.screenHeight - (finish.animator.regionH >> 1) << 8;
		GameStage.player.flags |= 2;
		GameStage.camera.setTarget(GameStage.player, true);
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			a.setAction(-1);
		}
		GameStage.frame = GameStage.elapsedTicks = 0;
		GameStage.playerStats[0] = 3;
		GameStage.playerStats[5] = 0;
	}

	@Test
	public void theRunUpTheThrowAndABestDistanceOfTheLastAttemptLeadIntoTheNextDialog() throws Exception {
		Actor runner = GameStage.player;
		// The last of three attempts (no hints then), after an earlier throw of 130 points.
		GameStage.playerStats[0] = 1;
		GameStage.playerStats[5] = 13000;
		int lives = MainCanvas.lives;
		boolean reachedTheLine = false;
		String firstText = null;
		for (int i = 0; i < 3000 && MainCanvas.pendingState == 4; i++) {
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
}
