/*
 * Keeps up to eight stacked layers, each either a tile map or a list of sprites, and draws them
 * into a viewport. Every tile layer is painted into one off-screen image that wraps in both
 * directions; update repaints only the rows or columns that scroll into view, and paintAt copies
 * the image to the screen in up to four pieces where it wraps. update also ticks sprites, keeps
 * the ready ones and can sort them by depth. The call order is reset, then setViewport (tile
 * layers size themselves from it), then setTileSets and the layers, and then update before each
 * paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {
 int     offsetX
       , offsetY
       , viewWidth
       , viewHeight
       ;
 /**
  * Cells per layer needed to cover the viewport plus one spare, so part-cells at both edges fit in
  * the buffer.
  */
 byte[]  rowCounts
       , columnCounts
       ;
 byte  layerCount
     , activeLayer
     ;
 /**
  * The low nibble is 0 for a tile layer and 1 for a sprite layer; sprite layers also carry 0x10,
  * which update and paintAt mask off with & 0xf.
  */
 byte[] layerFlags;
 short[] spriteCounts;
 byte[]  cellWidths
       , cellHeights
       ;
 short[] originXs
       , originYs
       , tileRows
       , tileColumns
       ;
 /**
  * Row-major map per tile layer; the low 12 bits of an entry index tileSets, bits 12 to 14 give a
  * transformation, and -1 marks an empty cell.
  */
 short[][] tileIndices;
 boolean[] sortLayers;
 short[] visibleCounts;
 /**
  * Per sprite layer, the indices into sprites of those kept by the last update, in drawing order.
  */
 short[][] visibleIndices;
 Sprite[] tileSets;
 Sprite2[][] sprites;
 Image buffer;
 Graphics bufferGraphics;
 /**
  * drawnRow to drawnEndRow and drawnColumn to drawnEndColumn are the inclusive ranges of map cells
  * held in the buffer.
  */
 int bufferWidth
   , bufferHeight
   , visibleRows
   , visibleColumns
   , drawnRow
   , drawnColumn
   , drawnEndRow
   , drawnEndColumn
   ;
 /**
  * Index of the first tile layer added, or -1; update takes its cell size as the grid for every
  * layer.
  */
 byte firstLayer;

 boolean scrolling;
 int scrollY
   , scrollStep
   ;

 public static boolean spriteSelected = false;

 /**
  * Sets up room for eight layers. drawnRow and drawnColumn start near the int minimum, so the
  * first update sees a huge distance and repaints the whole buffer. buffer and tileSets are not
  * cleared here.
  */
 void reset()
 {
  layerCount = 0;
  activeLayer = -1;

  layerFlags = new byte[8];

  spriteCounts = new short[8];
  cellWidths = new byte[8];
  cellHeights = new byte[8];
  originXs = new short[8];
  originYs = new short[8];
  tileRows = new short[8];
  tileColumns = new short[8];
  tileIndices = new short[8][];
  sortLayers = new boolean[8];

  visibleCounts = new short[8];
  visibleIndices = new short[8][];

  offsetX = 0;
  offsetY = 0;
  viewWidth = 0;
  viewHeight = 0;

  rowCounts = new byte[8];
  columnCounts = new byte[8];

  sprites = new Sprite2[8][];

  drawnRow = -2147483647;
  drawnColumn = -2147483647;
  firstLayer = -1;

  scrollY = 0;
  scrollStep = 0;

  scrolling = false;
 }

 /**
  * Leaves buffer in place; reset must be called again before any layer is added.
  */
 void releaseArrays()
 {
  layerFlags = null;
  spriteCounts = null;

  cellWidths = null;
  cellHeights = null;
  originXs = null;
  originYs = null;
  tileRows = null;
  tileColumns = null;
  tileIndices = null;
  sortLayers = null;

  visibleCounts = null;
  visibleIndices = null;

  rowCounts = null;
  columnCounts = null;

  sprites = null;
 }

 void dispose()
 {
  releaseArrays();

  buffer = null;
  bufferGraphics = null;
 }

 void setTileSets(Sprite[] sprites)
 {
  tileSets = sprites;
 }

 /**
  * Needs setViewport first. For example, a viewHeight of 160 with 16-pixel cells gives (160 + 15)
  * / 16 + 1 = 11 rows, a 176-pixel-high buffer.
  */
 void addTileLayer(int originX, int originY, int cellWidth, int cellHeight, int rows, int columns, short[] tiles)
 {
  layerFlags[layerCount] = 0;

  originXs[layerCount] = (short)originX;
  originYs[layerCount] = (short)originY;
  cellWidths[layerCount] = (byte)cellWidth;
  cellHeights[layerCount] = (byte)cellHeight;
  tileRows[layerCount] = (short)rows;
  tileColumns[layerCount] = (short)columns;
  tileIndices[layerCount] = tiles;

  rowCounts[layerCount] = (byte)(((viewHeight + (cellHeight - 1)) / cellHeight) + 1);
  columnCounts[layerCount] = (byte)(((viewWidth + (cellWidth - 1)) / cellWidth) + 1);

  // The buffer takes its size from the first tile layer only; later tile layers paint into the
  // same image.
  if (buffer == null)
  {
   visibleRows = rowCounts[layerCount];
   visibleColumns = columnCounts[layerCount];

   bufferWidth = visibleColumns * cellWidths[layerCount];
   bufferHeight = visibleRows * cellHeights[layerCount];

   buffer = Image.createImage(bufferWidth, bufferHeight);
   bufferGraphics = buffer.getGraphics();
  }

  if (firstLayer < 0)
   firstLayer = layerCount;

  layerCount++;
 }

 /**
  * The layer holds at most maxSprites; adding more overflows the arrays.
  */
 void addSpriteLayer(int originX, int originY, int maxSprites, boolean zsort)
 {
  originXs[layerCount] = (short)originX;
  originYs[layerCount] = (short)originY;

  layerFlags[layerCount] = 1;
  layerFlags[layerCount] |= 0x10;

  spriteCounts[layerCount] = 0;
  sprites[layerCount] = new Sprite2[maxSprites];

  sortLayers[layerCount] = zsort;

  visibleCounts[layerCount] = 0;
  visibleIndices[layerCount] = new short[maxSprites];

  layerCount++;
 }

 void addSprite(int layerID, Sprite2 sprite)
 {
  sprites[layerID][spriteCounts[layerID]++] = sprite;
 }

 void setActiveLayer(int id)
 {
  activeLayer = (byte)id;
 }

 void setViewport(int x, int y, int w, int h)
 {
  offsetX = x;
  offsetY = y;
  viewWidth = w;
  viewHeight = h;
 }

 void setOffset(int x, int y)
 {
  offsetX = x;
  offsetY = y;
 }

 void update(int timeStep)
 {
  // Nothing to update in screen state 104

  if (Sprite.screenState == 104)
   return;

  // Scroll our layers

  if (scrolling)
  {
   // Once scrollY drops below minus the map height, it jumps to plus that height; with 20 rows of
   // 16 pixels, -321 becomes 320.
   scrollY += scrollStep;

   if ((scrollY + (tileRows[0] * cellHeights[firstLayer])) < 0)
    scrollY = (tileRows[0] * cellHeights[firstLayer]);
  }

  // Compute visible tile range

  int startRow = (offsetY + scrollY) / cellHeights[firstLayer];
  // Integer division truncates toward zero.
  int startColumn = offsetX / cellWidths[firstLayer];

  // A negative row is folded back into the map, so a startRow of -3 with 20 rows becomes 3.
  if (startRow < 0)
   startRow = Math.abs(startRow % tileRows[0]);

  // Last visible row and column, both inclusive.
  int currentRow = startRow + visibleRows - 1;
  int currentColumn = startColumn + visibleColumns - 1;

  int currentLayer;

  for( currentLayer = 0 ; currentLayer < layerCount; currentLayer++ )
  {
   int flagToTest = layerFlags[ currentLayer ] & 0xf;

   // Handle sprite layer

   if( flagToTest == 1 ) {
    // Filter visible sprites

    visibleCounts[currentLayer] = 0;

    // A sprite with no seq or that is not visible is skipped. tick runs before isReady, and only
    // ready sprites get onVisible and a place in the visible list.
    for( int spriteID = 0; spriteID < spriteCounts[ currentLayer ]; spriteID++ ) {
     Sprite2 current = sprites[currentLayer][spriteID];

     // Update visible sprites only

     if (current.seq != null)
     {
      if (current.visible)
      {
       current.tick();

       if (current.isReady())
       {
        current.onVisible(timeStep);
        visibleIndices[currentLayer][visibleCounts[ currentLayer ]++] = (short)spriteID;
       }
      }
     }
    }

    // Sort sprites in current layer by depth using bubble sort

    if (sortLayers[currentLayer])
    {
     // Bubble sort by ascending depth. It swaps only on a strict greater-than, so equal depths
     // keep their insertion order, and later entries are drawn on top.
     boolean swapped;
     // Each pass moves the deepest remaining sprite to the end, so the scan shrinks by one.
     int unsortedIndex = visibleCounts[currentLayer] - 1;

     do {
      swapped = false;
      for (int spriteIndex = 0; spriteIndex < unsortedIndex; spriteIndex++)
      {
       int spriteAID = visibleIndices[ currentLayer ][spriteIndex];
       int spriteBID = visibleIndices[ currentLayer ][spriteIndex + 1];

       Sprite2 spriteA = sprites[currentLayer][spriteAID];
       Sprite2 spriteB = sprites[currentLayer][spriteBID];

       if (spriteA.getDepth() > spriteB.getDepth())
       {
        visibleIndices[currentLayer][spriteIndex] = (short)spriteBID;
        visibleIndices[currentLayer][spriteIndex + 1] = (short)spriteAID;
        swapped = true;
       }
      }
      unsortedIndex--;
     } while (swapped);
    }
   }
   else
   // Handle tile layer

   if( flagToTest == 0 )
   {
    // Determine if we want to redraw every cell or just appended ones

    if( Math.abs( drawnRow - startRow ) <= visibleRows && Math.abs( drawnColumn - startColumn ) <= visibleColumns )
    {
     // Redraw visible cells

     if( drawnRow != startRow )
     {
      // Determine which row of cells to redraw

      if( drawnRow < startRow )
      {
       // Moving down

       fillCells( currentLayer, drawnEndRow + 1, startColumn, currentRow, currentColumn );
      }
      else
      {
       // Moving up

       fillCells( currentLayer, startRow, startColumn, drawnRow - 1, currentColumn );
      }

      // Remember visible rows

      drawnRow = startRow;
      drawnEndRow = currentRow;
     }

     if( drawnColumn != startColumn )
     {
      // Determine which column of cells to redraw

      if( drawnColumn < startColumn )
      {
       // Moving right

       fillCells( currentLayer, startRow, drawnEndColumn + 1, currentRow, currentColumn );
      }
      else
      {
       // Moving left

       fillCells( currentLayer, startRow, startColumn, currentRow, drawnColumn - 1 );
      }

      // Remember visible columns

      drawnColumn = startColumn;
      drawnEndColumn = currentColumn;
     }

     // Skips the full repaint below.
     continue;
    }

    // Update all layer

    fillCells( currentLayer, startRow, startColumn, currentRow, currentColumn );

    // Remember visible rows and columns

    drawnRow = startRow;
    drawnColumn = startColumn;
    drawnEndRow = currentRow;
    drawnEndColumn = currentColumn;
   }
  }
 }

 void paint(Graphics g)
 {
  paintAt(g, 0, 0);
 }

 void paintAt(Graphics g, int x, int y)
 {
  // Setup clipping

  Sprite.pushClip(g);

  // Drawing is clipped to the viewport placed at x, y; pushClip is paired with popClip on both
  // exits.
  g.setClip(x, y, viewWidth, viewHeight);

  // Set color to black

  g.setColor(0);

  // Nothing to draw in screen state 104

  if (Sprite.screenState == 104)
  {
   Sprite.popClip(g);
   return;
  }

  // Draw layers

  for( int currentLayer = 0; currentLayer < layerCount; currentLayer++ ) {
   // Obtain layer type bitfield

   int flagToTest = layerFlags[ currentLayer ] & 0xf;

   // Handle simply tile layer

   if( flagToTest == 0 )
   {
    // Skip the active tile layer

    if( currentLayer == activeLayer )
    {
     // The active tile layer is never drawn.
     continue;
    }

    // Otherwise, draw from the wrapping tile buffer

    int bufferGroupX = offsetX % bufferWidth;
    // The view's left edge and its right edge, each taken modulo the buffer size. For example,
    // with a buffer width of 176, offsetX 100 and viewWidth 160, the edges are 100 and 84; since
    // 84 is not greater than 100, the view wraps, so 76 pixels come from the buffer at x 100 and
    // 84 pixels from x 0, placed at x + 76.
    int bufferGroupY = Math.abs(offsetY + scrollY) % bufferHeight;
    int bufferViewX = (offsetX + viewWidth) % bufferWidth;
    int bufferViewY = (Math.abs(offsetY + scrollY) + viewHeight) % bufferHeight;

    if( bufferViewX > bufferGroupX )
    { // no horizontal wrap
     if( bufferViewY > bufferGroupY )
     { // no vertical wrap

      drawTileImage(g, bufferGroupX, bufferGroupY, viewWidth, viewHeight, x, y );
     }
     else
     { // wraps vertically
      drawTileImage(g, bufferGroupX, bufferGroupY, viewWidth, viewHeight - bufferViewY, x, y );
      drawTileImage(g, bufferGroupX, 0, viewWidth, bufferViewY, x, y + viewHeight - bufferViewY );
     }
    }
    else
    { // wraps horizontally
     if( bufferViewY > bufferGroupY )
     { // no vertical wrap

      drawTileImage(g, bufferGroupX, bufferGroupY, viewWidth - bufferViewX, viewHeight, x, y );
      drawTileImage(g, 0, bufferGroupY, bufferViewX, viewHeight, x + viewWidth - bufferViewX, y );
     }
     else
     { // wraps vertically
      drawTileImage(g, bufferGroupX, bufferGroupY, viewWidth - bufferViewX, viewHeight - bufferViewY, x, y );
      drawTileImage(g, bufferGroupX, 0, viewWidth - bufferViewX, bufferViewY, x, y + viewHeight - bufferViewY );
      drawTileImage(g, 0, bufferGroupY, bufferViewX, viewHeight - bufferViewY, x + viewWidth - bufferViewX, y );
      drawTileImage(g, 0, 0, bufferViewX, bufferViewY, x + viewWidth - bufferViewX, y + viewHeight - bufferViewY );
     }
    }
   }
   else
   // Handle sprite layer

   if( flagToTest == 1 ) {
    // Skip if there're no visible sprites

    if( visibleCounts[ currentLayer ] <= 0 )
     continue;

    // Draw visible sprites

    for( int current = 0; current < visibleCounts[ currentLayer ]; current++ ) {
     // Retrieve sprite

     Sprite2 target = sprites[currentLayer][visibleIndices[currentLayer][current]];

     // .. flag whether this sprite is the player

     if (target.equals(Sprite2.world.player))
     {
      // This static flag stays true only while the player sprite's paint runs and is cleared after
      // each sprite.
      spriteSelected = true;
     }

     // Draw only if on screen

     if (target.onScreen)
     {
      // Every visible sprite was ticked in update, but only the on-screen ones are painted.
      target.paint(g);
     }

     // .. reset player flag

     spriteSelected = false;
    }
   }
  }

  // Restore previous clip

  Sprite.popClip(g);
 }

 /**
  * Cells outside the map are ignored. An entry of 0x2005 draws tile 5 with transformation 2.
  */
 void paintCell(Graphics g, int drawX, int drawY, int layerID, int rowID, int columnID)
 {
  // Safety first

  if( rowID >= tileRows[layerID] || columnID >= tileColumns[layerID] )
   return;

  // Check if desired cell is empty?

  int tilePos = (rowID * tileColumns[layerID]) + columnID;

  if (tileIndices[layerID][tilePos] == -1)
  {
   return;
  }

  // Obtain source tile ID

  int tileID = tileIndices[layerID][tilePos] & 0x0FFF;

  // Obtain transformation mode

  int transformation = (tileIndices[layerID][tilePos] >> 12) & 0x07;

  // Render to buffer

  tileSets[tileID].drawTransformed(g, drawX, drawY, transformation);
 }

 /**
  * The ranges are inclusive. Map coordinates wrap modulo the map size, so tiles repeat, and buffer
  * coordinates wrap modulo the buffer size.
  */
 void fillCells(int layerID, int firstRow, int firstColumn, int endRow, int endColumn)
 {
  int currentY = (cellHeights[layerID] * firstRow) % bufferHeight;

  for (int row = firstRow; row <= endRow; row++)
  {
   int currentX = (cellWidths[layerID] * firstColumn) % bufferWidth;

   for (int column = firstColumn; column <= endColumn; column++)
   {
    paintCell(bufferGraphics, currentX, currentY, layerID, row % tileRows[layerID], column % tileColumns[layerID]);

    currentX += cellWidths[layerID];

    // Subtracting once is enough because a cell is never wider than the buffer.
    if (currentX >= bufferWidth)
    {
     currentX -= bufferWidth;
    }
   }

   currentY += cellHeights[layerID];

   if (currentY >= bufferHeight)
   {
    currentY -= bufferHeight;
   }
  }
 }

 /**
  * The parameters shadow the fields. Clips to the target rectangle and shifts the whole buffer so
  * that buffer point cornerX, cornerY lands at offsetX, offsetY.
  */
 void drawTileImage(Graphics g, int cornerX, int cornerY, int viewWidth, int viewHeight, int offsetX, int offsetY)
 {
  Sprite.pushClip(g);
  g.setClip( offsetX, offsetY, viewWidth, viewHeight );
  g.drawImage( buffer, offsetX - cornerX, offsetY - cornerY, Graphics.LEFT | Graphics.TOP );
  Sprite.popClip(g);
 }
}
