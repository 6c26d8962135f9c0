/*
 * Draws upper-case text from font strip images in which glyph n sits n line heights down. It clips
 * to one glyph's width and line height and offsets the image so that glyph lands at the pen
 * position. layoutText uppercases and wraps text into lines for a maxWidth by maxHeight box and
 * sets textWidth, textHeight, visibleLines and scrollOffset; drawTextHighlight, scrollUp and
 * scrollDown then read these, so layout must come before drawing. drawLine and drawAligned draw
 * single strings without touching those lines. setFontType swaps width table and line height
 * between the default and compact strips.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    /**
     * Active width table in pixels, indexed by character code minus 32; setFontType overwrites its
     * first 79 entries from one of the two static tables.
     */
    private byte[] charWidths = {5, 3, 5, 7, 7, 7, 7, 3, 4, 4, 7, 7, 4, 6, 3, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4, 6, 6, 6, 6,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};

    private static byte[] defaultCharWidths = 
            {5, 3, 5, 7, 7, 7, 7, 3, 4, 4, 7, 7, 4, 6, 3, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4, 6, 6,
            6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};

    private static byte[] compactCharWidths = 
            {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};

    /**
     * Vertical pitch of glyphs inside each strip image and also the spacing between drawn lines: 9
     * for the default strip, 8 for the compact one.
     */
    public static byte defaultLineHeight = 9;
    public static byte compactLineHeight = 8;
    public byte lineHeight = defaultLineHeight;

    /**
     * Pixel width of the widest laid-out line; wrapText rewrites it on every call, including calls
     * from drawAligned.
     */
    private int textWidth;
    private int textHeight;

    private int maxWidth;
    private int maxHeight;

    private int visibleLines;

    private int padding;
    private int borderColor;
    private int fillColor;

    private String text;
    private String[] lines;

    /**
     * Each image stays null if loading fails, because the constructor swallows the exception.
     */
    private Image fontImage; // default
    private Image compactFontImage; // compact font
    private Image inverseFontImage; // used for highlighting the cursor character

    /**
     * -1 means all lines fit and nothing scrolls; any other value is the index of the first line
     * shown.
     */
    private int scrollOffset;
    
    // font type: 1 = default, 2 = compact
    public byte fontType=1;

	/**
	 * Types 1 and 2 set both line height and widths; any other value only restores the default
	 * line height. Existing lines were wrapped with the old widths, so layoutText has to run again
	 * to match.
	 */
	public void setFontType(byte type)
	{
        fontType = type; 	
		switch(fontType)
		{
			case 1:
 		    	lineHeight = defaultLineHeight;
				System.arraycopy(defaultCharWidths,0,charWidths,0,79);
            	break;
    	    case 2:
				lineHeight = compactLineHeight;
				System.arraycopy(compactCharWidths,0,charWidths,0,79);
             	break;
		    default:
		    	lineHeight = defaultLineHeight;
		}
	}

    /**
     * Width and height are the box that text is fitted, centred and clipped to. Each strip is
     * loaded in its own try, so one missing image does not stop the others from loading.
     */
    public BitmapFont(int width, int height)
    {
        maxWidth = width;
        maxHeight = height;

        lines = null;
        try
        {
            fontImage = Image.createImage("/images/vfont5.png");
        }

        catch (Exception e)
        {
        }

        try
        {
            inverseFontImage = Image.createImage("/images/vfont5inv.png");
        }

        catch (Exception e)
        {
        }

        try
        {
            compactFontImage = Image.createImage("/images/mmfont3.PNG");
        }

        catch (Exception e)
        {
        }

        padding = 5;
        // Leaves lines non-null, because wrapText always returns an array, so drawing before any
        // real text has something to loop over.
        setText("");
    }

    public int setText(String newText)
    {
        return layoutText(newText, 0);
    }

    /**
     * Layout the given text, leaving width pixels (plus one) of the
     * available width unused.
     */
    public int layoutText(String newText, int width)
    {
        text = newText.toUpperCase();

        int length = 0;
        
        // reserve one extra pixel
        width++;

        // First pass measures the raw text. Codes above 90 are charged a flat 7 pixels, or 8 in
        // the compact font, instead of a table width.
        for (int c = 0; c < text.length(); c++)
        {
            int charIndex = text.charAt(c);

            if (charIndex > 90)
            {
            	if (fontType == 1)
                	length += 7;
                else // just estimate for compact font
                	length += 8;
            }

            else
            {
                charIndex -= 32;

                if (charIndex > -1 && charIndex < charWidths.length)
                    length += charWidths[charIndex];
            }
        }

        // textWidth becomes the smaller of the measured length and the inner width minus the
        // reserve. With maxWidth 176, padding 5 and width 0, the cap is 176 - 10 - 1 = 165.
        if (length < (maxWidth - (padding << 1) - width))
            textWidth = length;
        else
            textWidth = maxWidth - (padding << 1) - width;

        // wrapText wraps to that width and then resets textWidth to its widest line, so a short
        // text shrinks the box to fit.
        lines = wrapText(text, textWidth);
        textHeight = lines.length * lineHeight;
        visibleLines = lines.length;
        scrollOffset = -1;

        // When lines overflow the inner height, only whole lines are kept and scrolling starts at
        // the top. For example, maxHeight 208 leaves 198 pixels, so 30 lines at height 9 give
        // visibleLines 22.
        if (textHeight > maxHeight - (padding << 1))
        {
            visibleLines = (maxHeight - (padding << 1)) / lineHeight;
            textHeight = visibleLines * lineHeight;
            scrollOffset = 0;
        }

        return lines.length;
    }

    public void drawText(Graphics g, int x, int y, boolean fill)
    {
        drawTextHighlight(g, x, y, fill, -1);
    }

    /**
     * An x or y of -1 centres the block on that axis, and with x of -1 each line is also centred
     * by its own width. cursorIndex is a character position within a line, drawn from the inverse
     * strip in the default font; -1 highlights nothing.
     */
    public void drawTextHighlight(Graphics g, int x, int y, boolean fill,
                                  int cursorIndex)
    {
        int centerX = (maxWidth >> 1) - (textWidth >> 1);
        int centerY = (maxHeight >> 1) - (textHeight >> 1);
        fillColor = 0;
        borderColor = 0x998833;

        g.setClip(0, 0, maxWidth, maxHeight);

        if (lines != null)
        {
            int offsetX = centerX;
            int offsetY = centerY;
            int startIndex = 0;
            int endIndex;

            if (y != -1)
                offsetY = y;

            if (x != -1)
                offsetX = x;

            // The box extends padding pixels past the text on each side, filled black with a
            // 0x998833 border. Its width is shortened by 2 instead of 1 when the padded text is
            // exactly maxWidth - 1 wide.
            if (fill)
            {
                int xFix;
                if((textWidth + (padding << 1)) == maxWidth-1)
                	xFix = 2;
                else
                	xFix = 1;
    
                g.setColor(fillColor);
                g.fillRect(offsetX - padding, offsetY - padding,
                           textWidth + (padding << 1) - xFix,
                           textHeight + (padding << 1) - 1);
                g.setColor(borderColor);
                g.drawRect(offsetX - padding, offsetY - padding,
                           textWidth + (padding << 1) - xFix,
                           textHeight + (padding << 1) - 1);
            }

            // While scrolling, visibleLines - 2 text lines are shown, keeping one row for each
            // arrow; for 22 visible rows that is 20 lines.
            if (lines.length > visibleLines)
                endIndex = visibleLines - 2;
            else
                endIndex = lines.length;

            // Draw scroll arrows when not all lines fit
            if (scrollOffset == -1)
                startIndex = 0;

            else
            {
                startIndex = scrollOffset;

                // Up arrow (glyph 59) appears in the top row only when lines are hidden above the
                // window.
                if (scrollOffset != 0)
                {
                    // draw scroll up arrow
                    g.setClip((maxWidth >> 1) - 2, offsetY,
                              charWidths[59],
                              lineHeight - 1);

                    if (fontType == 2)
                        g.drawImage(compactFontImage, (maxWidth >> 1) - 2,
                                    offsetY -
                                    (59 * lineHeight),
                                    Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(fontImage, (maxWidth >> 1) - 2,
                                    offsetY -
                                    (59 * lineHeight),
                                    Graphics.TOP | Graphics.LEFT);
                }

                // Down arrow (glyph 61) appears only when the window does not end at the last
                // line, placed 3 pixels below the row after the last text row.
                if (scrollOffset + endIndex != lines.length)
                {
                    // draw scroll down arrow
                    g.setClip((maxWidth >> 1) - 2, offsetY + 3 +
                              ((endIndex + 1) * lineHeight),
                              charWidths[61],
                              lineHeight - 1);

                    if (fontType == 2)
                        g.drawImage(compactFontImage, (maxWidth >> 1) - 2,
                                    offsetY + 3 + ((endIndex + 1) * lineHeight) -
                                    (61 * lineHeight),
                                    Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(fontImage, (maxWidth >> 1) - 2,
                                    offsetY + 3 + ((endIndex + 1) * lineHeight) -
                                    (61 * lineHeight),
                                    Graphics.TOP | Graphics.LEFT);
                }

                offsetY += lineHeight;
                endIndex += startIndex;
            }

            for (int l = startIndex; l < endIndex; l++)
            {
                if (x == -1)
                {
                    int lineWidth = 0;

                    for (int c = 0; c < lines[l].length(); c++)
                    {
                        int charIndex = lines[l].charAt(c);
                        charIndex -= 32;

                        if (charIndex > -1 && charIndex < charWidths.length)
                            lineWidth += charWidths[charIndex];
                    }

                    offsetX = (maxWidth >> 1) - (lineWidth >> 1);
                }
                else
                    offsetX = x;

                for (int c = 0; c < lines[l].length(); c++)
                {
                    int charIndex = lines[l].charAt(c);

                    // Codes above 90 go straight to a glyph index without subtracting 32; for
                    // example, 201 becomes glyph 67. Unlisted codes above 90 keep their raw value
                    // and are drawn only if that value is a valid table index.
                    if (charIndex > 90) // map accented characters to their glyphs
		                switch (charIndex) {
   			                case 161: charIndex = 73; break;
      		              	case 191: charIndex = 77; break;
            		        case 193: charIndex = 74; break;
			                case 192: charIndex = 64; break;
    		            	case 196: charIndex = 65; break;
			                case 200:
    		            	case 202: charIndex = 66; break;
			                case 201: charIndex = 67; break;
    		            	case 204: charIndex = 80; break;
            		        case 205: charIndex = 68; break;
			                case 219: charIndex = 78; break;
    		            	case 220: charIndex = 72; break;
            		        case 217: charIndex = 79; break;
			                case 218: charIndex = 71; break;
			                case 211: charIndex = 69; break;
    		            	case 209: charIndex = 75; break;
			                case 199: charIndex = 76; break;
            		        case 214: charIndex = 70; break;
			            }
                    else
                        charIndex -= 32;

                    if (charIndex > -1 && charIndex < charWidths.length)
                    {
                    	int corrVal = 0; 
                        
                        // Glyphs from index 64 up are drawn one pixel higher, with the clip and
                        // the image shifted together by corrVal.
                        if(charIndex > 63)
                        {
                        	corrVal = 1;
                        	g.setClip(offsetX, 
                            	      offsetY - 1,
                                	  charWidths[charIndex],
                                	  lineHeight - 1);

                        }
                        else
                        {
                        	g.setClip(offsetX, 
                            	      offsetY,
                                	  charWidths[charIndex],
                                	  lineHeight - 1);                                	  
                        } 
                                     
                        // The compact strip is checked first, so in that font the cursor highlight
                        // never shows.
                        if (fontType == 2)
                            g.drawImage(compactFontImage,
                                        offsetX,
                                        offsetY - (charIndex * lineHeight) - corrVal,
                                        Graphics.TOP | Graphics.LEFT);
                        else if ((c == cursorIndex))
                            g.drawImage(inverseFontImage,
                                        offsetX,
                                        offsetY - (charIndex * lineHeight) - corrVal,
                                        Graphics.TOP | Graphics.LEFT);
                        else
                            g.drawImage(fontImage,
                                        offsetX,
                                        offsetY - (charIndex * lineHeight) - corrVal,
                                        Graphics.TOP | Graphics.LEFT);

                        offsetX += charWidths[charIndex];
                    }
                }

                offsetY += lineHeight;
            }

            // Restores the full clip so later drawing is not confined to the last glyph's
            // rectangle.
            g.setClip(0, 0, maxWidth, maxHeight);
        }
    }

    /**
     * Pixel width of the string exactly as given, without upper-casing. Codes above 90 count 7
     * pixels in either font, unlike layoutText, and codes outside the table add nothing.
     */
    public int measureWidth(String textin)
    {
        int length = 0;

        for (int c = 0; c < textin.length(); c++)
        {
            int charIndex = textin.charAt(c);

            if (charIndex > 90)
            	length += 7;

            else
            {
                charIndex -= 32;

                if (charIndex > -1 && charIndex < charWidths.length)
                    length += charWidths[charIndex];
            }
        }

       return length;
    }

	// halign 1 = right aligned, otherwise left aligned
	public void drawAligned(String header, Graphics g, int halign)
	{
       	// Draws a header along the bottom of the box. Text wider than half of maxWidth is wrapped
       	// to that half and stacked so its last line ends at maxHeight; shorter text is drawn as
       	// one line at maxHeight - lineHeight.
       	int offsetX;
		int centerY = maxHeight - lineHeight;
        int textWidth = 0;
        String[] headerLines;

        String temp = header.toUpperCase();

        textWidth = measureWidth(temp);
        if (textWidth > (maxWidth >> 1))
        {
            // This wrapText call also resets the textWidth field that drawTextHighlight uses.
            headerLines = wrapText(temp, maxWidth >> 1);

            int headerHeight = headerLines.length * lineHeight;
			int startY = maxHeight - headerHeight;

            for (int c = 0; c < headerLines.length; c++)
            {
	            // Right alignment leaves a 2-pixel margin; for example, a 40-pixel line in a
	            // 176-pixel box starts at x 134.
	            if(halign == 1)
					offsetX = maxWidth - (measureWidth(headerLines[c]) + 2);
				else
					offsetX = 0;
     				
    	       	drawLine(headerLines[c], g, offsetX, startY, -1);
        	   	startY += lineHeight;
            }           
		}
		else 
		{
	    	if(halign == 1)
				offsetX = maxWidth - (textWidth + 2);
			else
				offsetX = 0;
	
       		drawLine(temp, g, offsetX, centerY, -1);
		}
	}
	
    /**
     * Draws one upper-cased line with no wrapping or box, and returns the left edge it used. An x
     * or y of -1 centres the line on that axis. cursor is a character position drawn from the
     * inverse strip in the default font.
     */
    public int drawLine(String textin, Graphics g, int x, int y, int cursor)
    {
        int centerX = 0;
        int centerY = 0;
        int lineWidth = 0;

        String temp = textin.toUpperCase();
        g.setClip(0, 0, maxWidth, maxHeight);

        int offsetX = centerX;
        int offsetY = centerY;
        int startIndex = 0;
        int endIndex;

        if (y != -1)
            offsetY = y;
        else
            offsetY = maxHeight >> 1;

        if (x != -1)
            offsetX = x;
        else
            offsetX = maxWidth >> 1;

        if (x == -1)
        {
            // Centring estimate: codes above 63, which after upper-casing include all letters,
            // count 7 pixels each rather than their table width.
            for (int c = 0; c < temp.length(); c++)
            {
                int charIndex = temp.charAt(c);

                if (charIndex > 63)
                	lineWidth += 7;

                else
                {
                    charIndex -= 32;

                    if (charIndex > -1 && charIndex < charWidths.length)
                        lineWidth += charWidths[charIndex];
                }
            }

            centerX = (maxWidth >> 1) - (lineWidth >> 1);
            offsetX = centerX;
        }
        else
            centerX = x;

        for (int c = 0; c < temp.length(); c++)
        {
            int charIndex = temp.charAt(c);

            if (charIndex > 90) // map accented characters to their glyphs
                switch (charIndex) {
                   case 161: charIndex = 73; break;
                   case 191: charIndex = 77; break;
                   case 193: charIndex = 74; break;
                   case 192: charIndex = 64; break;
                   case 196: charIndex = 65; break;
                   case 200: charIndex = 66; break;
                   case 201: charIndex = 67; break;
                   case 204: charIndex = 80; break;
                   case 205: charIndex = 68; break;
                   case 219: charIndex = 78; break;
                   case 220: charIndex = 72; break;
                   case 217: charIndex = 79; break;
                   case 218: charIndex = 71; break;
                   case 211: charIndex = 69; break;
                   case 209: charIndex = 75; break;
                   case 199: charIndex = 76; break;
                   case 214: charIndex = 70; break;
                }
            else
                charIndex -= 32;

            if (charIndex > -1 && charIndex < charWidths.length)
            {
                lineWidth += charWidths[charIndex];
                int correction = 0;    
            	if(charIndex > 63)
            	{
            		correction = 1;
                    g.setClip(offsetX, 
                    	offsetY - correction,
                        charWidths[charIndex],
                        lineHeight - 1);
	        	}
	        	else
        		{
        			correction = 0;
                    g.setClip(offsetX, 
                    	offsetY - correction,
                        charWidths[charIndex],
                        lineHeight - 1);                    
    			}

                if (fontType == 2)
                    g.drawImage(compactFontImage, offsetX,
                                offsetY - (charIndex * lineHeight) - correction,
                                Graphics.TOP | Graphics.LEFT);
				else if ((c == cursor)) 
			    	g.drawImage(inverseFontImage, offsetX,
                                offsetY - (charIndex * lineHeight) - correction,
                                Graphics.TOP | Graphics.LEFT);
				else
                    g.drawImage(fontImage, offsetX,
                                offsetY - (charIndex * lineHeight) - correction,
                                Graphics.TOP | Graphics.LEFT);

                offsetX += charWidths[charIndex];
            }
        }

        g.setClip(0, 0, maxWidth, maxHeight);

        // For x of -1 this is the computed centred left edge; otherwise it is x unchanged.
        return (centerX);
    }

    /**
     * Greedy wrap: each pass takes characters until the width is exceeded, backs up to the last
     * space after position 0, cuts there and trims the line. For example, with default widths and
     * width 20, "AB CD EF" yields "AB", "CD", "EF", since A, B and C are 7 pixels and a space is
     * 5.
     */
    private String[] wrapText(String str, int width)
    {
        Vector tempLines = new Vector();

        if (str != null)
        {
            do
            {
                if (str == "")
                    break;

                int currentIndex = 0;
                int lineWidth = 0;

                while (lineWidth <= width && currentIndex < str.length())
                {
                    int charIndex = str.charAt(currentIndex);

                    if (charIndex > 90)
                    {
                    	if (fontType == 1)
                        	lineWidth += 7;
                        else // just estimate compact font chars
                        	lineWidth += 8;
                    }

                    else
                    {
                        charIndex -= 32;

                        if (charIndex > -1 && charIndex < charWidths.length)
                            lineWidth += charWidths[charIndex];
                    }

                    currentIndex++;
                }

                // Steps back onto the overflowing character, so the candidate line below still
                // includes it and a space right at the overflow point can be found.
                if (lineWidth > width)
                    currentIndex--;

                String newLine = "";
                int wordIndex = -1;

                if (str.length() > currentIndex + 1)
                {
                    newLine = str.substring(0, currentIndex + 1);
                    wordIndex = newLine.lastIndexOf(' ');
                }
                else
                    newLine = str;

                // position at which the line is broken
                int breakIndex = wordIndex;

                // With no usable space, the line is cut hard before the overflowing character,
                // which then starts the next line.
                if (breakIndex == -1 || breakIndex == 0)
                    breakIndex = currentIndex;

                // A '~' within reach forces a break right after it. It is replaced by a space,
                // which trim then drops.
                int tildeIndex = newLine.indexOf('~');

                if (tildeIndex > -1 && tildeIndex <= currentIndex + 1)
                {
                    breakIndex = tildeIndex + 1;
                    newLine = newLine.replace('~', ' ');
                }

                // A break at 0 would leave str unchanged and repeat the same pass. In that case,
                // for example a single character wider than width, the whole candidate line is
                // taken instead.
                if (breakIndex > 0)
                    newLine = newLine.substring(0, breakIndex);
                else
                    breakIndex = newLine.length();

                tempLines.addElement(newLine.trim());
                str = str.substring(breakIndex, str.length());
            }
            while (str.length() != 0);
        }

        String[] returnString = new String[tempLines.size()];
        // Recomputes textWidth as the widest finished line, charging each character as the
        // measuring loop does.
        textWidth = 0;

        for (int line = 0; line < tempLines.size(); line++)
        {
            returnString[line] = (String)tempLines.elementAt(line);

            int lineWidth = 0;

            for (int c = 0; c < returnString[line].length(); c++)
            {
                int charIndex = returnString[line].charAt(c);

                if (charIndex > 90)
                {
                    if (fontType == 1)
                        lineWidth += 7;
                    else // estimate compact font characters
                        lineWidth += 8;
                }
                else
                {
                    charIndex -= 32;

                    if (charIndex > -1 && charIndex < charWidths.length)
                        lineWidth += charWidths[charIndex];
                }
            }

            if (lineWidth > textWidth)
                textWidth = lineWidth;
        }

        return (returnString);
    }

    public void scrollUp()
    {
        if (scrollOffset != -1)
        {
            scrollOffset--;

            if (scrollOffset < 0)
                scrollOffset = 0;
        }
    }

    /**
     * Clamps so the window of visibleLines - 2 lines ends at the last line; for example, with 30
     * lines and visibleLines 22 the offset stops at 10.
     */
    public void scrollDown()
    {
        if (scrollOffset != -1)
        {
            scrollOffset++;

            if (scrollOffset + (visibleLines - 2) > lines.length)
                scrollOffset = lines.length - (visibleLines - 2);
        }
    }
}
