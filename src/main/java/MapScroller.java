import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScroller {

  Image tileImage;
  int	viewWidth, viewHeight;
  int tileSize;

  short [][] foregroundLayer;
  short [][] backgroundLayer;


  short [][] collisionMap;
  short [][] objectMap;


  int mapHeight, mapWidth;

  GameCanvas canvas;

  Image bufferImage;
  Graphics bufferGraphics;
  int bufferHeight;
  int bufferWidth;
  int rowsInBuffer;
  int colsInBuffer;
  int tilesPerColumn;
  int tilesPerRow;

  int offsetX;
  int offsetY;
  int tileCol;
  int tileRow;
  int firstCol;
  int firstRow;

  public MapScroller(GameCanvas c, int width, int height, int tSize) {
    canvas = c;
    viewWidth = width;
    viewHeight = height;
    tileSize = tSize;
    // The buffer covers the view in whole tiles plus one spare per axis, so a part-scrolled view
    // is still filled. For example, a view 176 wide with 16-pixel tiles gives 175/16+2 = 12 tiles,
    // or 192 pixels.
    bufferWidth = (viewWidth - 1)/tileSize + 2;
    bufferWidth = bufferWidth * tileSize;
    bufferHeight = (viewHeight - 1)/tileSize + 2;
    bufferHeight = bufferHeight * tileSize;
    colsInBuffer = bufferWidth/tileSize;
    rowsInBuffer = bufferHeight/tileSize;
    try {
      bufferImage = Image.createImage(bufferWidth, bufferHeight);
    }
    catch (Exception ex) {
      GameCanvas.logError("Scroller Constructor Exception: "+ex);
    }
    bufferGraphics = bufferImage.getGraphics();
  }

  void scrollTo(int x, int y) {
    offsetX = x%tileSize;
    offsetY = y%tileSize;
    tileCol = x/tileSize;
    tileRow = y/tileSize;
    firstCol = x/tileSize;
    firstRow = y/tileSize;
    // The buffer is circular: map column c lives in buffer column c % colsInBuffer, and rows work
    // the same way. Scrolling then redraws only the row or column that enters.
    int startCol = firstCol%colsInBuffer;
    int startRow = firstRow%rowsInBuffer;
    int bufRow = startRow;
    int mapRow = firstRow;
    for (int r=0; r < rowsInBuffer; r++) {
      int bufCol = startCol;
      int mapCol = firstCol;
      for (int c=0; c < colsInBuffer; c++) {
        clearCell(bufCol, bufRow);
        short tile = foregroundLayer[mapRow + r][mapCol + c];
		    drawToBuffer(bufCol, bufRow, tile);
        tile = backgroundLayer[mapRow + r][mapCol + c];
		    drawToBuffer(bufCol, bufRow, tile);
        bufCol++;
        bufCol %= colsInBuffer;
      }
      bufRow++;
      bufRow %= rowsInBuffer;
    }
  }

  // Before its layers are drawn, a cell is filled with the white of a new buffer, so that where
  // both layers are 0 no tile of the cell's last map position stays.
  private void clearCell(int col, int row) {
    bufferGraphics.setClip(col * tileSize, row * tileSize, tileSize, tileSize);
    bufferGraphics.setColor(0xFFFFFF);
    bufferGraphics.fillRect(col * tileSize, row * tileSize, tileSize, tileSize);
  }

  private void drawToBuffer(int col, int row, int tile) {
    // Tile 0 means empty and draws nothing. Other values are 1-based indices into the tile sheet,
    // read left to right, tilesPerRow per sheet row.
    if (tile == 0)
      return;
	tile--;
    // Use a clipping region to prevent drawing outside
    //   of each tile's area.
    int clipX = col * tileSize;
    int clipY = row * tileSize;
    bufferGraphics.setClip(clipX, clipY, tileSize, tileSize);
    //Position image so that desired tile is in clipping region.
 	int y = clipY - (tile / tilesPerRow) * tileSize;
 	int x = clipX - (tile % tilesPerRow) * tileSize;
    bufferGraphics.drawImage(tileImage, x, y, 0);
  }

  void drawBuffer(Graphics g, int x, int y) {
	// Fill a clipping region with Buffer Image
	g.setClip(0, 0, viewWidth, viewHeight);
	// Determine proper position for buffer image
    int startX = -(tileCol % colsInBuffer) * tileSize - offsetX;
    int startY = -(tileRow % rowsInBuffer) * tileSize - offsetY;
	int originX = startX + x;
    int originY = startY + y;
	// First fill upper left
    g.drawImage(bufferImage, originX, originY, 0);
	// Then upper right
    originX += bufferWidth;
    g.drawImage(bufferImage, originX, originY, 0);
    // Then lower right
    originY += bufferHeight;
    g.drawImage(bufferImage, originX, originY, 0);
    // Then lower left
    originX -= bufferWidth;
    g.drawImage(bufferImage, originX, originY, 0);
  }

  void scrollUp(int pixels) {
    // Adjust tileRow and offsetY by pixels
    offsetY -= pixels;
    // The loop handles moves of more than one tile, one row per pass. At the top edge the offset
    // is pinned to 0.
    while (offsetY < 0) {
      offsetY += tileSize;
      if (tileRow > 0) {
        // If another row is available
        // draw previous row from map into buffer
        // adjusting tiles as necessary.
        int bufRow = (tileRow - 1)%rowsInBuffer;
        int bufCol = tileCol%colsInBuffer;
        for (int i=0; i < colsInBuffer; i++) {
			clearCell(bufCol, bufRow);
			int tile = foregroundLayer[tileRow - 1][tileCol + i];
			drawToBuffer(bufCol, bufRow, tile);
            tile = backgroundLayer[tileRow - 1][tileCol + i];
			drawToBuffer(bufCol, bufRow, tile);
            bufCol++;
            bufCol %= colsInBuffer;
        }
        tileRow--;
      }
      else {
        // No more tiles avaiable.  Scroll to
        // earliest offset.
        offsetY = 0;
      }
    }
  }

  void scrollDown(int pixels) {
    // Adjust tileRow and offsetY by pixels
    offsetY += pixels;
    while (offsetY >= tileSize) {
      offsetY -= tileSize;
		if (tileRow < mapHeight - rowsInBuffer) {
        // If another row is available
        // draw next row from map into buffer
        // adjusting tiles as necessary.
        // to be put as the end.
        int bufRow = tileRow%rowsInBuffer;
        int bufCol = tileCol%colsInBuffer;
        for (int i = 0; i < colsInBuffer; i++) {
			clearCell(bufCol, bufRow);
			int tile = foregroundLayer[tileRow + rowsInBuffer][tileCol + i];
			drawToBuffer(bufCol, bufRow, tile);
            tile = backgroundLayer[tileRow + rowsInBuffer][tileCol + i];
			drawToBuffer(bufCol, bufRow, tile);
            bufCol++;
            bufCol %= colsInBuffer;
        }
        tileRow++;
      }
      else {
        // No more tiles avaiable.  Scroll to
        // last offset.
        offsetY = tileSize - 1;
      }
    }
  }

  void scrollLeft(int pixels) {
    // Adjust tileCol and offsetX by pixels
    offsetX -= pixels;
    while (offsetX < 0) {
      offsetX += tileSize;
      if (tileCol > 0) {
        // If another column is available
        // draw previous column from map into buffer
        // adjusting tiles as necessary.
        int bufCol = (tileCol - 1)%colsInBuffer;
        int bufRow = tileRow%rowsInBuffer;
        for (int i = 0; i < rowsInBuffer; i++) {
			clearCell(bufCol, bufRow);
			int tile = foregroundLayer[tileRow + i][tileCol - 1];
			drawToBuffer(bufCol, bufRow, tile);
            tile = backgroundLayer[tileRow + i][tileCol - 1];
			drawToBuffer(bufCol, bufRow, tile);
            bufRow++;
            bufRow %= rowsInBuffer;
        }
        tileCol--;
      }
      else {
        // No more tiles avaiable.  Scroll to
        // earliest offset.
        offsetX = 0;
      }
    }
  }

  void scrollRight(int pixels) {
    // Adjust tileCol and offsetX by pixels
    offsetX += pixels;
    while (offsetX >= tileSize) {
      offsetX -= tileSize;
		if (tileCol < mapWidth - colsInBuffer) {
        // If another column is available
        // draw next column from map into buffer
        // adjusting tiles as necessary.
        int bufCol = tileCol%colsInBuffer;
        int bufRow = tileRow%rowsInBuffer;
        for (int i = 0; i < rowsInBuffer; i++) {
			clearCell(bufCol, bufRow);
			int tile = foregroundLayer[tileRow + i][tileCol + colsInBuffer];
			drawToBuffer(bufCol, bufRow, tile);
            tile = backgroundLayer[tileRow + i][tileCol + colsInBuffer];
			drawToBuffer(bufCol, bufRow, tile);
            bufRow++;
            bufRow %= rowsInBuffer;
        }
        tileCol++;
      }
      else {
        // No more tiles avaiable.  Scroll to
        // last offset.
        offsetX = tileSize - 1;
      }
    }
  }

	/**
	 * Draws straight to g, not to the buffer. The tile is 1-based as in drawToBuffer, so callers
	 * must skip 0.
	 */
	public void drawTileAt(Graphics g, int mapRow, int mapCol,
                         int offSetX, int offSetY, int viewRow,
                         int viewCol, int tile) {
		tile--;
		// Use a clipping region to prevent drawing outside
		// of each tile's area.
		int clipX = offSetX + viewCol * tileSize;
		int clipY = offSetY + viewRow * tileSize;
		g.setClip(clipX, clipY, tileSize, tileSize);
		//Position image so that desired tile is in clipping region.
		int y = clipY - (tile / tilesPerRow) * tileSize;
		int x = clipX - (tile % tilesPerRow) * tileSize;
		g.drawImage(tileImage, x, y, Graphics.TOP|Graphics.LEFT);
	}

	public void drawMap(Graphics g, int startX, int startY) {
		int leftTile = startX / tileSize;
		int topTile = startY / tileSize;
		// These bounds are inclusive, so a partly visible edge tile is still drawn.
		int rightTile = (startX + viewWidth) / tileSize;
		int bottomTile = (startY + viewHeight) / tileSize;
		int offSetX = leftTile * tileSize - startX;
		int offSetY = topTile * tileSize - startY;
		int mapRow = topTile;
		int viewRow = 0;
		while (mapRow <= bottomTile) {
			int mapCol = leftTile;
			int viewCol = 0;
			while (mapCol <= rightTile) {
				int tile = objectMap[mapRow][mapCol];
				if (tile != 0) {
					drawTileAt(g, mapRow, mapCol, offSetX, offSetY, viewRow, viewCol, tile);
				}
				mapCol++;
				viewCol++;
			}
			mapRow++;
			viewRow++;
		}
	}

  public int getTile(int row, int col) {
    // Positions outside the map read as 0 instead of throwing.
    if (row < mapHeight && row >= 0 && col < mapWidth && col >= 0)
      return collisionMap[row][col];
    else
      return 0;
  }

 public void loadMap(int level) {

    // The resource holds shorts: start X, start Y, width and height, then foreground, background
    // and collision layers of mapWidth*mapHeight each. Levels 3 to 5 add an object layer.
    InputStream dfile = getClass().getResourceAsStream("map"+level);
    DataInputStream dis = new DataInputStream(dfile);
    try {
	    // Read the start position and the map dimensions.
	    short startPosX = dis.readShort();
	    short startPosY = dis.readShort();
	    mapWidth = dis.readShort();
      mapHeight = dis.readShort();
 	    foregroundLayer = new short [mapHeight][mapWidth];
 		for (int i = 0; i < mapHeight; i++)
 			for (int j = 0; j < mapWidth; j++)
 				foregroundLayer[i][j] = dis.readShort();
  	  // After each layer, the repaint and short sleep let the loading screen show the new
  	  // progress.
  	  canvas.progress = 25;
  	  canvas.repaint();
  	  canvas.sleepMs(150);
      backgroundLayer = new short [mapHeight][mapWidth];
 		for (int i = 0; i < mapHeight; i++)
 			for (int j = 0; j < mapWidth; j++)
 				backgroundLayer[i][j] = dis.readShort();
      canvas.progress = 50;
      canvas.repaint();
      canvas.sleepMs(150);
      collisionMap = new short [mapHeight][mapWidth];
      for (int i = 0; i < mapHeight; i++)
         for (int j = 0; j < mapWidth; j++)
            collisionMap[i][j] = dis.readShort();
      canvas.progress = 75;
      canvas.repaint();
      canvas.sleepMs(150);
  	  	if ((level == 3) || (level == 4) || (level == 5)) {
        objectMap = new short [mapHeight][mapWidth];
        for (int i = 0; i < mapHeight; i++)
           for (int j = 0; j < mapWidth; j++)
              objectMap[i][j] = dis.readShort();
      }
  	  System.gc();
  // The sheet follows canvas.stage, not level. A stage outside 1 to 12 leaves tileImage as it was.
  switch (canvas.stage) {
  	  case 1:
  	    tileImage = GameCanvas.loadImage("/map3.png");
  	  	    break;
  	  case 2:
  	  case 3:
  	    tileImage = GameCanvas.loadImage("/map1.png");
  	  	    break;
	    case 4:
	    case 5:
  	    tileImage = GameCanvas.loadImage("/map2.png");
  	  	    break;
  	  case 6:
  	  case 7:
  	    tileImage = GameCanvas.loadImage("/map3.png");
  	      	    break;
  	  case 8:
  	  case 9:
  	    tileImage = GameCanvas.loadImage("/map4.png");
  	  	    break;
  	  case 10:
  	  case 11:
	    case 12:
  	    tileImage = GameCanvas.loadImage("/map5.png");
  	  	    break;
  	  }
	  // This must run before any tile is drawn, since tile indices are divided by tilesPerRow.
	  tilesPerRow = tileImage.getWidth()/tileSize;
	  tilesPerColumn = tileImage.getHeight()/tileSize;
  	  // The start position is passed Y first, then X.
  	  canvas.loadLevel(level, startPosY, startPosX);
      canvas.progress = 100;
      canvas.repaint();
      canvas.sleepMs(150);
    } catch (Exception ex) {
		GameCanvas.logError("loadMap error!");
    } finally {
      try { dis.close(); } catch (Exception ex) { }
    }
 }

}
