/**
 * Holds the data for a titled menu or prompt: the upper-cased title from game.strings, the option
 * labels and per-option arrays. Those arrays hold values, hidden and visible flags, left
 * positions, widths and a two-string text slot for each option. The list constructor and the
 * single-option constructor both go through setup, which sizes every per-option array to the
 * number of labels, sets the defaults and starts selectedIndex at 0. The single-option form stores
 * the label, then an empty string, with kind 1 and a one-element value array, so there
 * optionValues is one shorter than options. setup writes most fields through its textEntry
 * argument but writes optionTexts on this; every call shown passes this, so both are the same
 * object.
 */
public final class TextEntry implements Constants {
    String[] options;
    String title;
    String caption;
    String[][] optionTexts;
    int leftCommand;
    boolean[] visibility;
    boolean[] hidden;
    int[] optionLeft;
    int[] optionValues;
    int[] optionWidths;
    int rowCount;
    int rightCommand;
    int y;
    int selectedIndex;
    int kind;

    TextEntry(final GameCanvas2 game, final int kind, final int leftCommand, final int rightCommand) {
        this.kind = kind;
        // This constructor ignores its leftCommand and rightCommand arguments and leaves most arrays
        // null.
        this.leftCommand = 9;
        this.rightCommand = 4;
        this.options = new String[2];
    }

    TextEntry(final GameCanvas2 game, final int titleId, final short[] optionStringIds, final int leftCommand, final int rightCommand, final int kind) {
        final String[] names = new String[optionStringIds.length];
        final int[] values = new int[optionStringIds.length];
        for (int i = 0; i < optionStringIds.length; ++i) {
            names[i] = game.strings[optionStringIds[i]];
            values[i] = -1;
        }
        // No option has a value to toggle until a caller sets one; every option starts not hidden,
        // visible, and with optionLeft -1.
        setup(game, this, titleId, kind, names, values, 0, leftCommand, rightCommand);
    }

    // one option followed by an empty entry
    TextEntry(final GameCanvas2 game, final int titleId, final int optionId, final int leftCommand, final int rightCommand) {
        final String[] labels = new String[2];
        labels[0] = game.strings[optionId];
        labels[1] = "";
        setup(game, this, titleId, 1, labels, new int[1], 0, leftCommand, rightCommand);
    }

    private void setup(final GameCanvas2 game, final TextEntry textEntry, final int titleId, final int kind, final String[] options, final int[] optionValues, final int offset, final int leftCommand, final int rightCommand) {
        final String title = game.strings[titleId];
        title.trim().length();
        // The title is stored upper-cased; caption is never set here.
        textEntry.title = title.toUpperCase();
        textEntry.kind = kind;
        textEntry.options = options;
        textEntry.optionValues = optionValues;
        textEntry.selectedIndex = 0;
        textEntry.hidden = new boolean[options.length];
        textEntry.visibility = new boolean[options.length];
        textEntry.optionLeft = new int[options.length];
        for (int i = 0; i < options.length; ++i) {
            textEntry.optionLeft[i] = -1;
            textEntry.hidden[i] = false;
            textEntry.visibility[i] = true;
        }
        textEntry.leftCommand = leftCommand;
        textEntry.rightCommand = rightCommand;
        if (options != null) {
            textEntry.optionWidths = new int[options.length];
        }
        optionTexts = new String[options.length][];
        for (int j = 0; j < optionTexts.length; ++j) {
            optionTexts[j] = new String[2];
        }
    }
}
