import javax.microedition.lcdui.Image;

public final class CharacterParts implements Constants
{
    Image[] partImages;
    boolean[] partFlags;
    boolean[] partLoaded;
    int[] partIndices;

    String[] partNames;
    int partCount;

    String baseName;

    SpriteSheet sheet;

    int startIndex;
    int endIndex;
    int selectedPart;

    int frameCount;
    int firstPart;
    int lastPart;
    int lastFrame;

    int offsetX;
    int offsetY;

    int colorIndex;

    CharacterParts()
    {
    }


    /**
     * When sheetIndex is negative no sheet is loaded and every slot is filled from factory by
     * name.
     */
    CharacterParts(final GameCanvas2 game, int partCount, final String[] factory, final int sheetFrameCount, final int[] partStringIds, final int baseStringId, final int sheetIndex, final int animFrameCount)
    {
        this.partCount = partCount;
        // if animated parts are used the array takes more slots
        if (sheetIndex >= 0) {
            sheet = new SpriteSheet(factory[sheetIndex], sheetFrameCount);
            // A sheet of N frames takes N slots instead of one. With partCount 5 and a 3-frame
            // sheet there are 7 slots, and startIndex..endIndex covers 3 of them.
            this.partCount += sheet.frameTotal - 1;

            startIndex = sheetIndex;
            endIndex = sheetIndex + sheet.frameTotal - 1;
        }
        else {
            startIndex = -1;
            endIndex = -1;
        }

        partImages = new Image[this.partCount];
        partIndices = new int[this.partCount];

        int nameIndex = 0;
        for (int i = 0; i < this.partCount; nameIndex++, i++) {
            // Sheet slots get no image of their own. The loop skips past them while nameIndex
            // moves on by only one, so later names stay lined up with factory.
            if (i >= startIndex && i <= endIndex) {
                i += sheet.frameTotal - 1;
                continue;
            }
            final String partName = factory[nameIndex];
            // This is a reference comparison, so only the interned literal matches. That part is
            // colour-tinted through a palette picked by slot index.
            if (partName == "parts_icons_colors") {
                try {
                    partImages[i] = GameCanvas2.loadPaletteImage("parts_icons_colors", game.loadPalette(103 + i));
                }
                catch (Exception e) {
                }
            }
            else {
                try {
                    // Load failures are swallowed, so a missing image leaves a null slot.
                    partImages[i] = Image.createImage("/" + partName + ".png");
                }
                catch (Exception e) {
                }

            }
        }

        partNames = new String[partStringIds.length];
        for (int i = 0; i < partStringIds.length; i++) {
            partNames[i] = game.strings[partStringIds[i]];
        }

        baseName = game.strings[baseStringId];
        partFlags = new boolean[this.partCount];
        partLoaded = new boolean[this.partCount];

        for (int i = 0; i < this.partCount; i++) {
            partFlags[i] = false;
            partLoaded[i] = false;
        }

        frameCount = animFrameCount;

        offsetX = 8;
        offsetY = 4;

        selectedPart = -1;
    }
}
