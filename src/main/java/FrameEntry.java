import javax.microedition.lcdui.Image;

/**
 * Lightweight descriptor that ties a {@link #imageId sprite sheet} to its
 * {@link #dataId sprite data}.
 *
 * <p>Call {@link #load()} to load the referenced image and data, and
 * {@link #createSprite()} to build a {@link Sprite} from them; call
 * {@link #unload()} to drop those references and free memory. </p>
 */

public class FrameEntry {
	
	/**
	 * Entries are addressed by position, and two slots are null, so callers must check for null
	 * before calling load. The pair (295, 184) appears twice as separate objects, and each keeps
	 * its own image and data fields.
	 */
	public static final FrameEntry[] TABLE = {
        new FrameEntry(250, 143),
        new FrameEntry(251, 144),
        new FrameEntry(255, 145),
        new FrameEntry(252, 146),
        new FrameEntry(254, 147),
        new FrameEntry(253, 148),
        new FrameEntry(256, 149),
        new FrameEntry(257, 150),
        new FrameEntry(258, 151),
        new FrameEntry(259, 152),
        new FrameEntry(260, 153),
        new FrameEntry(261, 154),
        new FrameEntry(262, 155),
        new FrameEntry(263, 156),
        new FrameEntry(264, 157),
        new FrameEntry(265, 158),
        new FrameEntry(266, 159),
        new FrameEntry(267, 160),
        new FrameEntry(268, 161),
        new FrameEntry(269, 162),
        new FrameEntry(270, 163),
        new FrameEntry(271, 164),
        new FrameEntry(287, 176),
        new FrameEntry(288, 177),
        new FrameEntry(289, 178),
        null,
        null,
        new FrameEntry(290, 179),
        new FrameEntry(291, 180),
        new FrameEntry(292, 181),
        new FrameEntry(293, 182),
        new FrameEntry(294, 183),
        new FrameEntry(295, 184),
        new FrameEntry(296, 185),
        new FrameEntry(277, 170),
        new FrameEntry(278, 171),
        new FrameEntry(279, 172),
        new FrameEntry(272, 165),
        new FrameEntry(273, 166),
        new FrameEntry(274, 167),
        new FrameEntry(297, 186),
        new FrameEntry(299, 188),
        new FrameEntry(298, 187),
        new FrameEntry(280, 173),
        new FrameEntry(275, 168),
        new FrameEntry(312, 191),
        new FrameEntry(311, 192),
        new FrameEntry(316, 193),
        new FrameEntry(317, 194),
        new FrameEntry(318, 195),
        new FrameEntry(319, 196),
        new FrameEntry(320, 197),
        new FrameEntry(295, 184),
        new FrameEntry(300, 189),
        new FrameEntry(310, 190)
	};
	
	/**
	 * COUNT includes the null slots.
	 */
	public static final int COUNT = TABLE.length;
	

    /** Resource ID of the sprite-sheet image. */
	public final int imageId;
	
	
	/** Resource ID of the raw sprite data (int[ ]). */
	public final int dataId;
	

    /** Parsed sprite data; populated by {@link #load()}. */
	public int[] data;
	

    /** Loaded sprite-sheet image; non-null after {@link #load()} has been called. */
	protected Image image;

    // ─────────────────────────────────────────────────────────────────────────

	/**
     * Constructs a descriptor that references two resources.
     *
     * @param imageId resource ID of the sprite-sheet {@link Image}
     * @param dataId  resource ID of the sprite data (int array)
     */
	public FrameEntry(int imageId, int dataId) {
		this.imageId = imageId;
		this.dataId = dataId;
	}

	/**
     * Materialises the image and sprite data from their resource IDs.
     * Does nothing if already loaded.
     */
	public void load () {
		// Loaded state is judged by image alone. unload clears both fields, so the next load reads
		// both resources again.
		if (image != null) {
			return;
		}
		
		image = MainCanvas.loadImage(imageId);
		data = Sprite.readIntArray(dataId);
	}
	
    // ─────────────────────────────────────────────────────────────────────────
    // Teardown
    // ─────────────────────────────────────────────────────────────────────────
	
	/** Releases strong references so the GC can reclaim the objects. */
	public void unload () {
		// Sprites already built from this entry keep their own references to the image and data
		// array. These are not reclaimed until those sprites go too.
		image = null;
		data = null;
	}
	
    // ─────────────────────────────────────────────────────────────────────────
    // Factory
    // ─────────────────────────────────────────────────────────────────────────
	
	/**
     * Convenience helper that instantiates a {@link Sprite} from the loaded
     * resources.  Must call {@link #load()} first.
     *
     * @return a new {@code Sprite} ready for animation
     */
	public Sprite createSprite () {
		// The sprite shares this entry's image and data array rather than a copy. If load has
		// not run, it gets nulls.
		return new Sprite (image, data);
	}
}
