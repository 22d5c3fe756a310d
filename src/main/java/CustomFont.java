import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text either with a platform Font or with glyphs cut from a sprite atlas; when font is
 * non-null every method takes the platform path.
 */
public class CustomFont {
 // Members

 private Font    font;
 private int   color;

 public int referenceWidth
      , baseline;

 private boolean outlined;

 private int   yOffset
       ,lineHeight
       ;

 // Bitmap font data

 private int letterSpacing;
 private Sprite glyphRenderer;

 private int    glyphCount;
 private int[]   charCodes
        ,glyphIndices
        ;
 private short[] glyphXOffsets
        ,glyphYOffsets
        ;

 private byte[]  glyphWidths
        ,glyphHeights
        ,glyphLeftPads
        ,glyphTopPads
        ,glyphAdvances
        ,extraLeft
        ,extraWidths
        ;
 private int extraWidth; // never assigned, stays 0

 private static final char[] accentTable = "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc".toCharArray();

 // Constructor

 public CustomFont( long reference )
 {
  // When the top 24 bits are all set, the low 40 bits pack a platform font: face 0x60, style 0x07,
  // size 0x18, outline 0x80, line spacing bits 8-11, y offset bits 12-15, color bits 16-39.
  if( (reference & ( 0xFFFFFFL << 40 )) == ( 0xFFFFFFL << 40 ) )
  {
   // Font is specified using code

   initFromFont( Font.getFont((int)(reference & 0x60L), (int)(reference & 0x07L), (int)(reference & 0x18L)), (reference & 0x80L) != 0, (int)((reference & 0x0F00L) >> 0x08L), (int)((reference & 0xF000) >> 0x0CL), (int)((reference & (0xFFFFFFL << 0x10L)) >> 0x10L));
  }
  else
  {
   // Font is specified using resource streams

   int packageID = (int)(reference >>> 32);
   // The int cast keeps only the low 32 bits as the resource ID; the high 32 bits are the package
   // ID.
   int resourceID = (int)(reference & ~0L);

   loadFromResource(packageID, resourceID);
  }
 }

 // Resource loaders

 private void initFromFont( Font special, boolean shadow, int spacing, int offsetY, int color )
 {
  // Get required font

  this.font = special;

  // Setup vertical offset and drawing color

  this.color = color;
  this.yOffset = offsetY;

  // Determine if this font should use an outline (shadow)

  this.outlined = shadow;

  // Determine heights

  this.lineHeight = (special.getHeight() + spacing) + offsetY;
  // Baseline and line height both include the y offset, so anchoring by them matches where glyphs
  // are drawn.
  this.baseline = special.getBaselinePosition() + offsetY;

  // The width of 'W' serves as the reference width for callers.
  referenceWidth = special.charWidth( 'W' );
 }

 private void loadFromResource( int packageID, int resourceID )
 {
  try {
   // Load font sprite map

   glyphRenderer = new Sprite( Sprite.readResource(packageID) );

   // Load character map

   DataInputStream fontInput = new DataInputStream( Sprite.openResourceStream(resourceID) );

   // .. skip four header bytes

   fontInput.readUnsignedByte();
   fontInput.readUnsignedByte();
   fontInput.readUnsignedByte();
   fontInput.readUnsignedByte();

   // .. read font properties

   baseline = fontInput.readUnsignedByte();
   lineHeight = fontInput.readUnsignedByte();
   letterSpacing = fontInput.readByte();
   fontInput.readByte();

   // .. read table lengths

   int naturalCount = fontInput.readUnsignedShort();
   int extraCount = fontInput.readUnsignedShort();

   // .. read character table

   glyphCount = naturalCount + extraCount;

   // Lookup arrays span both tables, while the metric arrays below exist only for natural glyphs;
   // extra entries carry just a width.
   charCodes = new int[glyphCount];
   glyphIndices = new int[glyphCount];

   glyphXOffsets = new short[naturalCount];
   glyphYOffsets = new short[naturalCount];

   glyphWidths = new byte[naturalCount];
   glyphHeights = new byte[naturalCount];
   glyphLeftPads = new byte[naturalCount];
   glyphTopPads = new byte[naturalCount];
   glyphAdvances = new byte[naturalCount];

   extraLeft = new byte[extraCount];
   extraWidths = new byte[extraCount];

   // Read glyph table

   char[] naturalChars = fontInput.readUTF().toCharArray();

   for( int currentEntry = 0; currentEntry < naturalCount; currentEntry++ )
   {
    glyphXOffsets[currentEntry] = fontInput.readShort();
    glyphYOffsets[currentEntry] = fontInput.readShort();

    glyphWidths[currentEntry] = fontInput.readByte();
    glyphHeights[currentEntry] = fontInput.readByte();
    glyphLeftPads[currentEntry] = fontInput.readByte();
    glyphTopPads[currentEntry] = fontInput.readByte();
    glyphAdvances[currentEntry] = fontInput.readByte();

    // .. skip unused byte

    fontInput.readByte();
   }

   // Read extra tables

   char[] extraChars = fontInput.readUTF().toCharArray();

   for( int currentEntry = 0; currentEntry < extraCount; currentEntry++ )
   {
    extraLeft[currentEntry] = fontInput.readByte();
    extraWidths[currentEntry] = fontInput.readByte();
   }

   // Dispose loader

   fontInput.close();

   // Merge both tables into one sorted character map

   for (int currentEntry = 0, lastNaturalID = 0, lastExtraID = 0; currentEntry < glyphCount; currentEntry++)
   {
    // The merged charCodes must be ascending for the binary search in findGlyph, so each UTF table
    // must already be sorted.
    if (lastExtraID == extraCount || (lastNaturalID < naturalCount && naturalChars[lastNaturalID] < extraChars[lastExtraID]))
    {
     // Natural glyphs are stored as index + 1, so 0 stays free to mean "no glyph".
     glyphIndices[currentEntry] = lastNaturalID + 1;
     charCodes[currentEntry] = naturalChars[lastNaturalID++];
    }
    else
    {
     // Extra entries are stored as -(index + 1); extra entry 0 becomes -1 and 2 becomes -3.
     glyphIndices[currentEntry] = -lastExtraID - 1;
     charCodes[currentEntry] = extraChars[lastExtraID++];
    }
   }
  } catch (Exception myException) {
  }
 }

 // Accelerator subfunctions

 private int findGlyph( char code )
 {
  int r;

  // A negative search result means the code is absent; 0 is then returned, and such a character
  // has no width and draws nothing.
  if( (r = Sprite.binarySearch(charCodes, code, -1, glyphCount - 1)) >= 0 )
  {
   return glyphIndices[r];
  }
  else
  {
   return 0;
  }
 }

 // Returns font line height

 public int getLineHeight()
 {
  return lineHeight;
 }

 // Calculates string width for this font

 public int stringWidth( String text )
 {
  return stringWidthRange( text, 0, text.length() );
 }

 // Calculates substring width, showing how many pixels it will use

 public int stringWidthRange( String text, int index, int count )
 {
  if( font != null )
   return font.substringWidth( text, index, count );

  int result = 0;

  if( text != null )
   for( int current = index, last = index + count; current < last; current++ )
    result += charWidth( text.charAt( current ) );

  return result - extraWidth;
 }

 // Calculates character on screen width

 public int charWidth( char character ) {
  if( this.font != null )
   return this.font.charWidth( character );

  // Handle special tokens

  if( character == 1 )
   return 0;

  // Code 1 is an invisible zero-width token and code 2 a one-pixel spacer; drawCharsClipped
  // handles both the same way.
  if( character == 2 )
   return 1;

  // Otherwise, perform usual glyph lookup

  int result, glyphIndex = findGlyph( character );

  // A natural glyph advances by its own advance plus letterSpacing; an extra entry advances by its
  // width and is never drawn.
  if( glyphIndex > 0 )
   result = glyphAdvances[glyphIndex - 1] + letterSpacing;
  else
  if( glyphIndex < 0 )
   result = extraWidths[-glyphIndex - 1];
  else
   result = 0;

  return result;
 }

 // Calculates charcodes width for this font

 public int charsWidthRange(char[] characters, int index, int count)
 {
  int result = 0;

  for (int current = index, last = index + count;
       current < last; current++)
  {
   result += charWidth(characters[current]);
  }

  return result;
 }

 // Calculates charcodes with this string font

 public int charsWidth( char[] characters )
 {
  return charsWidthRange( characters, 0, characters.length );
 }

 // Draws line of non-aligned string to screen

 public void drawString( Graphics g, String text, int x, int y )
 {
  drawCharsClipped( g, text.toCharArray(), 0, text.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.LEFT | Graphics.TOP );
 }

 // Draws line of aligned string to screen

 public void drawStringAligned( Graphics g, String text, int x, int y, int anchor ) {
  drawCharsClipped( g, text.toCharArray(), 0, text.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor );
 }

 // Draws charcodes on screen at specified coordinates using global clip

 public void drawChars( Graphics g, char[] characters, int x, int y, int anchor ) {
  drawCharsClipped( g, characters, 0, characters.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor );
 }

 // Draws charcodes on screen at specified coordinates using specified clip

 public void drawCharsClipped(Graphics g, char[] characters, int offset, int length, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor)
 {
  // Save clip

  Sprite.pushClip(g);

  // Translate character y

  try {
   // The clip is saved before this try, and exceptions are swallowed, so popClip below always
   // runs.
   int translatedY = y + yOffset;

   // If font-based, use internal system

   if (font != null)
   {
    // Calculate drawing start

    int translatedX = x, normalizedWidth = charsWidthRange(characters, offset, length);

    // Glyphs are drawn with LEFT | TOP, so the anchor is turned into a top-left position here.
    if ((anchor & Graphics.HCENTER) > 0)
    {
     translatedX -= normalizedWidth >> 1;
    }
    else
    if ((anchor & Graphics.RIGHT) > 0)
    {
     translatedX -= normalizedWidth;
    }

    if ((anchor & Graphics.BOTTOM) > 0)
    {
     translatedY -= lineHeight;
    }

    if ((anchor & Graphics.BASELINE) > 0)
    {
     translatedY -= baseline;
    }
    else if( (anchor & Graphics.VCENTER) > 0 )
    {
     translatedY -= lineHeight >> 1;
    }

    // .. use system font

    g.setFont( font );

    // .. remove translation from anchor and draw those

    if( outlined ) {
     // Draw shadow

     int oldColor = g.getColor();
     // The outline is a black copy one pixel down and right, drawn under the text.
     g.setColor( 0 );

     // .. draw and restore color

     g.drawChars( characters, offset, length, translatedX + 1, translatedY + 1, Graphics.LEFT | Graphics.TOP );
     g.setColor( oldColor );
    }

    // 0xFFFFFE means keep whatever color the Graphics already has.
    if( color != 0xFFFFFE ) {
     // .. reset color

     g.setColor( color );
    }

    g.drawChars( characters, offset, length, translatedX, translatedY, Graphics.LEFT | Graphics.TOP );
   }
   else
   {
    // Calculate drawing start

    int translatedX = x, normalizedWidth = charsWidthRange( characters, offset, length );

    if( (anchor & Graphics.HCENTER) != 0 )
    {
     translatedX -= normalizedWidth >> 1;
    }
    else
    if( (anchor & Graphics.RIGHT) != 0 )
    {
     translatedX -= normalizedWidth;
    }

    if( (anchor & Graphics.BOTTOM) != 0 )
    {
     translatedY -= lineHeight;
    }
    else
    if( (anchor & Graphics.BASELINE) != 0 )
    {
     translatedY -= baseline;
    }
    else
    if( (anchor & Graphics.VCENTER) > 0 )
    {
     translatedY -= lineHeight >> 1;
    }

    // .. print chars from first to last

    int lastID = offset + length;

    for( int currentID = offset; currentID < lastID; currentID++ ) {
     // Perform no-draw

     if( characters[currentID] == 1 )
     {
      continue;
     }

     // Perform 1 pixel offset

     if( characters[currentID] == 2 )
     {
      translatedX++;
     }
     else {
      // Otherwise find rasterized font character index

      int glyphIndex = findGlyph( characters[currentID] );

      // Render clipped glyph

      if( glyphIndex > 0 ) {
       // Get glyph dimensional information

       int glyphID = glyphIndex - 1;

       int glyphWidth = glyphWidths[glyphID];
       int glyphHeight = glyphHeights[glyphID];

       byte glyphLeftPad = glyphLeftPads[glyphID];
       byte glyphTopPad = glyphTopPads[glyphID];

       int drawGlyphX = translatedX + glyphLeftPad;
       int drawGlyphY = translatedY + glyphTopPad;

       int renderBegX = Math.max( drawGlyphX, clipX );
       int renderBegY = Math.max( drawGlyphY, clipY );

       // A negative clip width or height means no right or bottom limit; only the glyph edge
       // bounds it.
       int renderWidth = clipWidth < 0 ? drawGlyphX + glyphWidth : Math.min( drawGlyphX + glyphWidth, clipX + clipWidth );
       int renderHeight = clipHeight < 0 ? drawGlyphY + glyphHeight : Math.min( drawGlyphY + glyphHeight, clipY + clipHeight );

       // These turn the right and bottom edges into sizes; zero or less means the glyph lies
       // outside the clip.
       renderWidth -= renderBegX;
       renderHeight -= renderBegY;

       // Draw only if the glyph is inside the clip

       if (renderWidth > 0 && renderHeight > 0) {
        // Crop glyphs

        g.setClip(renderBegX, renderBegY, renderWidth, renderHeight);
        // The clip covers exactly one glyph, so the whole atlas is drawn offset by the glyph's
        // atlas position; the pen advances even when nothing is drawn.
        g.clipRect(clipX, clipY, clipWidth, clipHeight);

        // Render specified glyphIndex

        glyphRenderer.draw( g, translatedX + glyphLeftPad - glyphXOffsets[glyphID], translatedY + glyphTopPad - glyphYOffsets[glyphID] );
       }

       // Translate for proper advance width

       translatedX += glyphAdvances[glyphIndex - 1] + letterSpacing;
      }
      else
      if( glyphIndex < 0 )
      {
       // .. advance by extra glyph width

       translatedX += extraWidths[-glyphIndex - 1];
      }
     }
    }
   }
  } catch (Exception myException) {
  }

  // Restore clip

  Sprite.popClip( g );
 }

 // Word-wraps text to the given width; returns the chars and the offsets, lengths and widths of the lines
 public char[][] wrapText( String text, int width )
 {
  // Returns {chars, offsets, lengths, widths}; the three line tables hold one char per line, so
  // each value must fit in 0..65535.
  int textIndex = 0
    , lineWidth = 0
    , wordOffset = 0
    , lastSpaceOffset = 0
    , charLength = text.length()
    ;

  StringBuffer offsets = new StringBuffer( 0xC8 /*200*/ )
             , lengths = new StringBuffer( 0xC8 /*200*/ )
             , widths = new StringBuffer( 0xC8 /*200*/ )
             ;


  char[] charArray = text.toCharArray();
  char rawChar;

  while( textIndex < charLength ) {
   rawChar = charArray[textIndex];

   switch( rawChar ) {
    case '\n':
     {
      offsets.append( (char)wordOffset );
      lengths.append( (char)(textIndex - wordOffset) );
      widths.append( (char)lineWidth );
      lineWidth = 0;

      // wordOffset == lastSpaceOffset marks a line with no break point yet; the newline itself is
      // excluded from the line's length.
      wordOffset = ++textIndex;
      lastSpaceOffset = wordOffset;
      continue;
     }

    // Skipped at line start, otherwise break points like space

    case 3:
    case 11:
    case 12:
     // Codes 3, 11 and 12 are dropped at line start; otherwise they fall through and count as
     // break points like a space.
     if( lineWidth == 0 )
     {
      textIndex++;
      continue;
     }

    case 32:
     {
      // .. store space position

      lastSpaceOffset = textIndex;

      break;
     }

    default:
    break;
   }

   // Width before the current char, used when the line must break just before it.
   int currentWidth = lineWidth;

   lineWidth += charWidth( rawChar );

   // Line full?

   if( lineWidth >= width )
   {
    // Flush that line

    offsets.append((char)wordOffset);
    // Without a break point the width is everything before the current char; otherwise only up to
    // the break point, not counting it.
    widths.append((char)(wordOffset == lastSpaceOffset ? currentWidth : charsWidthRange(charArray, wordOffset, lastSpaceOffset - wordOffset)));

    // .. no break point in line: break before current char

    if (wordOffset == lastSpaceOffset)
    {
     // The current char opens the next line, so its width starts the new line.
     lengths.append( (char)(textIndex - wordOffset) );

     lastSpaceOffset = textIndex;
     lineWidth = charWidth( rawChar );
    }
    else
    { // .. break at last break point

     // Only a space is skipped at the break; a break char of code 3, 11 or 12 starts the next
     // line.
     lengths.append( (char)(lastSpaceOffset - wordOffset) );

     // .. next line starts after the space

     if (charArray[lastSpaceOffset] == ' ')
      lastSpaceOffset++;

     // Width of the carried-over word, from after the break up to and including the current char.
     lineWidth = charsWidthRange(charArray, lastSpaceOffset, (textIndex + 1) - lastSpaceOffset);
    }

    wordOffset = lastSpaceOffset;
   }

   textIndex++;
  }

  // Flush remining parts of string

  if( (charLength - wordOffset) > 0 ) {
   // Text ending in '\n' adds no empty final line here.
   offsets.append( (char)wordOffset );
   lengths.append( (char)(charLength - wordOffset) );
   widths.append( (char)charsWidthRange(charArray, wordOffset, charLength - wordOffset) );
  }

  return new char[][] { charArray
             , offsets.toString().toCharArray()
             , lengths.toString().toCharArray()
             , widths.toString().toCharArray()
             };
 }
}
