import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts ExtendTorpedoMidlet in MicroEmulator's headless host, as the README's start does. */
class Emulator {

	/** Device options put before the host's own; none gives MicroEmulator's default device. */
	static String[] device = {};

	static ExtendTorpedoMidlet start() throws Exception {
		final String[] args = new String[device.length + 5];
		System.arraycopy(device, 0, args, 0, device.length);
		System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "ExtendTorpedoMidlet"}, 0, args, device.length, 5);
		Thread host = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		host.setDaemon(true);
		host.start();
		for (int i = 0; i < 200; i++) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof ExtendTorpedoMidlet
					&& Display.getDisplay((ExtendTorpedoMidlet) midlet).getCurrent() != null) {
				return (ExtendTorpedoMidlet) midlet;
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("the MIDlet did not start");
	}

	/** A key pressed and released on the phone: the host delivers both on its event thread. */
	static void key(ExtendTorpedoMidlet midlet, int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
	}

	/** Waits until the MIDlet is destroyed: Display.getDisplay then has no context for it. */
	static boolean destroyed(ExtendTorpedoMidlet midlet) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				Display.getDisplay(midlet);
			} catch (NullPointerException e) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The state Actor's splash thread leaves behind: unlockLevel 1, its one start counted. */
	static void passSplash() throws Exception {
		set(Actor.class, null, "unlockLevel", new Integer(1));
		Asterix4.startCount = 1;
	}

	/** Starts, answers the advert with a key and returns the game canvas with its timer stopped. */
	static MainCanvas game() throws Exception {
		ExtendTorpedoMidlet midlet = start();
		passSplash();
		key(midlet, 53);
		for (int i = 0; i < 100 && (Asterix4.canvas == null || !Asterix4.canvas.isShown()); i++) {
			Thread.sleep(50);
		}
		MainCanvas canvas = Asterix4.canvas;
		if (!canvas.isShown()) {
			throw new IllegalStateException("the advert did not hand over to the game");
		}
		canvas.stopLoop();
		// A tick the timer had already begun finishes before the test drives the canvas.
		Thread.sleep(200);
		// The host hides and shows the canvas once more when the origin is made current again,
		// which pauses the game; the first key resumes it, as it would for a player.
		canvas.update();
		for (int i = 0; i < 40 && !((Boolean) get(MainCanvas.class, null, "paused")).booleanValue(); i++) {
			Thread.sleep(50);
		}
		press(canvas, 42);
		return canvas;
	}

	/** The game, past its splash logos, on the menu. */
	static MainCanvas menu() throws Exception {
		MainCanvas canvas = game();
		MainCanvas.pendingState = 0;
		ticks(canvas, 3);
		return canvas;
	}

	/** One key press handled by one tick of MainCanvas.update. */
	static void press(MainCanvas canvas, int key) {
		canvas.keyPressed(key);
		canvas.update();
		canvas.keyReleased(key);
	}

	static void ticks(MainCanvas canvas, int count) {
		for (int i = 0; i < count; i++) {
			canvas.update();
		}
	}

	static Image render(MainCanvas canvas) {
		Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
		Graphics g = image.getGraphics();
		canvas.render(g);
		return image;
	}

	/** Enters state 4 (through 3, which restarts a stage) on stage n and brings its objects up behind the seal check. */
	static GameStage stage(MainCanvas canvas, int n) throws Exception {
		bare(canvas, n);
		objects(n);
		return MainCanvas.gameScreen;
	}

	/** Stage n in state 4 with the empty list its objects go into. */
	static GameStage bare(MainCanvas canvas, int n) {
		MainCanvas.dialogRow = n;
		MainCanvas.pendingState = 3;
		canvas.update();
		list();
		return MainCanvas.gameScreen;
	}

	/** What GameStage.initLevel does for stages 0-4 after its seal check: list, objects, actions. */
	static void objects(int n) throws Exception {
		list();
		GameStage.playerStats[3] = MainCanvas.lives * 100 / 4;
		int[] levelData = (int[]) get(GameStage.class, null, "levelData");
		call(MainCanvas.gameScreen, "loadLevel", new int[] {levelData[n * 7], levelData[n * 7 + 1], levelData[n * 7 + 2], levelData[n * 7 + 3]});
		for (Actor a = GameStage.objectHead.next; a != GameStage.objectHead; a = a.next) {
			a.setAction(-1);
		}
	}

	/** The empty actor list GameStage.initLevel starts every stage with. */
	static void list() {
		GameStage.cameraX = GameStage.cameraY = -1;
		GameStage.menuOpen = false;
		GameStage.pendingReset = false;
		GameStage.objectHead = new Actor(-1);
		GameStage.objectHead.prev = GameStage.objectHead.next = GameStage.objectHead;
	}

	/** GameStage.spawnObjectLinked: a new actor of a type, linked before or after an anchor. */
	static Actor spawn(int type, Actor anchor, boolean before) throws Exception {
		Method m = GameStage.class.getDeclaredMethod("spawnObjectLinked", new Class[] {int.class, Actor.class, boolean.class});
		m.setAccessible(true);
		return (Actor) m.invoke(MainCanvas.gameScreen, new Object[] {new Integer(type), anchor, Boolean.valueOf(before)});
	}

	/** GameStage.spawnRow: a row of pieces that scroll behind the stage. */
	static void row(int x, int xIncr, int y, int yIncr, int count, Actor parent) throws Exception {
		Method m = GameStage.class.getDeclaredMethod("spawnRow", new Class[] {int.class, int.class, int.class, int.class, int.class, Actor.class});
		m.setAccessible(true);
		m.invoke(MainCanvas.gameScreen, new Object[] {new Integer(x), new Integer(xIncr), new Integer(y), new Integer(yIncr), new Integer(count), parent});
	}

	static int px() {
		return GameStage.player.x >> 8;
	}

	/** Walks the player towards x, one tick a step, until it reaches or passes it. */
	static void walkTo(MainCanvas canvas, int x) {
		int key = px() < x ? 54 : 52;
		for (int i = 0; i < 300 && (key == 54 ? px() < x : px() > x); i++) {
			hold(canvas, key, 1);
		}
	}

	/** Fire at a door, and the ticks until it starts the change to its stage (state 3). */
	static void enter(MainCanvas canvas) {
		ticks(canvas, 3);
		press(canvas, 53);
		for (int i = 0; i < 5 && MainCanvas.pendingState != 3; i++) {
			canvas.update();
		}
		assertEquals(3, MainCanvas.pendingState);
	}

	/** Holds a key down for a number of ticks. */
	static void hold(MainCanvas canvas, int key, int count) {
		canvas.keyPressed(key);
		ticks(canvas, count);
		canvas.keyReleased(key);
	}

	static Object get(Class type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void set(Class type, Object owner, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	static Object call(Object owner, String name, int[] arg) throws Exception {
		Method m = owner.getClass().getDeclaredMethod(name, new Class[] {int[].class});
		m.setAccessible(true);
		return m.invoke(owner, new Object[] {arg});
	}
}
