/*
 * Draws, measures and word-wraps text using sprite-sheet frames as glyphs, found by each
 * character's position in a charset string. configure derives the shared metrics from every frame
 * once. drawText then aligns and clips line by line with lineWidth and textHeight, while wrapText,
 * measureWidth and stringWidth use the same srcWidth and charSpacing sums. Characters absent from
 * the charset are measured as glyph 0 but are not drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font that draws text from the frames of a sprite sheet.
 */
final class BitmapFont implements Constants {
    /**
     * Glyphs are frames of this sheet; the measuring code reads srcWidth as a glyph's advance width
     * and padLeft as its left bearing.
     */
    SpriteSheet sprite;

    /**
     * Half the widest padLeft plus srcWidth over all frames; used as the advance of a space.
     */
    private int spaceWidth;
    int glyphHeight;
    private String charset;
    private int charSpacing;
    int lineHeight;

    /**
     * Cache for wrapText: an equal string with the same width returns lastChars itself.
     */
    private String lastText;
    private char[] lastChars;
    private int lastMaxWidth;

    BitmapFont(String path, int index, String charset, int spacing) {
        sprite = new SpriteSheet(path, index);
        configure(charset, spacing);
    }

    BitmapFont(String path, int index, String charset, int unused, int[] palette) {
        Image image = GameCanvas2.loadPaletteImage(path, palette);
        sprite = new SpriteSheet(image, 25);
        configure(charset, 1);
    }

    BitmapFont(SpriteSheet source, String imagePath, String charset,
               int unused, int[] palette) {
        sprite = source.copy();
        if (palette != null) {
            sprite.image = GameCanvas2.loadPaletteImage(imagePath, palette);
        } else {
            // If createImage throws, the image that came with the copy is kept.
            try {
                sprite.image = Image.createImage(imagePath);
            } catch (Exception ex) { }
        }
        configure(charset, 1);
    }

    private void configure(String charset, int spacing) {
        for (int i = 0; i < sprite.frameTotal; i++) {
            // glyphHeight ends up holding the tallest glyph extent (padTop + srcHeight);
            // lineHeight and the vertical alignment offsets are built from it.
            glyphHeight = Math.max(glyphHeight, sprite.padTop[i] + sprite.srcHeight[i]);
            spaceWidth = Math.max(spaceWidth, sprite.padLeft[i] + sprite.srcWidth[i]);
        }
        this.charset = charset;
        charSpacing = spacing;
        lineHeight = glyphHeight + 1;
        // Halved only after the loop, so the maximum is taken over full extents: a widest extent
        // of 10 gives a space width of 5.
        spaceWidth >>= 1;
    }

    /**
     * Draws text with specified alignment.
     * The character '\u00b6' starts a new line.
     */
    final void drawText(Graphics graphics, String str, int x, int y, int align) {
        char[] chars;
        int startIndex;
        int advance;
        int bearing;
        int lineCount;
        int charIndex;
        int drawX;
        int drawY;
        int sLength;
        chars = str.toCharArray();
        drawX = x;
        drawY = y;
        sLength = chars.length;
        bearing = 0;
        lineCount = 1;
        startIndex = 0;

        // The clip is read once; lines and glyphs outside it are skipped, and it is set again
        // before returning.
        int clipX = graphics.getClipX(), clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
        int clipRight = clipX + clipWidth, clipBottom = clipY + clipHeight;
        if ((align & Graphics.VCENTER) != 0) {
            // textHeight returns the total block height (lineHeight times line count), so this
            // centres the block vertically on y.
            drawY = y - (textHeight(chars) >> 1);
        } else if ((align & Graphics.BOTTOM) != 0) {
            drawY = y - textHeight(chars);
        } else if ((align & Graphics.BASELINE) != 0) {
            // One line with glyphHeight 10 and lineHeight 11 gives y - 11 + 10, so its top is one
            // pixel above y.
            drawY = y - textHeight(chars);
            drawY += glyphHeight;
        }

        // skip the lines above the clip area
        for (; drawY + glyphHeight < clipY && startIndex < sLength; startIndex++) {
            // startIndex also steps past each '¶', so it ends on the first character of the first
            // line that reaches clipY; text lying wholly above the clip draws nothing.
            if (chars[startIndex] == '\u00b6') {
                drawY += lineHeight;
            }
        }

        // lineWidth stops at the next '¶', so each line is aligned on its own.
        if ((align & Graphics.HCENTER) != 0) {
            drawX = x - (lineWidth(chars, startIndex) >> 1);
        } else if ((align & Graphics.RIGHT) != 0) {
            drawX = x - lineWidth(chars, startIndex);
        }
        advance = 0;
        for (int i = startIndex; i < sLength; i++) {
            if ((charIndex = chars[i]) == '\u00b6') {
                // Caps the drawn lines at clipHeight / lineHeight, counted from the first visible
                // line: a clip height of 100 with lineHeight 11 allows 9 lines.
                if (++lineCount > clipHeight / lineHeight) {
                    break;
                }
                drawX = x;
                if ((drawY += lineHeight) > clipBottom) {
                    break;
                }
                if ((align & Graphics.HCENTER) != 0) {
                    drawX = x - (lineWidth(chars, i + 1) >> 1);
                } else if ((align & Graphics.RIGHT) != 0) {
                    drawX = x - lineWidth(chars, i + 1);
                }
            } else {
                if (charIndex != ' ') {
                    if (drawX < clipRight) {
                        if ((charIndex = charIndex(chars[i])) >= 0) {
                            advance = sprite.srcWidth[charIndex];
                            // With LEFT the glyph is drawn padLeft pixels left of the pen and the
                            // pen moves by srcWidth; otherwise padLeft is added to the advance and
                            // there is no shift.
                            if ((align & Graphics.LEFT) != 0) {
                                bearing = sprite.padLeft[charIndex];
                            } else {
                                advance += sprite.padLeft[charIndex];
                                bearing = 0;
                            }
                            // Draws only if the span from drawX to drawX + advance reaches past
                            // both 0 and clipX.
                            if (drawX > -advance && drawX + advance > clipX) {
                                sprite.draw(graphics, drawX - bearing, drawY, charIndex, 20);
                            }
                        }
                    } else {
                        // past the right edge: skip the rest of the line
                        while (i + 1 < sLength && chars[i + 1] != '\u00b6') {
                            i++;
                        }
                    }
                } else {
                    advance = spaceWidth;
                }
                drawX += advance + charSpacing;
            }
        }

        // Restores the rectangle read on entry, so the caller keeps the clip it had.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Wraps text to fit within the given width by turning spaces into
     * the line break character '¶'. The last result is cached.
     */
    final char[] wrapText(String str, int width) {
        // A hit returns the cached array itself, so a caller that edits it changes the result of
        // later equal calls.
        if (str.equals(lastText) && lastMaxWidth == width) {
            return lastChars;
        }
        int length = str.length();
        int lineWidth = 0;
        char[] result = str.toCharArray();
        for (int i = 0; i < length; i++) {
            // Measures the following word up to the next space or '¶', stopping early once line
            // plus word already exceed width; characters not in the charset count as glyph 0.
            if (result[i] == ' ') {
                int j = i + 1;
                int nextWidth = 0;
                if (j < length) {
                    do {
                        if (result[j] == ' ' ||
                            result[j] == '\u00b6' ||
                            lineWidth + nextWidth > width) {
                            break;
                        }
                        int index = charIndex(result[j]);

                        if (index < 0) {
                            index = 0;
                        }
                        nextWidth += sprite.srcWidth[index] + charSpacing;
                        j++;
                    } while (j < length);
                }
                // Example: width 40, lineWidth 30, spaceWidth 3, charSpacing 1 and a next word of
                // two 5-wide glyphs (nextWidth 12) give 46 > 40, so this space becomes a break. A
                // single word wider than width is never split.
                if (lineWidth + nextWidth + spaceWidth + charSpacing > width) {
                    result[i] = '\u00b6';
                } else {
                    lineWidth += spaceWidth + charSpacing;
                }
            }
            // A space that was just turned into '¶' resets lineWidth here, so the next word starts
            // a new line.
            if (result[i] == '\u00b6' || result[i] == ' ') {
                if (result[i] == '\u00b6') {
                    lineWidth = 0;
                }
            } else {
                int index = charIndex(result[i]);
                if (index < 0) {
                    index = 0;
                }
                lineWidth += sprite.srcWidth[index] + charSpacing;
            }
        }
        lastText = str;
        lastChars = result;
        lastMaxWidth = width;
        return result;
    }

    /**
     * Measures the width of the widest line from the given character index.
     */
    final int measureWidth(char[] chars, int charIndex) {
        int width, charWidth, widestLine;
        width = charWidth = widestLine = 0;

        for (int index = charIndex; index < chars.length; ) {
            char charVal = chars[index++];

            if (charVal == ' ') {
                charWidth = spaceWidth;
            } else if (charVal == '\u00b6') {
                // A break adds no width; it closes the current line and keeps the widest so far.
                widestLine = Math.max(widestLine, width);
                width = 0;
                continue;
            } else {
                int charIdx = charIndex(charVal);
                if (charIdx < 0) {
                    charIdx = 0;
                }
                charWidth = sprite.srcWidth[charIdx];
            }
            // charSpacing follows every character except the array's last, even one just before
            // '¶': AB with widths 5 and 6 and spacing 1 gives 6 + 6 = 12.
            if (index < chars.length) {
                width += charWidth + charSpacing;
                continue;
            }
            width += charWidth;
        }

        return Math.max(widestLine, width);
    }

    /**
     * Measures the text width from given character index
     * until a newline character is encountered.
     */
    private int lineWidth(char[] chars, int charIndex) {
        int index = charIndex;
        int width = 0;

        // Unlike measureWidth, charSpacing follows every character, so the same AB gives 13; the
        // first '¶' ends the count.
        while (index < chars.length) {

            int charIdx, charVal = chars[index++], charWidth;
            if (charVal == ' ') {
                charWidth = spaceWidth;
            } else if (charVal == '\u00b6') {
                return width;
            } else {
                charIdx = charIndex((char) charVal);
                if (charIdx < 0) {
                    charIdx = 0;
                }
                charWidth = sprite.srcWidth[charIdx];
            }
            width += charWidth + charSpacing;
        }

        return width;
    }

    /**
     * Only the first line counts.
     */
    final int stringWidth(String str) {
        return lineWidth(str.toCharArray(), 0);
    }

    /**
     * lineHeight times one plus the number of '¶': two breaks with lineHeight 11 give 33.
     */
    final int textHeight(char[] chars) {
        int lines = lineHeight;

        for (int i = 0, length = chars.length; i < length; i++) {
            if (chars[i] == '\u00b6') {
                lines += lineHeight;
            }
        }

        return lines;
    }

    /**
     * Looks up the exact character first, then the other letter case; the result is -1 if neither
     * is in charset.
     */
    private int charIndex(char ch) {
        int result = charset.indexOf(ch);
        if (result < 0) {
            if (Character.isLowerCase(ch)) {
                result = charset.indexOf(Character.toUpperCase(ch));
            } else if (Character.isUpperCase(ch)) {
                result = charset.indexOf(Character.toLowerCase(ch));
            }
        }
        return result;
    }
}
