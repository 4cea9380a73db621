/*
 * Runs every in-game object as one class. Each instance carries a byte type, and setAction and
 * update switch on that type to call per-type entry routines and per-frame routines. These
 * routines move the actor in fixed-point coordinates with 8 fractional bits, test boxes against
 * the player and the tile map, and write shared progress, score and banner fields on MainCanvas
 * and GameStage. Actors sit in a circular doubly linked list that loops back to
 * GameStage.objectHead, and they point at each other through parent and child to spawn, carry,
 * follow or hand off helpers. Built with a MIDlet instead, the class becomes a start-up Canvas: it
 * decrypts a bundled resource with RC4 keyed by SHA-1, checks it with a SHA-1 digest, shows the
 * decoded logo for a fixed run of frames on its own thread, and then raises unlockLevel, which
 * gates currentTime, openResource and currentDisplayable.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas and Runnable serve only the start-up role through paint and run; game actors come from
 * the int constructor and are drawn through draw(Graphics) instead.
 */
public class Actor extends Canvas implements Runnable {

	/**
	 * State number for the type's own state machine; setAction stores it before calling the entry
	 * routine, and many types use -1 as their first state.
	 */
	public int action;
	/**
	 * Bit set shared by all types: 0x0001 mirrors the actor, 0x0004 stops update after the timer
	 * step, 0x0008 stops drawing, moveAndCollide sets 0x0200, 0x0400 and 0x0800, and takeHit
	 * treats 0x0080 as the player.
	 */
	public int flags;
	/**
	 * Ring links; an actor with prev null is not in the list, and linkAfter and linkBefore then do
	 * nothing.
	 */
	protected Actor prev;
	protected Actor next;
	/**
	 * Meanings depend on the type: child is placed by moveChildToParent, while parent can be an
	 * owner, a target or a spawned helper.
	 */
	public Actor child;
	public Actor parent;
	/**
	 * Index into FrameEntry.TABLE and the selector for every switch in setAction, update and draw.
	 */
	protected byte type;
	/**
	 * Per-instance bytes read by several types; patrol radii read params[0] as unsigned by adding
	 * 256 when it is negative.
	 */
	public byte[] params;
	public Sprite animator;
	/**
	 * Positions in 1/256 pixel; x >> 8 gives the pixel, so 2560 is 10 pixels.
	 */
	public int x;
	public int y;
	/**
	 * Set to the spawn point by setPosition, but several types reuse them as a movement target or
	 * a target speed.
	 */
	public int startX;
	public int startY;
	public int speed;
	public int dx;
	public int dy;
	/**
	 * Decremented once per update; while nonzero takeHit ignores damage, and draw skips odd
	 * values, so a hit actor blinks for 20 frames.
	 */
	public int timer;
	/**
	 * General countdown or step counter whose meaning changes with type and action.
	 */
	public int counter;
	/**
	 * Per-type value: a score for the score box and drawCounter, or a horizontal offset from
	 * screen centre for types 29 and 30.
	 */
	public int offset;
	/**
	 * Aiming value from 0 to 90 in steps of 10, mapped to a launch angle of 23 to 68 when a throw
	 * or jump starts.
	 */
	public int angle;
	public int health;
	public int phase;
	/**
	 * Type 25 keeps a line segment here (x start, x end, y start, y end); a spawner keeps minimum
	 * life, maximum life and count.
	 */
	public int[] bounds;

	/**
	 * Entries equal 100 times the tangent of 0, 10, ... 80 degrees, rounded, so they can be
	 * compared with an integer slope ratio scaled by 100.
	 */
	private static final int thresholds[] = {
		0, 18, 36, 58, 84, 119, 173, 275, 567
	};
	/**
	 * Number of strings already passed through unscramble by paint, one per repaint, up to 20.
	 */
	private int loadCount = 0;
	/**
	 * Splash pacing: run adds frameDelay milliseconds to elapsed per shown frame and stops at
	 * totalTime, so 2048 / 64 gives 32 frames.
	 */
	private int frameDelay;
	private long totalTime;
	/**
	 * Static so the checkSeal methods can read it; the MIDlet constructor resets it to 0.
	 */
	private static long elapsed = 0L;
	private static MIDlet midlet = null;
	private Image logoImage;
	/**
	 * Required value of the first byte of the encrypted resource; decryptData rejects any other.
	 */
	private byte keyMask = 2;
	/**
	 * Filled by loadStrings with the decimal text of the first 20 big-endian ints of the decrypted
	 * data, then rewritten in place by paint.
	 */
	private static String[] strings = new String[20];
	/**
	 * RC4 permutation and its two indices, set by rc4Key and advanced by rc4Crypt.
	 */
	private final byte[] rc4Box = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining values, total bits hashed so far, and the partial 64-byte block waiting for
	 * more input.
	 */
	private int shaA;
	private int shaB;
	private int shaC;
	private int shaD;
	private int shaE;
	private long shaCount;
	private int shaBufLen;
	private byte[] shaBuffer;
	private int[] shaWords;
	/**
	 * Stays 0 until run finishes the splash loop and markStarted increments it.
	 */
	private static int unlockLevel = 0;
	/**
	 * checkValue2, checkValue9 and checkValue19 are the values the checkSeal methods compare
	 * against.
	 */
	private static int checkValue0 = 163930757;
	private static long checkValue1 = 1331572579;
	private static int checkValue2 = 423502028;
	private static long checkValue3 = -925476108;
	private static int checkValue4 = -719476307;
	private static long checkValue5 = 1333439271;
	private static int checkValue6 = -1967520761;
	private static long checkValue7 = -302347280;
	private static int checkValue8 = -719476307;
	private static long checkValue9 = -1571181280;
	private static int checkValue10 = -302347280;
	private static long checkValue11 = 423502028;
	private static int checkValue12 = -575189877;
	private static long checkValue13 = 748620826;
	private static int checkValue14 = -1634563036;
	private static long checkValue15 = -128543763;
	private static int checkValue16 = -925476108;
	private static long checkValue17 = -1571181280;
	private static int checkValue18 = -353283240;
	private static long checkValue19 = -1464659359;
	/**
	 * Holds the raw resource after class loading, the decrypted bytes after loadStrings, and null
	 * once the image is built.
	 */
	private static byte[] data = new byte[1925];

	static {
		Object none = null;
		byte[] buffer = new byte[1925];

		// If the resource is missing or short, the exception is swallowed and data keeps zero
		// bytes, which decryptData then rejects because its first byte is not keyMask.
		try {
			InputStream stream = "".getClass().getResourceAsStream("/_bb");
			stream.read(data);
			stream.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Game actor constructor: links start null, and the animator comes from the FrameEntry entry
	 * for the type.
	 */
	Actor(int pType) {
		prev = null;
		next = null;
		child = null;
		parent = null;

		// An out-of-range type returns at once, leaving type at its default 0, animator null and
		// timer at its default.
		if (pType < 0 || pType >= FrameEntry.COUNT) {
			return;
		}

		type = (byte)pType;
		// Types with a null table entry get no animator; isOnScreen, collidesWith and draw's
		// default case all check for this.
		if (FrameEntry.TABLE[type] != null) {
			animator = FrameEntry.TABLE[type].createSprite();
			animator.setAnimation(0);
		}

		timer = 0;
	}

	/**
	 * Removes this actor from the ring. Its own prev and next are kept, so a walk that is standing
	 * on this node can still step onward; the links must be non-null or this throws.
	 */
	protected void unlink() {
		prev.next = next;
		next.prev = prev;
	}

	/**
	 * Splices other in between prev and this, so a walk along next reaches other just before this
	 * actor.
	 */
	public void linkAfter(Actor other) {
		if (prev != null) {
			other.prev = prev;
			other.next = this;
			other.prev.next = other;
			other.next.prev = other;
		}
	}

	/**
	 * Splices other in between this and next, so a walk along next reaches other right after this
	 * actor.
	 */
	public void linkBefore(Actor other) {
		if (next != null) {
			other.prev = this;
			other.next = next;
			other.prev.next = other;
			other.next.prev = other;
		}
	}

	/**
	 * Places the child so that its animator point lands on this actor's animator point. Example,
	 * not mirrored: x = 10 px, pointX 4 and child pointX 1 give child.x = 13 px; mirrored gives 10
	 * - 4 + 1 = 7 px.
	 */
	void moveChildToParent() {
		if (child == null) {
			return;
		}

		// When mirrored, the point offsets are reflected around x, so the child sits on the other
		// side.
		if ((flags & 0x0001) == 0) {
			child.x = (x + (animator.pointX << 8)) - (child.animator.pointX << 8);
		}
		else {
			child.x = (x - (animator.pointX << 8)) + (child.animator.pointX << 8);
		}

		child.y = (y + (animator.pointY << 8)) - (child.animator.pointY << 8);
	}

	/**
	 * Takes whole pixels and stores fixed-point values in both the current and the start position.
	 */
	public final void setPosition(int wx, int wy) {
		startX = x = wx << 8;
		startY = y = wy << 8;
	}

	/**
	 * Moves pValue toward pTarget by pDelta without passing it. Example: approach(100, 0, 64)
	 * gives 36, and the next call gives 0.
	 */
	public int approach(int pValue, int pTarget, int pDelta) {
		if (pValue > pTarget) {
			pValue -= pDelta;
			if (pValue < pTarget) {
				pValue = pTarget;
			}

			return pValue;
		}

		if (pValue < pTarget) {
			pValue += pDelta;
			if (pValue > pTarget) {
				pValue = pTarget;
			}

			return pValue;
		}

		return pValue;
	}

	/**
	 * Checks pLow first, so if pLow > pHigh, values below pLow still return pLow.
	 */
	public int clamp(int pValue, int pLow, int pHigh) {
		if (pValue < pLow) {
			pValue = pLow;
		}
		else if (pValue > pHigh) {
			pValue = pHigh;
		}

		return pValue;
	}

	/**
	 * Uses this actor's current position; collidesWith lets callers test a position the actor has
	 * not reached yet.
	 */
	boolean overlapsActor(Actor other) {
		return collidesWith(other, x, y);
	}

	/**
	 * Builds pixel boxes from each animator's extents around the given position and the other
	 * actor's position. Returns false when either actor has no animator.
	 */
	boolean collidesWith(Actor other, int pX, int pY) {
		if (animator == null || other.animator == null) {
			return false;
		}

		int left;
		int right;
		// Mirrored actors reflect the box around x, with a +1 so the reflected edges line up with
		// the unmirrored pixel columns.
		if ((flags & 0x0001) != 0) {
			left = (pX >> 8) - (animator.getMaxX()) +1;
			right = (pX >> 8) - (animator.getX()) +1;
		}
		else {
			left = (pX >> 8) + animator.getX();
			right = (pX >> 8) + animator.getMaxX();
		}

		int top = (pY >> 8) + animator.getY();
		int bottom = (pY >> 8) + animator.getMaxY();

		int otherLeft;
		int otherRight;
		if ((other.flags & 0x0001) != 0) {
			otherLeft = (other.x >> 8) - (other.animator.getMaxX()) +1;
			otherRight = (other.x >> 8) - (other.animator.getX()) +1;
		}
		else {
			otherLeft = (other.x >> 8) + other.animator.getX();
			otherRight = (other.x >> 8) + other.animator.getMaxX();
		}

		int otherTop = (other.y >> 8) + other.animator.getY();
		int otherBottom = (other.y >> 8) + other.animator.getMaxY();

		// A box with zero or negative width or height never collides.
		if (right<=left) {
			return false;
		}
		if (bottom<=top) {
			return false;
		}
		if (otherRight<=otherLeft) {
			return false;
		}
		if (otherBottom<=otherTop) {
			return false;
		}

		// Edges compare inclusively, so boxes that only touch count as overlapping. Example: right
		// 20 and otherLeft 20 pass this test.
		if (left>otherRight) {
			return false;
		}
		if (right<otherLeft) {
			return false;
		}
		if (top>otherBottom) {
			return false;
		}

		return bottom>=otherTop;
	}

	/**
	 * Actors without an animator, and type 31, always count as visible. The box width and height
	 * are taken from boxWidth and boxHeight, and the box is compared with the view rectangle
	 * offset by marginX and barHeight.
	 */
	public boolean isOnScreen() {
		if (animator == null) {
			return true;
		}

		switch (type) {
			case 31:
				return true;
		}

		int left;
		int right;
		// Same world-to-screen step as draw: pixel x minus cameraX plus marginX; a mirrored actor
		// reflects the box offset around x.
		if ((flags & 0x0001) != 0) {
			right = (x >> 8) - (animator.getBoxX());
			right -= MainCanvas.gameScreen.cameraX; right += MainCanvas.gameScreen.marginX;
			left = (right - animator.boxWidth) -1;
		}
		else {
			left = (x >> 8) + animator.getBoxX();
			left -= MainCanvas.gameScreen.cameraX; left += MainCanvas.gameScreen.marginX;
			right = (left + animator.boxWidth) -1;
		}

		int top = ((y >> 8) + animator.getBoxY());
		top -= MainCanvas.gameScreen.cameraY; top += MainCanvas.gameScreen.barHeight;
		int bottom = ((top + animator.boxHeight) -1);

		// True when any part of the box lies inside the view rectangle, whose left edge is marginX
		// and top edge is barHeight.
		return right >= MainCanvas.gameScreen.marginX && left <= ((MainCanvas.gameScreen.marginX + MainCanvas.gameScreen.viewWidth) -1) && bottom >= MainCanvas.gameScreen.barHeight && top <= ((MainCanvas.gameScreen.barHeight + MainCanvas.gameScreen.viewHeight) -1);
	}

	/**
	 * action is stored before the dispatch so the entry routine can switch on it. Several routines
	 * call setAction again, or fall through to a later case. Types with no case here only store
	 * the number.
	 */
	void setAction(int pAction) {
		action = pAction;
		switch (type) {
			case 0:
				enterIdle();
				break;
			case 1:
				faceDirection();
				break;
			case 4:
				enterStill();
				break;
			case 5:
				stopAction();
				break;
			case 8:
				enterAttack();
				break;
			case 9:
				enterLauncher();
				break;
			case 10:
				enterGuard();
				break;
			case 11:
				enterKeeper();
				break;
			case 12:
				enterRun();
				break;
			case 13:
				enterTalker();
				break;
			case 14:
				enterChase();
				break;
			case 15:
				enterBoss();
				break;
			case 16:
				enterSpeaker();
				break;
			case 17:
				enterHide();
				break;
			case 18:
				enterLever();
				break;
			case 19:
				enterGuide();
				break;
			case 20:
				enterProjectile();
				break;
			case 21:
				enterCollect();
				break;
			case 22:
				enterRace();
				break;
			case 23:
				enterLift();
				break;
			case 24:
				attachToStage();
				break;
			case 25:
				initBounds();
				break;
			case 26:
				clearParticles();
				break;
			case 27:
			case 28:
				noopAction();
				break;
			case 29:
				enterMeter();
				break;
			case 30:
				enterMarker();
				break;
			case 31:
				noopHold();
				break;
			case 32:
				enterJumper();
				break;
			case 33:
				enterMark();
				break;
			case 34:
				enterAngler();
				break;
			case 35:
				enterFish();
				break;
			case 36:
				enterHook();
				break;
			case 37:
				enterSpawn();
				break;
			case 38:
				updateDrop();
				break;
			case 40:
				enterTrail();
				break;
			case 41:
				enterRush();
				break;
			case 42:
				enterLine();
				break;
			case 44:
				updateHold();
				break;
			case 45:
				enterFinal();
				break;
			case 46:
				enterKnock();
				break;
			case 47:
				updateBonus();
				break;
			case 48:
				enterHover();
				break;
			case 49:
				enterLink();
				break;
			case 50:
				enterTrack();
				break;
			case 51:
				enterRest();
				break;
			case 52:
				enterRacer();
				break;
			case 53:
				enterRival();
				break;
			case 54:
				enterRocket();
				break;
		}
	}

	/**
	 * The timer counts down before the freeze check, so a frozen actor's invulnerability still
	 * runs out.
	 */
	public void update() {
		if (timer > 0) {
			timer--;
		}

		// Flag 0x0004 skips behaviour, movement and child placement for this frame.
		if ((flags & 0x0004) != 0) {
			return;
		}

		switch (type) {
			case 0:
				updateIdle();
				break;
			case 1:
				break;
			case 4:
				updateSeek();
				break;
			case 5:
				chasePlayer();
				break;
			case 7:
				checkDoor();
				break;
			case 8:
				updateAttack();
				break;
			case 9:
				updateSpawn();
				break;
			case 10:
				updateGuard();
				break;
			case 11:
				updateKeeper();
				break;
			case 12:
				updateRun();
				break;
			case 13:
				updateTalker();
				break;
			case 14:
				updateChase();
				break;
			case 15:
				updateBoss();
				break;
			case 16:
				updateSpeaker();
				break;
			case 17:
				updateHide();
				break;
			case 18:
				updateLever();
				break;
			case 19:
				updateGuide();
				break;
			case 20:
				updateProjectile();
				break;
			case 21:
				updateCollect();
				break;
			case 22:
				updateRace();
				break;
			case 23:
				updateScore();
				break;
			case 24:
				followParent();
				break;
			case 25:
				updateBounds();
				break;
			case 28:
				checkLeader();
				break;
			case 29:
				updateMeter();
				break;
			case 30:
				noopWait();
				break;
			case 31:
				driftRight();
				break;
			case 32:
				updateJumper();
				break;
			case 33:
				updateMark();
				break;
			case 34:
				updateAngler();
				break;
			case 35:
				updateFish();
				break;
			case 36:
				updateHook();
				break;
			case 37:
				updateFall();
				break;
			case 38:
				updateJump();
				break;
			case 40:
				updateTrail();
				break;
			case 41:
				updateRush();
				break;
			case 42:
				updateLine();
				break;
			case 44:
				followTarget();
				break;
			case 45:
				updateFinalRun();
				break;
			case 46:
				updateEdge();
				break;
			case 47:
				updateStep();
				break;
			case 48:
				updateHover();
				break;
			case 49:
				updateLink();
				break;
			case 50:
				updateTrack();
				break;
			case 51:
				updateLook();
				break;
			case 52:
				updateRacer();
				break;
			case 53:
				updateRival();
				break;
			case 54:
				updateRocket();
				break;
			// Unlisted types, such as the type 39 markers, only play their animation.
			default:
				if (animator != null) {
					animator.advance();
				}
		}

		// Behaviour routines set dx and dy, and moveAndCollide only corrects them, so the actual
		// move happens here.
		x += dx;
		y += dy;

		moveChildToParent();
	}

	/**
	 * Draws overlays first, then the actor itself unless flag 0x0008 is set, it is off screen, or
	 * the timer is odd.
	 */
	public void draw(Graphics g) {
		// Boss health bar, shown only while no slide offset is active and the boss is in action 8,
		// 2 or 3.
		if (type == 15 && MainCanvas.gameScreen.slideOffset == 0 && (action == 8 || action == 2 || action == 3)) {
			int barX = ((x >> 8) - (MainCanvas.gameScreen.cameraX));
			barX += MainCanvas.gameScreen.marginX;
			barX -= 20;

			int barY = ((y >> 8) - (MainCanvas.gameScreen.cameraY));
			barY += MainCanvas.gameScreen.barHeight;
			barY -= (animator.regionY + 8);

			if (action != 5) {
				g.setColor(0);
				g.fillRect(barX - 1, barY - 1, 42, 6);
			}

			if (health != 0) {
				// Health runs 0 to 150 (enterBoss sets 150) and is turned into a percent, then
				// into 40 pixels. Example: 75 gives 50, which gives 20 pixels.
				int healthWidth = ((health * 100) / 150);
				g.setColor(0xff0000);
				g.fillRect(barX, barY, ((healthWidth * 40) / 100), 4);
			}
		}

		// Score box centred 10 pixels above the bottom of the screen while a thrown or jumping
		// actor is in flight; it shows offset.
		if (((type == 23 || type == 41) && action == 1) || (type == 32 && action == 4)) {
			int h = MainCanvas.lineHeight;
			int w = 65;
			int x = (MainCanvas.screenWidth - w) >> 1;
			int y = (MainCanvas.screenHeight - h) - 10;

			g.setColor(0x291615);
			g.fillRect(x, y, w, h);
			g.setColor(0xffffff);
			g.drawRect(x, y, w, h);

			MainCanvas.drawText(g, MainCanvas.formatScore(offset), x, y, MainCanvas.textColor);
		}

		// The (timer & 1) test hides the actor on odd timer values, which makes it blink after a
		// hit.
		if ((flags & 0x0008) == 0) {
			if (isOnScreen()) {
				if ((timer & 1) == 0) {
					switch (type) {
						case 25:
							g.setColor(0xffffff);

							// Skips a degenerate segment whose start and end points are the same.
							if (bounds[0] != bounds[1] || bounds[2] != bounds[3]) {
								int x1 = ((bounds[0] >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX;
								int y1 = ((bounds[2] >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight;
								int x2 = ((bounds[1] >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX;
								int y2 = ((bounds[3] >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight;

								g.drawLine(x1, y1, x2, y2);
							}
							break;
						case 29:
						case 30:
							// Meter parts are placed in screen coordinates: centre plus offset in
							// pixels, 15 pixels above the bottom.
							animator.draw(g, (MainCanvas.screenWidth >> 1) + (offset >> 8), MainCanvas.screenHeight - 15);
							break;
						case 31:
							drawCounter(g);
							break;
						case 33:
							g.setColor(0xff0000);
							g.drawLine((((startX >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX), (((startY >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight), (((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX), (((y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight));

							animator.draw(g, (((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX), (((y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight));
							break;
						case 35: {
							g.setColor(0xffffff);

							// The struggle bar sits at half the sprite height and is moved one
							// width left unless mirrored.
							int x1 = (((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX);
							int y1 = (((y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight);
							y1 += (animator.regionH >> 1);

							if ((flags & 0x0001) == 0) {
								x1 -= animator.regionW;
							}

							if (action == 2) {
								g.fillRect(x1, y1, animator.regionW, 4);

								g.setColor(0x000000);
								g.drawRect(x1, y1, animator.regionW, 4);

								// health is 0 to 100, scaled to the inner width. Example: regionW
								// 21 and health 50 give 10 pixels.
								int fillWidth = ((health * (animator.regionW - 1)) / 100);
								g.setColor(0xff0000);
								g.fillRect(x1 + 1, y1 + 1, fillWidth, 3);
							}

							// A flip value of 2 is passed when mirrored and 0 otherwise; the
							// default case uses the same mapping.
							animator.flip = ((flags & 0x0001) != 0 ? 2 : 0);

							animator.draw(g, (((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX), (((y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight));
							break;
						}
						case 36:
							g.setColor(0x5a8cb5);
							// Two offset lines, one pixel apart, join the hook's animator point to
							// its parent's position.
							g.drawLine((((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX) + animator.pointX, (((y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight) + animator.pointY, (((parent.x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX), (((parent.y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight));

							g.setColor(0x636b84);
							g.drawLine((((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX) + animator.pointX + 1, (((y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight) + animator.pointY + 1, (((parent.x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX) + 1, (((parent.y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight) + 1);

							animator.draw(g, (((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX), (((y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight));
							break;
						default:
							if (animator != null) {
								animator.flip = ((flags & 0x0001) != 0 ? 2 : 0);

								animator.draw(g, (((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX), (((y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight));
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Ignored while timer is nonzero. Otherwise it applies damage and starts 20 frames of
	 * protection. With knockback it also turns the actor away from the attacker and enters action
	 * 8.
	 */
	final void takeHit(int damage, boolean pKnockback, int pFlags) {
		if (timer != 0) {
			return;
		}

		if (pKnockback) {
			flags &= ~1;
			// & binds tighter than ^, so this is (pFlags & 1) ^ 1: the opposite of the attacker's
			// mirror bit.
			flags |= pFlags & 1 ^ 1;
			setAction(8);
		}

		timer = 20;
		health -= damage;
		if (health < 0) {
			health = 0;
		}

		// For the player (flag 0x0080), an empty health costs a life and refills to 4. The stats
		// percent follows health out of 4, so 3 gives 75.
		if ((flags & 0x0080) != 0) {
			if (health == 0) {
				MainCanvas.loseLife();
				health = 4;
			}

			GameStage.playerStats[3] = ((health * 100) / 4);
		}
	}

	/**
	 * Vertical test first: the player's top must be above this actor's y and the player's y below
	 * this actor's top. Then a horizontal range in pixels is checked, converted to fixed point.
	 */
	boolean canSeePlayer(int distance, boolean forward) {
		if (GameStage.player.y + (GameStage.player.animator.getY() << 8) < y && GameStage.player.y > y + (animator.getY() << 8)) {
			distance <<= 8;

			// forward=true accepts either side; otherwise only the side the actor faces (left when
			// mirrored) counts.
			if (forward) {
				if (Math.abs(GameStage.player.x - x) < distance) {
					return true;
				}
			}
			else if ((flags & 0x0001) == 0) {
				if (GameStage.player.x > x && GameStage.player.x < x + distance) {
					return true;
				}
			}
			else if (GameStage.player.x < x && GameStage.player.x > x - distance) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Needs the player on ground (0x0200), not in action 3, and overlapping. It then marks the
	 * player with 0x4000, which updateIdle reads to choose action 9 over 3 and to show its
	 * indicator. It returns true only once the player is in action 9.
	 */
	boolean canTouchPlayer() {
		if ((GameStage.player.flags & 0x0200) != 0 && GameStage.player.action != 3 && overlapsActor(GameStage.player)) {
			GameStage.player.flags |= 0x4000;

			if (GameStage.player.action == 9) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Corrects dx and dy against 16-pixel tiles before update applies them. Tile flag 2 blocks
	 * sideways and any nonzero flag below holds the actor up. It reports contacts in flags 0x0200,
	 * 0x0400 and 0x0800 and returns true on any contact.
	 */
	final boolean moveAndCollide() {
		flags &= ~(0x0100 | 0x0200 | 0x0400 | 0x0800);

		int nx = x + dx;

		int cx = nx >> 8;
		int cy = y >> 8;

		boolean blocked = false;

		// If the new x is inside a wall tile, it moves to the nearer side. Example: pixel 37 is in
		// tile 32..47, and 5 < 8, so it moves to 31.
		if (MainCanvas.gameScreen.getTileFlag(cx, cy) == 2) {
			int tile = (cx / 16) * 16;

			if ((cx - tile) < (16 / 2)) {
				cx = tile - 1;
			}
			else {
				cx = tile + 16;
			}

			nx = cx << 8;
		}

		// Probes one pixel to each side. A wall on the left puts x on the first pixel after that
		// tile, a wall on the right on the last pixel before it, and stops horizontal speed.
		if (MainCanvas.gameScreen.getTileFlag(cx - 1, cy) == 2) {
			cx--;
			cx = (cx / 16) * 16;
			cx += 16;

			nx = cx << 8;
			flags |= 0x0400;

			dx = 0;
			blocked = true;
		}
		else if (MainCanvas.gameScreen.getTileFlag(cx + 1, cy) == 2) {
			cx++;
			cx = (cx / 16) * 16;
			cx -= 1;

			nx = cx << 8;
			flags |= 0x0800;

			dx = 0;
			blocked = true;
		}

		int ny = y + dy;

		cx = nx >> 8;
		cy = ny >> 8;

		// Only when not rising: a nonzero tile under the feet puts y on the row just above the
		// tile holding the probed pixel. Example: probed pixel 47 lies in tile 32..47, so y
		// becomes 31.
		if (dy >= 0 && MainCanvas.gameScreen.getTileFlag(cx, cy + 1) != 0) {
			flags |= 0x0200;
			cy++;

			cy = (cy / 16) * 16;
			cy -= 1;

			ny = cy << 8;
			blocked = true;
		}

		// Corrected positions go back into velocities, so update's x += dx lands exactly on them.
		dx = nx - x;
		dy = ny - y;

		return blocked;
	}

	/**
	 * Entry routine for the type 0 player: picks animations and clears velocity for each state.
	 */
	void enterIdle() {
		switch (action) {
			// First call: makes a type 44 indicator, links it as parent right after the player,
			// then falls into the standing state.
			case -1:
				parent = new Actor(44);
				parent.parent = this;
				parent.setAction(0);
				parent.animator.setAnimation(4);

				linkBefore(parent);

				action = 0;
			case 0:
			case 9:
				dy = 0;
				dx = 0;

				animator.setAnimation(2);
				break;
			case 1:
				animator.setAnimation(0);
				break;
			case 3:
				dx = 0;

				animator.setAnimation(4);
				break;
			case 4:
				animator.setAnimation(1);
				animator.setCurrentFrame(0);
				break;
			case 7:
				dx = 0;
				dy = 0;

				animator.setAnimation(5);
				break;
			case 8:
				counter = 15;
				animator.setAnimation(1);
				animator.setCurrentFrame(2);
				break;
			case 11:
				dx = 0;

				animator.setAnimation(3);
				break;
		}
	}

	/**
	 * Player control: 0 stand, 1 run, 3 and 9 action animations, 4 airborne, 7 a locked animation,
	 * 8 knockback, 11 crouch. Afterwards it applies friction, caps and collision.
	 */
	void updateIdle() {
		int dir = 0;
		int gravity = 0;

		final int maxSpeedX = 2048;

		// Leaving the ground without a jump drops into the airborne state, except during states 7,
		// 8 and 4.
		if (action != 7 && action != 8 && action != 4 && (flags & 0x0300) == 0) {
			setAction(4);
		}

		switch (action) {
			case 0:
				animator.advance();

				// With both 0x1000 and 0x2000 set (enterBoss action 5 sets them), standing ignores
				// all input.
				if ((flags & 0x3000) == 0x3000) {
					break;
				}

				// heldKeys bit 1 jumps at -3072 (12 px per frame upward); bits 2 and 4 add
				// sideways speed.
				if ((MainCanvas.heldKeys & 1) != 0) {
					this.dy = -3072;

					if ((MainCanvas.heldKeys & 2) != 0) {
						dir = -maxSpeedX;
					}
					else if ((MainCanvas.heldKeys & 4) != 0) {
						dir = maxSpeedX;
					}

					setAction(4);
				}
				else if ((MainCanvas.heldKeys & 8) != 0) {
					setAction(11);
				}
				else if ((MainCanvas.keyState & 16) != 0) {
					dir = 0;

					if ((flags & 0x4000) == 0) {
						setAction(3);
					}
					else {
						setAction(9);
					}
				}

				// Running starts only toward a side that moveAndCollide has not reported as
				// blocked.
				if (((MainCanvas.heldKeys & 2) != 0 && (flags & 0x0400) == 0) || ((MainCanvas.heldKeys & 4) != 0 && (flags & 0x0800) == 0)) {
					dir = (MainCanvas.heldKeys & 2) != 0 ? -maxSpeedX : maxSpeedX;
					setAction(1);
				}
				break;
			case 1:
				animator.advance();

				if ((MainCanvas.heldKeys & 4) != 0) {
					if ((flags & 0x0800) == 0 && dx >= 0) {
						dir = maxSpeedX;
					}
					else {
						dx = 0;
					}
				}
				else if ((MainCanvas.heldKeys & 2) != 0) {
					if ((flags & 0x0400) == 0 && dx <= 0) {
						dir = -maxSpeedX;
					}
					else {
						dx = 0;
					}
				}

				if (dir == 0) {
					setAction(0);
				}
				else if ((MainCanvas.heldKeys & 1) != 0) {
					dy = -3072;
					setAction(4);
				}
				else if ((MainCanvas.heldKeys & 8) != 0) {
					dir = 0;
					setAction(11);
				}
				else if ((MainCanvas.keyState & 16) != 0) {
					dir = 0;

					if ((flags & 0x4000) == 0) {
						setAction(3);
					}
					else {
						setAction(9);
					}
				}
				break;
			case 3:
			case 9:
				if (animator.advance()) {
					setAction(0);
				}
				break;
			case 4:
				// Landing needs dy >= 0 and ground contact, then it picks run or stand from the
				// remaining dx.
				if (dy >= 0 && (flags & 0x0300) != 0) {
					dy = 0;

					setAction(dx != 0 ? 1 : 0);
				}
				else {
					if (animator.currentFrame < (animator.frameTotal - 1)) {
						animator.advance();
					}

					if ((MainCanvas.heldKeys & 4) != 0 && (flags & 0x0800) == 0) {
						dir = 512;
					}
					else if ((MainCanvas.heldKeys & 2) != 0 && (flags & 0x0400) == 0) {
						dir = -512;
					}

					gravity = 512;
				}
				break;
			case 7:
				if (animator.advance()) {
					timer = 40;

					setAction(0);
				}
				break;
			case 8:
				if ((flags & 0x0001) != 0) {
					dx = 2048;
				}
				else {
					dx = -2048;
				}

				dir = 0;
				gravity = 512;

				counter--;
				if (counter == 0) {
					setAction(0);
				}
				break;
			case 11:
				if ((MainCanvas.heldKeys & 8) == 0) {
					setAction(0);
				}
				break;
		}

		// Each frame: add the input push, apply friction of 64 toward 0, then cap at 2048.
		// Example: 0 + 2048 gives 1984 after friction; the next frame 4032 → 3968 → 2048, so top
		// speed is 8 px per frame.
		dx += dir;
		dy += gravity;

		dx = approach(dx, 0, 64);
		if (dx > maxSpeedX) {
			dx = maxSpeedX;
		}
		else if (dx < -maxSpeedX) {
			dx = -maxSpeedX;
		}

		if (dy > 4096) {
			dy = 4096;
		}
		else if (dy < -4096) {
			dy = -4096;
		}

		// State 7 skips collision, so its dx and dy apply unchecked.
		if (action != 7) {
			moveAndCollide();
		}

		if (dir > 0) {
			flags &= ~0x0001;
		}
		else if (dir < 0) {
			flags |= 0x0001;
		}

		// Shows the indicator (action 1) for one frame whenever an interactive actor marked the
		// player, and clears the mark so it must be set again.
		if ((flags & 0x4000) != 0) {
			flags &= ~0x4000;

			parent.setAction(1);
		}
		else {
			parent.setAction(0);
		}
	}

	/**
	 * Static prop: params[0] counts frames from 1.
	 */
	void faceDirection() {
		animator.setCurrentFrame(params[0] -1);
	}

	void stopAction() {
		switch (action) {
			case -1:
				animator.setAnimation(0);
				break;
		}
	}

	/**
	 * Bounce pad: a player above it, overlapping and falling is launched at -4096 into the
	 * airborne state while the pad plays its animation once.
	 */
	void chasePlayer() {
		switch (action) {
			case -1:
				if (GameStage.player.y < y && overlapsActor(GameStage.player) && (GameStage.player.dy > 0)) {
					GameStage.player.dy = -4096;
					GameStage.player.setAction(4);

					setAction(1);
				}
				break;
			case 1:
				if (animator.advance()) {
					setAction(-1);
				}
				break;
		}
	}

	/**
	 * On interaction, stores health and requests state 3 with the dialog row and arrival door from
	 * params. bannerHeight == 0 keeps it from firing twice.
	 */
	void checkDoor() {
		animator.advance();

		if (MainCanvas.bannerHeight == 0 && canTouchPlayer()) {
			MainCanvas.health = GameStage.player.health;
			MainCanvas.pendingState = 3;

			MainCanvas.dialogRow = params[0];
			MainCanvas.arrivalDoor = params[1];

			MainCanvas.bannerHeight = MainCanvas.screenHeight >> 1;
		}
	}

	/**
	 * Thrower entry: -1 makes a type 37 shot that is both child (placed at the hand point) and
	 * parent (for later animation changes) and links it ahead; 5 is the knocked-out state.
	 */
	void enterAttack() {
		switch (action) {
			case -1:
				animator.setAnimation(0);

				child = parent = new Actor(37);
				moveChildToParent();

				parent.setAction(-1);
				parent.flags = flags & 0x0001;
				parent.animator.setAnimation(1);

				linkAfter(parent);

				dx = 0;
				break;
			case 1:
				animator.setAnimation(1);
				parent.animator.setAnimation(3);
				counter = 20;
				break;
			case 3:
				animator.setAnimation(2);
				parent.animator.setAnimation(4);
				counter = 20;
				dx = 0;
				break;
			// Faces opposite the player's mirror bit, drops the shot unless it is already in
			// animation 2, and pops up and backward.
			case 5:
				flags &= ~0x0001;
				flags |= GameStage.player.flags & 1 ^ 1;
				flags |= 0x0002;

				animator.setAnimation(3);

				if (parent.animator.currentAnimation != 2) {
					parent.unlink();
				}

				if ((flags & 0x0001) == 0) {
					dx = -512;
				}
				else {
					dx = 512;
				}

				dy = -4096;
				break;
		}
	}

	void updateHold() {
		switch (action) {
			case 0:
				flags |= 0x0008 | 0x0004;
				break;
			case 1:
				flags &= ~(0x0008 | 0x0004);

				followTarget();
				break;
		}
	}

	/**
	 * A player in action 3 who overlaps the thrower knocks it out from any state.
	 */
	void updateAttack() {
		if (overlapsActor(GameStage.player) && GameStage.player.action == 3) {
			setAction(5);
		}

		switch (action) {
			case -1:
				animator.advance();

				counter--;
				if (counter > 0) {
					break;
				}

				if (canSeePlayer(MainCanvas.screenWidth >> 1, false)) {
					setAction(3);
					break;
				}

				setAction(1);
				break;
			case 1:
				animator.advance();

				if (canSeePlayer(MainCanvas.screenWidth >> 1, false)) {
					setAction(3);
					return;
				}

				// Patrol half-width in pixels from params[0] read as unsigned. Example: -56 gives
				// 200 px, which is 51200; the actor turns 3 px (768) before the edge.
				int rad = params[0];
				if (rad < 0) {
					rad += 256;
				}

				rad <<= 8;

				if ((flags & 0x0001) == 0) {
					if ((x + 768) > (startX + rad)) {
						flags |= 0x0001;
					}
				}
				else if ((x - 768) < (startX - rad)) {
					flags ^= 0x0001;
				}

				if ((flags & 0x0001) == 0) {
					this.dx = 768;
					child.flags &= ~0x0001;
				}
				else {
					this.dx = -768;
					child.flags |= 0x0001;
				}
				break;
			case 3:
				if (animator.advance()) {
					counter = 10;
					setAction(-1);
				}
				else {
					// The shot is released once, on the first frame after 0; child becomes null,
					// so later frames skip this.
					if (child != null && animator.currentFrame > 0) {
						child.setAction(1);
						child.animator.setAnimation(2);

						moveChildToParent();

						child = null;
					}
				}
				break;
			// Keeps speeding upward until off screen, then leaves the list.
			case 5:
				if (isOnScreen()) {
					dy -= 512;
				}
				else {
					unlink();
				}
				break;
		}
	}

	/**
	 * Launcher entry: action 1 makes a type 37 shot when params[0] is 0 and a type 38 shot
	 * otherwise, and links it right after.
	 */
	void enterLauncher() {
		switch (action) {
			case -1:
				animator.setAnimation(0);
				break;
			case 1:
				animator.setAnimation(1);

				int shotType;
				if (params[0] == 0) {
					shotType = 37;
				}
				else {
					shotType = 38;
				}

				child = parent = new Actor(shotType);
				moveChildToParent();

				parent.flags = flags & 0x0001;
				parent.setAction(-1);
				parent.animator.setAnimation(0);

				linkBefore(parent);
				break;
		}
	}

	/**
	 * Waits out counter, then fires when the player is within range on the facing side.
	 */
	void updateSpawn() {
		switch (action) {
			case -1:
				animator.advance();

				counter--;
				if (counter > 0) {
					break;
				}

				// 256 << 7 is 128 pixels in fixed point, and 256 << 5 is 32 pixels.
				int range = 256 << 7;
				if (params[0] == 1) {
					range = 256 << 5;
				}

				if ((flags & 0x0001) == 0) {
					if (GameStage.player.x > x && GameStage.player.x < x + range) {
						setAction(1);
					}
				}
				else if (GameStage.player.x < x && GameStage.player.x > x - range) {
					setAction(1);
				}
				break;
			case 1:
				if (animator.advance()) {
					counter = 20;
					setAction(-1);
				}
				else {
					// Releases the shot once, after the first frame; the shot's action 1 gives it
					// speed.
					if (child != null && animator.currentFrame > 0) {
						child.setAction(1);
						child = null;
					}
				}
				break;
		}
	}

	/**
	 * Entry routine for type 37 shots: animation 0 flies diagonally at 16 px per frame on both
	 * axes, any other animation flies flat; mirroring reverses x.
	 */
	void enterSpawn() {
		switch (action) {
			case 1:
				flags |= 0x0002;

				if (animator.currentAnimation == 0) {
					dy = 256 << 4;
					dx = 256 << 4;
				}
				else {
					dx = 256 << 4;
					dy = 0;
				}
				if ((flags & 0x0001) != 0) {
					dx = -dx;
				}
				break;
			// Impact: stops, then blinks for 8 frames through timer before updateFall removes it.
			case 5:
				dx = dy = 0;
				counter = 8;
				timer = counter;
				break;
		}
	}

	/**
	 * Shot flight: a diagonal shot loses 256 of dx per frame, hits the player without knockback,
	 * and stops on any nonzero tile at its pixel.
	 */
	void updateFall() {
		switch (action) {
			case 1:
				if (animator.currentAnimation == 0) {
					dx = approach(dx, 0, 256);
				}

				if (overlapsActor(GameStage.player)) {
					GameStage.player.takeHit(1, false, flags);
				}

				if (MainCanvas.gameScreen.getTileFlag(this.x >> 8, this.y >> 8) != 0) {
					setAction(5);
				}
				break;
			case 5:
				if (--counter == 0) {
					unlink();
				}
				break;
		}
	}

	/**
	 * Falling shot: same player hit; the tile test uses the next y so the shot stops at the
	 * surface.
	 */
	void updateJump() {
		switch (action) {
			case 1:
				animator.advance();

				if (overlapsActor(GameStage.player)) {
					GameStage.player.takeHit(1, false, flags);
				}

				if (MainCanvas.gameScreen.getTileFlag(x >> 8, (y + dy) >> 8) != 0) {
					y += dy;

					y -= (y % 16);
					y += 256;

					setAction(5);
				}
				break;
			case 5:
				if (--counter == 0) {
					unlink();
				}
				break;
		}
	}

	/**
	 * Entry routine for type 38 (update runs updateJump): 1 drops straight at 12 px per frame, 5
	 * stops and blinks for 8 frames.
	 */
	void updateDrop() {
		switch (action) {
			case -1:
				animator.setAnimation(0);
				break;
			case 1:
				flags |= 0x0002;

				dx = 0;
				dy = 3072;
				break;
			case 5:
				dx = dy = 0;
				counter = 8;
				timer = counter;

				animator.setAnimation(1);
				break;
		}
	}

	/**
	 * Story actor tied to MainCanvas.progress: at 3 or 5 it makes a type 39 marker; 0 removes the
	 * marker and starts a cutscene; 1 moves progress on.
	 */
	void enterGuard() {
		switch (action) {
			case -1:
				if (MainCanvas.progress == 3 || MainCanvas.progress == 5) {
					child = new Actor(39);

					linkAfter(child);
				}
				else if (MainCanvas.progress == 4) {
					parent.flags &= ~(0x0008 | 0x0004);
				}
				break;
			case 0:
				child.unlink();
				child = null;

				if (MainCanvas.progress == 3) {
					GameStage.startCutscene(4);
				}
				else if (MainCanvas.progress == 5) {
					GameStage.startCutscene(6);
				}
				break;
			case 1:
				if (MainCanvas.progress == 3) {
					parent.flags &= ~(0x0008 | 0x0004);
				}

				MainCanvas.progress++;
				break;
		}
	}

	/**
	 * Waits for an interaction while the marker exists; after action 1 has advanced progress from
	 * 3, the next value is 4, so this recreate branch fires only if progress is 3 again.
	 */
	void updateGuard() {
		animator.advance();

		switch (action) {
			case -1:
				if (child != null) {
					if (canTouchPlayer()) {
						setAction(0);
					}
				}
				else if (MainCanvas.progress == 3) {
					setAction(-1);
				}
				break;
			case 0:
				if (GameStage.cutsceneActive) {
					break;
				}

				setAction(1);
				break;
		}
	}

	/**
	 * Same marker and cutscene pattern, keyed to progress 3 with a type 4 parent or progress 11
	 * with a type 7 parent; later progress values hide or show the parent.
	 */
	void enterKeeper() {
		switch (action) {
			case -1:
				if ((MainCanvas.progress == 3 && parent.type == 4) || (MainCanvas.progress == 11 && parent.type == 7)) {
					flags &= ~0x0008;

					child = new Actor(39);

					linkAfter(child);
				}
				else if (MainCanvas.progress > 3 && parent != null) {
					if (parent.type == 4) {
						parent.flags |= 0x0008;
						flags |= 0x0008;
					}
					else if (MainCanvas.progress == 12) {
						parent.flags &= ~(0x0008 | 0x0004);
					}
				}
				break;
			case 0:
				child.unlink();
				child = null;

				if (MainCanvas.progress == 11) {
					// 0x3fffffff has bits 0 to 29 set, so cutscene 14 needs all 30 collectedMask
					// bits and cutscene 15 plays otherwise.
					if (MainCanvas.collectedMask == 0x3fffffff) {
						GameStage.startCutscene(14);
					}
					else {
						GameStage.startCutscene(15);
					}
				}
				else {
					GameStage.startCutscene(3);
				}
				break;
			case 1:
				if (MainCanvas.progress != 11) {
					parent.flags |= 0x0008;
				}
				else {
					parent.flags &= ~(0x0008 | 0x0004);
					MainCanvas.progress++;
				}
				break;
		}
	}

	/**
	 * At progress 11 without every collectible, it returns to -1 after the cutscene, so the marker
	 * comes back.
	 */
	void updateKeeper() {
		switch (action) {
			case -1:
				if (child != null) {
					if (canTouchPlayer()) {
						setAction(0);
					}
				}
				else if (MainCanvas.progress == 3 || MainCanvas.progress == 11) {
					setAction(-1);
				}
				break;
			case 0:
				if (GameStage.cutsceneActive) {
					break;
				}

				if (MainCanvas.progress == 3) {
					setAction(1);
				}
				else if (MainCanvas.progress == 11) {
					if (MainCanvas.collectedMask == 0x3fffffff) {
						setAction(1);
					}
					else {
						setAction(-1);
					}
				}
				break;
		}
	}

	/**
	 * Walker entry: health 1 marks it alive, 4 knocks it up and clears health, 2 falls, and 5
	 * leaves it on startY and shows the parent.
	 */
	void enterRun() {
		switch (action) {
			case -1:
				health = 1;

				animator.setAnimation(0);

				counter = 10;
				dx = 0;
				break;
			case 1:
				animator.setAnimation(1);
				break;
			case 2:
				dx = 0;
				dy = 2048;
				break;
			case 3:
				animator.setAnimation(2);

				dx = 0;
				break;
			case 4:
				health = 0;

				animator.setAnimation(3);

				dx = 0;
				dy = -2048;
				break;
			case 5:
				if (parent != null) {
					parent.flags &= ~(0x0008 | 0x0004);
				}

				flags |= 0x0002;

				animator.setAnimation(4);
				y = startY;
				dy = 0;
				break;
		}
	}

	/**
	 * Knockout check runs only while health is nonzero, so a hit walker cannot be knocked again.
	 */
	void updateRun() {
		if (health != 0 && overlapsActor(GameStage.player) && GameStage.player.action == 3) {
			setAction(4);
		}

		switch (action) {
			case -1:
				animator.advance();

				counter--;
				if (counter != 0) {
					return;
				}

				if (canSeePlayer(4 << 4, true)) {
					setAction(3);
					return;
				}

				setAction(1);
				break;
			case 1:
				animator.advance();

				if (canSeePlayer(4 << 4, true)) {
					// Turns to face the player before attacking, since canSeePlayer with
					// forward=true accepts either side.
					if (GameStage.player.x > x) {
						if ((flags & 0x0001) != 0) {
							flags ^= 0x0001;
						}
					}
					else if ((flags & 0x0001) == 0) {
						flags |= 0x0001;
					}

					setAction(3);
					return;
				}

				int rad = params[0];
				if (rad < 0) {
					rad += 256;
				}

				rad <<= 8;

				if ((flags & 0x0001) == 0) {
					if ((x + 512) > (startX + rad)) {
						flags |= 0x0001;
					}
				}
				else if ((x - 512) < (startX - rad)) {
					flags ^= 0x0001;
				}

				if ((flags & 0x0001) == 0) {
					dx = 512;
				}
				else {
					dx = -512;
				}
				break;
			case 2:
				// Falls with growing speed until it passes its start height.
				if (y > startY) {
					setAction(5);
					return;
				}

				dy += 1024;
				break;
			case 3:
				if (animator.advance()) {
					setAction(-1);
				}
				else {
					// Damage lands only after frame 4 of the attack and knocks the player back.
					if (animator.currentFrame > 4 && overlapsActor(GameStage.player)) {
						GameStage.player.takeHit(1, true, flags);
					}
				}
				break;
			case 4:
				// Rises until 64 pixels (256 << 6) above its start height, then starts falling.
				if (y < startY - (256 << 6)) {
					setAction(2);
					return;
				}

				if ((flags & 0x0001) == 0) {
					dx -= 256;
				}
				else {
					dx += 256;
				}

				dy -= 512;
				break;
			case 5:
				boolean animationDone = animator.advance();
				if (animator.currentAnimation == 4 && animationDone) {
					animator.setAnimation(5);
				}

				// Leaves the list once off screen, but only when it has a parent.
				if (parent != null) {
					if (!isOnScreen()) {
						unlink();
					}
				}
				break;
		}
	}

	/**
	 * Story actor for progress 1, 2 and 7, using the marker and cutscene pattern.
	 */
	void enterTalker() {
		switch (action) {
			case -1:
				if (MainCanvas.progress > 2) {
					animator.setAnimation(1);
				}

				if (MainCanvas.progress == 1 || MainCanvas.progress == 2 || MainCanvas.progress == 7) {
					child = new Actor(39);
					linkAfter(child);
				}
				break;
			case 0:
				child.unlink();
				child = null;

				if (MainCanvas.progress == 1) {
					GameStage.startCutscene(1);
				}
				else if (MainCanvas.progress == 2) {
					animator.setAnimation(1);

					GameStage.startCutscene(2);
				}
				else if (MainCanvas.progress == 7) {
					GameStage.startCutscene(8);
				}
				break;
			case 1:
				// At progress 1 or 7 it toggles the parent's hide and freeze flags and leaves
				// progress alone; otherwise it advances progress.
				if (MainCanvas.progress != 1 && MainCanvas.progress != 7) {
					MainCanvas.progress++;
					break;
				}

				parent.flags ^= (0x0008 | 0x0004);
				break;
		}
	}

	/**
	 * At progress 1 with no marker it re-enters -1, which makes a new one.
	 */
	void updateTalker() {
		animator.advance();

		switch (action) {
			case -1:
				if (child != null) {
					if (canTouchPlayer()) {
						setAction(0);
					}
				}
				else if (MainCanvas.progress == 1) {
					setAction(-1);
				}
				break;
			case 0:
				if (GameStage.cutsceneActive) {
					break;
				}

				setAction(1);
				break;
		}
	}

	/**
	 * At progress 8 it plays cutscene 10 and starts throwing; at any other value it goes straight
	 * to the final cutscene state.
	 */
	void enterChase() {
		switch (action) {
			case -1:
				if (MainCanvas.progress == 8) {
					GameStage.startCutscene(10);

					setAction(1);
				}
				else {
					setAction(5);
				}
				break;
			case 0:
				child = new Actor(39);

				linkAfter(child);
				break;
			case 1:
				// Throws a type 20 shot from 1 px above the parent, moving left (flags 3), aimed
				// at the parent's own parent; a new throw comes every 60 frames.
				counter = 60;

				Actor projectile = new Actor(20);
				projectile.x = parent.x;
				projectile.y = parent.y - 256;
				projectile.flags = 3;

				projectile.parent = parent.parent;
				projectile.setAction(-1);

				linkAfter(projectile);
				break;
			case 5:
				if (child != null) {
					child.unlink();
					child = null;
				}

				GameStage.startCutscene(11);
				break;
        }
	}

	/**
	 * Throws continue while the parent is hidden (0x0008); once it shows, progress advances and a
	 * marker waits for the player.
	 */
	void updateChase() {
		switch (action) {
			case 0:
				if (canTouchPlayer()) {
					setAction(5);
				}
				break;
			case 1:
				if ((parent.flags & 0x0008) != 0) {
					counter--;

					if (counter == 0) {
						setAction(1);
					}

					break;
				}

				MainCanvas.progress++;
				setAction(0);
				break;
			case 5:
				if (GameStage.cutsceneActive) {
					break;
				}

				MainCanvas.progress++;
				MainCanvas.health = GameStage.player.health;
				MainCanvas.pendingState = 3;

				MainCanvas.dialogRow = 1;

				MainCanvas.bannerHeight = MainCanvas.screenHeight >> 1;
				break;
        }
	}

	/**
	 * Type 20 shot: 4 px per frame in its facing direction.
	 */
	void enterProjectile() {
		switch (action) {
			case -1:
				if ((flags & 0x0001) == 0) {
					dx = 1024;
				}
				else {
					dx = -1024;
				}

				dy = 0;
				break;
		}
	}

	/**
	 * Falls under gravity, stops on the ground and uses moveAndCollide against walls.
	 */
	void updateProjectile() {
		animator.advance();

		if (dy >= 0 && (flags & 0x0300) != 0) {
			dy = 0;
		}
		else {
			dy += 512;
		}

		if (dy > 4096) {
			dy = 4096;
		}

		moveAndCollide();

		if (overlapsActor(GameStage.player)) {
			GameStage.player.takeHit(1, false, flags);
		}

		// on reaching its target, head for the target's own parent and turn around
		if (overlapsActor(parent)) {
			parent = parent.parent;

			if (parent == null) {
				unlink();
			}
			else {
				flags ^= 0x0001;
				setAction(-1);
			}
		}
	}

	/**
	 * Only the first interaction (action 0) toggles whether the parent is drawn and shakes the
	 * screen.
	 */
	void enterLever() {
		if (action != 0) {
			return;
		}

		parent.flags ^= 0x0008;

		MainCanvas.gameScreen.startShake(1000);
	}

	/**
	 * Plays forward once and holds the last frame.
	 */
	void updateLever() {
		switch (action) {
			case -1:
				if (canTouchPlayer()) {
					setAction(0);
				}
				break;
			case 0:
				if (animator.currentFrame < (animator.frameTotal - 1)) {
					animator.advance();
				}
				break;
		}
	}

	/**
	 * Boss entry: -1 sets 150 health and falls into 4 (intro cutscene); 0 waits, 1 charges, 8 is
	 * stunned, 2 lunges, 3 recovers, 5 is defeat, 6 the closing cutscene.
	 */
	void enterBoss() {
		switch (action) {
			case -1:
				flags |= 0x0002;

				health = 150;

				action = 4;
			case 4:
				GameStage.startCutscene(13);
				break;
			case 0:
				animator.setAnimation(0);

				dx = 0;
				counter = 40;
				break;
			case 1:
				animator.setAnimation(3);
				counter = 20;
				break;
			case 2:
				// Lunges in the direction the player's mirror bit gives, at 8 px per frame.
				flags &= ~0x0001;
				flags |= GameStage.player.flags & 0x0001;

				if ((flags & 0x0001) == 0) {
					dx = 2048;
				}
				else {
					dx = -2048;
				}
				break;
			case 3:
				animator.setAnimation(1);

				counter = 20;
				break;
			// Defeat stops the player in place and sets 0x1000 | 0x2000, which blocks updateIdle's
			// standing input.
			case 5:
				GameStage.player.setAction(0);
				GameStage.player.flags |= 0x1000 | 0x2000;

				animator.setAnimation(4);

				if ((flags & 0x0001) == 0) {
					dx = 512;
				}
				else {
					dx = -512;
				}

				dy = -4096;
				break;
			case 6:
				GameStage.startCutscene(16);
				break;
			case 8:
				animator.setAnimation(2);
				counter = 60;
				break;
		}
	}

	/**
	 * A falling player whose y is no lower than 16 px (4096) under the boss box top bounces off
	 * and deals 4. takeHit's timer stops repeats for 20 frames. Example: 150 → 146.
	 */
	void updateBoss() {
		animator.advance();

		if (action != 8) {
			if (overlapsActor(GameStage.player) && (GameStage.player.dy > 0) && GameStage.player.y <= (y - (animator.boxHeight << 8)) + 4096) {
				GameStage.player.dy = -4096;
				GameStage.player.setAction(4);

				takeHit(4, false, 0);

				if (action == 0) {
					setAction(8);
				}
			}
		}

		switch (action) {
			case 0:
				counter--;
				if (counter == 0) {
					setAction(1);
				}
				break;
			case 1:
				if ((flags & 0x0001) == 0) {
					// Charges within startX ± (256 + params[0]) pixels, params[0] being signed,
					// and shakes the screen at each turn.
					if ((x - 2048) < (startX - ((256 + params[0]) << 8))) {
						flags |= 0x0001;
						MainCanvas.gameScreen.startShake(2000);
					}
				}
				else if ((x + 2048) > (startX + ((256 + params[0]) << 8))) {
					flags ^= 0x0001;
					MainCanvas.gameScreen.startShake(2000);
				}

				if ((flags & 0x0001) == 0) {
					dx = -2048;
				}
				else {
					dx = 2048;
				}

				counter--;
				if (counter == 0) {
					setAction(0);
				}
				break;
			// Lunge slows by 256 per frame, so 2048 stops after 8 frames.
			case 2:
				if ((flags & 0x0001) == 0) {
					dx -= 256;
				}
				else {
					dx += 256;
				}

				if ((flags & 0x0001) == 0 ? dx <= 0 : dx >= 0) {
					dx = 0;

					setAction(3);
				}
				break;
			case 3:
				counter--;

				if (counter == 0) {
					setAction(1);
				}
				break;
			case 4:
				if (GameStage.cutsceneActive) {
					break;
				}

				setAction(0);
				break;
			case 5:
				if (isOnScreen()) {
					dy -= 512;
					break;
				}

				setAction(6);
				break;
			case 6:
				if (GameStage.cutsceneActive) {
					break;
				}

				MainCanvas.pendingState = 5;

				MainCanvas.bannerHeight = 0;

				MainCanvas.dialogRow = 1;
				break;
			// When stunned, a player action 3 on the boss deals 20 and lunges; with health at 0 it
			// starts the defeat. Otherwise it counts 60 frames before lunging.
			case 8:
				if (!overlapsActor(GameStage.player) || GameStage.player.action != 3) {
					if (health > 0) {
						counter--;

						if (counter == 0) {
							setAction(2);
						}
					}

					return;
				}

				if (health > 0) {
					takeHit(20, false, 0);
					setAction(2);
				}
				else {
					setAction(5);
				}
				break;
		}
	}

	/**
	 * Story actor for progress 6, 8 and 10; at 8, action 1 toggles the parent's flags rather than
	 * advancing.
	 */
	void enterSpeaker() {
		switch (action) {
			case -1:
				if (MainCanvas.progress == 6 || MainCanvas.progress == 8 || MainCanvas.progress == 10) {
					child = new Actor(39);

					linkAfter(child);
				}
				break;
			case 0:
				child.unlink();
				child = null;

				if (MainCanvas.progress == 6) {
					GameStage.startCutscene(7);
				}
				else if (MainCanvas.progress == 8) {
					GameStage.startCutscene(9);
				}
				else if (MainCanvas.progress == 10) {
					GameStage.startCutscene(12);
				}
				break;
			case 1:
				if (MainCanvas.progress == 8) {
					parent.flags ^= 0x0008 | 0x0004;
				}
				else {
					MainCanvas.progress++;
				}
				break;
		}
	}

	/**
	 * Unlike the other story actors it never recreates its marker.
	 */
	void updateSpeaker() {
		animator.advance();

		switch (action) {
			case -1:
				if (child != null) {
					if (canTouchPlayer()) {
						setAction(0);
					}
				}
				break;
			case 0:
				if (GameStage.cutsceneActive) {
					break;
				}

				setAction(1);
				break;
		}
	}

	/**
	 * Story actor for progress 4: after the cutscene it advances progress, stores health and
	 * requests state 3 with dialog row 0.
	 */
	void enterHide() {
		switch (action) {
			case -1:
				if (MainCanvas.progress == 4) {
					child = new Actor(39);

					linkAfter(child);
				}
				break;
			case 0:
				child.unlink();
				child = null;

				GameStage.startCutscene(5);
				break;
			case 1:
				MainCanvas.progress++;
				MainCanvas.health = GameStage.player.health;
				MainCanvas.pendingState = 3;
				MainCanvas.dialogRow = 0;

				MainCanvas.bannerHeight = MainCanvas.screenHeight >> 1;
				break;
		}
	}

	void updateHide() {
		animator.advance();

		switch (action) {
			case -1:
				if (child != null) {
					if (canTouchPlayer()) {
						setAction(0);
					}
				}
				break;
			case 0:
				if (GameStage.cutsceneActive) {
					break;
				}

				setAction(1);
				break;
		}
	}

	/**
	 * At progress 0 it plays the opening cutscene; otherwise it hides itself either when it has no
	 * parent, or when it has one and progress is under 10.
	 */
	void enterGuide() {
		switch (action) {
			case -1:
				if (MainCanvas.progress == 0) {
					GameStage.startCutscene(0);
				}
				else if ((parent == null && MainCanvas.progress != 0) || (parent != null && MainCanvas.progress < 10)) {
					flags |= 0x0008;
				}
				break;
			case 0:
				if (MainCanvas.progress == 0) {
					MainCanvas.progress++;
				}
				break;
		}
	}

	/**
	 * Advances progress from 0 once the opening cutscene has ended.
	 */
	void updateGuide() {
		switch (action) {
			case -1:
				if (MainCanvas.progress == 0 && !GameStage.cutsceneActive)
				{
					setAction(0);
				}
				break;
		}
	}

	/**
	 * params[0] is the pickup kind and params[1] its bit; kinds 0 and 2 already recorded in
	 * itemMask or collectedMask spawn hidden and frozen.
	 */
	void enterCollect() {
		switch (action) {
			case -1:
				if ((params[0] == 0 && (MainCanvas.itemMask & (1 << params[1])) != 0) || (params[0] == 2 && (MainCanvas.collectedMask & (1 << params[1])) != 0)) {
					flags |= 0x0008 | 0x0004;
				}
				else {
					animator.setAnimation(params[0]);
				}
				break;
			case 5:
				dy = -3072;
				flags |= 0x0002;
				break;
		}
	}

	/**
	 * Kind 0 records its bit and adds a life, 1 puts the player into action 7, 2 records a
	 * collectible, 3 refills health to 4 (100 percent).
	 */
	void updateCollect() {
		animator.advance();

		switch (action) {
			case -1:
				if (!overlapsActor(GameStage.player))
				{
					break;
				}

				switch (params[0]) {
					case 0:
						MainCanvas.itemMask |= 1 << params[1];
						MainCanvas.addLife();

						break;
					case 1:
						GameStage.player.setAction(7);
						break;
					case 2:
						MainCanvas.collectedMask |= 1 << params[1];
						break;
					case 3:
						GameStage.player.health = 4;
						MainCanvas.health = 4;
						GameStage.playerStats[3] = 100;
						break;
				}

				// Kind 1 leaves at once; the others rise and fade through action 5.
				if (params[0] == 1) {
					unlink();
				}
				else {
					setAction(5);
				}
				break;
			// Upward speed from -3072 slows by 512 per frame, so the pickup leaves after 6 frames.
			case 5:
				dy = approach(dy, 0, 512);

				if (dy == 0) {
					unlink();
				}
				break;
		}
	}

    void enterStill() {
    	switch (action) {
    		case -1:
    			animator.setAnimation(0);
    			break;
    	}
    }

    /**
     * Type 4: while hidden and linked to another type 4 parent, an interaction moves the player
     * onto the parent and resets it.
     */
    void updateSeek() {
    	switch (action) {
    		case -1:
    			setAction(0);
    			break;
    		case 0:
    			if (parent != null && parent.type == 4 && (flags & 0x0008) != 0) {
    				if (canTouchPlayer()) {
    					GameStage.player.x = parent.x;
    					GameStage.player.y = parent.y;

    					GameStage.player.setAction(0);
    					parent.setAction(-1);
    				}
    			}
    			break;
    	}
    }

	/**
	 * Type 44 indicator: its own animation picks the anchor on the parent's region — 0 beyond one
	 * edge, 1 before the other, 2 above centre, 3 below centre, 4 above the origin — reflected
	 * when the parent is mirrored.
	 */
	void followTarget() {
		if (parent == null || parent.animator == null) {
			return;
		}

		switch (animator.currentAnimation) {
			case 0:
				if ((parent.flags & 0x0001) == 0) {
					x = parent.x + ((parent.animator.regionW - parent.animator.regionX) << 8);
				}
				else {
					x = parent.x + ((parent.animator.regionX) << 8);
				}

				y = parent.y + ((parent.animator.regionH >> 1) - parent.animator.regionY << 8);
				break;
			case 1:
				if ((parent.flags & 0x0001) == 0) {
					x = parent.x - ((parent.animator.regionX) << 8);
				}
				else {
					x = parent.x + ((parent.animator.regionX - parent.animator.regionW) << 8);
				}

				y = parent.y + ((parent.animator.regionH >> 1) - parent.animator.regionY << 8);
				break;
			case 2:
				if ((parent.flags & 0x0001) == 0) {
					x = parent.x + ((parent.animator.regionW >> 1) - parent.animator.regionX << 8);
				}
				else {
					x = parent.x + ((parent.animator.regionX - (parent.animator.regionW >> 1)) << 8);
				}

				y = parent.y - ((parent.animator.regionY) << 8);
				break;
			case 3:
				if ((parent.flags & 0x0001) == 0) {
					x = parent.x + ((parent.animator.regionW >> 1) - parent.animator.regionX << 8);
				}
				else {
					x = parent.x + ((parent.animator.regionX - (parent.animator.regionW >> 1)) << 8);
				}

				y = parent.y + ((parent.animator.regionH - parent.animator.regionY) << 8);
				break;
			case 4:
				x = parent.x;
				y = parent.y - ((parent.animator.regionY) << 8);
				break;
		}

		animator.advance();
	}

    /**
     * Angler entry: starts just off the left edge, 175 px above the bottom, drifting slowly, and
     * links a type 36 hook right after itself.
     */
    void enterAngler() {
		switch (action) {
			case -1:
				x = -animator.getX() << 8;
				y = ((MainCanvas.screenHeight - 175) << 8);

				dx = 60;

				Actor spawned = new Actor(36);
				linkBefore(spawned);
				spawned.parent = this;
				spawned.setAction(-1);

				GameStage.elapsedTicks = 0;
				setAction(1);
				break;
			case 5:
			case 6:
				GameStage.elapsedTicks = 0;
				break;
		}
    }

    /**
     * Fishing round: goal is 3 catches at progress 1 and 5 otherwise, with playerStats[0] as tries
     * left and playerStats[5] as catches.
     */
    void updateAngler() {
		switch (action) {
			case 1:
				int allTries = 10;
				int goal;
				if (MainCanvas.progress == 1) {
					goal = 3;
				}
				else {
					goal = 5;
				}

				// Hints appear only while all 10 tries remain, at elapsedTicks 1 and 2.
				if (GameStage.playerStats[0] == allTries) {
					switch (GameStage.elapsedTicks) {
						case 1:
							MainCanvas.showText(MainCanvas.getString(101), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
						case 2:
							MainCanvas.showText(MainCanvas.getString(102), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
					}
				}
				else {
					if (GameStage.playerStats[5] >= goal) {
						MainCanvas.progress++;

						setAction(5);
					}
					else if (GameStage.playerStats[0] <= 0) {
						setAction(6);
					}
				}

				// left and right start equal, then get the animator's min and max x; the angler
				// reverses at screen x 0 or 180.
				int left = (((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX);
				int right = (((x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX);
				left += animator.getX();
				right += animator.getMaxX();

				if (left < 0 || right > 180) {
					dx *= -1;
				}

				// Bobs by moving dy by 4 per frame between -60 and 60, using counter as the
				// direction.
				if (counter == 0) {
					dy -= 4;

					if (dy <= -60) {
						counter = 1;
					}
				}
				else {
					dy += 4;

					if (dy >= 60) {
						counter = 0;
					}
				}
				break;
			case 5:
				MainCanvas.pendingState = 3;
				MainCanvas.dialogRow = 0;
				MainCanvas.bannerHeight = MainCanvas.screenHeight >> 1;
				break;
			case 6:
				if (GameStage.elapsedTicks == 10) {
					MainCanvas.loseLife();

					MainCanvas.showText(MainCanvas.getString(103), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);

					setAction(5);
				}
				break;
		}
    }

    /**
     * Fish states: -1 respawn, 0 wait, 1 swim, 2 hooked, 4 escape, 5 caught. parent is the type 36
     * hook found in the list.
     */
    void enterFish() {
		Actor rover;
		Actor helper;

    	switch (action) {
    		case -1: {
				parent = GameStage.findObjectByType(36);

				dy = 0;
				dx = 0;
				flags &= ~0x0001;
				flags |= 0x0002;

				x = -animator.getMaxX() << 8;

				// Lanes are 30 px apart from 200 px down. Example: screen 320 and regionH 20 give
				// (320 - 20 - 200) / 30 = 3, so lanes start at 200, 230, 260 or 290 px.
				startY = (200 + MainCanvas.randomInt(0, (MainCanvas.screenHeight - animator.regionH - 200) / 30) * 30) << 8;

				// move down until no other fish shares this lane
				boolean placed = false;
				while (!placed) {
					placed = true;

					for (rover = next; rover != this; rover = rover.next) {
						if (rover.type == 35 && startY == rover.startY) {
							startY += 7680;

							// A lane that would run past the screen bottom wraps back to 200 px
							// (51200).
							if ((startY + (animator.regionH << 8)) > (MainCanvas.screenHeight << 8)) {
								startY = 51200;
							}

							placed = false;
							break;
						}
					}
				}

				y = startY;
				health = 100;
				setAction(0);
				break;
    		}
    		case 0:
    			counter = MainCanvas.randomInt(40, 70);
    			break;
    		case 1:
    			dy = MainCanvas.randomInt(-50, 50);
    			counter = MainCanvas.randomInt(0, 1);

    			animator.setAnimation(0);
    			break;
    		case 2:
    			// The type 44 indicator attaches to this fish and shows the pull side; the fish
    			// darts off at 12.5 px per frame and the hook's action 0 starts its 300-frame
    			// hold.
    			helper = GameStage.findObjectByType(44);

    			helper.parent = this;
    			helper.setAction(1);
				if ((flags & 0x0001) == 0) {
					helper.animator.setAnimation(1);
					dx = 3200;
				}
				else {
					helper.animator.setAnimation(0);
					dx = -3200;
				}

				parent.setAction(0);
    			break;
    		case 4:
    			dx = (flags & 0x0001) == 0 ? 800 : -800;

    			parent.setAction(1);

    			helper = GameStage.findObjectByType(44);
    			helper.setAction(0);

    			health = 100;
    			break;
    		case 5: {
    			animator.setAnimation(1);
    			dy = 0;
    			dx = 0;

    			helper = GameStage.findObjectByType(44);

    			helper.parent = parent.parent;
    			helper.animator.setAnimation(2);

    			// A catch with params[0] above 2 sets params[0] - 2 on every fish, which changes
    			// the pause range in the hooked state.
    			byte weight = (byte)(params[0] - 2);
    			if (weight > 0) {
    				for (rover = GameStage.objectHead.next; rover != GameStage.objectHead; rover = rover.next) {
    					if (rover.type == 35) {
    						rover.params[0] = weight;
    					}
    				}
    			}
    			break;
    		}
    	}
    }

    /**
     * Facing is taken from the sign of dx at the end of every state.
     */
    void updateFish() {
    	switch (action) {
    		case 0:
    			counter--;
    			if (counter > 0) {
    				break;
    			}

    			if (MainCanvas.randomInt(0, 1) == 0) {
    				x = -(animator.regionW << 8);
    				dx = MainCanvas.randomInt(600, 800);
    				flags &= ~0x0001;
    			}
    			else {
    				x = (MainCanvas.screenWidth + animator.regionW) << 8;
    				dx = -MainCanvas.randomInt(600, 800);
    				flags |= 0x0001;
    			}

    			setAction(1);
    			break;
    		case 1: {
    			int gapX = parent.x - x;
    			int gapY = parent.y - y;

    			if (isOnScreen()) {
    				// Bites only if the hook is in animation 1, within 20 px across and 8 px down,
    				// and ahead in the swim direction.
    				if (parent.animator.currentAnimation == 1 && Math.abs(gapX) < 5120 && Math.abs(gapY) < 2048 && (((flags & 0x0001) == 0 && gapX >= 0) || ((flags & 0x0001) != 0 && gapX <= 0))) {
    					boolean busy = false;
    					Actor rover = GameStage.objectHead.next;

    					// Any actor in the list in action 2 or 5 blocks new bites, so only one
    					// fish at a time is on the line.
    					while (rover != GameStage.objectHead) {
    						if (rover.action == 2 || rover.action == 5) {
    							busy = true;
    							break;
    						}

    						rover = rover.next;
    					}

    					if (!busy) {
    						int gap = parent.x - x >> 8;

    						// Steers so both gaps close together: frames left = |gapX / dx|, dy =
    						// gapY / frames. Example: gaps 2560 and 1024 with dx 640 give 4
    						// frames, so dy is 256.
    						if (dx != 0 && Math.abs((parent.x - x) / dx) != 0) {
    							dy = (parent.y - y) / Math.abs((parent.x - x) / dx);
    						}
    						else {
    							dy = 0;
    							y = parent.y;
    						}

    						// The sign product turns non-positive when the next step reaches or
    						// crosses the hook, so the fish snaps onto it.
    						if ((parent.x - (x + dx) >> 8) * gap <= 0) {
    							x = parent.x;

    							dy = 0;

    							setAction(2);
    						}
    					}
    				}
    				else {
    					dy = 0;
    				}
    			}
    			else if (dx > 0 && x > MainCanvas.screenWidth << 8 || dx < 0 && x < 0) {
    				setAction(-1);
    			}

    			animator.advance();
    			break;
    		}
    		// Slows by 800 per frame after passing the angler's x, then pauses for a random
    		// params[0] to 2*params[0] frames before darting again.
    		case 2: {
    			if (dx != 0) {
    				if (dx > 0 && x > parent.parent.x) {
    					dx -= 800;

    					if (dx < 0) {
    						dx = 0;
    					}
    				}
    				else if (dx < 0 && x < parent.parent.x) {
    					dx += 800;

    					if (dx > 0) {
    						dx = 0;
    					}
    				}

    				if (dx == 0) {
    					counter = MainCanvas.randomInt(params[0], params[0] << 1);
    				}
    			}
    			else {
    				counter--;

    				if (counter == 0) {
						Actor helper;

    					if (parent.parent.x > x) {
    						helper = GameStage.findObjectByType(44);
    						helper.animator.setAnimation(1);
    						dx = 3200;
    					}
    					else {
    						helper = GameStage.findObjectByType(44);
    						helper.animator.setAnimation(0);
    						dx = -3200;
    					}
    				}
    			}

    			// The hook's counter runs out first: the fish escapes, a try is used and the hook
    			// goes back to animation 0.
    			if (parent.counter <= 0) {
    				setAction(4);

    				if ((GameStage.playerStats[4] & 1) != 0) {
    					GameStage.playerStats[4] &= ~1;

    					MainCanvas.showText(MainCanvas.getString(116), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
    				}

    				GameStage.playerStats[0]--;

    				parent.animator.setAnimation(0);
    			}
    			else {
	    			// Holding exactly one key, the one opposite the fish's facing, drains 2 health
	    			// per frame; otherwise health recovers 5 up to 100, but not from 0. Example:
	    			// 100 health needs 50 frames of pulling.
	    			boolean keyLeft = (MainCanvas.heldKeys & 2) != 0;
	    			boolean keyRight = (MainCanvas.heldKeys & 4) != 0;

	    			boolean overLeft = ((flags & 0x0001) == 0 && keyLeft);
	    			boolean overRight = ((flags & 0x0001) != 0 && keyRight);

	    			if (keyLeft != keyRight && (overLeft || overRight)) {
	    				health -= 2;

	    				if (health <= 0) {
	    					health = 0;

	    					setAction(5);

	    					parent.setAction(1);
	    				}
	    			}
	    			else {
	    				if (health != 0) {
	    					health += 5;

	    					if (health > 100) {
	    						health = 100;
	    					}
	    				}
	    			}
    			}

    			// The hook follows the fish, one step ahead.
    			parent.x = x + dx;
    			parent.y = y + dy;

    			animator.advance();
    			break;
    		}
    		// The escape slows by 300 per frame until 800 or less, then the fish swims again.
    		case 4: {
    			int absDx = approach(Math.abs(dx), 0, 300);

    			if (absDx > 800) {
    				if (x > parent.parent.x) {
    					dx = absDx;
    				}
    				else {
    					dx = -absDx;
    				}
    			}
    			else {
    				setAction(1);
    			}

    			animator.advance();
    			break;
    		}
    		// Held on the hook until it reaches the angler's height, then it counts as a catch and
    		// a try, and the fish respawns.
    		case 5:
    			x = parent.x;
    			y = parent.y;

    			if (animator.currentFrame < (animator.frameTotal - 1)) {
    				animator.advance();
    			}
    			else {
    				if ((GameStage.playerStats[4] & 2) != 0) {
    					GameStage.playerStats[4] &= ~2;

    					MainCanvas.showText(MainCanvas.getString(117), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
    				}
    			}

    			if (y == parent.parent.y) {
    				GameStage.playerStats[5]++;
    				GameStage.playerStats[0]--;

    				setAction(-1);

    				GameStage.findObjectByType(44).setAction(0);
    			}
    			break;
    	}

    	if (dx > 0) {
    		flags &= ~0x0001;
    	}
    	else if (dx < 0) {
    		flags |= 0x0001;
    	}
    }

    /**
     * Hook entry: starts under the angler, halfway to the screen bottom; action 0 gives the fish
     * 300 frames.
     */
    void enterHook() {
		switch (action) {
			case -1:
				x = parent.x;
				y = ((MainCanvas.screenHeight << 8) + parent.y) >> 1;

				setAction(1);

				animator.setAnimation(1);
				break;
			case 0:
				counter = 300;
				break;
		}
    }

    /**
     * Keys move the hook 500 per frame up or down within the screen; otherwise it follows the
     * angler's dy, and it never rises above the angler.
     */
    void updateHook() {
    	switch (action) {
    		case 0:
    			counter--;
    			break;
    		case 1:
    			if ((MainCanvas.heldKeys & 1) != 0) {
    				dy = -500;
    			}
    			else if (((MainCanvas.heldKeys & 8) != 0 && (y + 500) < (MainCanvas.screenHeight << 8))) {
    				dy = 500;
    			}
    			else {
    				dy = parent.dy;
    			}

    			if (y + dy < parent.y) {
    				dy = 0;
    				y = parent.y;

    				animator.setAnimation(1);
    			}

				// Closes the horizontal gap to the angler by 100 per frame.
				x = parent.x - approach(parent.x - x, 0, 100);
    			break;
			default:
				x = parent.x - approach(parent.x - x, 0, 100);
				break;
    	}
    }

	/**
	 * Type 47 entry (update runs updateStep): -1 links a type 49 actor right after itself.
	 */
	void updateBonus() {
    	switch (action) {
    		case -1:
    			animator.setAnimation(0);

    			Actor spawned = new Actor(49);
    			spawned.parent = this;
    			spawned.setAction(-1);

    			linkAfter(spawned);
    			break;
    		case 1:
    			animator.setAnimation(1);
    			break;
    	}
	}

	/**
	 * Frame follows which third of the screen the parent's x is in. Example: width 240 gives
	 * limits of 80 and 160 px. heldKeys bit 0x10 plays the animation through once.
	 */
	void updateStep() {
    	switch (action) {
    		case -1:
    			if ((MainCanvas.heldKeys & 0x10) != 0) {
    				setAction(1);
    			}

				int area = (MainCanvas.screenWidth << 8) / 3;
				if (parent.x < area) {
					animator.setCurrentFrame(0);
				}
				else if (parent.x > (area << 1)) {
					animator.setCurrentFrame(2);
				}
				else {
					animator.setCurrentFrame(1);
				}
    			break;
    		case 1:
    			if (animator.currentFrame < (animator.frameTotal - 1)) {
    				animator.advance();
    			}
    			else {
    				setAction(-1);
    			}
    			break;
    	}
	}

	void enterHover() {
    	switch (action) {
    		case -1:
    			animator.setAnimation(0);

				dx = 0;
    			break;
    		case 1:
    			animator.setAnimation(1);
    			break;
    	}
	}

	/**
	 * Keys steer each axis toward ±1024 by 256 per frame and release back toward 0.
	 */
	void updateHover() {
    	switch (action) {
    		case -1:
    			if ((MainCanvas.heldKeys & 2) != 0) {
    				dx = approach(dx, -1024, 256);
    			}
    			else if ((MainCanvas.heldKeys & 4) != 0) {
    				dx = approach(dx, 1024, 256);
    			}
    			else {
    				dx = approach(dx, 0, 256);
    			}

    			if ((MainCanvas.heldKeys & 1) != 0) {
    				dy = approach(dy, -1024, 256);
    			}
    			else if ((MainCanvas.heldKeys & 8) != 0) {
					dy = approach(dy, 1024, 256);
    			}
    			else {
    				dy = approach(dy, 0, 256);
    			}

    			// Kept on screen horizontally and between 36 px (9216) and 176 px above the
    			// bottom.
    			x = clamp(x, 0, MainCanvas.screenWidth << 8);
				y = clamp(y, 9216, ((MainCanvas.screenHeight - 176) << 8));
    			break;
    	}
	}

	/**
	 * -1 rides on the player as its child; 1 switches the target to the player's parent and
	 * detaches from the player.
	 */
	void enterLink() {
		switch (action) {
			case -1:
				animator.setAnimation(0);

				parent = MainCanvas.gameScreen.player;
				MainCanvas.gameScreen.player.child = this;

				MainCanvas.gameScreen.player.moveChildToParent();
				break;
			case 1:
				parent = MainCanvas.gameScreen.player.parent;
				MainCanvas.gameScreen.player.child = null;
				break;
			case 8:
				animator.setAnimation(1);
				break;
		}
	}

	/**
	 * When the player enters action 1 it flies from its current spot toward the player's parent
	 * and stores both endpoints.
	 */
	void updateLink() {
		if (action == -1) {
			if (MainCanvas.gameScreen.player.action == 1) {
				setAction(1);

				startX = parent.x;
				startY = parent.y;

				parent.startX = x;
				parent.startY = y;
			}
		}

		switch (action) {
			case 1:
				if (overlapsActor(MainCanvas.gameScreen.player.parent.parent)) {
					setAction(8);
				}
				else {
					// 1280 / 256 = 5, so frame = 4 - 5 * distance left / total distance. Example:
					// halfway gives 4 - 2 = 2; the start gives -1, clamped to 0.
					int frame = 4 - (1280 * Math.abs(y - startY) / Math.abs(parent.startY - startY) >> 8);

					if (frame < 0) {
						frame = 0;
					}
					if (frame > 4) {
						frame = 4;
					}

					animator.setCurrentFrame(frame);
				}

				// Eases one eighth of the remaining gap each frame and leaves within 1 px of the
				// target.
				x = approach(x, startX, Math.abs(startX - x) >> 3);
				y = approach(y, startY, Math.abs(startY - y) >> 3);

				if (Math.abs(startX - x) >> 8 <= 1 && Math.abs(startY - y) >> 8 <= 1) {
					unlink();
				}
				break;
			case 8:
				unlink();

				MainCanvas.gameScreen.player.parent.parent.takeHit(1, false, 0);
				MainCanvas.gameScreen.player.parent.parent.setAction(8);

				break;
		}
	}

	/**
	 * -1 falls into 1, which sets the target to the current spot so updateTrack picks a new one at
	 * once; hits (8) step the animation up to 2, then go to 5.
	 */
	void enterTrack() {
		switch (action) {
			case -1:
				animator.setAnimation(0);

			case 1:
				startX = x;
				startY = y;
				break;
			case 5:
				counter = 0;
				break;
			case 8:
				if (animator.currentAnimation < 2) {
					animator.setAnimation(animator.currentAnimation + 1);
					setAction(1);
				}
				else {
					setAction(5);
				}
				break;
		}
	}

	/**
	 * Wanders between random on-screen points and faces away from the next target x.
	 */
	void updateTrack() {
		animator.advance();

		if (x == startX) {
			startX = MainCanvas.randomInt(0, MainCanvas.screenWidth << 8);

			if (x > startX) {
				flags &= ~0x0001;
			}
			else {
				flags |= 0x0001;
			}
		}

		if (y == startY) {
			startY = MainCanvas.randomInt(9216, (MainCanvas.screenHeight - 176) << 8);
		}

		// Escape speed is 768 + (counter >> 3) * 256, so counter 40 gives 2048; it then targets
		// two screens right and ends the stage once off screen.
		int spd = 768;

		if (action == 5) {
			spd += (counter >> 3) << 8;

			if (counter < 40) {
				counter++;
			}
			else {
				startX = ((MainCanvas.screenWidth << 8) << 1);

				if (!isOnScreen()) {
					MainCanvas.pendingState = 5;
					MainCanvas.dialogRow = 6;
					MainCanvas.bannerHeight = 0;

					return;
				}
			}
		}

		x = approach(x, startX, spd);
		y = approach(y, startY, spd);
	}

	void enterRest() {
		switch (action) {
			case -1:
				animator.setAnimation(0);
				break;
		}
	}

	/**
	 * Plays its animation once when it overlaps the parent, then moves to 5.
	 */
	void updateLook() {
		switch (action) {
			case -1:
				if (overlapsActor(parent)) {
					setAction(8);
				}
				break;
			case 8:
				if (animator.currentFrame < (animator.frameTotal - 1)) {
					animator.advance();
				}
				else {
					setAction(5);
				}
				break;
		}
	}

	/**
	 * Racer entry: -1 sets 8 px per frame and starts racing; 5 wins only if no type 53 rival has
	 * moved farther from its own start.
	 */
	void enterRacer() {
		switch (action) {
			case -1:
				animator.setAnimation(0);

				setAction(1);

				phase = 1;
				dx = 2048;
				counter = 0;
				break;
			case 1:
				GameStage.elapsedTicks = 0;
				break;
			case 5:
				Actor rival = GameStage.findObjectByType(53);

				GameStage.playerStats[5] = 1;
				do {
					if (rival.x - rival.startX > x - startX) {
						GameStage.playerStats[5] = 0;
					}

					rival = GameStage.findNextOfSameType(rival);
				} while (rival != null);

				GameStage.findObjectByType(33).setAction(2);

				dy = 0;
				GameStage.elapsedTicks = 0;
				break;
		}
	}

	/**
	 * Race control: the right key gives 12 px per frame while stamina lasts; the speed gauge
	 * follows dx as a percent of 3072, by up to 6 per frame.
	 */
	void updateRacer() {
		switch (action) {
			case 1:
				if (GameStage.elapsedTicks == 10) {
					MainCanvas.showText(MainCanvas.getString(97), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}

				animator.advance();

				// Stamina (playerStats[4]) drains 4 per frame while boosting and refills 2 while
				// not.
				if ((MainCanvas.heldKeys & 4) != 0) {
					GameStage.playerStats[4] = approach(GameStage.playerStats[4], 0, 4);

					if (GameStage.playerStats[4] > 0) {
						dx = 3072;
					}
					else {
						dx = 2048;
					}
				}
				else {
					GameStage.playerStats[4] = approach(GameStage.playerStats[4], 100, 2);

					dx = 2048;
				}

				GameStage.playerStats[2] = approach(GameStage.playerStats[2], (dx * 100) / 3072, 6);

				if ((MainCanvas.heldKeys & 1) != 0) {
					dy = -2048;
				}
				else if ((MainCanvas.heldKeys & 8) != 0) {
					dy = 2048;
				}
				else {
					dy = 0;
				}

				// Vertical movement stays within 5 to 50 px above the screen bottom.
				int ty = y + dy;
				if (ty < ((MainCanvas.screenHeight - 50) << 8) || ty > ((MainCanvas.screenHeight - 5) << 8)) {
					dy = 0;
				}
				break;
			// Shows the result at tick 10; after that a win requests state 5 with row 3, and a
			// loss resets the stage.
			case 5:
				animator.advance();

				if (GameStage.elapsedTicks == 10) {
					if (GameStage.playerStats[5] == 1) {
						MainCanvas.showText(MainCanvas.getString(23), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
					}
					else {
						MainCanvas.loseLife();
						MainCanvas.showText(MainCanvas.getString(24), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
					}
				}
				else if (GameStage.elapsedTicks > 10) {
					if (GameStage.playerStats[5] == 1) {
						MainCanvas.pendingState = 5;
						MainCanvas.dialogRow = 3;
						MainCanvas.bannerHeight = 0;
					}
					else {
						GameStage.playerStats[5] = 0;

						MainCanvas.gameScreen.pendingReset = true;
					}
				}
				break;
		}
	}

    /**
     * Rival entry: counter, set before -1, picks the animation, and a random frame desynchronises
     * runners.
     */
    void enterRival() {
    	switch (action) {
    		case -1:
    			animator.setAnimation(counter);
    			animator.setCurrentFrame(MainCanvas.randomInt(0, 5));

    			setAction(1);

    			phase = 1;
    			counter = 0;
    			break;
    		case 1:
				startX = 2048;
    			dx = 2048;
    			break;
    	}
    }

    /**
     * startX holds a target speed, not a position: each random pick of 7 to 11 px per frame is
     * held for 10 to 30 frames.
     */
    void updateRival() {
    	switch (action) {
    		case 1:
    			animator.advance();

    			if (dx == startX) {
    				if (counter <= 0) {
    					startX = MainCanvas.randomInt(1792, 2816);
    					counter = MainCanvas.randomInt(10, 30);
    				}
    				else {
    					counter--;
    				}
    			}
    			else {
    				dx = approach(dx, startX, 256);
    			}

    			// Kept between 100 px behind and 50 px ahead of the player.
    			x = clamp(x, (MainCanvas.gameScreen.player.x - (100 << 8)), (MainCanvas.gameScreen.player.x + (50 << 8)));
    			break;
    	}
	}

    /**
     * Thrower entry: starts at the screen's right edge with 6 px per frame and links a hidden type
     * 23 projectile after itself as its child.
     */
    void enterRace() {
		switch (action) {
			case -1:
				x = MainCanvas.screenWidth << 8;
				offset = 0;

				dx = 1536;

				child = new Actor(23);
				linkAfter(child);

				child.parent = this;
				moveChildToParent();

				child.flags |= 0x0002 | 0x0008;
				child.setAction(-1);

				setAction(1);
				break;
			case 0:
				MainCanvas.gameScreen.setCameraTarget(child, false);

				child.setAction(0);

				if (GameStage.playerStats[0] == 3) {
					MainCanvas.showText(MainCanvas.getString(106), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}
				break;
			case 1:
				GameStage.elapsedTicks = 0;
				break;
			case 3:
				animator.setAnimation(2);

				child.setAction(1);
				child = null;
				break;
			case 6:
				Actor target = GameStage.findObjectByType(33);
				MainCanvas.gameScreen.setCameraTarget(target, false);

				target.setAction(2);

				GameStage.elapsedTicks = 0;
				break;
			case 9:
				if (GameStage.playerStats[0] == 3) {
					MainCanvas.showText(MainCanvas.getString(105), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}
				break;
		}
    }

    /**
     * Run-up (1), release window (9), slide after release (2), aiming (0), throw (3), foul (6).
     */
    void updateRace() {
		switch (action) {
			case 0:
				if (MainCanvas.keyState == 16) {
					setAction(3);
				}
				break;
			case 1:
				if (GameStage.playerStats[0] == 3) {
					switch (GameStage.elapsedTicks) {
						case 1:
							MainCanvas.showText(MainCanvas.getString(98) + MainCanvas.formatScore(12000) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
						case 2:
							MainCanvas.showText(MainCanvas.getString(99) + MainCanvas.formatScore(16000) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
						case 10:
							MainCanvas.showText(MainCanvas.getString(104), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
					}
				}

				if (GameStage.elapsedTicks == 11) {
					parent = new Actor(29);
					parent.parent = this;

					linkAfter(parent);

					parent.setAction(-1);
					parent.setAction(1);
				}

				// 486400 is 1900 px: beyond it the run-up ends and the release window opens until
				// 588800 (2300 px).
				if (x >= 486400) {
					setAction(9);
				}
				else {
					GameStage.playerStats[2] = (100 * dx) / 3072;

					Actor line = GameStage.findObjectByType(27);

					if (parent != null) {
						if (parent.action == 7) {
							dx += 128;

							parent.setAction(1);
						}
						else if (parent.action == 6) {
							parent.setAction(1);
						}

						// A hit on the meter (7) adds 128 to speed, kept between 1536 and 3072;
						// the meter goes away when the type 27 line comes on screen.
						dx = clamp(dx, 1536, 3072);

						if (line.isOnScreen()) {
							parent.setAction(5);
							parent = null;
						}
					}
				}

				animator.advance();
				break;
			// Slides 200 slower per frame; stopping past 2300 px is a foul, otherwise aiming
			// starts.
			case 2:
				dx -= 200;

				if (dx < (128 << 2)) {
					dx = 0;

					if (x > 588800) {
						setAction(6);
					}
					else {
						setAction(0);
					}
				}
				break;
			case 3:
				if (animator.currentFrame < (animator.frameTotal - 1)) {
					animator.advance();
				}
				break;
			case 6:
				animator.advance();

				if (GameStage.elapsedTicks == 20) {
					MainCanvas.showText(MainCanvas.getString(111), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}
				else if (GameStage.elapsedTicks > 20) {
					child.setAction(5);
				}
				break;
			case 9:
				// Pressing in the window shows the projectile, keeps the run-up speed for launch,
				// and sets action 2 directly without an entry routine.
				if (x < 588800) {
					animator.advance();

					if (MainCanvas.keyState == 16) {
						animator.setAnimation(1);
						child.animator.setCurrentFrame(2);

						moveChildToParent();
						child.flags &= ~0x0008;

						action = 2;
						speed = dx;
					}
				}
				else {
					setAction(6);
				}
				break;
		}
    }

    /**
     * Projectile entry: -1 makes a type 24 shadow; 1 launches from the thrower's run-up speed and
     * the aim.
     */
    void enterLift() {
    	Actor spawned;

    	switch (action) {
    		case -1:
    			animator.setCurrentFrame(4);

    			spawned = new Actor(24);

				// The shadow goes in just ahead of the last type 31 actor found by walking
				// backward from the head.
				for (Actor rover = GameStage.objectHead.prev; rover != GameStage.objectHead; rover = rover.prev) {
					if (rover.type == 31) {
						rover.linkAfter(spawned);

						break;
					}
				}

    			spawned.parent = this;
    			spawned.setAction(-1);

    			break;
			case 0:
				GameStage.elapsedTicks = 0;
				break;
    		case 1:
    			counter = 0;

    			spawned = new Actor(26);
    			linkBefore(spawned);

    			spawned.parent = this;
    			spawned.spawnParticles(4, 2, 4);

    			startX = x;
    			startY = y;

    			// Turns the run-up speed into launch power. Example: 2048 >> 8 = 8, times 100
    			// gives 800.
    			speed = (parent.speed >> 8) * 100;

    			// Aim 0..90 maps to 23..68 degrees. Example: 60 gives 53.
    			angle = (angle >> 1) + 23;
    			angle = clamp(angle, 23, 68);

    			int inv = (45 - Math.abs(angle - 45));

    			// inv favours launches near 45 degrees. Example: speed 800 and angle 53 give inv
    			// 37, dx = 800 * 37 * 37 >> 8 = 4278 and dy = -(800 * 53 * 37 >> 8) = -6128.
    			dx = ((speed * (90 - angle)) * inv) >> 8;
    			dy = -(((speed * angle) * inv) >> 8);
    			break;
    		case 5:
    			GameStage.elapsedTicks = 0;
    			break;
    	}
    }

	// flight angle in steps of 10 degrees, derived from the velocity slope
	private int computeAngle() {
		// With dx at 0 the ratio is the top threshold, so the loop returns 90.
		int ratio = thresholds[thresholds.length - 1];
		if (dx != 0) {
			ratio = Math.abs(dy) * 100 / dx;
		}

		int result = 0;
		// The highest threshold not above the ratio wins. Example: dx 1000 and dy -600 give ratio
		// 60, index 3, result 40. A negative dx leaves result 0.
		for (int i = thresholds.length - 1; i >= 0; i--) {
			if (ratio >= thresholds[i]) {
				result = (i + 1) * 10;
				break;
			}
		}

		// Falling (dy > 0) gives a negative angle.
		if (dy > 0) {
			result *= -1;
		}

		return result;
	}

    /**
     * Projectile update: 0 aims, 1 flies, 2 slides, 5 runs the result sequence.
     */
    void updateScore() {
    	switch (action) {
    		case 0:
    			if (GameStage.elapsedTicks < 54) {
    				counter++;

    				if (counter > 18) {
    					counter = 1;
    				}

    				// counter cycles 1..18 and folds into 1..9..1. Example: 12 gives 6, so the aim
    				// is 60; after 54 ticks a random 0 or 10 is used and the throw starts.
    				angle = counter > 9 ? 9 - (counter - 9) : counter;
    				GameStage.playerStats[1] = angle;
    				angle *= 10;
    			}
    			else {
    				angle = MainCanvas.randomInt(0, 1);
    				GameStage.playerStats[1] = angle;
    				angle *= 10;

					parent.setAction(3);
				}
    			break;
            case 1:
            	dy += 170;
            	counter += 2;

            	// Maps the flight angle to a frame. Example: 40 gives (180 - 130) / 20 = 2.
            	int frame = (180 - (computeAngle() + 90)) / 20;
            	if (frame >= 0 && frame < animator.frameTotal) {
            		animator.setCurrentFrame(frame);
            	}

                // Distance score is 5 points per pixel past 2300 px. Example: 240 px gives 1200;
                // the best is kept in playerStats[5].
                offset = ((x + (animator.getMaxX() << 8)) - 588800);
                offset = ((offset * 100) * 5) / 25600;

                if (offset < 0) {
                	offset = 0;
                }
                if (offset > GameStage.playerStats[5]) {
                    GameStage.playerStats[5] = offset;
                }

                if (y + dy > (MainCanvas.gameScreen.getMapHeight() - 30 - animator.getMaxY()) << 8) {
                	dy = 0;

                	setAction(2);

                	if (animator.currentFrame >= 2 && animator.frameSequence <= 5) {
    					animator.setCurrentFrame(4);
                	}
                	else {
                    	dx = 0;
                	}

                	y = (MainCanvas.gameScreen.getMapHeight() - 30 - animator.getMaxY()) << 8;
                	parent = null;
                }
            	break;
            // Slides 1280 slower per frame, hopping ±700 until stopped.
            case 2:
            	dx -= 1280;

            	if (dx <= 0) {
            		dx = 0;
            		dy = 0;
            		setAction(5);
            	}
            	else {
                	if (dy > 0) {
                		dy = -700;
                	}
                	else {
                		dy = 700;
                	}
            	}
            	break;
            case 5:
            	// Ticks 1 to 5: show the distance, use a try and reset while tries remain, qualify
            	// at 12000 or lose a life, give a life at 16000, then advance with row 2 or reset
            	// stats.
            	switch (GameStage.elapsedTicks) {
            		case 1:
                        MainCanvas.showText(MainCanvas.getString(107) + MainCanvas.formatScore(offset) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
            			break;
            		case 2:
        				GameStage.playerStats[0]--;
        				if (GameStage.playerStats[0] > 0) {
        					MainCanvas.gameScreen.pendingReset = true;
        				}
            			break;
            		case 3:
            			if (GameStage.playerStats[5] >= 12000) {
                            MainCanvas.showText(MainCanvas.getString(108) + MainCanvas.formatScore(GameStage.playerStats[5]) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
            			}
            			else {
            				MainCanvas.loseLife();
            				MainCanvas.showText(MainCanvas.getString(110), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
            			}
            			break;
            		case 4:
            			if (GameStage.playerStats[5] >= 16000) {
            				MainCanvas.addLife();
            				MainCanvas.showText(MainCanvas.getString(109), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
            			}
            			break;
            		case 5:
            			if (GameStage.playerStats[5] >= 12000) {
            				MainCanvas.dialogRow = 2;

            				MainCanvas.pendingState = 5;
            				MainCanvas.bannerHeight = 0;
            			}
            			else {
            				GameStage.playerStats[0] = 3;
                			GameStage.playerStats[5] = 0;

                			MainCanvas.gameScreen.pendingReset = true;
            			}
            			break;
            	}
            	break;
    	}
    }

	void attachToStage() {
    	if (animator == null) {
    		return;
    	}

    	animator.setAnimation(0);

    	x = parent.x;
    	y = ((MainCanvas.gameScreen.getMapHeight() - 30)) << 8;
	}

    /**
     * Uses the parent's frameSequence as its own frame and follows its x.
     */
    void followParent() {
    	if (animator == null) {
    		return;
    	}

		if (parent != null && parent.animator != null)
		{
	    	animator.setAnimation(0);

	    	// Mirrors the parent's frameSequence as the frame when it is in range.
	    	if ((parent.animator.frameSequence >= 0) && (parent.animator.frameSequence < animator.frameTotal)) {
		    	animator.setCurrentFrame(parent.animator.frameSequence);
	    	}

	    	x = parent.x;
		}
    }

    /**
     * Both -1 and 5 remove every type 25 streak; 5 also removes the spawner.
     */
    void clearParticles() {
    	Actor particle;

    	switch (action) {
    		case -1:
    	    	while ((particle = GameStage.findObjectByType(25)) != null) {
    	    		particle.unlink();
    	    	}
    			break;
    		case 5:
    	    	while ((particle = GameStage.findObjectByType(25)) != null) {
    	    		particle.unlink();
    	    	}

    	    	unlink();
    			break;
    	}
    }

    /**
     * bounds keeps min life, max life and count; each new type 25 streak goes in just ahead of
     * this spawner's parent and runs -1. With no parent none are linked.
     */
    void spawnParticles(int pCounter, int pMin, int pMax) {
    	Actor particle;

    	bounds = new int[3];

    	bounds[0] = pMin;
    	bounds[1] = pMax;
    	bounds[2] = pCounter;

    	for (int i = 0; i < bounds[2]; i++) {
    		particle = new Actor(25);
    		particle.bounds = new int[4];

    		if (parent != null) {
    			parent.linkAfter(particle);

    			particle.parent = this;
    			particle.setAction(-1);
    		}
    	}
    }

    /**
     * Life is random between the spawner's limits; the segment starts as one random point inside
     * the tracked actor's box.
     */
    void initBounds() {
    	if (parent == null || parent.parent == null || parent.parent.animator == null) {
    		return;
    	}

    	counter = MainCanvas.randomInt(parent.bounds[0], parent.bounds[1]);

    	bounds[0] = bounds[1] = MainCanvas.randomInt(parent.parent.x + (parent.parent.animator.getX() << 8), parent.parent.x + (parent.parent.animator.getMaxX() << 8));
    	bounds[2] = bounds[3] = MainCanvas.randomInt(parent.parent.y + (parent.parent.animator.getY() << 8), parent.parent.y + (parent.parent.animator.getMaxY() << 8));
    }

    /**
     * Moves only the start point by the tracked actor's velocity each frame, so the segment
     * stretches into a streak; when life runs out it starts again.
     */
    void updateBounds() {
    	if (parent == null || parent.parent == null) {
    		unlink();
    		return;
    	}

    	counter--;
    	if (counter <= 0) {
    		setAction(-1);
    		return;
    	}

    	bounds[0] += parent.parent.dx;
    	bounds[2] += parent.parent.dy;
    }

    void noopAction() {
    }

    /**
     * Ends the race (action 5) once a type 52 player passes this actor.
     */
    void checkLeader() {
    	if (GameStage.player.type == 52) {
    		if (GameStage.player.x > x && GameStage.player.action != 5) {
    			GameStage.player.setAction(5);
    		}
    	}
    }

    /**
     * Meter entry: sits 15 px above the map bottom and links a type 30 marker just after itself,
     * moving 3 px per frame.
     */
    void enterMeter() {
    	switch (action) {
    		case -1:
    			y = ((MainCanvas.gameScreen.getMapHeight() - 15) << 8);

    			flags |= 0x0002;

    			Actor other = new Actor(30);

    			linkBefore(other);
    			parent = other;

    			parent.setAction(-1);
    			parent.y = y;
    			parent.speed = 768;

    			animator.setAnimation(0);

    			setAction(1);
    			break;
    		case 5:
    			parent.setAction(5);
    			unlink();
    			break;
    	}
    }

    /**
     * The hit window is where the marker and meter widths overlap around the centre: a press there
     * sets 7 on both, a press outside sets 6, and passing 40 px right restarts the marker.
     */
    void updateMeter() {
    	switch (action) {
    		case 1:
    			animator.setAnimation(0);

    			if (parent.offset + ((parent.animator.regionW >> 1) << 8) > -((animator.regionW >> 1) << 8) && parent.offset - ((parent.animator.regionW >> 1) << 8) < ((animator.regionW >> 1) << 8)) {
    				animator.setAnimation(1);

    				if (MainCanvas.keyState == 16 && parent.action == 1) {
    					parent.setAction(7);
    					setAction(7);
    				}

    				break;
    			}

    			if (parent.offset > 10240) {
    				parent.setAction(-1);
    	    		setAction(6);
    	    		break;
    			}

				if (MainCanvas.keyState == 16 && parent.action == 1) {
					parent.setAction(6);
					setAction(6);
				}
    			break;
    	}

    	// Moves the marker each frame even when the switch ends early.
    	parent.offset += parent.speed;

    	// + binds tighter than <<, so the whole world x of the screen centre is converted to fixed
    	// point.
    	x = MainCanvas.gameScreen.cameraX - MainCanvas.gameScreen.marginX + (MainCanvas.screenWidth >> 1) << 8;
    	parent.x = x + parent.offset;
    }

    /**
     * Marker entry: -1 starts 40 px left of centre (20 << 9 is 40 << 8); 7 adds 150 to its speed.
     */
    void enterMarker() {
    	switch (action) {
    		case -1:
    			offset = -((20 << 9));
    			animator.setAnimation(0);

    			setAction(1);
    			break;
    		case 5:
    			unlink();
    			break;
    		case 6:
    			animator.setAnimation(1);
    			break;
    		case 7:
    			speed += 150;
    			animator.setAnimation(2);
    			break;
    	}
    }

    void noopWait() {
    }

    void noopHold() {
    }

    /**
     * Only at or left of the camera's left edge does it step by startX and add startY to its
     * displayed value.
     */
    void driftRight() {
    	if (x > (MainCanvas.gameScreen.cameraX << 8)) {
    		return;
    	}

    	x += startX;
    	offset += startY;
    }

	/**
	 * Draws offset right to left, one digit per frame of the animator. Example: 305 draws 5, 0 and
	 * 3 leftward; 0 or less draws nothing.
	 */
	void drawCounter(Graphics g) {
		int x = (((this.x >> 8) - MainCanvas.gameScreen.cameraX) + MainCanvas.gameScreen.marginX);
		int y = (((this.y >> 8) - MainCanvas.gameScreen.cameraY) + MainCanvas.gameScreen.barHeight);

		int value = offset;
		if (value <= 0)  {
			return;
		}

		animator.setFrame(value % 10);
		animator.drawPart(g, x, y);
		x -= animator.width;

		while ((value /= 10) != 0) {
			animator.setFrame(value % 10);
			animator.drawPart(g, x, y);
			x -= animator.width;
		}
	}

	/**
	 * Jumper entry: counter is cleared for every action before the switch. 4 takes off with half
	 * the vertical speed of a throw.
	 */
	void enterJumper() {
		Actor other;

		counter = 0;

		switch (action) {
			case -1:
				x = MainCanvas.screenWidth << 8;

				dx = 1536;

				setAction(1);
				break;
			case 0:
				speed = dx;

				dx = 0;
				counter = 0;
				GameStage.elapsedTicks = 0;

				animator.setAnimation(1);

				if (GameStage.playerStats[0] == 3) {
					MainCanvas.showText(MainCanvas.getString(106), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}
				break;
			case 1:
				animator.setAnimation(0);
				break;
			case 4:
				animator.setAnimation(2);

				other = new Actor(26);
				linkAfter(other);

				other.parent = this;
				other.spawnParticles(5, 2, 4);

				counter = 0;
				startX = x;
				startY = y;

				// Example: run-up 2048 with aim 60 gives dx 4278 and dy -3064 after the halving.
				speed = (speed >> 8) * 100;

				angle = (angle >> 1) + 23;
				angle = clamp(angle, 23, 68);

				int inv = (45 - Math.abs(angle - 45));

				dx = ((speed * (90 - angle)) * inv) >> 8;
				dy = -(((speed * angle) * inv) >> 8);
				dy >>= 1;
				break;
			case 5:
				animator.setAnimation(3);

				// A scoring landing moves the type 33 mark; off screen it first goes one screen
				// left of the jumper.
				if (offset > 0) {
					other = GameStage.findObjectByType(33);

					other.setAction(1);

					if (!other.isOnScreen()) {
						other.x = x - ((MainCanvas.screenWidth - other.animator.regionW) << 8);
					}
				}
				break;
			case 6:
				animator.setAnimation(3);
				other = GameStage.findObjectByType(33);

				MainCanvas.gameScreen.setCameraTarget(other, false);

				other.setAction(2);

				GameStage.elapsedTicks = 0;
				break;
			case 9:
				if (GameStage.playerStats[0] == 3) {
					MainCanvas.showText(MainCanvas.getString(105), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}
				break;
		}
	}

	/**
	 * States 1 run-up, 9 take-off window, 0 aim, 4 flight, 5 result, 6 foul.
	 */
	void updateJumper() {
		switch (action) {
			case 0:
				if (GameStage.elapsedTicks < 54) {
					counter++;

					if (counter > 18) {
						counter = 1;
					}

					angle = counter > 9 ? 9 - (counter - 9) : counter;
					GameStage.playerStats[1] = angle;
					angle *= 10;
				}
				else {
					angle = MainCanvas.randomInt(0, 1);
					GameStage.playerStats[1] = angle;
					angle *= 10;

					setAction(4);
				}

				if (MainCanvas.keyState == 16) {
					setAction(4);
				}
				break;
			case 1:
				if (GameStage.playerStats[0] == 3) {
					switch (GameStage.elapsedTicks) {
						case 1:
							MainCanvas.showText(MainCanvas.getString(98) + MainCanvas.formatScore(1200) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
						case 2:
							MainCanvas.showText(MainCanvas.getString(99) + MainCanvas.formatScore(1600) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
						case 10:
							MainCanvas.showText(MainCanvas.getString(104), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
					}
				}

				if (GameStage.elapsedTicks == 11) {
					parent = new Actor(29);
					parent.parent = this;

					linkAfter(parent);

					parent.setAction(-1);
					parent.setAction(1);
				}

				// Past 1900 px the window opens until 2000 px (512000); pressing there starts
				// aiming, and passing it is a foul.
				if (x > 486400) {
					setAction(9);
				}
				else {
					GameStage.playerStats[2] = (100 * dx) / 3072;

					Actor line = GameStage.findObjectByType(27);

					if (parent != null) {
						if (parent.action == 7) {
							dx += 128;

							parent.setAction(1);
						}
						else if (parent.action == 6) {
							parent.setAction(1);
						}

						dx = clamp(dx, 1536, 3072);

						if (line.isOnScreen()) {
							parent.setAction(5);
							parent = null;
						}
					}

					animator.advance();
				}
				break;
			case 4:
				dy += 170;

				if (dy < 0) {
					if (animator.currentFrame < (animator.frameTotal - 3)) {
						animator.advance();
					}
				}
				else {
					if (animator.currentFrame < (animator.frameTotal - 1)) {
						animator.advance();
					}
				}

				// Landing happens at the take-off height.
				if (y > startY) {
					y = startY;

					dy = dx = 0;

					setAction(5);
				}

                // Score is 1 point per pixel past 2000 px. Example: 150 px gives 150.
                offset = x - 512000;
                offset = (offset * 100) / 25600;

                if (offset < 0) {
                	offset = 0;
                }
                if (offset > GameStage.playerStats[5]) {
                    GameStage.playerStats[5] = offset;
                }
				break;
			case 5:
				// Results wait until the mark is back in action 0, holding elapsedTicks at 0 until
				// then. The limits are 1200 to qualify and 1600 for a life.
				Actor mark = GameStage.findObjectByType(33);
				if (mark.action == 0) {
					switch (GameStage.elapsedTicks) {
						case 1:
	                        MainCanvas.showText(MainCanvas.getString(107) + MainCanvas.formatScore(offset) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
						case 2:
	        				GameStage.playerStats[0]--;
	        				if (GameStage.playerStats[0] > 0) {
	        					MainCanvas.gameScreen.pendingReset = true;
	        				}
							break;
						case 3:
	            			if (GameStage.playerStats[5] >= 1200) {
	                            MainCanvas.showText(MainCanvas.getString(108) + MainCanvas.formatScore(GameStage.playerStats[5]) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
	            			}
	            			else {
	            				MainCanvas.loseLife();
	            				MainCanvas.showText(MainCanvas.getString(110), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
	            			}
							break;
						case 4:
	            			if (GameStage.playerStats[5] >= 1600) {
	            				MainCanvas.addLife();
	            				MainCanvas.showText(MainCanvas.getString(109), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
	            			}
							break;
						case 5:
	            			if (GameStage.playerStats[5] >= 1200) {
	            				MainCanvas.pendingState = 5;
	            				MainCanvas.dialogRow = 5;
	            				MainCanvas.bannerHeight = 0;
	            			}
	            			else {
	            				GameStage.playerStats[0] = 3;
	                			GameStage.playerStats[5] = 0;

	                			MainCanvas.gameScreen.pendingReset = true;
	            			}
							break;
					}
				}
				else {
					GameStage.elapsedTicks = 0;
				}

				if (animator.currentFrame < (animator.frameTotal - 1)) {
					animator.advance();
				}
				break;
			// A foul slows by 256 per frame, shows text at tick 20 and then goes to results.
			case 6:
				dx = approach(dx, 0, 256);

				if (GameStage.elapsedTicks == 20) {
					MainCanvas.showText(MainCanvas.getString(111), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}
				else if (GameStage.elapsedTicks > 20) {
					setAction(5);
				}

				if (animator.currentFrame < (animator.frameTotal - 1)) {
					animator.advance();
				}
				break;
			case 9:
				if (x < 512000) {
					animator.advance();

					if (MainCanvas.keyState == 16) {
						setAction(0);
					}
				}
				else {
					setAction(6);
				}
				break;
		}
	}

	/**
	 * Mark entry: 1 slides 4 px per frame, 2 shows for 30 frames, 6 holds for 20.
	 */
	void enterMark() {
		switch (action) {
			case -1:
				setAction(0);
				break;
			case 0:
				dx = dy = 0;
				animator.setAnimation(0);
				break;
			case 1:
				dx = 32 << 5;
				animator.setAnimation(6);
				break;
			case 2:
				counter = 30;
				animator.setAnimation(3);
				break;
			case 6:
				counter = 20;
				animator.setAnimation(0);
				break;
		}
	}

	/**
	 * Stops sliding at parent x plus the type 28 actor's max x.
	 */
	void updateMark() {
		switch (action) {
			case 1:
				if (x >= parent.x + (GameStage.findObjectByType(28).animator.getMaxX() << 8)) {
					setAction(0);
				}
				break;
			case 2:
				counter--;
				if (counter <= 0) {
					setAction(6);
				}
				break;
			case 6:
				counter--;
				if (counter <= 0) {
					setAction(0);
				}
				break;
		}

		animator.advance();
	}

	/**
	 * Spinner entry: -1 makes a hidden type 41 child; 0 turns taps into speed; 3 hands speed, aim
	 * and start point to the child and releases it.
	 */
	void enterTrail() {
		Actor other;

		switch (action) {
			case -1:
				other = new Actor(41);

				child = other;

				linkAfter(other);
				moveChildToParent();

				other.flags |= 0x0002 | 0x0008;
				other.setAction(-1);

				animator.setAnimation(0);

				setAction(1);
				break;
			case 0:
				dx = 0;

				// Example: 12 taps give 1440.
				speed = counter * 120;

				GameStage.elapsedTicks = 0;
				counter = 0;

				other = GameStage.findObjectByType(42);
				other.setAction(0);

				if (GameStage.playerStats[0] == 3) {
					MainCanvas.showText(MainCanvas.getString(106), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}
				break;
			case 1:
				counter = 0;

				animator.setAnimation(0);

				GameStage.elapsedTicks = 0;
				break;
			case 3:
				animator.setAnimation(1);

				MainCanvas.gameScreen.setCameraTarget(child, false);

				other = GameStage.findObjectByType(42);
				MainCanvas.gameScreen.player.startX = other.x;

				child.speed = speed;
				child.angle = angle;

				child.startX = child.x;
				child.startY = child.y;

				child.setAction(1);
				child = null;
				break;
			case 5:
				GameStage.elapsedTicks = 0;
				break;
			case 9:
				dx = dx << 1;
				GameStage.elapsedTicks = 0;
				break;
		}
	}

	/**
	 * 0 aims, 1 spins up from meter hits, 5 ends the child's flight at tick 10, 9 waits for a
	 * press after tick 20.
	 */
	void updateTrail() {
		switch (action) {
			case 0:
				if (animator.currentFrame < (animator.frameTotal - 1)) {
					animator.advance();
				}

				if (GameStage.elapsedTicks < 54) {
					counter++;

					if (counter > 18) {
						counter = 1;
					}

					angle = counter > 9 ? 9 - (counter - 9) : counter;
					GameStage.playerStats[1] = angle;
					angle *= 10;
				}
				else {
					angle = MainCanvas.randomInt(0, 1);
					GameStage.playerStats[1] = angle;
					angle *= 10;

					setAction(3);
				}

				if (MainCanvas.keyState == 16) {
					setAction(3);
				}
				break;
			case 1:
				if (GameStage.playerStats[0] == 3) {
					switch (GameStage.elapsedTicks) {
						case 1:
							MainCanvas.showText(MainCanvas.getString(98) + MainCanvas.formatScore(21000) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
						case 2:
							MainCanvas.showText(MainCanvas.getString(99) + MainCanvas.formatScore(25500) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
						case 10:
							MainCanvas.showText(MainCanvas.getString(104), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
							break;
					}
				}

				if (GameStage.elapsedTicks == 11) {
					parent = new Actor(29);
					parent.parent = this;

					linkAfter(parent);

					parent.setAction(-1);
					parent.setAction(1);
				}

				if (parent != null) {
					if (parent.action == 7) {
						counter++;

						parent.setAction(1);
					}
					else if (parent.action == 6) {
						parent.setAction(1);
					}
				}

				// Hits count up to 12, and the gauge shows them as a percent.
				counter = clamp(counter, 0, 12);

				GameStage.playerStats[2] = (100 * counter) / 12;

				// Changes animation only at frame 0: ani = (getFrameCount() - 2) * taps / 12.
				if (animator.currentFrame == 0) {
					int ani = ((animator.getFrameCount() - 2) * counter) / 12;

					animator.setAnimation(2 + ani);
					dx = 15 * ani;
				}

				if (animator.currentAnimation != 2) {
					animator.advance();
				}
				break;
			case 5:
				if (GameStage.elapsedTicks == 10) {
					child.setAction(5);
				}
				animator.advance();
				break;
			case 9:
				if (GameStage.elapsedTicks == 20) {
					if (GameStage.playerStats[0] == 3) {
						MainCanvas.showText(MainCanvas.getString(105), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
					}
				}
				else if (GameStage.elapsedTicks > 20) {
					if (MainCanvas.keyState == 16) {
						setAction(0);
					}
				}

				animator.advance();
				break;
		}
	}

	void enterLine() {
		Actor other;

		switch (action) {
			case -1:
				other = new Actor(33);
				child = other;

				linkAfter(other);
				moveChildToParent();

				other.startX = other.x;
				other.startY = other.y;
				other.setAction(-1);

				setAction(1);
				break;
		}
	}

	/**
	 * When the player passes the line, frame 0 sends the player to 9 and removes its meter; frame
	 * 1 is a foul.
	 */
	void updateLine() {
		switch (action) {
		    case 1:
		    	if (GameStage.player.x > (x + (animator.getMaxX() << 8))) {
		    		if (animator.currentFrame == 0) {
		    			GameStage.player.setAction(9);
		    			GameStage.player.parent.setAction(5);
		    		}
		    		else if (animator.currentFrame == 1) {
		    			GameStage.player.setAction(5);

		    			child.setAction(2);
		    			setAction(0);
		    		}

		    		animator.advanceBackward();
		    	}
		    	break;
		}
	}

	/**
	 * Rush entry: -1 keeps the type 42 line as parent; 1 appears at its start point and launches
	 * with the shared angle formula.
	 */
	void enterRush() {
		Actor other;

		switch (action) {
			case -1:
				parent = GameStage.findObjectByType(42);

				animator.setAnimation(0);
				break;
			case 1:
				flags &= ~0x0008;

				animator.setAnimation(1);
				counter = 0;

				other = new Actor(26);
				linkBefore(other);

				other.parent = this;
				other.spawnParticles(4, 2, 4);

				x = startX;
				y = startY;

				angle = (angle >> 1) + 23;
				angle = clamp(angle, 23, 68);

				int inv = (45 - Math.abs(angle - 45));

				dx = ((speed * (90 - angle)) * inv) >> 8;
				dy = -(((speed * angle) * inv) >> 8);
				break;
			case 5:
				GameStage.elapsedTicks = 0;
				break;
		}
	}

	/**
	 * Bounce physics: gravity 170 per frame; each ground hit reverses dy at a quarter and halves
	 * dx, and the particles are cleared.
	 */
	void updateRush() {
		switch (action) {
			case 1:
				dy += 170;

				// The first ground contact keeps the best distance; bouncing ends at |dy| of 170
				// or less and motion at dx of 2 or less.
				if (y + dy > (MainCanvas.gameScreen.getMapHeight() - 30 - animator.getMaxY()) << 8) {
					if (counter == 0) {
						counter = 1;

	                    if (offset > GameStage.playerStats[5]) {
	                        GameStage.playerStats[5] = offset;
	                    }
					}

					dy = -dy;
					dy >>= 2;

					dx -= (dx >> 1);

					Actor spawner = GameStage.findObjectByType(26);
					if (spawner != null) {
						spawner.setAction(5);
					}

					if (Math.abs(dy) <= 170) {
						dy = 0;
						animator.setAnimation(0);
					}

					if (dx <= 2) {
						setAction(5);
					}

		        	y = (MainCanvas.gameScreen.getMapHeight() - 30 - animator.getMaxY()) << 8;
				}
				else {
					// Distance is measured only before the first contact, at 5 points per pixel.
					// The limits are 21000 and 25500, and the advance uses row 4.
					if (counter == 0) {
		                offset = (x - startX);
		                offset = ((offset * 100) * 5) / 25600;

		                if (offset < 0) {
		                	offset = 0;
		                }
		            }
				}
				break;
			case 5:
				switch (GameStage.elapsedTicks) {
					case 1:
		                MainCanvas.showText(MainCanvas.getString(107) + MainCanvas.formatScore(offset) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
						break;
					case 2:
						GameStage.playerStats[0]--;
						if (GameStage.playerStats[0] > 0) {
							MainCanvas.gameScreen.pendingReset = true;
						}
						break;
					case 3:
						if (GameStage.playerStats[5] >= 21000) {
							MainCanvas.showText(MainCanvas.getString(108) + MainCanvas.formatScore(GameStage.playerStats[5]) + MainCanvas.getString(112), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
						}
						else {
							MainCanvas.loseLife();
							MainCanvas.showText(MainCanvas.getString(110), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
						}
						break;
					case 4:
						if (GameStage.playerStats[5] >= 25500) {
							MainCanvas.addLife();
							MainCanvas.showText(MainCanvas.getString(109), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
						}
						break;
					case 5:
						if (GameStage.playerStats[5] >= 21000) {
	        				MainCanvas.pendingState = 5;
	        				MainCanvas.dialogRow = 4;
	        				MainCanvas.bannerHeight = 0;
	        			}
	        			else {
	        				GameStage.playerStats[0] = 3;
	            			GameStage.playerStats[5] = 0;

	            			MainCanvas.gameScreen.pendingReset = true;
	        			}
						break;
				}
				break;
		}

		animator.advance();
	}

	/**
	 * Entering 0 counts a pass, except while x is still the start position.
	 */
	void enterRocket() {
		switch (action) {
			case -1:
				flags |= 0x0002;
				break;
			case 0:
				if (x != startX) {
					GameStage.playerStats[5]++;
				}
				break;
		}
	}

	/**
	 * Armed (-1) until the player passes, then once off screen it jumps ahead by offset and
	 * re-arms.
	 */
	void updateRocket() {
		switch (action) {
			case -1:
				if (GameStage.player.x > x) {
					setAction(0);
				}
				break;
			case 0:
				if (!isOnScreen()) {
					x += offset;
					setAction(-1);
				}
				break;
		}
	}

	/**
	 * Final-run entry: -1 sets 8 px per frame; 1 decides the outcome from the parent; 2 waits 30
	 * frames; 5 shows the result text.
	 */
	void enterFinal() {
		Actor link;

		switch (action) {
			case -1:
				dx = 2048;

				flags |= 0x0002;

				phase = 1;
				break;
			case 0:
				if ((flags & 0x0080) == 0) {
					break;
				}

				// For the player (0x0080), hides and freezes every actor up the parent chain,
				// starting at the parent's parent.
				link = this.parent;
				while (true) {
					link = link.parent;

					if (link == null) {
						break;
					}

					link.flags |= 0x0008 | 0x0004;
				}
				break;
			case 1:
				dy = 0;
				// The camera lets the player run off; the player stays the stage's player.
				GameStage.camera.setTarget(null, true);

				// health marks a win when the parent has no parent and is behind this actor.
				if (this.parent.parent == null && this.parent.x < x) {
					health = 1;
				}
				else {
					health = 0;
				}
				break;
			case 2:
				dx = 0;

				counter = 30;
				break;
			case 5:
				if (health == 1) {
					MainCanvas.showText(MainCanvas.getString(114), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}
				else {
					MainCanvas.showText(MainCanvas.getString(115), MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20, true);
				}
				break;
		}
	}

	/**
	 * Player speed is 8 px per frame, 4 while hurt or out of health, and boost adds 8 while
	 * playerStats[4] lasts.
	 */
	void updateFinal() {
		int maxSpeedX;

		switch (action) {
			case 0:
				if (timer == 0 && GameStage.playerStats[3] != 0) {
					maxSpeedX = 2048;
				}
				else {
					maxSpeedX = 1024;
				}

				// Boost drains 1 per frame and refills 1 every other frame of GameStage.frame.
				if ((MainCanvas.heldKeys & 4) != 0 && GameStage.playerStats[4] > 0) {
					GameStage.playerStats[4]--;
					maxSpeedX += 2048;
				}
				else if (GameStage.playerStats[4] < 100 && (GameStage.frame & 1) == 0) {
					GameStage.playerStats[4]++;
				}

				dx = approach(dx, maxSpeedX, 4 << 5);

				if ((MainCanvas.heldKeys & 1) != 0) {
					dy = -512;
				}
				else if ((MainCanvas.heldKeys & 8) != 0) {
					dy = 512;
				}
				else {
					dy = 0;
				}

				// Vertical movement stays between 80 px above the bottom and the bottom.
				int ty = (y + dy) >> 8;
				if (ty < (MainCanvas.screenHeight - 80) || ty > MainCanvas.screenHeight) {
					dy = 0;
				}
				break;
			case 1:
				if (!isOnScreen()) {
					setAction(2);
				}
				break;
			case 2:
				counter--;
				if (counter == 0) {
					setAction(5);
				}
				break;
			case 5:
				if (MainCanvas.textVisible) {
					return;
				}

				if (health == 1) {
					MainCanvas.pendingState = 5;
					MainCanvas.dialogRow = 7;
					MainCanvas.bannerHeight = 0;
				}
				else {
					MainCanvas.loseLife();

					MainCanvas.gameScreen.pendingReset = true;
				}
				break;
		}
	}

    /**
     * Chaser: when the player is ahead and this actor is off screen, it hides and brings in its
     * parent one screen ahead, and the parent becomes the player's parent.
     */
    void updatePursue()
    {
    	switch (action)
    	{
    		case -1:
    			if (parent != null) {
			    	if (GameStage.player.x > x && !isOnScreen()) {
	    				this.flags |= 0x0008 | 0x0004;

						parent.flags &= ~(0x0008 | 0x0004);

						parent.x = GameStage.player.x + (MainCanvas.screenWidth << 8);

						GameStage.player.parent = parent;
			    	}
    			}

		    	// Speeds up toward 14 px per frame when behind the player, otherwise eases to 7.
		    	// Without a parent it never falls more than a screen behind.
		    	if (GameStage.player.x > x) {
		    		if (parent == null && x < (GameStage.player.x - (MainCanvas.screenWidth << 8))) {
		    			x = GameStage.player.x - (MainCanvas.screenWidth << 8);
		    		}

		    		dx = approach(dx, 3584, 128);
		    	}
		    	else {
		    		dx = approach(dx, 1792, 64);
		    	}

		    	break;
    	}
    }

    /**
     * The player (0x0080) runs the final control; others chase.
     */
    void updateFinalRun() {
    	animator.advance();

    	if ((flags & 0x0080) != 0) {
    		updateFinal();
    	}
    	else {
    		updatePursue();
    	}
    }

    /**
     * Pickup on the run: -1 drifts at 1 px per frame; 2 applies health refill, stamina refill or
     * 40 frames of protection by animation, then flies off with animation + 3.
     */
    void enterKnock() {
    	switch (action) {
    		case -1:
    			phase = 1;
    			flags |= 0x0002;
    			dx = 32 << 3;
    			break;
    		case 2:
    			switch (animator.currentAnimation) {
    				case 0:
    					GameStage.playerStats[3] = 100;
    					break;
    				case 1:
    					GameStage.playerStats[4] = 100;
    					break;
    				case 2:
    					GameStage.player.timer = 40;
    					break;
    			}

    			animator.setAnimation(animator.currentAnimation + 3);

    			dx = -1792;
    			dy = -(14 << 9);
    			break;
    	}
    }

    /**
     * Removed when scrolled past the left edge, or after a hit once above the camera top.
     */
    void updateEdge() {
    	animator.advance();

    	switch (action) {
    		case -1:
	    		if (overlapsActor(GameStage.player)) {
	    			setAction(2);

	    			break;
	    		}

	    		if (x <= (MainCanvas.gameScreen.cameraX << 8)) {
	    			unlink();
	    			break;
	    		}
    			break;
    		case 2:
	    		if (y <= (MainCanvas.gameScreen.cameraY << 8)) {
	    			unlink();
	    			break;
	    		}
    			break;
    	}
    }

    /**
     * RC4 key schedule.
     */
    private void rc4Key(byte pKeyBytes[]) {
    	for (int i = 0; i < 256; i++) {
    		rc4Box[i] = (byte)i;
    	}

		int keyIndex = 0;
		int stateIndex = 0;
		for (int i = 0; i < 256; i++) {
			// Java bytes are signed, but the & 0xff makes the sum the same as unsigned addition
			// modulo 256.
			stateIndex = (stateIndex + rc4Box[i] + pKeyBytes[keyIndex]) & 0xff;

			byte temp = rc4Box[i];
			rc4Box[i] = rc4Box[stateIndex];
			rc4Box[stateIndex] = temp;

			keyIndex = (keyIndex + 1) % pKeyBytes.length;
		}

		rc4I = 0;
		rc4J = 0;
	}

    /**
     * Multiply-and-XOR hash over the platform-encoded bytes, last to first. Example: "a" gives 147
     * * 147 = 21609, then 21609 ^ 97 = 21512.
     */
    private static final int hashString(String pText) {
		int v = 147;

		try {
			byte[] b = pText.getBytes();
			int l = b.length;
			while (l > 0) {
				l--;
				v = v * 147 ^ b[l];
			}

			return v;
		}
		catch (Exception e) {
			return v;
		}
	}

	/**
	 * Returns 0 until the splash has finished and unlockLevel is at least 1.
	 */
	public static long currentTime() {
		if (unlockLevel >= 1) {
			return System.currentTimeMillis();
		}

		return 0L;
	}

	/**
	 * Returns null until unlockLevel is at least 1.
	 */
	public static InputStream openResource(Class pClass, String pFilename) {
		if (unlockLevel >= 1) {
			if (pClass != null) {
				return pClass.getResourceAsStream(pFilename);
			}

			if (!pFilename.startsWith("/")) {
				pFilename = "/" + pFilename;
			}

			// Names are made absolute first, because a relative name would resolve against
			// String's package.
			return "".getClass().getResourceAsStream(pFilename);
		}

		return null;
	}

	/**
	 * Subtracts 1 from each char and XORs it with its index. Example: "AB" gives '@' and '@'.
	 */
	private String unscramble(String p) {
		char[] c = new char[p.length()];
		p.getChars(0, p.length(), c, 0);
		char lastChar = 0;
		for (int i = 0; i < c.length; i++) {
			c[i] = (char)((c[i] - 1) ^ lastChar++);
		}

		return new String(c);
	}

	/**
	 * Continues the RC4 stream from the stored indices, so repeated calls act like one long
	 * stream.
	 */
	private void rc4Crypt(byte pKeyBytes[], int pOffset, byte pOutput[], int pOutputOffset, int pOutputSize) {
		int stateIndex_1 = rc4I;
		int stateIndex_2 = rc4J;

		for (int i = 0; i < pOutputSize; i++) {
			stateIndex_1 = (stateIndex_1 + 1) & 0xff;
			stateIndex_2 = (stateIndex_2 + rc4Box[stateIndex_1]) & 0xff;

			byte temp = rc4Box[stateIndex_1];
			rc4Box[stateIndex_1] = rc4Box[stateIndex_2];
			rc4Box[stateIndex_2] = temp;

			pOutput[pOutputOffset + i] = (byte)(pKeyBytes[pOffset + i] ^ rc4Box[(rc4Box[stateIndex_1] + rc4Box[stateIndex_2]) & 0xff]);
		}

		rc4I = stateIndex_1;
		rc4J = stateIndex_2;
	}

	/**
	 * SHA-1 initial chaining values with empty length and buffer.
	 */
	private final void resetSha() {
		shaA = 1732584193;
		shaB = -271733879;
		shaC = -1732584194;
		shaD = 271733878;
		shaE = 0;
		shaCount = 0L;
		shaBufLen = 0;

		shaE = -1009589776;

		shaBuffer = new byte[64];
		shaWords = new int[80];
	}

	private static void putInt(byte pOutput[], int pOutputOffset, int pValue) {
		pOutput[pOutputOffset] = (byte)(pValue >>> 24);
		pOutput[pOutputOffset + 1] = (byte)(pValue >>> 16);
		pOutput[pOutputOffset + 2] = (byte)(pValue >>> 8);
		pOutput[pOutputOffset + 3] = (byte)pValue;
	}

    /**
     * SHA-1 compression of one 64-byte block from offset i.
     */
    private void sha1Block(byte[] y, int i) {
	    int[] w = shaWords;
    	for (int t = 0; t < 16; t++) {
    		w[t] = y[i] << 24 | (y[i + 1] & 0xff) << 16 | (y[i + 2] & 0xff) << 8 | y[i + 3] & 0xff;
    		i += 4;
    	}

		// Expands the 16 words to 80 with a one-bit left rotation.
		for (int t = 16; t < 80; t++) {
			int n = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = n << 1 | n >>> 31;
		}

    	int a = shaA;
    	int b = shaB;
    	int c = shaC;
    	int d = shaD;
    	int e = shaE;

		int t;
		for (t = 0; t < 20; t++) {
			int temp = ((a << 5) | (a >>> 27)) + ((b & c) | ((b ^ -1) & d)) + e + w[t] + 0x5a827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 40; t++) {
			int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] + 0x6ed9eba1;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}
		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] + -1894007588;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}
		for (; t < 80; t++) {
			int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] + -899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

    	shaA += a;
    	shaB += b;
    	shaC += c;
    	shaD += d;
    	shaE += e;
    	shaCount += 512L;
    }

	/**
	 * Pads with 0x80, zeros and the 64-bit bit length, using an extra block when over 56 bytes are
	 * buffered.
	 */
	private final void sha1Finish(byte pOutput[], int pOutputOffset) {
		byte[] buf = shaBuffer;
		if (buf != null) {
			int padLength = shaBufLen;
			long len = shaCount;
			len += padLength << 3;
			buf[padLength++] = -128;
			if (padLength > 56) {
				for (; padLength < 64; padLength++) {
					buf[padLength] = 0;
				}
				sha1Block(buf, 0);
				padLength = 0;
			}

			while (padLength < 56) {
				buf[padLength++] = 0;
			}

			putInt(buf, 56, (int)(len >> 32));
			putInt(buf, 60, (int)len);
			sha1Block(buf, 0);

			// Buffers are dropped, so a second call only writes the same digest again; resetSha
			// must run before new input.
			shaBuffer = null;
			shaWords = null;
		}

		putInt(pOutput, pOutputOffset, shaA);
		putInt(pOutput, pOutputOffset + 4, shaB);
		putInt(pOutput, pOutputOffset + 8, shaC);
		putInt(pOutput, pOutputOffset + 12, shaD);
		putInt(pOutput, pOutputOffset + 16, shaE);
	}

	private final byte[] sha1Digest() {
		byte[] buffer = new byte[20];
		sha1Finish(buffer, 0);
		return buffer;
	}

	/**
	 * Completes any partial block first, hashes whole blocks from the input, and buffers the rest.
	 */
	private final void sha1Update(byte pInput[], int pOffset, int pLength) {
		if (shaBufLen > 0) {
			int count = 64 - shaBufLen;
			if (pLength >= count) {
				System.arraycopy(pInput, pOffset, shaBuffer, shaBufLen, count);
				sha1Block(shaBuffer, 0);

				shaBufLen = 0;
				pOffset += count;
				pLength -= count;
			}
		}

		while (pLength >= 64) {
			sha1Block(pInput, pOffset);
			pOffset += 64;
			pLength -= 64;
		}

		System.arraycopy(pInput, pOffset, shaBuffer, shaBufLen, pLength);
		shaBufLen += pLength;
	}

	/**
	 * Returns null while nothing is current or until unlockLevel is at least 1.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : unlockLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void markStarted() {
	    unlockLevel++;
	}

    /**
     * Big-endian int from four bytes.
     */
    private static int readInt(byte[] b, int o) {
        return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | b[o + 3] & 0xff;
    }

    /**
     * Layout: byte 0 keyMask, bytes 1..7 salt, then RC4 text. The plain text is an 8-byte header,
     * the payload and a 20-byte SHA-1 digest.
     */
    private byte[] decryptData(byte key[], byte src[]) {
	    int srcLen = src.length;

        if (srcLen < 36 || src[0] != keyMask) {
            throw new IllegalArgumentException();
        }

		// The RC4 key is SHA-1 of the salt followed by the key.
		resetSha();
		sha1Update(src, 1, 7);
		sha1Update(key, 0, key.length);
		rc4Key(sha1Digest());
		byte[] retVal = new byte[srcLen - 8];
		rc4Crypt(src, 8, retVal, 0, srcLen - 8);

		// The digest covers the 8 clear bytes and the plain text before its last 20 bytes.
		// Example: 1925 source bytes give 1917 plain, digest at 1897, payload 1889.
		resetSha();
		int offset = srcLen - 28;
		sha1Update(src, 0, 8);
		sha1Update(retVal, 0, offset);

		byte[] digest = sha1Digest();
        for (int c = 0; c < 20; c++) {
            if (digest[c] != retVal[offset + c]) {
                throw new IllegalArgumentException();
            }
        }

        // The first int sizes the output and the second must be -1; any other value throws.
        int retValLength = readInt(retVal, 0);
        int marker = readInt(retVal, 4);
        byte[] out = new byte[retValLength];
        if (marker == -1) {
            System.arraycopy(retVal, 8, out, 0, srcLen - 36);
            return out;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two 8-byte halves; any failure returns null.
     */
    private byte[] loadKeyData() {
        try {
            byte[] k = new byte[16];
            System.arraycopy(unscramble("137b87f4").getBytes(), 0, k, 0, 8);
            System.arraycopy(unscramble(":eg8=1?d").getBytes(), 0, k, 8, 8);
            return decryptData(k, data);
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * A null result makes the indexing throw, which destroys the MIDlet.
	 */
	private void loadStrings() {
	    try {
	        data = loadKeyData();

			int offset = 0;
			// Each string starts as the decimal text of one int from the first 80 bytes.
			for (int i = 0; i < strings.length; i++) {
				strings[i] = "" + ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff));
				offset += 4;
			}

	        // The rest of the data is the image; the buffer is then released.
	        logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;

	        if (logoImage == null) {
		        midlet.notifyDestroyed();
	        }
	    } catch (Exception ex2) {
	        data = null;
		    midlet.notifyDestroyed();
	    }
	}

	/**
	 * Draws the text in black at four one-pixel offsets, then white on top, which outlines it.
	 */
	private static final void DrawEffect(Graphics g, String s, int i, int j) {
		g.setColor(0);
		g.drawString(s, i, j - 1, Graphics.TOP|Graphics.LEFT);
		g.drawString(s, i - 1, j, Graphics.TOP|Graphics.LEFT);
		g.drawString(s, i + 1, j, Graphics.TOP|Graphics.LEFT);
		g.drawString(s, i, j + 1, Graphics.TOP|Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(s, i, j, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Calls pauseGame and then resumeGame on the MIDlet.
	 */
	public void finishGame() throws Exception {
		((Asterix4) midlet).pauseGame();
		((Asterix4) midlet).resumeGame();
	}

	private void tickHook() {
	}

	/**
	 * Splash constructor: loads data and shows this canvas full screen.
	 */
	public Actor(MIDlet pMidlet, int param) {
		frameDelay = 64;
		totalTime = 2048L;
		elapsed = 0L;
		midlet = pMidlet;
		loadStrings();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * elapsed advances only while the canvas is shown; afterwards it sets unlockLevel and starts
	 * the game through finishGame.
	 */
	public void run() {
	    while (elapsed < totalTime) {
	        if (isShown()) {
			    long start = System.currentTimeMillis();
			    tickHook();
			    repaint();
			    serviceRepaints();
			    int temp = (int) (System.currentTimeMillis() - start);
			    if (temp < frameDelay) {
			        try {
			            Thread.sleep(frameDelay - temp);
			        } catch (Exception ex) {
			        }

					elapsed += frameDelay;
			    }
				else {
		            elapsed += frameDelay;
		        }
	        }
	    }

		markStarted();
	    try {
		    finishGame();
	    } catch (Exception ex) {
	    }
	}

	/**
	 * Runs run on a new thread.
	 */
	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * While locked, paint unscrambles one string per repaint and draws the logo centred (anchor
	 * 3).
	 */
	public void paint(Graphics g) {
		if (unlockLevel < 1) {
			if (loadCount < 20) {
				strings[loadCount] = unscramble(strings[loadCount]);
				loadCount++;
			}

			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);

			if (logoImage != null) {
				g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
			}
		}
	}

	/**
	 * The checkSeal methods return true when the constant differs from the string's hash minus
	 * elapsed, so the result changes as elapsed grows.
	 */
	public static boolean checkSealZero() {
	    return checkValue9 != hashString(strings[9]) - elapsed;
	}

	public static boolean checkSealOne() {
	    return checkValue2 != hashString(strings[2]) - elapsed;
	}

	public static boolean checkSealTwo() {
	    return checkValue19 != hashString(strings[19]) - elapsed;
	}
}
