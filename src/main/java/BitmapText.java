/*
 * Draws text with a bitmap font image and keeps a table of 49 strings read from a resource, all
 * held in static state shared by every caller. init stores the font image and allocates the
 * one-character buffer, and loadStrings fills the table; both must run before the drawing and
 * measuring methods, which index these fields directly. drawAligned and drawClipped turn each
 * character into an 8x8 cell of the font image, while measureWidth and wrappedHeight repeat the
 * same advance rules to size text without drawing it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapText {

    private static final byte TXTALIGN_RIGHT = 1;
    private static final byte TXTALIGN_MID = 2;

    /**
     * Glyph sheet laid out as rows of eight 8x8 cells, starting at character '0'.
     */
    private static Image fontImage = null;
    private static char[] charBuffer;
    private static char[][] strings;

    public BitmapText() {
        reset();
    }

    public static boolean init(FishingCanvas canvas, Image image) {
        reset();
        
        fontImage = image;
        
        // The second slot holds a 0 terminator, which measureWidth treats as the end of the text.
        charBuffer = new char[2];
        
        return true;
    }
    
    public static void reset() {
        fontImage = null;
        strings = null;
        charBuffer = null;
    }

    public static void loadStrings(FishingCanvas canvas) {
        String s = new String();
        DataInputStream dis = new DataInputStream(canvas.getClass().getResourceAsStream("/res/str"));

        strings = new char[49][];

        try {
            // Each entry is one line of the resource, read byte by byte until CR or LF; any read
            // failure, including end of stream, ends the loop and leaves later entries null.
            for (int i = 0; i < 49; i++) {
                s = "";
                byte b = dis.readByte();
                while (b != 0xd && b != 0xa) {
                    s += (char) b;
                    b = dis.readByte();
                }
                // skip the second byte of the line break
                dis.readByte();

                // save in a char array
                    strings[i] = new char[s.length()];
                    for (int p = 0; p < s.length(); p++) {
                        strings[i][p] = s.charAt(p);
                    }
            }
        } catch (Exception e) {
        }
        try {
            dis.close();
        } catch (Exception e) {
        }
        s = null;
        dis = null;
        System.gc();
    }

    public static void drawChar(Graphics g, char tchar, int x, int y, byte alignment) {
        // The 0 after the character makes measureWidth stop after one glyph when centring or
        // right-aligning.
        charBuffer[0] = tchar;
        charBuffer[1] = 0;
        drawAligned(g, charBuffer, x, y, alignment);
    }

    public static void drawStringById(Graphics g, short strId, int x, int y, byte alignment) {
         drawAligned(g, strings[strId], x, y, alignment);
    }

    public static void drawAligned(Graphics g, char[] s, int x, int y, byte alignment) {
        int c;
        int posx = x;
        int len = s.length;

        // Centred text starts half its first line's width left of x, and right-aligned text a full
        // width left; for "AB" centred at x=100 the width is 14, so drawing starts at 93.
        if (alignment == TXTALIGN_MID) {
            posx -= (measureWidth(s, 0) >> 1);

        } else if (alignment == TXTALIGN_RIGHT) {
            posx -= measureWidth(s, 0);

        }

        for (int i = 0; i < len; i++) {
            c = s[i];

            if (c == ' ') {
                posx += 8;

            } else if (c == '\n' || c == '^') {

                // Each new line is 9 px lower and is re-aligned against x using the width of the
                // text after the break.
                y += 9;
                if (alignment == TXTALIGN_MID) {
                    posx = x - (measureWidth( s, i + 1) >> 1);

                } else if (alignment == TXTALIGN_RIGHT) {
                    posx = x - measureWidth(s, i + 1);

                } else {
                    posx = x;
                }
            } else {
                // Code minus '0' gives the cell index, with row c/8 and column c%8. For 'A' (65),
                // c is 17, so row 2, column 1, and the image is drawn at posx-8, y-16 so that this
                // cell lands on posx, y inside the 8x8 clip.
                c = c - 48;

                g.setClip(posx, y, 8, 8);
                if (c > 39) {
                    g.drawImage(fontImage, posx - ((c - 40) << 3), y - 40, Graphics.TOP | Graphics.LEFT);
                } else if (c > 31) {
                    g.drawImage(fontImage, posx - ((c - 32) << 3), y - 32, Graphics.TOP | Graphics.LEFT);
                } else if (c > 23) {
                    g.drawImage(fontImage, posx - ((c - 24) << 3), y - 24, Graphics.TOP | Graphics.LEFT);
                } else if (c > 15) {
                    g.drawImage(fontImage, posx - ((c - 16) << 3), y - 16, Graphics.TOP | Graphics.LEFT);
                } else if (c > 7) {
                    g.drawImage(fontImage, posx - ((c - 8) << 3), y - 8, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(fontImage, posx - (c << 3), y, Graphics.TOP | Graphics.LEFT);
                }

                // Glyphs advance 7 px and spaces 8 px; measureWidth and wrappedHeight use the same
                // steps.
                posx += 7;
            }
        }
    }

    public static void drawClippedById(Graphics g, short strId, int x, int y, int startY, int endY, int endX) {
        drawClipped(g, strings[strId], x, y, startY, endY, endX);
    }

    public static void drawClipped(Graphics g, char[] s, int x, int y, int startY, int endY, int endX) {
        int c;
        int posx = x;
        int len = s.length;

        // Wraps to a new line at a break character or once posx reaches endX, and draws only
        // glyphs whose line lies between startY and endY.
        for (int i = 0; i < len; i++) {
            c = s[i];

            if(c == ' ') {
                posx += 8;
            } else if (c == '\n' || c == '^' || posx >= endX) {
                measureWidth(s, i + 1);
                
                // redo the character that did not fit on the next line
                if (posx >= endX) {
                    // Stepping back makes the loop handle this same character again at the start
                    // of the new line.
                    i--;
                }

                y += 9;
                posx = x;
            } else {
                
                if (y <= endY && y >= startY) {
                    c = c - 48;
                    g.setClip(posx, y, 8, 8);
                    if (c > 39) {
                        g.drawImage(fontImage, posx - ((c - 40) << 3), y - 40, Graphics.TOP | Graphics.LEFT);
                    } else if (c > 31) {
                        g.drawImage(fontImage, posx - ((c - 32) << 3), y - 32, Graphics.TOP | Graphics.LEFT);
                    } else if (c > 23) {
                        g.drawImage(fontImage, posx - ((c - 24) << 3), y - 24, Graphics.TOP | Graphics.LEFT);
                    } else if (c > 15) {
                        g.drawImage(fontImage, posx - ((c - 16) << 3), y - 16, Graphics.TOP | Graphics.LEFT);
                    } else if (c > 7) {
                        g.drawImage(fontImage, posx - ((c - 8) << 3), y - 8, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(fontImage, posx - (c << 3), y, Graphics.TOP | Graphics.LEFT);
                    }
                    posx += 7;
                } else {
                    // Lines outside the vertical window still advance, so wrapping stays the same
                    // as when every line is visible.
                    posx += 7;
                }
            }
        }
    }

    // Writes the lowest decimal digits of n into s, dividing by 10 in 16.16 fixed point.
    public static void formatInt(int n, char[] s, int decimalPlaces) {
		// The buffer needs decimalPlaces + 1 slots; digits fill it right to left with leading
		// zeros, so 345 with 4 places gives "0345" followed by a 0 terminator.
		long pointPos = 0;
        long i = (long) n << 16;
        int c;

        for (int k = decimalPlaces - 1; k >= 0; k--) {
            // The integer part is divided exactly, so the quotient is never one short.
            pointPos = ((i >> 16) / 10) << 16;
            c = (int) (pointPos >> 16);
            // Subtracting 8c + 2c, which is 10 times the quotient, leaves the last digit.
            s[k] = (char) (((i >> 16) - (c << 3) - (c << 1)) + '0');
            i = pointPos;
        }
        s[decimalPlaces] = 0;
    }
    
    public static int wrappedHeight(short strId, int x, int endX) {
        // Adds 9 px for each forced or wrapped line break, using the same 7 and 8 px advances as
        // drawClipped; text that fits on one line without breaks gives 0.
        int height = 0;
        char c;
        
        char[] s = strings[strId];
        int l = s.length - 1;
        int posx = x;

        for(int i = 0 ; i < l ; i++) {
            c = s[i];
            if(c == ' ') {
                posx += 8;
            } else {
                posx += 7;
            }
            if(posx >= endX || c == '\n' || c == '^') {
                height += 9;
                posx = x;
            }
        }
        return height;
    }

    public static int widthById(short id, int pos) {
        return measureWidth(strings[ id], pos);
    }

    public static int measureWidth(char[] s, int pos) {
        int x = 0;
        int c;
        int l = s.length;
        
        // Stops at a 0, '\n' or '^', so the result is the width of one line starting at pos.
        while (pos < l) {
            c = s[pos++];
            if (c == 0 || c == '\n' || c == '^') {
                break;
            }

            // Codes below 33, such as space, add 8 px; everything else adds 7.
            c -= 33;
            if(c > 97 ) {
                c = 2;
            }
            if (c >= 0) {
                x += 7;
            } else {
                x += 8;
            }
        }
        return x;
    }
}
