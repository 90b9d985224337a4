import javax.microedition.lcdui.Image;

public final class CharacterParts implements Constants
{
    Image[] partImages;
    boolean[] partMarkedNew;
    boolean[] partLocked;
    int[] labelKeys;

    String[] partNames;
    int partCount;

    String baseName;

    SpriteSheet sheet;

    int startIndex;
    int endIndex;
    int placedEntry;

    int menuKind;
    int firstPart;
    int savedFirstPart;
    int highlightIndex;

    int leftCommand;
    int rightCommand;

    int savedHighlightIndex;

    CharacterParts()
    {
    }


    /**
     * When sheetIndex is negative no sheet is loaded and every slot is filled from imageNames by
     * name.
     */
    CharacterParts(final GameCanvas2 game, int partCount, final String[] imageNames, final int sheetRecord, final int[] partStringIds, final int baseStringId, final int sheetIndex, final int menuKind)
    {
        this.partCount = partCount;
        // if animated parts are used the array takes more slots
        if (sheetIndex >= 0) {
            sheet = new SpriteSheet(imageNames[sheetIndex], sheetRecord);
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
        labelKeys = new int[this.partCount];

        int nameIndex = 0;
        for (int i = 0; i < this.partCount; nameIndex++, i++) {
            // Sheet slots get no image of their own. The loop skips past them while nameIndex
            // moves on by only one, so later names stay lined up with imageNames.
            if (i >= startIndex && i <= endIndex) {
                i += sheet.frameTotal - 1;
                continue;
            }
            final String partName = imageNames[nameIndex];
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
        partMarkedNew = new boolean[this.partCount];
        partLocked = new boolean[this.partCount];

        for (int i = 0; i < this.partCount; i++) {
            partMarkedNew[i] = false;
            partLocked[i] = false;
        }

        this.menuKind = menuKind;

        leftCommand = 8;
        rightCommand = 4;

        placedEntry = -1;
    }
}
