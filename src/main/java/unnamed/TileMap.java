/*
 * Draws a tile map for a scrolling view and answers collision queries against a separate grid of
 * cells. load reads one map record: the tile ids, two flag bits per tile, optional per-tile data
 * and run-length encoded collision rows. It also creates a static off-screen buffer slightly
 * larger than the view. paint uses that buffer as a wrap-around ring, so it redraws only the tile
 * rows and columns that scroll into view, then copies the ring to the screen in up to four pieces.
 * setOffset moves the view between paints, and invalidate forces the next paint to redraw
 * everything.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	// Kích thước vùng nhìn (view) của bản đồ
	private int viewWidth;
	private int viewHeight;
	
	// Cache vùng đã vẽ lần trước (để tối ưu)
	private int cachedLeft;
	/**
	 * Together with cachedLeft, these hold the tile-aligned map range the buffer currently
	 * contains; a cachedLeft below zero makes paint redraw the whole buffer.
	 */
	private int cachedTop;
	private int cachedRight;
	private int cachedBottom;
	
	// Kích thước ô tile
	private int tileWidth;
	private int tileHeight;
	
	// Kích thước cell (dùng cho collision)
	public int cellWidth;
	/**
	 * Size of one collision cell in pixels, read from the map after the tile sheet and independent
	 * of the tile size.
	 */
	public int cellHeight;
	
	/**
	 * Static caches for tile sheets 1 and 3: load reuses them instead of loading again, and
	 * release does not clear them.
	 */
	private static Image sheetThree;
	private static Image sheetOne;
	private static Image spareImage;
	private int mode;
	/**
	 * offsetX and offsetY are the view's top-left corner in map pixels.
	 */
	public int offsetY;
	private int moveCount;
	public int offsetX;
	/**
	 * Two flag bits per tile, four tiles per byte, with the first tile in the highest two bits.
	 */
	private byte[] attrBits;
	/**
	 * One array per collision row: slot 0 holds a marker, and slots 1 to columns hold cell values
	 * when the marker is not ROW_NOT_DEFINED.
	 */
	private byte[][] cellRows;
	private byte[] rawData;
	private int mapColumns;
	private int mapRows;
	/**
	 * Shared by every instance and created only by the first load, so its size follows that map's
	 * tile size.
	 */
	private static Image buffer;
	private static Image tileSheet;
	private byte[] tileIds;
	private int sheetColumns;
	private static Graphics bufferGraphics;
	private int sheetWidth;
	/**
	 * Optional bytes per tile; tiles whose stored size is not positive keep a null entry.
	 */
	private byte[][] cellData;

	/**
	 * Minus one marks a bound as unset; isBlocked and setBounds rely on that.
	 */
	private int boundRight = -1;
	private int boundBottom = -1;
	private int boundTop = -1;
	private int boundLeft = -1;

	/**
	 * Both arguments are ignored: the view is always 176 by 198 pixels.
	 */
	public TileMap(int width, int height)
	{
                this.viewWidth = 176;
		this.viewHeight = 198;
	}

	public final void setOffset(int x, int y)
	{
		// When GameCanvas.hashMismatch15() returns true, the offset stays unchanged.
		if (GameCanvas.hashMismatch15()) { return; }
		offsetX = x;
		offsetY = y;

		moveCount++;
	}

	public final void invalidate()
	{
		// Only cachedLeft and cachedTop are reset; paint tests cachedLeft alone to decide on a
		// full redraw.
		cachedLeft = (cachedTop = -1);
		moveCount = 0;
	}

	/**
	 *
	 * @param graphics
	 * @param left map coordinates
	 * @param top map coordinates
	 * @param right map coordinates
	 * @param bottom map coordinates
	 * @param width image width
	 * @param height image height
         * Vẽ bản đồ
	 */
	private void drawTiles(Graphics graphics, int left, int top, int right, int bottom, int width, int height)
	{
		int bufferX = 0;
		// Buffer positions are map positions modulo the buffer size. The buffer size is a whole
		// number of tiles, so each tile lands on a tile-aligned slot.
		int bufferY = (top % height);

		for (int j = top; j <= bottom; j += tileHeight)
		{
			bufferX = (left % width);
			for (int k = left; k <= right; k += tileWidth)
			{
                            // Tô màu đen
				RandomSource.fillRect(graphics, bufferX, bufferY, 16, 16, 0x0);
				
				// Map coordinates wrap modulo the map size. With 16-pixel tiles and 40 columns, k
				// = 648 gives column 648 % 640 / 16 = 0.
				int tileId = tileIds[(j % (tileHeight * mapRows)) / tileHeight * mapColumns + (k % (tileWidth * mapColumns)) / tileWidth];
				// Bytes are signed, so the id is mapped back to 0..255.
				if (tileId < 0) { tileId += 256; }
				int attrIndex = (j / tileHeight * mapColumns) + k / tileWidth;
				// Shifting by 2·(index % 4) + 8 moves this tile's two bits to bits 15 and 14. For
				// index 5 the shift is 10, so byte bits 5 and 4 are tested.
				int attr =  attrBits[(attrIndex / 4) % attrBits.length] << ((attrIndex % 4) << 1) + 8;
				int flip;
				
				// Id 255 marks an empty cell, which keeps only the black fill.
				if (tileId != -1 && tileId != 255)
				{
					int mirror = 0;
					flip = 0;
					// These are the Sprite transform values: 2 mirrors horizontally, 1 flips
					// vertically, and both together (3) rotate by 180 degrees.
					if ((attr & 0x8000) != 0) { mirror = 2; }
					if ((attr & 0x4000) != 0) { flip = 1; }
                                        // Vẽ region. (srcx, srcy, srcw, srch, trans, destx, desty, anchor)
					graphics.setClip(bufferX, bufferY, tileWidth, tileHeight);
					try
					{
						graphics.drawRegion(tileSheet, tileId % sheetColumns * tileWidth, tileId / sheetColumns * tileHeight, tileWidth, tileHeight, mirror | flip, bufferX, bufferY, Graphics.LEFT | Graphics.TOP);
					} catch(Exception e) {
                                            e.printStackTrace();
                                        }
				}
				bufferX += tileWidth;
				// Wrapping back to 0 continues the strip at the opposite edge of the ring.
				if (bufferX >= width) { bufferX = 0; }
			}

			bufferY += tileHeight;
			if (bufferY >= height) { bufferY = 0; }
		}

	}

	public final void release()
	{
            // Dọn rác
		for (int i = 0; i < cellRows.length; i++) { cellRows[i] = null; }
		// cellData is only allocated when the map has per-tile data, hence the null test.
		for (int j = 0; (cellData != null) && (j < cellData.length); j++) { cellData[j] = null; }
		cellRows = null; rawData = null;
                // The shared buffer and the sheet caches survive this, so a later load reuses
                // them.
                spareImage = null; tileSheet = null;
		cellData = null; attrBits = null;
	}

	/**
	 *
	 * @param graphics
	 * @param sourceX buffer coordinates
	 * @param sourceY buffer coordinates
	 * @param width
	 * @param height
	 * @param destX screen coordinates
	 * @param destY screen coordinates
	 */
	private void drawBufferPart(Graphics graphics, int sourceX, int sourceY, int width, int height, int destX, int destY)
	{
		// Offsetting the whole image by dest minus source puts buffer point (sourceX, sourceY) at
		// (destX, destY); the clip limits the copy to width by height.
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(buffer, destX - sourceX, destY - sourceY, Graphics.LEFT | Graphics.TOP);
	}

        /**
         * Load CSDL
         * @param mapId
         * @param secondLayer
         * @param mode
         */
	public final void load(int mapId, int secondLayer, int mode)
	{
		try
		{
			// Đọc bản đồ
			this.mode = mode;
			// Mode 2 reads mapf.bin, mode 1 reads mapb.bin, and any other mode skips reading but
			// still creates the buffer.
			switch (this.mode)
			{
                            case 1: case 2:
                                InputStream in = null;
                                if(this.mode == 2) {
                                    in = ByteReader.open("/res/mapf.bin", mapId);
                                } else {
                                    in = ByteReader.open("/res/mapb.bin", mapId);
                                }
                                // A leading byte other than 0 leaves the switch at once, so the
                                // map fields keep their earlier values.
                                if (ByteReader.readByte(in) == 0) { 
                                    // Đã đọc
                                } else { 
                                    break;
                                }

                                // Header order: sheet id, columns and rows as shorts, then tile
                                // width and height as bytes.
                                byte tilePngId = ByteReader.readByte(in);
                                this.mapColumns = ByteReader.readShort(in);
                                this.mapRows = ByteReader.readShort(in);
                                this.tileWidth = ByteReader.readByte(in);
                                this.tileHeight = ByteReader.readByte(in);
                                // Đọc tiles data
                                this.tileIds = new byte[this.mapColumns * this.mapRows];
                                for (int n = 0; n < this.mapColumns * this.mapRows; n++)
                                {
                                    tileIds[n] = ByteReader.readByte(in);
                                }
                                // Đọc 2 bit cao trong tileIds
                                // One byte per 4 tiles, rounded up, e.g. 10 tiles need 3
                                // bytes; a map without them draws every tile untransformed.
                                attrBits = new byte[mapColumns * mapRows / 4 + ((mapColumns * mapRows % 4 > 0) ? 1 : 0)];
                                // A zero flag leaves attrBits all zero.
                                if (ByteReader.readByte(in) != 0)
                                {
                                    new DataInputStream(in).readFully(attrBits);
                                } 
                                // A per-tile block follows only when this flag is non-zero; each
                                // tile is given as a size byte followed by that many bytes.
                                if (ByteReader.readByte(in) != 0)
                                {
                                    cellData = new byte[mapColumns * mapRows][];
                                    for (int cell = 0; cell < cellData.length; cell++)
                                    {
                                        byte cellSize = ByteReader.readByte(in);
                                        if (cellSize > 0)
                                        {
                                            cellData[cell] = new byte[cellSize];
                                            new DataInputStream(in).readFully(cellData[cell]);
                                        }
                                    }
                            }
                                // Đọc tiles
                                {
                                    // Sheets 1 and 3 come from their caches once loaded; every
                                    // other id is read from tilepngb.bin on each load.
                                    tileSheet = (sheetOne != null && tilePngId == 1) ? sheetOne : (sheetThree != null && tilePngId == 3) ? sheetThree : ByteReader.loadImage("/res/tilepngb.bin", tilePngId);
                                    if (sheetOne == null && tilePngId == 1) { sheetOne = tileSheet; }
                                    if (sheetThree == null && tilePngId == 3) { sheetThree = tileSheet; }
                                }
                                sheetWidth = tileSheet.getWidth();
                                tileSheet.getHeight();
                                // A 160-pixel-wide sheet with 16-pixel tiles has 10 columns, so
                                // drawTiles finds tile 23 at (48, 32).
                                sheetColumns = sheetWidth / tileWidth;

                                cellWidth = ByteReader.readByte(in);
                                cellHeight = ByteReader.readByte(in);
                                // For 40 tiles of 16 pixels and 8-pixel cells this gives 640 / 8 =
                                // 80 cell columns.
                                int columns = (tileWidth * mapColumns) / cellWidth;
                                int rows = (tileHeight * mapRows) / cellHeight;
                                cellRows = new byte[rows][];
                                for(int i = 0; i < rows; i++) {
                                    // Row type 0 stores nothing, type 1 stores every cell, and any
                                    // other type stores (value, length) pairs. Cells the pairs do
                                    // not reach stay 0.
                                    switch (ByteReader.readByte(in)) {
                                        case 0: // Row not defined
                                            cellRows[i] = new byte[1];
                                            cellRows[i][0] = ROW_NOT_DEFINED;

                                            break;
                                        case 1: // Full defined row
                                            cellRows[i] = new byte[columns + 1];
                                            new DataInputStream(in).readFully(cellRows[i], 1, columns);
                                            cellRows[i][0] = 1;

                                            break;
                                        default: // Run-length encoded row
                                            // The pair count is read as unsigned, so it can reach
                                            // 255.
                                            int pairCount = ByteReader.readByte(in);
                                            if(pairCount < 0) pairCount += 256;
                                            cellRows[i] = new byte[columns + 1];
                                            int pos = 1;
                                            for (int j = 0; j < pairCount; j++) {
                                                byte value = ByteReader.readByte(in);
                                                byte runLength = ByteReader.readByte(in);

                                                // Each run writes its value into consecutive cells,
                                                // continuing from where the previous run stopped.
                                                while(runLength-- > 0) {
                                                    cellRows[i][pos++] = value;
                                                }
                                            }
                                            cellRows[i][0] = 1;

                                            break;
                                        }
                                }
                            in.close();
			}

			// Khởi tạo buffer bản đồ
			if (buffer == null)
			{
				int bufferW = viewWidth;
				int bufferH = viewHeight;
			
                        	// With 16-pixel tiles, 176 becomes 192; with 24-pixel tiles, 176 − 8 +
                        	// 48 = 216.
                        	bufferW = (bufferW % tileWidth == 0) ? bufferW + tileWidth : bufferW - (bufferW % tileWidth) + tileWidth*2;
                        	bufferH = (bufferH % tileHeight == 0) ? bufferH + tileHeight : bufferH - (bufferH % tileHeight) + tileHeight*2;
                        	buffer = Image.createImage(bufferW, bufferH);
			
				bufferGraphics = buffer.getGraphics();
				this.invalidate();
			}

		} catch (Exception e) {
                    e.printStackTrace();
                }
	}

	public final void setBounds(int left, int right, int top, int bottom)
	{
		// A left bound below −1 moves the range to start at 0 and keeps its width; for example,
		// −10..50 becomes 0..60.
		if (left < -1) {
			boundLeft = 0;
			boundRight = right - left;
		} else {
			boundLeft = left;
			boundRight = right;
		}
		boundTop = top;
		boundBottom = bottom;
	}

	public final boolean isBlocked(int x, int y, boolean withMargin)
	{
                // Bị chặn
		if (boundLeft < 0 || boundRight < 0 || boundRight > getPixelWidth())
		{
			return false;
		}
		
		// The margin widens the allowed box by 20 pixels on every side. Top and bottom are checked
		// only when both are set.
		if (withMargin) { // Xung quanh
			if (boundTop < 0 || boundBottom < 0) {
				if ((x < boundLeft - 20) || (x > boundRight + 20)) {
					return true;
				} else {
					return false;
				}
			} else if ((x < boundLeft - 20) || (x > boundRight + 20) || (y < boundTop - 20) || (y > boundBottom + 20)) {
				return true;
			} else {
				return false;
			}
		} else {
			if (boundTop < 0 || boundBottom < 0) {
				if ((x < boundLeft) || (x > boundRight)) {
					return true;
				} else {
					return false;
				}
			}
			if ((x < boundLeft) || (x > boundRight) || (y < boundTop) || (y > boundBottom)) {
				return true;
			} else {
				return false;
			}
		}
	}

        /**
         * 
         * @param x fixed-point x (10 fractional bits)
         * @param y fixed-point y (10 fractional bits)
         * @param type
         * @return 
         */
	public final boolean isTileType(int x, int y, int type)
	{
		// Dropping 10 fractional bits turns x = 5120 into pixel 5.
		int tile = getTile(x >> 10, y >> 10);
		if (tile == type) { return true; }
                return false;
	}

	public final int getTile(int x, int y)
	{
		// Positions outside the map or outside the bounds read as type 10.
		if ((x < 0) || (y < 0) || (x >= getPixelWidth()) || (y >= getPixelHeight()) || (isBlocked(x, y, false))) { return 10; }

		int col = x / cellWidth;
		int row = y / cellHeight;
		// Rows past the loaded collision rows, and undefined rows, read as 0.
		if (row >= cellRows.length) { return 0; }

		if (cellRows[row][0] == ROW_NOT_DEFINED) { return 0; }
		// The +1 skips the marker in slot 0.
		return cellRows[row][col + 1];
	}

	public final boolean isOutOfMap(int x, int y)
	{
		// When GameCanvas.hashMismatch15() returns true, every point counts as inside the map.
		if (GameCanvas.hashMismatch15()) { return false; }
                if (x >= 0 && y >= 0 && x < getPixelWidth() && y < getPixelHeight()) {
                    return false;
                } else {
                    return true;
                }
	}

	public final int getPixelWidth()
	{
		return mapColumns * tileWidth;
	}

	public final int getPixelHeight()
	{
		return ((mapRows * tileHeight) - (0 * tileHeight));
	}

	/**
	 *
	 * @param graphics
         * Paint
	 */
	public final void paint(Graphics graphics)
	{
                // Vị trí hiện tại của bản đồ
		int curX = this.offsetX;
		int curY = this.offsetY;
                // Kích thước viewport
		int vw = this.viewWidth;
		int vh = this.viewHeight;

		// Kích thước buffer
		int bufferW = buffer.getWidth();
		int bufferH = buffer.getHeight();
		
		// Vẽ lại các ô mới xuất hiện
		bufferGraphics.setColor(0xFFFFFF);

		// Each range snaps to tiles and covers one tile less than the buffer. With curX = 37,
		// 16-pixel tiles and a 192-pixel buffer: left 32, right 37 + 176 = 213 → 208, which is 12
		// tiles.
		int leftCol = curX - curX % tileWidth;
		int topRow = curY - curY % tileHeight;

		int rightCol = curX + bufferW - tileWidth;
		rightCol -= (rightCol % tileWidth);

		int bottomRow = curY + bufferH - tileHeight;
		bottomRow -= (bottomRow % tileHeight);

		// A stale or fresh buffer is redrawn over the whole range.
		if (cachedLeft < 0) { 
                    drawTiles(bufferGraphics, leftCol, topRow, rightCol, bottomRow, bufferW, bufferH); 

                    cachedLeft = leftCol;
                    cachedTop = topRow;
                    cachedRight = rightCol;
                    cachedBottom = bottomRow; 
                } 
                else {
			int left;
			int right;
			// Only the column strip uncovered by horizontal movement is drawn, across the new full
			// height.
			if (cachedLeft != leftCol) {
				if (cachedLeft < leftCol) {
					left = cachedRight + tileWidth;
					right = rightCol;
				} else {
					left = leftCol;
					right = cachedLeft - tileWidth;
				}

				drawTiles(bufferGraphics, left, topRow, right, bottomRow, bufferW, bufferH);
			}
			if (cachedTop != topRow) {
				int top;
				int bot;
				if (cachedTop < topRow) {
					top = cachedBottom + tileHeight;
					bot = bottomRow;
				} else {
					top = topRow;
					bot = cachedTop - tileHeight;
				}
				// The row strip leaves out columns the column step just drew, so no tile is
				// painted twice.
				if (cachedLeft < leftCol) {
					drawTiles(bufferGraphics, leftCol, top, cachedRight, bot, bufferW, bufferH);
				} else if (cachedLeft > leftCol) {
					drawTiles(bufferGraphics, cachedLeft, top, rightCol, bot, bufferW, bufferH);
				} else {
					drawTiles(bufferGraphics, leftCol, top, rightCol, bot, bufferW, bufferH);
				}

				cachedTop = topRow;
				cachedBottom = bottomRow;
			}

			// The vertical range was stored above only when it changed; the horizontal range is
			// stored on every paint.
			cachedLeft = leftCol;
			cachedRight = rightCol;
		}

		// Vẽ nên bản đồ (cắt những ô chưa được vẽ)
		leftCol = curX % bufferW;
		rightCol = curY % bufferH;

		topRow = (curX + vw) % bufferW;
		bottomRow = (curY + vh) % bufferH;
		
		// The window either fits in the ring, wraps in one direction (two copies), or wraps in
		// both directions (four copies).
		if (topRow > leftCol)
		{
			if (bottomRow > rightCol)
			{
                            drawBufferPart(graphics, leftCol, rightCol, vw, vh, 0, 0);
			} else
			{
				drawBufferPart(graphics, leftCol, rightCol, vw, vh - bottomRow, 0, 0);
				drawBufferPart(graphics, leftCol, 0, vw, bottomRow, 0, vh - bottomRow);
			}
		} else if (bottomRow > rightCol)
		{
			// With a 192-pixel ring, curX = 100 and width 176, the right edge falls at 84. So 92
			// columns come from x 100 and 84 columns from x 0 go to screen x 92.
			drawBufferPart(graphics, leftCol, rightCol, vw - topRow, vh, 0, 0);
			drawBufferPart(graphics, 0, rightCol, topRow, vh, vw - topRow, 0);
		} else
		{
                    drawBufferPart(graphics, leftCol, rightCol, vw - topRow, vh - bottomRow, 0, 0);
                    drawBufferPart(graphics, leftCol, 0, vw - topRow, bottomRow, 0, vh - bottomRow);
                    drawBufferPart(graphics, 0, rightCol, topRow, vh - bottomRow, vw - topRow, 0);
                    drawBufferPart(graphics, 0, 0, topRow, bottomRow, vw - topRow, vh - bottomRow);
                }

		// Leaves the clip covering the whole view for later drawing.
		graphics.setClip(0, 0, vw, vh);
	}
        
	/**
	 * Marker in slot 0 of a collision row that was stored without cells.
	 */
	private static final byte ROW_NOT_DEFINED = 0;
}
