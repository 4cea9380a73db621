/*
 * Plays the two rival runs, stages 9 and 11, building each stage's actors by hand on the empty
 * list that Emulator.bare leaves. The first chains runners through parent, places a rocket and
 * steers the camera, then checks that the player starts past the rocket, that passing rockets
 * counts in playerStats[5], and that five passes with the last rival behind lead to dialog row 7.
 * The second spawns rivals, a start line, a finish and a mark, then steers onto pickups and taps
 * right near the finish, expecting one win and dialog row 3.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stages 9 and 11, the runs against rivals, each set up as GameStage.initLevel holds it behind its seal check. */
public class FinalRunTest {

	static MainCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		// Set before menu starts the host, because Emulator.start puts these options ahead of its
		// own. The 240 x 320 screen fixes the screenWidth and screenHeight used in the positions
		// below.
		Emulator.device = new String[] {"--resizableDevice", "240", "320"};
		canvas = Emulator.menu();
	}

	@Test
	public void theRunStartsAtTheRocketAndAWinLeadsIntoTheEndingDialog() throws Exception {
		MainCanvas.resetState();
		GameStage stage = Emulator.bare(canvas, 9);
		stage.freeHorizontalScroll = true;
		Emulator.set(GameStage.class, stage, "depthSort", Boolean.TRUE);
		GameStage.playerStats[4] = 100;
		GameStage.playerStats[3] = 100;
		GameStage.playerStats[5] = 0;
		// Each new runner becomes the parent of the one before. With screenHeight 320, the three
		// added runners stand at x 320, 520 and 720 and y 260, 300 and 260.
		Actor runner = Emulator.spawn(45, GameStage.objectHead, false);
		runner.animator.setAnimation(0);
		runner.setPosition(120, MainCanvas.screenHeight - 40);
		stage.setCameraTarget(runner, true);
		for (int j = 0; j < 3; ++j) {
			Actor previous = runner;
			runner = Emulator.spawn(45, GameStage.objectHead, false);
			runner.animator.setAnimation(j + 1);
			runner.setPosition(320 + j * 200, MainCanvas.screenHeight - 80 + 20 + (j & 1) * 40);
			previous.parent = runner;
		}
		Actor rocket = Emulator.spawn(54, GameStage.objectHead, false);
		rocket.setPosition(720, MainCanvas.screenHeight);
		// 1792000 is 7000 << 8, the 7000 px jump checked later, in the 8-bit fixed point that x
		// uses.
		rocket.offset = 1792000;
		GameStage.camera.smoothShift = 7;
		GameStage.camera.setPosition(920, 280);
		GameStage.camera.setTarget(GameStage.player, false);
		// 17920 is 70 << 8.
		GameStage.camera.lookAhead = 17920;
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			a.setAction(-1);
		}
		GameStage.playerStats[0] = 0;

		Actor player = GameStage.player;
		// Waits up to 200 ticks for the player to leave action -1.
		for (int i = 0; i < 200 && player.action == -1; i++) {
			canvas.update();
		}
		assertEquals(0, player.action);
		assertTrue(player.x >= 720 << 8);
		// Its hint box holds the run until fire.
		assertTrue(MainCanvas.textVisible);
		Emulator.press(canvas, 53);
		Emulator.hold(canvas, 54, 20);
		// 2048 is 8 << 8, so the player must be moving faster than 8 px per tick.
		assertTrue(player.dx > 2048);
		Emulator.render(canvas);

		// Passing the rocket sends it 7000 px ahead; passing it there counts.
		for (int i = 0; i < 100 && rocket.x == rocket.startX; i++) {
			canvas.update();
		}
		assertEquals(rocket.startX + 1792000, rocket.x);
		assertEquals(0, GameStage.playerStats[5]);
		// Puts the player 10 px past the rocket's new place; a single tick should then count the
		// pass.
		player.x = rocket.x + (10 << 8);
		canvas.update();
		assertEquals(1, GameStage.playerStats[5]);
		// The camera catches up with the player it follows.
		Emulator.ticks(canvas, 60);

		// Five rockets passed, the last rival behind: the finish lets the camera go.
		Actor last = player.parent;
		// Follows parent links to the end of the chain, the runner whose parent is null.
		while (last.parent != null) {
			last = last.parent;
		}
		player.parent = last;
		// The last rival is placed 100 px behind the player.
		last.x = player.x - (100 << 8);
		GameStage.playerStats[5] = 5;
		canvas.update();
		assertEquals(1, player.action);
		assertEquals(1, player.health);
		assertSame(player, GameStage.player);
		// Up to 300 ticks for action 5, whose hint text must be string 114.
		for (int i = 0; i < 300 && player.action != 5; i++) {
			canvas.update();
		}
		assertEquals(5, player.action);
		assertEquals(MainCanvas.getString(114), ((String[]) Emulator.get(MainCanvas.class, null, "wrappedText"))[0]);
		// Fire closes the hint, and the next tick requests dialog state 5 at row 7.
		Emulator.press(canvas, 53);
		canvas.update();
		assertEquals(5, MainCanvas.pendingState);
		assertEquals(7, MainCanvas.dialogRow);
	}

	@Test
	public void pickupsFillTheBoostThatPassesTheRivalsAndAWinLeadsIntoTheNextDialog() throws Exception {
		MainCanvas.resetState();
		GameStage stage = Emulator.bare(canvas, 11);
		// A fixed seed makes the run repeat the same way on every execution.
		MainCanvas.random = new Random(1);
		stage.freeHorizontalScroll = true;
		Emulator.set(GameStage.class, stage, "depthSort", Boolean.TRUE);
		GameStage.playerStats[2] = 0;
		GameStage.playerStats[4] = 100;
		Actor player = GameStage.player = Emulator.spawn(52, GameStage.objectHead, false);
		player.x = MainCanvas.screenWidth >> 1 << 8;
		// 0xa00 is 10 << 8, so the player stands 10 px above the bottom edge.
		player.y = (MainCanvas.screenHeight << 8) - 0xa00;
		GameStage.camera.setTarget(player, true);
		// Rivals are spawned before the player, and each sits 12 px (0xc00) further right and 10
		// px (0xa00) higher than the last. Rival 0 stands 10 px ahead of the player and 22 px
		// (0x1600) above the bottom.
		for (int k = 0; k < 3; ++k) {
			Actor rival = Emulator.spawn(53, player, true);
			rival.counter = k;
			rival.startX = rival.x = player.x + 0xa00 + k * 0xc00;
			rival.startY = rival.y = (MainCanvas.screenHeight << 8) - 0x1600 - k * 0xa00;
			rival.flags |= 2;
		}
		Actor line = Emulator.spawn(27, GameStage.objectHead, false);
		line.x = MainCanvas.screenWidth << 8;
		line.y = MainCanvas.screenHeight << 8;
		Actor finish = Emulator.spawn(28, GameStage.objectHead, false);
		// 3072000 is 12000 << 8, so the finish is 12000 px past the start line.
		finish.x = line.x + 3072000;
		finish.y = MainCanvas.screenHeight << 8;
		finish.flags |= 2;
		Actor mark = Emulator.spawn(33, GameStage.objectHead, false);
		mark.parent = player;
		// The mark sits at the finish's right edge and bottom, read from its animator in pixels
		// and shifted into fixed point.
		mark.x = mark.startX = finish.x + (finish.animator.getMaxX() << 8);
		mark.y = mark.startY = finish.y + (finish.animator.getBottom() << 8);
		// One piece (count 1) under the finish. 0x64000 is 1600 << 8, and -0x2800 is -40 << 8.
		Emulator.row(line.x, 0x64000, -0x2800, 200, 1, finish);
		MainCanvas.showText(MainCanvas.getString(96), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			a.setAction(-1);
		}
		// Clears the frame and tick counters so the run's timing starts from zero.
		GameStage.frame = GameStage.elapsedTicks = 0;

		// 2 and 8 steer onto each pickup ahead; 6, tapped over the last 1600 px, spends the boost they refill.
		int pickups = 0;
		// Stops on a state request, a pending reset, or after 3000 ticks.
		for (int i = 0; i < 3000 && MainCanvas.pendingState == 4 && !GameStage.pendingReset; i++) {
			// While a hint box shows, fire only closes it.
			if (MainCanvas.textVisible) {
				Emulator.press(canvas, 53);
				continue;
			}
			Actor pickup = GameStage.findObjectByType(46);
			boolean ahead = pickup != null && pickup.action != 2;
			// A pickup more than 2 px (512) above gives 50, one more than 2 px below gives 56, and
			// otherwise 0 is sent. For example, pickup.y = player.y - 768 steers with 50.
			int steer = !ahead ? 0 : pickup.y < player.y - 512 ? 50 : pickup.y > player.y + 512 ? 56 : 0;
			canvas.keyPressed(steer);
			// Within 1600 px of the finish, 54 goes down on even ticks only, tapping it rather
			// than holding it.
			if (finish.x - player.x < 1600 << 8 && (i & 1) == 0) {
				canvas.keyPressed(54);
			}
			canvas.update();
			canvas.keyReleased(steer);
			canvas.keyReleased(54);
			// A pickup that was ahead before the tick and is in action 2 after it counts as taken.
			if (ahead && pickup.action == 2) {
				pickups++;
			}
		}
		assertTrue(pickups > 0);
		assertEquals(1, GameStage.playerStats[5]);
		assertEquals(5, MainCanvas.pendingState);
		assertEquals(3, MainCanvas.dialogRow);
	}
}
