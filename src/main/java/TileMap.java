import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

class TileMap {
	
	/**
     * Decodes a <em>very</em> lightweight run-length–encoded (RLE) byte stream.
     *
     * <p>When a value equals {@code escapeByte}, the next byte contains a
     * repeat {@code count}:
     * <ul>
     *   <li>{@code count > 2} → emit <code>[nextByte]</code> {@code count} times.</li>
     *   <li>{@code count <= 2} → emit {@code escapeByte} {@code count} times.</li>
     * </ul>
     *
     * <p>Output buffer is pre-allocated to <code>width * height</code> cells, so the function
     * throws if the stream decodes to more bytes than that.</p>
     *
     * @param buffer     encoded byte array
     * @param offset     read offset inside {@code buffer}
     * @param totalCells expected number of output bytes
     * @param escape     control byte used to introduce a run
     * @return the decoded cells
     */
	byte[] decodeRle (byte[] buffer, int offset, int totalCells, byte escape) {
		
		byte[] output = new byte[totalCells];
		int readIndex = offset;
		int writeIndex = 0;
		
		// Decoding runs to the end of the buffer, not to totalCells. Output longer than totalCells
		// throws, and shorter output leaves trailing zero cells.
		while (readIndex < buffer.length) {
			byte value = buffer[readIndex++];
			
			if (value != escape) {
				output[writeIndex++] = value;
				continue;
			}
			// ↓ --- escape sequence detected ---
			int repeatCount = buffer[readIndex++] & 0xff;
			byte fillValue = escape;
			
			// Only runs of 3 or more carry a fill byte. Count 1 is how a literal escape byte is
			// stored, and count 0 emits nothing.
			if (repeatCount > 2) {
				fillValue = buffer[readIndex++];
			}
			
			for (int i = 0; i < repeatCount; i++) {
				output[writeIndex++] = fillValue;
			}
		}
		
		return output;
	}
	
	private Layer layer;
	
	private int offsetX;
	private int offsetY;
	
	/**
     * Constructs the tile map from a compressed grid resource and a tileset image.
     *
     * @param gridId      id of the grid resource (RLE-encoded)
     * @param image       tileset image
     * @param tileWidth   width in pixels of a single tile
     * @param tileHeight  height in pixels of a single tile
     */
	TileMap (int gridId, Image image, int tileWidth, int tileHeight)
	{
		try
		{
			int mapWidth;
			int mapHeight;
			byte gridBytes[] = MainCanvas.readBytes (gridId);
			// The header holds two unsigned big-endian 16-bit dimensions; bytes 0x01 0x2C give
			// 300.
			mapWidth = ((gridBytes[0] & 0xff) << 8) + (gridBytes[1] & 0xff);
			mapHeight = ((gridBytes[2] & 0xff) << 8) + (gridBytes[3] & 0xff);
			// Cell data starts after the 4 header bytes, and 0xFF is the escape byte.
			byte mapData[] = decodeRle(gridBytes, 4, mapWidth * mapHeight, (byte) -1);
			TiledLayer tiledLayer = new TiledLayer (mapWidth, mapHeight, image, tileWidth, tileHeight);
			this.layer = tiledLayer;
			
			for (int x = 0; x < mapWidth; x++)
			{
				for (int y = 0; y < mapHeight; y++)
				{
					// Cells are stored row by row; with width 50, column 3 of row 2 is index 103.
					// Values are read unsigned. A value above the tileset's tile count throws and
					// is rethrown as "Unable to load".
					tiledLayer.setCell (x, y, mapData[x + y * mapWidth] & 0xff);
				}
			}
		}
		catch (Exception e) { throw new RuntimeException ("Unable to load: " + e); }
	}
	
	
    /**
     * Drops the layer reference so its tile data can be collected.
     */
	void release ()
	{
		// After release, the getters and paintMap must not be called, because layer is null.
		this.layer = null;
	}
	
	public int getMapWidth()
	{
		// Layer width is in pixels, that is, columns times tile width.
		return this.layer.getWidth();
	}
	
	public int getMapHeight()
	{
		return this.layer.getHeight();
	}
	
	public void setOffset(int offx, int offy)
	{
		this.offsetX = offx;
		this.offsetY = offy;
	}
	
	public void paintMap(Graphics g)
	{
		// The offset is subtracted, so a larger offset scrolls the map left or up from the
		// GameStage margin origin.
		this.layer.setPosition((GameStage.marginX - this.offsetX), (GameStage.barHeight - this.offsetY));
	    this.layer.paint(g);
	}
}
