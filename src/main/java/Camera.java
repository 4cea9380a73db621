/**
 * Viewport tracker that follows an {@link Actor} instance with inertial smoothing.
 *
 * <p>All positions are stored internally in *fixed-point* (8.8).</p>
 */
class Camera {
	
	/** The actor we are following (or {@code null} if free-floating). */
	private Actor target;
	
	/**
     * Public coordinates:
     *   - posX / posY       → current rendered location (fixed-point)
     *   - centerX / centerY → half of logical screen size in pixels ( >> 1 )
     */
	public int posX;  // Rendered X (scaled)
	public int posY;  // Rendered Y (scaled)
	public int centerX; // Screen center X (pixels)
	public int centerY; // Screen center Y (pixels)
	
	/**
     * Smoothing constants.
     *   - smoothShift: power-of-two damping on X  (0 = snap, larger = slower).
     *   - lookAhead: horizontal look-ahead in fixed-point units, applied in the facing direction.
     */
	public int smoothShift = 2;
	public int lookAhead;
	
	/**
     * Last position set by {@link #setPosition} (*also fixed-point*).
     */
	public int targetX;
	public int targetY;
	
	// ────────────────────────────────────────────────────────────────────────────
	// Ctor / reset
	// ────────────────────────────────────────────────────────────────────────────

	/**
     * Creates a camera sized to half the supplied screen extents.
     *
     * @param screenW logical screen width in pixels
     * @param screenH logical screen height in pixels
     */
	Camera (int screenW, int screenH) {
		target = null;
		// Odd sizes round down; for example, width 175 gives 87.
		centerX = screenW >> 1;
		centerY = screenH >> 1;
		lookAhead = 10240; // 40 px in 8.8
		setPosition (centerX, centerY); // Start snapped to the center
	}
	
	/**
     * Immediately teleport the camera to pixel (x,y) *bypassing smoothing*.
     * Internally converted to fixed-point.
     */
	public void setPosition (int x, int y) {
		// Pixels are shifted into 8.8; x = 120 is stored as 30720. Target and position are set
		// together, so no easing follows.
		posX = targetX = x << 8;
		posY = targetY = y << 8;
	}
	
	/**
     * Assigns a new tracking target.
     *
     * @param target         Actor to follow; {@code null} disables follow.
     * @param snapImmediately if true, instantly teleport to actorʼs origin.
     */
	public void setTarget (Actor target, boolean snapImmediately) {
		this.target = target;
		
		if (this.target != null) {
			if (snapImmediately) {
				// Actor coordinates are already 8.8. They are cut to whole pixels here, so the
				// fractional part is lost.
				setPosition (this.target.x >> 8, this.target.y >> 8);
			}
			// Without a snap, the camera eases from where it is.
			return;
		}
	}
	
	/**
     * Advances one tick of inertial smoothing.  Invoke once per frame.
     * <p>Ignored when no {@link #target} is set.</p>
     */
	public void update () {
		
		if (target == null) {
			return;
		}
		
		// Bit 0 of the target's flags selects a look-ahead to negative X; otherwise the look-ahead
		// is positive.
		int newTargetX = target.x + ((target.flags & 1) != 0 ? -lookAhead : lookAhead);
		int newTargetY = target.y;
		
		// Only positive dy adds a vertical lead, of 4 × dy; negative dy adds none.
		if (target.dy > 0) {
			newTargetY += (target.dy << 2);
		}
		
		// Each tick closes 1/2^smoothShift of the gap; a gap of 1024 moves 256 at shift 2. The
		// arithmetic shift stops positive gaps below 2^smoothShift, while negative gaps still step
		// by at least -1.
		posX += (newTargetX - posX) >> smoothShift;
		posY += (newTargetY - posY) >> 2; // Vertical smoothing always uses a shift of 2
	}
}
