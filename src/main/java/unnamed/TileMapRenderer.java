package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An off-screen image used as a wrapping tile buffer: positions are taken modulo its size, and
 * scrolling redraws only newly exposed tiles.
 */
final class TileMapRenderer {
    
    Image mapImage;
    Image[] tileImages;
    int tileSet;
    Graphics graphics;
    
    int imageWidth;
    int imageHeight;
    int viewWidth = 0;
    int viewHeight = 0;
    int mapWidth;
    int mapHeight;
    
    byte[] tileCells;
    
    int firstCol, lastCol;
    int firstRow, lastRow;
    
    boolean needsRedraw;
    int offsetX, offsetY;
    boolean highlighting = false;
    
    /**
     * Creates a renderer that draws tiles into an off-screen map image.
     * 
     * @param g
     *            the Graphics of the map image.
     * @param image
     *            the Image the tiles are drawn into.
     * @param tileSet
     *            the index of the tile sheet to use.
     * @param tileImages
     *            the available tile sheets (16x16 tiles).
     * @param mapWidth
     *            the width of the map in tiles.
     * @param mapHeight
     *            the height of the map in tiles.
     * @param cells
     *            the indices of the tiles to be shown.
     */
    public TileMapRenderer(Graphics g, Image image, int tileSet, Image[] tileImages,
			   int mapWidth, int mapHeight, byte[] cells) {
	
	this.mapImage = image;
	this.graphics = g;
	
	imageWidth = mapImage.getWidth();
	imageHeight = mapImage.getHeight();
	
        // The view is one tile smaller than the buffer to leave room for partly visible tiles. A
        // 192x160 image gives a 176x144 view, whose 12 drawn columns fill 192 px.
        viewWidth = imageWidth - 16;
        viewHeight = imageHeight - 16;
	
	this.mapWidth = mapWidth;
	this.mapHeight = mapHeight;
	
	this.tileImages = tileImages;
	this.tileSet = tileSet;
	tileCells = cells;
    }
    
    /**
     * Paints the map view at the specified position. This method uses
     * <code>drawRegion()</code> to paint the region of the map image
     * contained in the view, wrapping around the image edges.
     * 
     * @param g
     *            the Graphics that is to paint the map.
     * @param x
     *            the x coordinate of the view within the Graphics.
     * @param y
     *            the y coordinate of the view within the Graphics.
     */
    final void paintWrapped(Graphics g, int x, int y) {
	int tx = offsetX % imageWidth;
	int ty = offsetY % imageHeight;
	int tx2 = (offsetX + viewWidth) % imageWidth;
	int ty2 = (offsetY + viewHeight) % imageHeight;
	// tx2 <= tx means the view wraps past the image edge. With width 192, view 176 and offsetX
	// 100, tx is 100 and tx2 is 84, so 92 px are drawn from x 100, then 84 px from x 0.
	if (tx2 > tx) {
	    if (ty2 > ty) {
		// normal draw
		drawRegion(g, tx, ty, viewWidth, viewHeight, x, y);
	    }
	    else {         // top pane / bottom pane
		drawRegion(g, tx, ty, viewWidth, viewHeight - ty2, x, y);
		drawRegion(g, tx, 0, viewWidth, ty2, x, y + viewHeight - ty2);
	    }
	}
	else {
	    if (ty2 > ty) {  // left pane / right pane
		drawRegion(g, tx, ty, viewWidth - tx2, viewHeight, x, y);
		drawRegion(g, 0, ty, tx2, viewHeight, x + viewWidth - tx2, y);
	    }
	    else {         // quad pane drawing
		drawRegion(g, tx, ty, viewWidth - tx2, viewHeight - ty2, x, y);
		drawRegion(g, tx, 0, viewWidth - tx2, ty2, x, y + viewHeight - ty2);
		drawRegion(g, 0, ty, tx2, viewHeight - ty2, x + viewWidth - tx2, y);
		drawRegion(g, 0, 0, tx2, ty2, x + viewWidth - tx2, y + viewHeight - ty2);
	    }
	}
    }
    
    /**
     * Shifts the whole image so buffer point (x, y) lands on (destX, destY) inside the clip, then
     * restores a full-screen clip.
     */
    private void drawRegion(Graphics g, int x, int y, int clipW, int clipH, int destX, int destY) {
	g.setClip(destX, destY, clipW, clipH);
	g.drawImage(mapImage, destX - x, destY - y, Graphics.TOP | Graphics.LEFT);
	g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Draw the given range of tiles. Rows and columns given are <b>inclusive</b>.
     */
    private void drawTiles(int firstCol, int firstRow, int lastCol, int lastRow) {
	if (firstCol < 0) firstCol = 0;
	if (firstRow < 0) firstRow = 0;
	if (lastCol >= mapWidth) lastCol = mapWidth - 1;
	if (lastRow >= mapHeight) lastRow = mapHeight - 1;
	
	int y = (firstRow * 16) % imageHeight;
	
	byte[] tiles = tileCells;
	int tilesPerRow = tileImages[tileSet].getWidth() / 16;
	
	for (int row = firstRow; row <= lastRow; row++) {
	    int x = (firstCol * 16) % imageWidth;
	    
	    for (int col = firstCol; col <= lastCol; col++) {
		graphics.setClip(x, y, 16, 16);
		// Cells are column-major: with mapHeight 12, col 3 row 5 is index 41.
		int n = (mapHeight * col) + row;
		
		// Erase old image
		if (GameCanvas.stageIndex == 0) {
		    // that weird green
		    graphics.setColor(179, 255, 207);
		} else if(GameCanvas.stageIndex == 1){
		    // that weird blue
		    graphics.setColor(95, 151, 255);
		} else if(GameCanvas.stageIndex == 2){
		    // that weird cyan
		    graphics.setColor(171, 231, 255);
		} else if(GameCanvas.stageIndex == 3){
		    // that weird green
		    graphics.setColor(179, 255, 207);
		} else if(GameCanvas.stageIndex == 4){
		    // that weird orange
		    graphics.setColor(203, 79, 15);
		} else if(GameCanvas.stageIndex == 5){
		    // dark green
		    graphics.setColor(0, 63, 23);
		}
		
		// Each cell is cleared to the stage colour, even off the map; a stage not listed keeps the
		// last colour set.
		graphics.fillRect(x,y,16,16);
		
		if ((n >= 0) && (n < tiles.length)) {
		    // Valid tile.
		    int t = tiles[n] & 0xFF;
		    
		    // Fill the background in the current animation colour
		    if (highlighting) {
			if (GameCanvas.animFrame % 3 == 0) {
			    graphics.setColor(0, 63, 23);
			}
			if (GameCanvas.animFrame % 3 == 1) {
			    graphics.setColor(167, 0, 0);
			}
			if (GameCanvas.animFrame % 3 == 2) {
			    graphics.setColor(219, 43, 0);
			}
			
			graphics.fillRect(x, y, 16, 16);
		    }
		    
		    if (t != 0) {
   		        // With 8 tiles per sheet row, tile 19 is at 48, 32; the sheet is shifted so only
   		        // that tile shows through the clip.
   		        int xx = (t % tilesPerRow) * 16;
		        int yy = (t / tilesPerRow) * 16;
			
			graphics.drawImage(tileImages[tileSet], x - xx, y - yy, 0);
		    }
		}
		
		x += 16;
		if (x >= imageWidth) {
		    x -= imageWidth;
		}
	    }
	    y += 16;
	    if (y >= imageHeight) {
		y -= imageHeight;
	    }
	}
    }
    
    /**
     * Updates the map view to align with the given coordinate. At minimum,
     * this method re-draws any parts of the view that has changed due to the
     * new alignment.
     * 
     * @param x0
     *            the new X coordinate for the top-left corner.
     * @param y0
     *            the new Y coordinate for the top-left corner.
     */
    final void scrollTo(int x0, int y0) {
	int clipW = viewWidth;
	int clipH = viewHeight;
	
	// Find the new coordinates of the map cells.
	offsetX = x0;
	offsetY = y0;
	
        int firstCol = x0 / 16;
        // Inclusive range of ceil(clipW / 16) + 1 columns, covering a partly visible tile at each
        // edge.
        int lastCol  = firstCol + (clipW + 16 - 1) / 16;

        int firstRow = y0 / 16;
        int lastRow  = firstRow + clipH / 16
            + ((clipH % 16 == 0) ? 0 : 1);
	
	// Is a full redraw requested?
        if (needsRedraw) {
	    // Draw all of the cells.
	    graphics.setColor(0x000000);
	    // Recording the drawn range makes the incremental steps below do nothing.
	    graphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
	    drawTiles(firstCol, firstRow, lastCol, lastRow);
	    
	    this.firstCol = firstCol;
	    this.firstRow = firstRow;
	    this.lastCol = lastCol;
	    this.lastRow = lastRow;
	    
	    needsRedraw = false;
        }
	
	// Only newly exposed columns are drawn: after the old lastCol when moving right, before the
	// old firstCol when moving left.
	if (this.firstCol != firstCol || this.lastCol != lastCol) {
	    int firstInvalidCol;
	    int lastInvalidCol;
	    if (this.firstCol < firstCol) {
		firstInvalidCol = this.lastCol + 1;
		lastInvalidCol = lastCol;
	    }
	    else {
		firstInvalidCol = firstCol;
		lastInvalidCol = this.firstCol - 1;
	    }
	    this.firstCol = firstCol;
	    this.lastCol = lastCol;
	    drawTiles(firstInvalidCol, firstRow, lastInvalidCol, lastRow);
	}
	
	// Uses the updated column range, so the corner exposed by a diagonal scroll is drawn too.
	if (this.firstRow != firstRow || this.lastRow != lastRow) {
	    int firstInvalidRow;
	    int lastInvalidRow;
	    if (this.firstRow < firstRow) {
		firstInvalidRow = this.lastRow + 1;
		lastInvalidRow = lastRow;
	    }
	    else {
		firstInvalidRow = firstRow;
		lastInvalidRow = this.firstRow - 1;
	    }
	    this.firstRow = firstRow;
	    this.lastRow = lastRow;
	    drawTiles(firstCol, firstInvalidRow, lastCol, lastInvalidRow);
	}
	
	// On stage 5, once scrollX reaches scrollLimit, redraw two columns
	// near the right edge of the map with a highlighted background.
	if (GameCanvas.stageIndex == 5) {
	    if (GameCanvas.scrollX == GameCanvas.scrollLimit) {
		highlighting = true;
		// Columns mapWidth - 5 and mapWidth - 4 from row 4 get the flashing fill; the flag is
		// cleared at once so other draws stay plain.
		drawTiles(mapWidth - 5, 4, mapWidth - 5 + 1, lastRow);
		highlighting = false;
	    }
	}
    }
    
    
} // class TileMapRenderer
