import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Low-level animated sprite renderer/player.
 *
 * <p>A sprite-sheet is loaded into a {@link javax.microedition.lcdui.Image},
 * and a parallel <code>int[]</code> data block encodes all frame
 * rectangles, offsets, and timing information.  At runtime you can
 * jump to any animation/frame, advance them, and draw everything with
 * one call to {@link #draw(Graphics, int, int)}.</p>
 *
 * <h3>Coordinate system</h3>
 * <ul>
 *   <li><b>frameX / frameY</b> – offset of the current frame from the draw origin.</li>
 *   <li><b>offsets</b>        – per-part local offsets relative to that position.</li>
 * </ul>
 */

public class Sprite {
	
	// ────────────────────────────────────────────────────────────────────────
    // Core resources
    // ────────────────────────────────────────────────────────────────────────
	
	/** Entire sprite-sheet image loaded from resources. */
	public Image image;
	
	/** Raw sprite data table (animations + frames). */
	int[] data = null;

	
    // ────────────────────────────────────────────────────────────────────────
    // Low-level frame rectangle (set by setFrame)
    // ────────────────────────────────────────────────────────────────────────
	public int frameIndex = -1;      //!< Last frame ID passed to {@link #setFrame}
	public int srcX;                 //!< Source X in sprite-sheet
	public int srcY;                 //!< Source Y in sprite-sheet
	public int width;                //!< Width of the frame WxH
	public int height;               //!< Height of the frame 
	
    // ────────────────────────────────────────────────────────────────────────
    // Sequence descriptor (set by setSequence)
    // ────────────────────────────────────────────────────────────────────────
	/**
     * A <em>sequence</em> groups several parts into one drawable unit
     * (e.g. “head”, “torso”, “legs”).
     *
     * All fields are extracted from the data block in the order
     * defined by the data layout.
     */
	public int sequence = -1;        //!< Current sequence ID
	public int boxX;                 //!< Screen box X, from the sequence record
	public int boxY;                 //!< Screen box Y, from the sequence record
	public int boxWidth;             //!< Screen box width, from the sequence record
	public int boxHeight;            //!< Screen box height, from the sequence record
	public int partTotal;            //!< Number of parts to draw
	public int offsetX;              //!< Part dimensions used by outside code
	public int offsetY;              //!< Part dimensions used by outside code
	public int extentX;              //!< X extent used by getMaxX
	public int extentY;              //!< Y extent used by getMaxY
	public int dataOffset;           //!< Index to the first part record
	
	
    // ────────────────────────────────────────────────────────────────────────
    // Animation descriptor (set by setAnimation)
    // ────────────────────────────────────────────────────────────────────────
	public int currentAnimation = -1;  //!< Selected animation ID
	public int currentFrame = -1;      //!< Active frame inside this animation
	public int regionX;                //!< Animation working area X
	public int regionY;                //!< Animation working area Y
	public int regionW;                //!< Animation working area Width
	public int regionH;                //!< Animation working area Height
	public int frameTotal;             //!< Frames in this animation
	public int loopCount;              //!< Extra loop count for this animation
	public int delay;                  //!< Delay between frames (updates)
	public int frameDataOffset;        //!< Index to the first frame record
	
    // ────────────────────────────────────────────────────────────────────────
    // Most-recent per-frame blit parameters (set by setCurrentFrame)
    // ────────────────────────────────────────────────────────────────────────
	public int frameX;               //!< X offset of the current frame
	public int frameY;               //!< Y offset of the current frame
	public int pointX;               //!< Extra value from the frame record
	public int pointY;               //!< Extra value from the frame record
	public int frameSequence;        //!< Sequence shown by the current frame
	
	// ────────────────────────────────────────────────────────────────────────
    // Runtime state
    // ────────────────────────────────────────────────────────────────────────
	/** Number of updates each frame is held (reload value for the delay counter). */
	public int frameDelay = 0;
	
	/** Number of updates to hold on the current frame (delay counter). */
	public int delayCounter = 0;
	
	/** Number of extra loops (reload value for the loop counter). */
	public int loopDelay = 0;
	
	/** Number of loops remaining before reset to frame 0 (if applicable). */
	public int loopCounter = 0;
	
	/** Visibility applied while the extra loops run. */
	private boolean restoreVisible = true;
	
	/** Whether the sprite should be drawn at all. */
	public boolean visible = true;
	
	/** If true, {@link #advance()} steps backwards through frames. */
	public boolean reverse = false;
	
	/** Transform handed to drawRegion: 0 none, 2 mirrored (TRANS_MIRROR). */
	public int flip;
	
	
	// ────────────────────────────────────────────────────────────────────────
    // Construction
    // ────────────────────────────────────────────────────────────────────────
	
	/**
     * Constructs a sprite by loading both the sprite-sheet image and its
     * sprite data resource from the bundle.
     *
     * @param imageId resource ID of the sprite-sheet
     * @param dataId  resource ID of the sprite data
     */
	Sprite (int imageId, int dataId) {
		
		this.image = MainCanvas.loadImage (imageId);
		this.data = readIntArray (dataId);
	}
	
	/**
     * Constructs a sprite from an already-loaded image/data pair.
     *
     * @param image       shared sprite sheet
     * @param data  sprite data that matches {@code image}
     */
	Sprite (Image image, int[] data) {
		
		this.image = image;
		this.data = data;
	}

	/**
     * Loads a big-endian short array from a resource and widens it to
     * <code>int[]</code>.  Mirrors the embedded data format.
     *
     * @param dataId resource ID of the data to read
     */
	public static int[] readIntArray (int dataId) {
		
		int[] values = null;
		
		try {
			DataInputStream dataInputStream = MainCanvas.openDataStream (dataId);
			// The first short is the element count. A negative count throws and is reported as a
			// RuntimeException, like every other read failure.
			values = new int[dataInputStream.readShort()];
			
			for (int i = 0; i < values.length; i++) {
				// readShort sign-extends, so stored values, offsets included, range from -32768 to
				// 32767.
				values[i] = dataInputStream.readShort();
			}
						
			dataInputStream.close();
		}
		
		catch (Exception e) { throw new RuntimeException ("Unable to load: " + e); }
		
		return values;
	}
	
	// ────────────────────────────────────────────────────────────────────────
    // Frame / sequence helpers
    // ────────────────────────────────────────────────────────────────────────
	
	/** Sets the low-level source rectangle for a single frame ID. */
	void setFrame (int value) {
		// Frame rectangles are 4 ints each (srcX, srcY, width, height), starting at data[1]. For
		// example, with data[1] = 10, frame 3 reads data[22..25].
		int index = data [1] + (value << 2);
		
		frameIndex = value;
		srcX = data [index++];
		srcY = data [index++];
		width = data [index++];
		height = data [index];
	}
	
	/** Draws the current source rectangle at (x, y). */
	void drawPart (Graphics graphics, int x, int y) {
		graphics.drawRegion (image, srcX, srcY, width, height, flip, x, y, 0);
	}
	
	void setSequence (int value) {
		
		// data[3] is the base of a per-sequence index table. Each entry gives the start of a
		// record with nine header ints, followed by partTotal triples.
		int index = data [data [3] + value];
		
		sequence = value;
		boxX = data [index++];
		boxY = data [index++];
		boxWidth = data [index++];
		boxHeight = data [index++];
		partTotal = data [index++];
		offsetX = data [index++];
		offsetY = data [index++];
		extentX = data [index++];
		extentY = data [index++];
		// Each part triple holds dx, dy and a frame ID.
		dataOffset = index;
	}
	
	/**
     * Draws every part of the active sequence relative to a given origin.
     *
     * @param graphics target Graphics
     * @param x        sprite world X
     * @param y        sprite world Y
     */
	void drawParts (Graphics graphics, int x, int y) {
		
		int index = dataOffset;
		
		// Flip mode 2 mirrors horizontally around x. With x = 100, dx = 5 and width 20, the part
		// covers 76..95, the mirror of the unflipped 105..124.
		if (flip == 2) {
			
			for (int i = 0; i < partTotal; i++) {
				// setFrame must run before the position is computed, because the mirrored x uses
				// this part's width.
				setFrame (data [index + 2]);
				
				int partX = x - data [index] - width + 1;
				int partY = y + data [index + 1];
				
				drawPart (graphics, partX, partY);
				index += 3;
			}
		}
		
		else {
			
			for (int i = 0; i < partTotal; i++) {
				int partX = x + data [index];
				int partY = y + data [index + 1];
				
				setFrame (data [index + 2]);
				drawPart (graphics, partX, partY);
				index += 3;
			}
		}
	}
	
	void setAnimation (int animation) {
		
		// Reselecting the current animation is a no-op, so frame, delay and loop counters are not
		// restarted.
		if (currentAnimation == animation) {
			return;
		}
		
		// IDs at or above data[4], the animation count, leave all state unchanged; negative IDs
		// are not checked.
		if (animation < data [4]) {
			int index = data [data [5] + animation];
			
			currentAnimation = animation;
			currentFrame = 0;
			regionX = data [index++];
			regionY = data [index++];
			regionW = data [index++];
			regionH = data [index++];
			frameTotal = data [index++];
			
			// A packed word: the bits above the low 8 hold the loop count and the low 8 bits hold
			// the delay. For example, 0x0305 gives 3 loops and delay 5.
			int packed = data [index++];
			
			loopCount = packed >> 8;
			delay = packed & 0xff;
			frameDataOffset = index;
			// Selecting frame 0 also loads its sequence; the loops run with visibility true.
			this.setCurrentFrame (0);
			this.setFrameDelay (delay);
			this.setLoop (loopCount, true);
		}
	}
	
	/**
     * Caches key fields of <em>frame table</em> so rendering code can use
     * convenience getters.
     *
     * @param value logical frame ID inside the current animation
     */
	public void setCurrentFrame (int value) {
		
		// Frame records are 5 ints (x, y, two extra values, sequence ID). For example, frame 2
		// reads frameDataOffset+10..14. The value is not checked against frameTotal.
		int index = value * 5;
		
		currentFrame = value;
		frameX = data [frameDataOffset + index];
		frameY = data [frameDataOffset + index + 1];
		pointX = data [frameDataOffset + index + 2];
		pointY = data [frameDataOffset + index + 3];
		frameSequence = data [frameDataOffset + index + 4];
		// Each frame names its own sequence, so changing frames reloads the part list.
		setSequence (frameSequence);
	}
	
	public int getX () {
		return frameX;
	}
	
	public int getY () {
		return frameY;
	}
	
	/** Origin of the screen box whose size is boxWidth x boxHeight. */
	public int getBoxX () {
		return frameX + boxX;
	}
	
	public int getBoxY () {
		return frameY + boxY;
	}
	
	public int getRight () {
		return frameX + offsetX;
	}
	
	public int getBottom () {
		return frameY + offsetY;
	}
	
	public int getMaxX () {
		return frameX + extentX;
	}
	
	public int getMaxY () {
		return frameY + extentY;
	}
	
	/**
     * Draws the sprite at world coordinates.  Honors {@link #visible} and
     * {@link #flip}.
     */
	void draw (Graphics graphics, int x, int y) {
		
		if (visible == false) {
			return;
		}
		
		// Reads the frame record directly; after setCurrentFrame these equal frameX and frameY.
		// Under flip 2 the x offset is subtracted.
		int index = currentFrame * 5;
		int originX;
		
		if (flip == 2) {
			originX = x - data [frameDataOffset + index];
		}
		
		else {
			originX = x + data [frameDataOffset + index];
		}
		
		drawParts (graphics, originX, y + data [frameDataOffset + index + 1]);
	}
	
	// ────────────────────────────────────────────────────────────────────────
    // Animation control (advance / reverse / loops)
    // ────────────────────────────────────────────────────────────────────────
	public boolean advanceForward () {
		
		// The countdown runs first. With frameDelay N, each frame stays for N+1 calls.
		if (delayCounter > 0) {
			--delayCounter;
		}
		
		else if (currentFrame < (frameTotal - 1)) {
			delayCounter = frameDelay;
			setCurrentFrame (currentFrame + 1);
		}
		
		else if (loopCounter > 0) {
			--loopCounter;
			visible = restoreVisible;
		}
		
		else {
			// On wrap-around the counters reload and the sprite is forced visible. This is the
			// only path that returns true, marking one full cycle.
			loopCounter = loopDelay;
			delayCounter = frameDelay;
			
			setCurrentFrame (0);
			visible = true;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Mirror of advanceForward: it steps down to frame 0, then wraps to frameTotal - 1.
	 */
	public boolean advanceBackward () {
		
		if (delayCounter > 0) {
			--delayCounter;
		}
		
		else if (currentFrame > 0) {
			
			delayCounter = frameDelay;
			setCurrentFrame (currentFrame - 1);
		}
		
		else if (loopCounter > 0) {
			
			--loopCounter;
			visible = restoreVisible;
		}
		
		else {
			loopCounter = loopDelay;
			delayCounter = frameDelay;
			setCurrentFrame (frameTotal - 1);
			visible = true;
			return true;
		}
		
		return false;
	}
	
	public boolean advance () {
		
		if (reverse) {
			return advanceBackward();
		}
		
		return advanceForward();
	}
	
	public int getFrameCount () {
		// Returns data[4], the animation count that setAnimation checks, not frameTotal.
		return data [4];
	}
	
	/**
     * Sets the number of updates each frame is held.
     *
     * @param value frame delay
     */
	public void setFrameDelay (int value) {
		// Also restarts the running countdown, not just the reload value.
		delayCounter = value;
		frameDelay = value;
	}
	
	/**
     * Defines how many extra loops the animation runs before it restarts.
     *
     * @param value             number of extra loops
     * @param restoreVisibility visibility used while the extra loops run
     */
	public void setLoop (int value, boolean restoreVisibility) {
		// Also restarts the running loop count.
		loopCounter = value;
		loopDelay = value;
		restoreVisible = restoreVisibility;
	}
}
