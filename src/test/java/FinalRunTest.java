import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 9, the final run, set up as GameStage.initLevel holds it behind its seal check. */
public class FinalRunTest {

	static MainCanvas canvas;
	static Actor rocket;
	static GameStage stage;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.menu();
		MainCanvas.resetState();
		stage = Emulator.bare(canvas, 9);
		stage.freeHorizontalScroll = true;
		Emulator.set(GameStage.class, stage, "depthSort", Boolean.TRUE);
		GameStage.playerStats[4] = 100;
		GameStage.playerStats[3] = 100;
		GameStage.playerStats[5] = 0;
		Actor dave = Emulator.spawn(45, GameStage.objectHead, false);
		dave.animator.setAnimation(0);
		dave.setPosition(120, MainCanvas.screenHeight - 40);
		stage.setCameraTarget(dave, true);
		for (int j = 0; j < 3; ++j) {
			Actor previous = dave;
			dave = Emulator.spawn(45, GameStage.objectHead, false);
			dave.animator.setAnimation(j + 1);
			dave.setPosition(320 + j * 200, MainCanvas.screenHeight - 80 + 20 + (j & 1) * 40);
			previous.parent = dave;
		}
		rocket = Emulator.spawn(54, GameStage.objectHead, false);
		rocket.setPosition(720, MainCanvas.screenHeight);
		rocket.offset = 1792000;
		GameStage.camera.smoothShift = 7;
		GameStage.camera.setPosition(920, 280);
		GameStage.camera.setTarget(GameStage.player, false);
		GameStage.camera.maxSpeed = 17920;
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			a.setAction(-1);
		}
		GameStage.playerStats[0] = 0;
	}

	@Test
	public void theRunStartsAtTheRocketAndAWinLeadsIntoTheEndingDialog() throws Exception {
		Actor player = GameStage.player;
		for (int i = 0; i < 200 && player.action == -1; i++) {
			canvas.update();
		}
		assertEquals(0, player.action);
		assertTrue(player.x >= 720 << 8);
		// Its hint box holds the run until fire.
		assertTrue(MainCanvas.textVisible);
		Emulator.press(canvas, 53);
		Emulator.hold(canvas, 54, 20);
		assertTrue(player.dx > 2048);
		Emulator.render(canvas);

		// Passing the rocket sends it 7000 px ahead; passing it there counts.
		for (int i = 0; i < 100 && rocket.x == rocket.startX; i++) {
			canvas.update();
		}
		assertEquals(rocket.startX + 1792000, rocket.x);
		assertEquals(0, GameStage.playerStats[5]);
		player.x = rocket.x + (10 << 8);
		canvas.update();
		assertEquals(1, GameStage.playerStats[5]);
		// The camera catches up with the player it follows.
		Emulator.ticks(canvas, 60);

		// Five rockets passed, the last rival behind: the finish lets the camera go.
		Actor last = player.parent;
		while (last.parent != null) {
			last = last.parent;
		}
		player.parent = last;
		last.x = player.x - (100 << 8);
		GameStage.playerStats[5] = 5;
		canvas.update();
		assertEquals(1, player.action);
		assertEquals(1, player.health);
		assertSame(player, GameStage.player);
		for (int i = 0; i < 300 && player.action != 5; i++) {
			canvas.update();
		}
		assertEquals(5, player.action);
		assertEquals(MainCanvas.getString(114), ((String[]) Emulator.get(MainCanvas.class, null, "wrappedText"))[0]);
		Emulator.press(canvas, 53);
		canvas.update();
		assertEquals(5, MainCanvas.pendingState);
		assertEquals(7, MainCanvas.dialogRow);
	}
}
