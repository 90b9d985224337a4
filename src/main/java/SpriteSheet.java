/*
 * Loads a packed sprite atlas: one image plus a record of /pck.bin. For each frame the record
 * gives a source rectangle, the frame's full size, padding around the trimmed source and a
 * rotation code. load fills parallel short arrays indexed by frame number, and draw, drawRot and
 * drawFrame read them so that the anchor applies to the full frame while only the trimmed region
 * is drawn. Frames are also split into groups of rows by columns, and group names map to group
 * indices.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet implements Constants
{
    /**
     * Maps each non-empty group name to an Integer group index.
     */
    private Hashtable nameIndex;
    private short[] srcY;
    private short[] srcX;

    /**
     * Rotation code per frame: 0 for frames stored in full, and the header's low three bits for
     * reused frames.
     */
    private short[] frameRot;
    private short[] rowCounts;
    private short[] colCounts;
    /**
     * Index of each group's first frame, the running sum of rows times columns of all earlier
     * groups.
     */
    private short[] rowStart;
    int frameTotal;
    short[] fullWidth;
    short[] fullHeight;
    Image image;
    short[] srcWidth;
    short[] srcHeight;
    short[] padTop;
    short[] padLeft;

    SpriteSheet()
    {
    }

    SpriteSheet(final Image image, final int index)
    {
        this.image = image;
        load(index);
    }

    /**
     * If the image or the record fails to load, the exception is dropped and the sheet keeps
     * whatever fields were set before the failure.
     */
    SpriteSheet(final String name, final int index)
    {
        try {
            image = Image.createImage("/" + name + ".png");
            load(index);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Every table array is shared by reference, not duplicated. image is not carried over, so the
     * copy needs an image assigned before it draws.
     */
    final SpriteSheet copy()
    {
        final SpriteSheet result = new SpriteSheet();
        result.frameTotal = this.frameTotal;
        result.fullWidth = this.fullWidth;
        result.fullHeight = this.fullHeight;
        result.srcX = this.srcX;
        result.srcY = this.srcY;
        result.srcWidth = this.srcWidth;
        result.srcHeight = this.srcHeight;
        result.padTop = this.padTop;
        result.padLeft = this.padLeft;
        result.frameRot = this.frameRot;
        result.rowCounts = this.rowCounts;
        result.colCounts = this.colCounts;
        result.rowStart = this.rowStart;
        result.nameIndex = this.nameIndex;
        return result;
    }

    private void load(final int index)
    {
        try {
            GameCanvas2.openRecord("/pck.bin", index);
            final DataInputStream dataStream = GameCanvas2.recordStream;
            // A table of width and height pairs comes first, and frames then point into it by
            // index.
            final int sizeCount = GameCanvas2.readVarInt(dataStream);
            final short[] widths = new short[sizeCount];
            final short[] heights = new short[sizeCount];
            for (int i = 0; i < sizeCount; i++) {
                widths[i] = (short) GameCanvas2.readVarInt(dataStream);
                heights[i] = (short) GameCanvas2.readVarInt(dataStream);
            }
            final int groupCount = GameCanvas2.readVarInt(dataStream);
            nameIndex = new Hashtable(groupCount);
            rowCounts = new short[groupCount];
            colCounts = new short[groupCount];
            rowStart = new short[groupCount];
            int start = 0;
            for (int j = 0; j < groupCount; j++) {
                final String groupName;
                if ((groupName = dataStream.readUTF()).length() != 0) {
                    nameIndex.put(groupName, new Integer(j));
                }
                rowCounts[j] = (short) GameCanvas2.readVarInt(dataStream);
                colCounts[j] = (short) GameCanvas2.readVarInt(dataStream);
                if (j > 0) {
                    // Example: a 2x3 group followed by a 1x4 group and a third group gives
                    // rowStart values 0, 6 and 10.
                    start += rowCounts[j - 1] * colCounts[j - 1];
                    rowStart[j] = (short) start;
                }
            }
            // Read as an unsigned byte, so a sheet holds at most 255 frames.
            frameTotal = dataStream.readUnsignedByte();
            fullWidth = new short[frameTotal];
            fullHeight = new short[frameTotal];
            srcX = new short[frameTotal];
            srcY = new short[frameTotal];
            srcWidth = new short[frameTotal];
            srcHeight = new short[frameTotal];
            padTop = new short[frameTotal];
            padLeft = new short[frameTotal];
            frameRot = new short[frameTotal];
            for (int frame = 0; frame < frameTotal; frame++) {
                final int header;
                // bit 7 set: the frame reuses an earlier frame with a rotation
                if (((header = GameCanvas2.readVarInt(dataStream)) >> 7 & 0x1) == 0x0) {
                    final short sizeIndex = (short) GameCanvas2.readVarInt(dataStream);
                    // The size table pair is stored into fullWidth and fullHeight, which drawFrame
                    // then reads as width and height.
                    fullWidth[frame] = widths[sizeIndex];
                    fullHeight[frame] = heights[sizeIndex];
                    srcX[frame] = (short) GameCanvas2.readVarInt(dataStream);
                    srcY[frame] = (short) GameCanvas2.readVarInt(dataStream);
                    srcWidth[frame] = (short) GameCanvas2.readVarInt(dataStream);
                    srcHeight[frame] = (short) GameCanvas2.readVarInt(dataStream);
                }
                else {
                    final int source;
                    // The low three bits give the rotation code. The next number is the index of
                    // the frame whose size and rectangle are copied, and it must be an earlier
                    // frame, since later entries are still zero.
                    frameRot[frame] = (short) (header & 0x7);
                    fullWidth[frame] = (short) (fullWidth[source = GameCanvas2.readVarInt(dataStream)] & 0xFFFF);
                    fullHeight[frame] = fullHeight[source];
                    srcX[frame] = srcX[source];
                    srcY[frame] = srcY[source];
                    srcWidth[frame] = srcWidth[source];
                    srcHeight[frame] = srcHeight[source];
                }
                // Padding is read for every frame, reused or not, so a reused frame can sit
                // differently inside its full box.
                padTop[frame] = (short) GameCanvas2.readVarInt(dataStream);
                padLeft[frame] = (short) GameCanvas2.readVarInt(dataStream);
            }
            GameCanvas2.closeRecord();
        }
        catch (Exception ignored) {
        }
    }

    final void draw(final Graphics graphics, final int x, final int y, final int frame, final int anchor)
    {
        drawFrame(graphics, x, y, frame, anchor, -1);
    }

    final void drawRot(final Graphics graphics, final int x, final int y, final int frame, final int anchor, final int transform)
    {
        drawFrame(graphics, x, y, frame, anchor, transform);
    }

    /**
     * Example: a 32x32 full box with a 20x24 source at padLeft 5 and padTop 2 gives rightPad 7 and
     * bottomPad 6. With HCENTER | VCENTER at (100, 100) and rotation 0, the anchor moves the point
     * to (84, 84), and the pads move it to (89, 86).
     */
    final void drawFrame(final Graphics graphics, int x, int y, final int frame, int anchor, final int transform)
    {
        final int width;
        int w = width = this.fullWidth[frame];
        final int height;
        int h = height = this.fullHeight[frame];
        final int clipW = this.srcWidth[frame];
        final int clipH = this.srcHeight[frame];
        int rot = transform;
        if (transform == -1) {
            rot = this.frameRot[frame];
        }
        final short leftPad = this.padLeft[frame];
        final short topPad = this.padTop[frame];
        final int rightPad = width - (clipW + leftPad);
        final int bottomPad = height - (clipH + topPad);
        // For codes 4 to 7, width and height are swapped so the anchor offsets use the rotated
        // box.
        switch (rot) {
            case 4:
            case 5:
            case 6:
            case 7: {
                w = height;
                h = width;
                break;
            }
        }
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= w >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= w - 1;
        }
        if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= h >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= h - 1;
        }
        // An explicit transform picks which pads lead on each axis, so the trimmed region lands in
        // the right place inside the transformed box. With transform -1 the frame's stored
        // rotation still goes to drawRegion, but the plain left and top pads are used.
        if (transform != -1) {
            switch (rot) {
                case 0: {
                    x += leftPad;
                    y += topPad;
                    break;
                }
                case 1: {
                    x += leftPad;
                    y += bottomPad;
                    break;
                }
                case 2: {
                    x += rightPad;
                    y += topPad;
                    break;
                }
                case 3: {
                    x += rightPad;
                    y += bottomPad;
                    break;
                }
                case 4: {
                    x += topPad;
                    y += leftPad;
                    break;
                }
                case 5: {
                    x += bottomPad;
                    y += leftPad;
                    break;
                }
                case 6: {
                    x += topPad;
                    y += rightPad;
                    break;
                }
                case 7: {
                    x += bottomPad;
                    y += rightPad;
                    break;
                }
            }
        }
        else {
            x += leftPad;
            y += topPad;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, since x and y already hold the region's
        // top-left corner.
        RegionCanvas.drawRegion(graphics, image, srcX[frame], srcY[frame], clipW, clipH, rot, x, y, 20);
    }
}
