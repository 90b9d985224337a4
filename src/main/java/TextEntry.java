public final class TextEntry implements Constants {
    String[] options;
    String language;
    String caption;
    String[][] optionTexts;
    int width;
    boolean[] visibility;
    boolean[] enabled;
    int[] optionLinks;
    int[] optionValues;
    int[] optionIds;
    int x;
    int height;
    int y;
    int selectedIndex;
    int kind;

    TextEntry(final GameCanvas2 game, final int kind, final int width, final int height) {
        this.kind = kind;
        // This constructor ignores its width and height arguments and leaves most arrays null.
        this.width = 9;
        this.height = 4;
        this.options = new String[2];
    }

    TextEntry(final GameCanvas2 game, final int titleId, final short[] optionStringIds, final int width, final int height, final int kind) {
        final String[] names = new String[optionStringIds.length];
        final int[] values = new int[optionStringIds.length];
        for (int i = 0; i < optionStringIds.length; ++i) {
            names[i] = game.strings[optionStringIds[i]];
            values[i] = -1;
        }
        // No option has a value to toggle until a caller sets one; every option starts enabled
        // false, visible, and with no link.
        setup(game, this, titleId, kind, names, values, 0, width, height);
    }

    // one option followed by an empty entry
    TextEntry(final GameCanvas2 game, final int titleId, final int optionId, final int width, final int height) {
        final String[] labels = new String[2];
        labels[0] = game.strings[optionId];
        labels[1] = "";
        setup(game, this, titleId, 1, labels, new int[1], 0, width, height);
    }

    private void setup(final GameCanvas2 game, final TextEntry textEntry, final int titleId, final int kind, final String[] options, final int[] optionValues, final int offset, final int width, final int height) {
        final String title = game.strings[titleId];
        // The result of this call is discarded.
        title.trim().length();
        // The title is stored upper-cased in language; caption is never set here.
        textEntry.language = title.toUpperCase();
        textEntry.kind = kind;
        textEntry.options = options;
        textEntry.optionValues = optionValues;
        textEntry.selectedIndex = 0;
        textEntry.enabled = new boolean[options.length];
        textEntry.visibility = new boolean[options.length];
        textEntry.optionLinks = new int[options.length];
        for (int i = 0; i < options.length; ++i) {
            textEntry.optionLinks[i] = -1;
            textEntry.enabled[i] = false;
            textEntry.visibility[i] = true;
        }
        textEntry.width = width;
        textEntry.height = height;
        // options has already been dereferenced above, so this check never fails.
        if (options != null) {
            textEntry.optionIds = new int[options.length];
        }
        // This writes the current object's optionTexts rather than textEntry's; every caller
        // passes this, so both are the same.
        optionTexts = new String[options.length][];
        for (int j = 0; j < optionTexts.length; ++j) {
            optionTexts[j] = new String[2];
        }
    }
}
