import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 10, the boss, set up as GameStage.initLevel holds it behind its seal check. */
public class BossTest {

	static MainCanvas canvas;
	static Actor sight;
	static Actor boss;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.menu();
		MainCanvas.resetState();
		GameStage stage = Emulator.bare(canvas, 10);
		MainCanvas.random = new Random(1);
		stage.setCameraTarget(Emulator.spawn(47, GameStage.objectHead, false), true);
		Actor player = GameStage.player;
		player.x = MainCanvas.screenWidth >> 1 << 8;
		player.y = (MainCanvas.screenHeight << 8) - 3072;
		sight = Emulator.spawn(48, player, true);
		sight.x = MainCanvas.screenWidth >> 1 << 8;
		sight.y = 15872;
		player.parent = sight;
		boss = Emulator.spawn(50, sight, true);
		boss.x = MainCanvas.screenWidth >> 1 << 8;
		boss.y = 15872;
		boss.flags |= 2;
		boss.setAction(1);
		sight.parent = boss;
		Actor guard = Emulator.spawn(51, boss, true);
		guard.x = MainCanvas.screenWidth >> 1 << 8;
		guard.y = MainCanvas.screenHeight - 186 << 8;
		guard.parent = boss;
		MainCanvas.showText(MainCanvas.getString(100), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			a.setAction(-1);
		}
	}

	@Test
	public void threeShotsThroughTheSightDriveTheBossOffIntoTheNextDialog() throws Exception {
		assertTrue(MainCanvas.textVisible);
		Emulator.press(canvas, 53);
		// The sight follows the keys.
		int x = sight.x;
		Emulator.hold(canvas, 52, 5);
		assertTrue(sight.x < x);
		for (int i = 0; i < 3000 && MainCanvas.pendingState == 4; i++) {
			// Until the boss gives up: aim where it is, fire when no shot is in flight.
			if (boss.action != 5) {
				sight.x = boss.x;
				sight.y = boss.y;
				sight.dx = sight.dy = 0;
			}
			if (boss.action != 5 && GameStage.player.child != null && GameStage.player.action == -1) {
				Emulator.hold(canvas, 53, 1);
			} else {
				canvas.update();
			}
		}
		// Each hit moves the boss one animation on; the one after the last sends it off.
		assertEquals(2, boss.animator.currentAnimation);
		assertEquals(5, boss.action);
		assertEquals(5, MainCanvas.pendingState);
		assertEquals(6, MainCanvas.dialogRow);
		Emulator.render(canvas);
	}
}
