import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game's story played by keys through stages 0-4, on the 240 x 320 screen that the stages
 * built by GameStage.initLevel lay out on (the race's lanes start 200 pixels down). The story
 * starts from the menu, so it runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	static MainCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.device = new String[] {"--resizableDevice", "240", "320"};
		canvas = Emulator.menu();
	}

	/** The actor of a type that the stage data placed at x. */
	static Actor find(int type, int x) {
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			if (a.type == type && a.startX == x << 8) {
				return a;
			}
		}
		return null;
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
		for (int i = 0; i < 2 && MainCanvas.pendingState != 3; i++) {
			canvas.update();
		}
	}

	/** Through the door where the player stands, onto stage n as GameStage.initLevel builds it. */
	static void go(int n) throws Exception {
		Emulator.enter(canvas);
		arrive(n);
	}

	/** The change to stage n that the game has started, with the stage as GameStage.initLevel builds it. */
	static void arrive(int n) throws Exception {
		assertEquals(3, MainCanvas.pendingState);
		assertEquals(n, MainCanvas.dialogRow);
		canvas.update();
		Emulator.objects(n);
		// The bars of the change open again before a door answers.
		for (int i = 0; i < 100 && MainCanvas.bannerHeight != 0; i++) {
			canvas.update();
		}
	}

	/** One tick against the boss: walk up to it, jump on it while it stands, strike it while it is dazed. */
	static void fight(Actor boss) {
		Actor player = GameStage.player;
		int key = 0;
		if (GameStage.cutsceneActive) {
			key = 53;
		} else if (Math.abs(player.x - boss.x) > 6 << 8 && boss.action != 5) {
			key = player.x < boss.x ? 54 : 52;
		} else if (boss.action == 8 && boss.timer == 0) {
			key = 53;
		} else if (boss.action == 0 && (player.flags & 0x0200) != 0) {
			key = 50;
		}
		if (key == 0) {
			canvas.update();
		} else {
			Emulator.hold(canvas, key, 1);
		}
	}

	/**
	 * The race behind the door to stage 5, built as GameStage.initLevel builds it behind its seal
	 * check, then fished by keys: the hook goes to a fish's lane, pulls against the fish that
	 * bites and reels it up, until the stage sends the player back.
	 */
	static void race() throws Exception {
		canvas.update();
		Emulator.list();
		MainCanvas.gameScreen.setCameraTarget(Emulator.spawn(34, GameStage.objectHead, false), false);
		for (int i = 0; i < 2; i++) {
			Emulator.spawn(35, GameStage.objectHead, false).params = new byte[] {20, 0};
		}
		Emulator.spawn(44, GameStage.player, true).setAction(0);
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			a.setAction(-1);
		}
		for (int i = 0; i < 20000 && MainCanvas.pendingState != 3; i++) {
			Actor hook = GameStage.findObjectByType(36);
			Actor hooked = null;
			Actor caught = null;
			Actor near = null;
			for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
				if (a.type == 35 && a.action == 2) {
					hooked = a;
				} else if (a.type == 35 && a.action == 5) {
					caught = a;
				} else if (a.type == 35 && a.isOnScreen()) {
					near = a;
				}
			}
			int key = 0;
			if (MainCanvas.textVisible) {
				key = 53;
			} else if (hooked != null) {
				key = (hooked.flags & 1) != 0 ? 54 : 52;
			} else if (caught != null) {
				key = 50;
			} else if (near != null && hook.y < near.y - 512) {
				key = 56;
			} else if (near != null && hook.y > near.y + 512) {
				key = 50;
			}
			if (key == 0) {
				canvas.update();
			} else {
				Emulator.hold(canvas, key, 1);
			}
		}
	}

	@Test
	public void aNewGameIsPlayedFromTheGuideOn() throws Exception {
		MainCanvas.random = new Random(1);
		// The sound question, then New game on the menu: dialog row 0 pages on to stage 0.
		Emulator.press(canvas, 53);
		Emulator.press(canvas, 53);
		canvas.update();
		assertEquals(5, MainCanvas.leftHud);
		for (int i = 0; i < 400 && MainCanvas.pendingState != 4; i++) {
			Emulator.press(canvas, 53);
			canvas.update();
		}
		assertEquals(0, MainCanvas.dialogRow);
		Emulator.list();
		canvas.update();
		Emulator.objects(0);
		endCutscene();
		// The guide counts the step once it is on screen; the door to the race is still shut.
		Emulator.walkTo(canvas, 740);
		assertEquals(1, MainCanvas.progress);
		talk();
		assertEquals(4, MainCanvas.pendingState);
		Emulator.walkTo(canvas, 620);
		talk();
		assertEquals(0, GameStage.objectHead.prev.parent.flags & 0x000c);
		Emulator.walkTo(canvas, 740);
		Emulator.enter(canvas);
		assertEquals(5, MainCanvas.dialogRow);
		race();
		assertEquals(2, MainCanvas.progress);
		// Back on stage 0 at the race's door, the talker has more to say.
		arrive(0);
		assertEquals(740, Emulator.px());
		Emulator.walkTo(canvas, 620);
		talk();
		assertEquals(3, MainCanvas.progress);

		// Stage 1: the one who appears at step 3 opens the passage from 260 to 620.
		Emulator.walkTo(canvas, 700);
		go(1);
		Emulator.walkTo(canvas, 200);
		talk();
		Emulator.walkTo(canvas, 260);
		talk();
		assertEquals(620, Emulator.px());
		Emulator.walkTo(canvas, 330);
		talk();
		assertEquals(4, MainCanvas.progress);
		// The one the guard has shown speaks once the stage is entered again.
		Emulator.walkTo(canvas, 80);
		go(0);
		Emulator.walkTo(canvas, 700);
		go(1);
		Emulator.walkTo(canvas, 560);
		talk();
		assertEquals(5, MainCanvas.progress);
		arrive(0);

		// The guard speaks again at step 5, the one on stage 2 at step 6.
		go(1);
		Emulator.walkTo(canvas, 330);
		talk();
		assertEquals(6, MainCanvas.progress);
		Emulator.walkTo(canvas, 700);
		go(2);
		Emulator.walkTo(canvas, 400);
		talk();
		assertEquals(7, MainCanvas.progress);
		// Step 7 opens the race once more; it counts from five catches now.
		Emulator.walkTo(canvas, 80);
		go(1);
		Emulator.walkTo(canvas, 80);
		go(0);
		Emulator.walkTo(canvas, 620);
		talk();
		Emulator.walkTo(canvas, 740);
		Emulator.enter(canvas);
		race();
		assertEquals(8, MainCanvas.progress);
		arrive(0);
		// At step 8 the one on stage 2 opens the way to stage 3, where a chase begins.
		Emulator.walkTo(canvas, 700);
		go(1);
		Emulator.walkTo(canvas, 700);
		go(2);
		Emulator.walkTo(canvas, 400);
		talk();
		Emulator.walkTo(canvas, 700);
		go(3);
		endCutscene();
		Actor dropper = find(9, 240);
		Actor spring = GameStage.findObjectByType(5);
		Actor thrower = GameStage.findObjectByType(8);
		Emulator.walkTo(canvas, 300);
		assertNull(dropper.child);
		// The lever shows the one the chaser waits for, and the chaser has the last word.
		talk();
		assertEquals(0, GameStage.findObjectByType(18).parent.flags & 0x0008);
		// A jump onto the spring throws the player up again.
		Emulator.walkTo(canvas, 380);
		Emulator.hold(canvas, 50, 3);
		boolean bounced = false;
		for (int i = 0; i < 40; i++) {
			canvas.update();
			bounced |= spring.action == 1;
		}
		assertTrue(bounced);
		// The thrower and the launcher ahead fire at the player going by.
		Actor launcher = find(9, 560);
		boolean thrown = false;
		boolean launched = false;
		while (Emulator.px() < 600) {
			Emulator.hold(canvas, 54, 1);
			thrown |= thrower.action == 3;
			launched |= launcher.action == 1;
		}
		assertTrue(thrown);
		assertTrue(launched);
		assertEquals(9, MainCanvas.progress);
		talk();
		assertEquals(10, MainCanvas.progress);
		arrive(1);

		// Step 10 on stage 2; at step 11 the one who waits there asks for all thirty gems, and
		// the thirty picked up on the way open the door to stage 4.
		Emulator.walkTo(canvas, 700);
		go(2);
		Emulator.walkTo(canvas, 400);
		talk();
		assertEquals(11, MainCanvas.progress);
		assertEquals(0x3fffffff, MainCanvas.collectedMask);
		Emulator.walkTo(canvas, 550);
		talk();
		assertEquals(12, MainCanvas.progress);
		Emulator.walkTo(canvas, 650);
		go(4);
		endCutscene();
		// The boss: a jump onto it while it stands dazes it, a blow while it is dazed hurts it.
		Actor boss = GameStage.findObjectByType(15);
		for (int i = 0; i < 5000 && MainCanvas.pendingState != 5; i++) {
			fight(boss);
		}
		assertEquals(1, MainCanvas.dialogRow);

		// Dialog row 1 pages on to line 78, which saves the resume point that Continue opens.
		MainCanvas.savedState = -1;
		canvas.update();
		for (int i = 0; i < 100 && MainCanvas.savedState == -1; i++) {
			Emulator.press(canvas, 53);
			canvas.update();
		}
		assertEquals(5, MainCanvas.savedState);
		assertEquals(1, MainCanvas.savedRow);
		// The in-game menu's way back to the main menu, where only the record store remembers.
		MainCanvas.pendingState = 2;
		MainCanvas.nextState = 4;
		canvas.update();
		MainCanvas.savedState = -1;
		MainCanvas.dialogRow = 0;
		Emulator.press(canvas, 56);
		Emulator.press(canvas, 53);
		canvas.update();
		assertEquals(5, MainCanvas.leftHud);
		assertEquals(1, MainCanvas.dialogRow);
	}

	@Test
	public void theGemKeeperSendsThePlayerAwayWhileAGemIsMissing() throws Exception {
		MainCanvas.resetState();
		MainCanvas.arrivalDoor = 0;
		MainCanvas.progress = 11;
		MainCanvas.collectedMask = 0x3ffffffe;
		Emulator.stage(canvas, 2);
		Emulator.walkTo(canvas, 550);
		talk();
		assertEquals(11, MainCanvas.progress);
		assertEquals(0x000c, find(7, 650).flags & 0x000c);
		// The keeper waits with a new word for the next visit.
		assertNotNull(find(11, 550).child);
	}
	@Test
	public void theBossStruckFromTheRightIsDrivenBackAsFarAsFromTheLeft() throws Exception {
		MainCanvas.resetState();
		MainCanvas.arrivalDoor = 0;
		Emulator.stage(canvas, 4);
		endCutscene();
		Actor boss = GameStage.findObjectByType(15);
		GameStage.player.x = boss.x + (40 << 8);
		// Stomp and strike as the story does, from the right: the blow drives the boss left.
		int ticks = 0;
		for (int i = 0; i < 3000 && ticks == 0; i++) {
			fight(boss);
			for (; boss.action == 2 && boss.dx < 0; ticks++) {
				canvas.update();
			}
		}
		// 2048 less 256 a tick: eight ticks, as a charge to the right takes.
		assertEquals(8, ticks);
		assertEquals(3, boss.action);
	}
}
