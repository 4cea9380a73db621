/*
 * Checks the shipped stages 0-4 on one menu canvas shared by every test. The areas covered are the
 * data readers, walking and walls, cutscene paging, pickups and hits, doors, hint boxes, the
 * in-game menu, pause and game over, box overlap, and the save record. Most tests call
 * MainCanvas.resetState and then Emulator.stage, which rebuilds a stage's objects as initLevel
 * does, so no test relies on another's stage.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStageTest {

	static MainCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.menu();
	}

	@Test
	public void theShippedDataReadsBackThroughTheGamesReaders() throws Exception {
		assertEquals("Game over", MainCanvas.getString(17));
		assertEquals(118, MainCanvas.stringTable.length);
		int[] frames = Sprite.readIntArray(143);
		assertEquals(8, frames[4]);
		Sprite player = new Sprite(250, 143);
		player.setAnimation(2);
		// Animation 2's box starts 8 px left of the anchor and is 16 px wide.
		assertEquals(-8, player.getX());
		assertEquals(16, player.getMaxX() - player.getX());
		// 768 x 224 in pixels is 48 x 14 tiles of 16 px.
		TileMap map = new TileMap(130, MainCanvas.loadImage(245), 16, 16);
		assertEquals(768, map.getMapWidth());
		assertEquals(224, map.getMapHeight());

		MainCanvas.resetState();
		MainCanvas.arrivalDoor = 0;
		GameStage stage = Emulator.stage(canvas, 0);
		assertEquals(2, stage.getTileFlag(5, 100));
		assertEquals(1, stage.getTileFlag(100, 200));
		assertEquals(0, stage.getTileFlag(100, 100));
		// The list is circular: the walk goes from objectHead.next round to objectHead.
		int[] count = new int[FrameEntry.COUNT];
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			count[a.type]++;
		}
		// The player with its helper, two doors, the four kinds of pickup with ten of the thirty
		// gems, an enemy, the story's guide and the one who opens the second door.
		assertEquals(1, count[0]);
		assertEquals(1, count[44]);
		assertEquals(2, count[7]);
		assertEquals(1, count[13]);
		assertEquals(13, count[21]);
		assertEquals(1, count[12]);
		assertEquals(1, count[19]);
		assertEquals(0x80, GameStage.player.flags & 0x80);
		// Each of stages 1-4 puts the player at x 40 after one tick.
		for (int n = 1; n < 5; n++) {
			Emulator.stage(canvas, n);
			canvas.update();
			Emulator.render(canvas);
			assertEquals(40, Emulator.px());
		}
	}

	@Test
	public void thePlayerWalksJumpsAndIsStoppedByWallsWhileTheCameraFollows() throws Exception {
		MainCanvas.resetState();
		MainCanvas.arrivalDoor = 0;
		Emulator.stage(canvas, 1);
		Emulator.ticks(canvas, 2);
		assertEquals(191, GameStage.player.y >> 8);
		Emulator.hold(canvas, 54, 40);
		assertTrue(Emulator.px() > 300);
		assertTrue(GameStage.cameraX > 200);
		// Holding 50 for three ticks lifts the player above 180. Twenty idle ticks bring it back
		// to 191 with flag 0x200 set.
		Emulator.hold(canvas, 50, 3);
		assertTrue((GameStage.player.y >> 8) < 180);
		Emulator.ticks(canvas, 20);
		assertEquals(191, GameStage.player.y >> 8);
		assertTrue((GameStage.player.flags & 0x0200) != 0);
		// Two hundred ticks of 52 stop the player at x 16 with the camera at 0. Holding 54 stops
		// it at 751, with the camera showing the map's last screen.
		Emulator.hold(canvas, 52, 200);
		assertEquals(16, Emulator.px());
		assertEquals(0, GameStage.cameraX);
		Emulator.hold(canvas, 54, 200);
		assertEquals(751, Emulator.px());
		assertEquals(768 - MainCanvas.screenWidth, GameStage.cameraX);
		Emulator.render(canvas);
	}

	@Test
	public void aGuideStartsACutsceneThenPickupsCountAndAnEnemyHits() throws Exception {
		MainCanvas.resetState();
		MainCanvas.arrivalDoor = 0;
		MainCanvas.lives = 3;
		// String 40 is swapped for nine "||"-separated lines and restored as soon as the stage is
		// built, so no other test sees the replacement.
		String text = MainCanvas.stringTable[40];
		MainCanvas.stringTable[40] = "1||2||3||4||5||6||7||8||9";
		Emulator.stage(canvas, 0);
		MainCanvas.stringTable[40] = text;
		// The guide of type 19 opens cutscene 0: the bars slide in, fire pages its nine lines
		// four at a time, as the bars show them, then ends it and they slide out.
		assertTrue(GameStage.cutsceneActive);
		assertEquals(5, MainCanvas.leftHud);
		Emulator.ticks(canvas, 12);
		assertEquals(40, GameStage.slideOffset);
		Emulator.render(canvas);
		// The two presses move textOffset to 4 and then 8. Reaching 12, past the nine lines, ends
		// the loop, and the third press then ends the cutscene.
		for (int line = 4; line < 9; line += 4) {
			Emulator.press(canvas, 53);
			assertEquals(new Integer(line), Emulator.get(GameStage.class, null, "textOffset"));
		}
		Emulator.press(canvas, 53);
		Emulator.ticks(canvas, 12);
		assertFalse(GameStage.cutsceneActive);
		assertEquals(0, GameStage.slideOffset);
		assertEquals(2, MainCanvas.leftHud);

		// The first pickup sets item bit 1 and adds a life, taking lives and health from 3 to 4.
		Emulator.walkTo(canvas, 320);
		assertEquals(1, MainCanvas.itemMask);
		assertEquals(1, MainCanvas.collectedMask & 1);
		assertEquals(4, MainCanvas.lives);
		assertEquals(4, GameStage.player.health);
		Emulator.render(canvas);

		// The enemy's hit drops health 4 to 3, and playerStats[3] shows 3 * 100 / 4 = 75.
		Emulator.walkTo(canvas, 436);
		Emulator.ticks(canvas, 20);
		assertEquals(3, GameStage.player.health);
		assertEquals(75, GameStage.playerStats[3]);
		// The last point of health costs a life and fills health again.
		GameStage.player.health = 1;
		GameStage.player.timer = 0;
		GameStage.player.takeHit(1, false, 0);
		assertEquals(3, MainCanvas.lives);
		assertEquals(4, GameStage.player.health);
	}

	@Test
	public void aDoorOpensTheNextStageAtItsArrivalDoor() throws Exception {
		MainCanvas.resetState();
		MainCanvas.arrivalDoor = 0;
		Emulator.stage(canvas, 1);
		// The door at x 700 leads to stage 2. The banner starts at half the screen height and
		// shrinks by 32 in one tick; at height 320 that is 160, then 128.
		Emulator.walkTo(canvas, 700);
		Emulator.enter(canvas);
		assertEquals(2, MainCanvas.dialogRow);
		assertEquals(MainCanvas.screenHeight >> 1, MainCanvas.bannerHeight);
		canvas.update();
		Emulator.objects(2);
		assertEquals(80, Emulator.px());
		canvas.update();
		assertEquals((MainCanvas.screenHeight >> 1) - 32, MainCanvas.bannerHeight);
		Emulator.render(canvas);
	}

	@Test
	public void aHintBoxFreezesPlayUntilFire() throws Exception {
		MainCanvas.resetState();
		MainCanvas.arrivalDoor = 0;
		Emulator.stage(canvas, 1);
		// While the hint box shows, ten ticks of 54 leave the player at x 40; after fire, it moves
		// again.
		MainCanvas.showText(MainCanvas.getString(96), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
		Emulator.hold(canvas, 54, 10);
		assertEquals(40, Emulator.px());
		Emulator.render(canvas);
		Emulator.press(canvas, 53);
		assertFalse(MainCanvas.textVisible);
		Emulator.hold(canvas, 54, 10);
		assertTrue(Emulator.px() > 40);
	}

	@Test
	public void theInGameMenuResumesSetsSoundShowsHelpAndLeaves() throws Exception {
		MainCanvas.resetState();
		MainCanvas.arrivalDoor = 0;
		Emulator.stage(canvas, 1);
		// The left soft key opens the menu, and fire on its first item resumes play.
		Emulator.press(canvas, -6);
		assertTrue(GameStage.menuOpen);
		Emulator.render(canvas);
		Emulator.press(canvas, 53);
		assertFalse(GameStage.menuOpen);
		assertEquals(2, MainCanvas.leftHud);

		// One step down reaches the sound item: the right soft key leaves sound off, and two fires
		// turn it back on.
		Emulator.press(canvas, -6);
		Emulator.press(canvas, 56);
		Emulator.press(canvas, 53);
		Emulator.press(canvas, -7);
		assertFalse(MainCanvas.musicOn);
		Emulator.press(canvas, 53);
		Emulator.press(canvas, 53);
		assertTrue(MainCanvas.musicOn);
		// The next item is help. Each of its lines must be no wider than the screen, so its
		// centred x is never negative.
		Emulator.press(canvas, 56);
		Emulator.press(canvas, 53);
		assertEquals(4, MainCanvas.rightHud);
		String[] help = (String[]) Emulator.get(GameStage.class, MainCanvas.gameScreen, "menuLabels");
		for (int i = 0; i < help.length; i++) {
			assertTrue(help[i], MainCanvas.screenWidth - MainCanvas.measureText(help[i]) >> 1 >= 0);
		}
		Emulator.render(canvas);
		// Leaving from the menu requests state 2 with nextState 4, and one more tick shows the
		// main menu.
		Emulator.press(canvas, -7);
		Emulator.press(canvas, 56);
		Emulator.press(canvas, 53);
		Emulator.press(canvas, 53);
		assertEquals(2, MainCanvas.pendingState);
		assertEquals(4, MainCanvas.nextState);
		canvas.update();
		assertEquals(4, MenuScreen.state);
	}

	@Test
	public void gameOverLeadsBackToTheMenuAndAHiddenCanvasPausesUntilAKey() throws Exception {
		MainCanvas.resetState();
		MainCanvas.arrivalDoor = 0;
		Emulator.stage(canvas, 1);
		// Showing and then hiding the canvas pauses it through five ticks. Showing it again and a
		// key press resume play.
		canvas.showNotify();
		canvas.hideNotify();
		Emulator.ticks(canvas, 5);
		assertEquals(Boolean.TRUE, Emulator.get(MainCanvas.class, null, "paused"));
		Emulator.render(canvas);
		canvas.showNotify();
		Emulator.press(canvas, 53);
		Emulator.hold(canvas, 54, 5);
		assertTrue(Emulator.px() > 40);

		// With no lives left, loseLife leads to game over: fire requests state 6, and the left
		// soft key then returns to the menu.
		MainCanvas.lives = 0;
		MainCanvas.loseLife();
		canvas.update();
		Emulator.render(canvas);
		Emulator.press(canvas, 53);
		assertEquals(6, MainCanvas.pendingState);
		Emulator.press(canvas, -6);
		canvas.update();
		assertEquals(4, MenuScreen.state);
	}

	@Test
	public void boxesTouchingCountAsCollidingMirroredBoxesTurnAboutTheAnchorAndTheMapEdgeReadsEmpty() throws Exception {
		MainCanvas.resetState();
		GameStage stage = Emulator.stage(canvas, 1);
		Actor a = new Actor(0);
		Actor b = new Actor(0);
		// 16 x 24 boxes from x - 8 to x + 8 and from y - 24 to y; mirrored, x - 7 to x + 9.
		a.setPosition(100, 100);
		// The boxes run from 92 to 108 and from 108 to 124, touching at 108. At x 117 there is a 1
		// px gap, and mirroring a shifts it to 93-109, closing the gap again.
		b.setPosition(116, 100);
		assertTrue(a.overlapsActor(b));
		b.setPosition(117, 100);
		assertFalse(a.overlapsActor(b));
		a.flags |= 1;
		assertTrue(a.overlapsActor(b));
		// Columns -1 and 768 lie outside the 768 px map, while 767 is its last pixel column.
		assertEquals(0, stage.getTileFlag(-1, 200));
		assertEquals(0, stage.getTileFlag(768, 200));
		assertEquals(2, stage.getTileFlag(767, 100));
	}

	@Test
	public void theSaveRecordRoundTripsAndANewGameClearsTheStory() {
		MainCanvas.coins = 5;
		MainCanvas.progress = 3;
		MainCanvas.itemMask = 1;
		MainCanvas.collectedMask = 6;
		MainCanvas.outroCount = 2;
		MainCanvas.lives = 2;
		MainCanvas.health = 1;
		MainCanvas.savedState = 4;
		MainCanvas.savedRow = 3;
		// The save is followed by resetState, which clears progress and collectedMask, and
		// loadGame must then restore all nine fields.
		MainCanvas.saveGame();
		MainCanvas.resetState();
		assertEquals(0, MainCanvas.progress);
		assertEquals(0, MainCanvas.collectedMask);
		MainCanvas.loadGame();
		assertEquals(5, MainCanvas.coins);
		assertEquals(3, MainCanvas.progress);
		assertEquals(1, MainCanvas.itemMask);
		assertEquals(6, MainCanvas.collectedMask);
		assertEquals(2, MainCanvas.outroCount);
		assertEquals(2, MainCanvas.lives);
		assertEquals(1, MainCanvas.health);
		assertEquals(4, MainCanvas.savedState);
		assertEquals(3, MainCanvas.savedRow);
	}
}
