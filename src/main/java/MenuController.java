/*
 * Runs the menu screens: it builds every TextEntry menu from string ids, keeps the selection and
 * scroll state of the one on show, and paints it by kind (0 row list, 1 scrolling text, 2 product
 * page, 4 level map, 5 creature panel). buildMenus must run before showMenu or paint, because it
 * creates the menus and loads the images both of them read. Input flows one way: handlePointer
 * turns taps into key codes for handleKey, and handleKey turns keys into choices for handleAction.
 * handleAction then moves between menus with showMenu, popMenu or navigateTo, all sharing the
 * history stack. The fields selectedIndex, scrollOffset, pixelOffset, visibleRows, totalRows and
 * scrollRange describe the current menu only, so each menu change recomputes or restores them.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuController implements Constants
{
  GameCanvas2 game;
  /**
   * Menu being painted and receiving input. It is null until the first showMenu, and paint draws
   * nothing while it is null.
   */
  TextEntry currentMenu;
  /**
   * Menus left by showMenu, newest on top, each with its selectedIndex saved in it. popMenu,
   * navigateTo and the language change in handleAction pop or rebuild it.
   */
  private Stack history;
  /**
   * While a kind 5 menu is shown this is the same object as game.player, not a copy. It is set to
   * null when handleAction leaves a kind 5 menu.
   */
  private PlayerCreature previewCreature;
  Image headerImage;
  private Image logoImage;
  private SpriteSheet arrowSprite;
  private SpriteSheet selectionSprite;
  private SpriteSheet lockedStripSprite;
  SpriteSheet mapStrip;
  /**
   * Game time before which the map's intro hint box is neither drawn nor scrolled. Opening the
   * select menu before the intro is seen sets it 200 ms ahead.
   */
  long blockUntil;
  /**
   * Game time at which the caption's blink state next flips.
   */
  private long blinkTime;
  /**
   * Vertical pixel distance between rows of a kind 0 menu, used by paint and by the pointer hit
   * test alike.
   */
  int rowHeight;
  private int margin;
  /**
   * Index of the first text row shown in scrolled text. Key input keeps it between 0 and
   * scrollRange.
   */
  int scrollOffset;
  /**
   * Number of rows that fit in the current scroll area. It is set by computeScroll, and in kind 0
   * by the list layout in showMenu.
   */
  int visibleRows;
  int totalRows;
  /**
   * How many rows the text can scroll, or -1 when it fits. computeScroll sets it; paint and
   * handleKey test it before scrolling.
   */
  int scrollRange;
  int scrollingHintBoxHeight;
  /**
   * Selected row of currentMenu. showMenu copies it into the outgoing menu's own selectedIndex so
   * popMenu can restore it.
   */
  int selectedIndex;
  /**
   * Index into game.products and productImages of the product on show. Left and right keys step it
   * past entries with no image.
   */
  int imageIndex;
  /**
   * Completion percentage of the selected map slot, from computeCompletion, shown in the map
   * label.
   */
  int percent;
  /**
   * Panel geometry for kind 5 menus. showMenu computes it once and paint passes it to
   * game.drawPanel.
   */
  private int barsX;
  private int barWidth;
  private int barsY;
  private int panelX;
  private int headerHeight;
  private int panelWidth;
  private int panelHeight;
  /**
   * Header, footer and scrolling label positions. Their y values are read shifted right by 8 to
   * get pixels.
   */
  Point headerPos;
  Point footerPos;
  Point textPos;
  TextEntry startMenu;
  TextEntry splashMenu;
  private TextEntry instructionsMenu;
  private TextEntry aboutMenu;
  private TextEntry settingsMenu;
  TextEntry teamMenu;
  TextEntry mainMenu;
  private TextEntry resetMenu;
  private TextEntry quitMenu;
  private TextEntry backMenu;
  private TextEntry moreGamesMenu;
  private TextEntry detailMenu;
  private TextEntry dialogMenu;
  TextEntry statsMenu;
  TextEntry exitMenu;
  private TextEntry restartMenu;
  TextEntry selectMenu;
  TextEntry teamSetupMenu;
  TextEntry confirmMenu;
  private TextEntry creatureMenu;
  TextEntry languageSelectMenu;
  private TextEntry reviewMenu;
  private TextEntry helpMenu;
  private SpriteSheet pageArrow;
  private boolean blinkOn;
  /**
   * Box drawn over the map before the intro hint. Its finished flag gates the hint text, hint
   * scrolling and the confirm that marks the intro as seen.
   */
  AnimatedBox textReveal;
  /**
   * Text drawn inside the map hint box once textReveal has finished.
   */
  String hintText;
  int hintBoxHeight;
  /**
   * y of the last pointer press on a kind 0 menu. A further press at the same y is ignored, so a
   * held finger does not keep stepping the selection.
   */
  int lastTouchY;
  /**
   * Scroll position in pixels when a drag on a kind 1 menu began. handlePointer subtracts the
   * finger's movement from it.
   */
  int dragOffset;
  /**
   * Pixel shift of scrolled text within one row, left by a drag. Key scrolling resets it to 0.
   */
  int pixelOffset;
  /**
   * One image per entry of game.products. An entry stays null when that product is filtered out
   * for the language or its image failed to load. The array is filled the first time a kind 2 menu
   * is shown and dropped by popMenu.
   */
  Image[] productImages;
  /**
   * For each product, five label sheets indexed by the language slot paint derives: 0 en, 1 fr, 2
   * it (which reuses the en sheet), 3 de and 4 es.
   */
  private SpriteSheet[][] productLabels;
  /**
   * Link picked on the product page. When set, confirming the detail menu clears game.needsRedraw
   * instead of going back.
   */
  String exitUrl;
  /**
   * Number of products that pass the language filter, recounted by each createFilteredMenu call.
   * It decides whether the row with id 17 exists and whether product arrows are drawn.
   */
  private int shownProductCount;
  /**
   * Player position and facing saved before a kind 5 menu moves the player as its preview. A back
   * press on creatureMenu restores them unless game.lastState is 2.
   */
  private Point savedPlayerPosition;
  private int savedPlayerFacing;
  /**
   * True until the splash menu is first left. buildLanguageMenu reads it to choose between its two
   * forms.
   */
  private boolean firstRun = true;
  /**
   * String ids used for the most recently built product menu, in row order.
   */
  public Vector menuItems;
  
  MenuController()
  {
  }
  
  /**
   * Stores the canvas and sets the row and margin sizes. buildMenus must still be called before
   * any menu is shown or painted.
   */
  MenuController(GameCanvas2 canvas)
  {
    this.game = canvas;
    this.history = new Stack();
    // Row height is the font's glyphHeight plus 17 pixels of padding.
    this.rowHeight = (canvas.textRenderer.glyphHeight + 2 + 15);
    this.margin = 1;
    this.textReveal = new AnimatedBox(30, 3169400, 3764628);
  }
  
  /**
   * Creates every menu from string ids in game.strings. After a language change handleAction calls
   * it again, so all menus are rebuilt with the new strings. The images are loaded only while
   * headerImage is still null, so they are loaded once. It ends by placing the header and footer,
   * which needs headerImage.
   */
  final void buildMenus()
  {
    this.startMenu = new TextEntry(this.game, 19, 26, 3, 0);
    this.splashMenu = new TextEntry(this.game, 0, new short[]{0}, 3, 1, 0);
    // The caption is wrapped to the screen width minus 4, which leaves 2 pixels on each side.
    this.splashMenu.caption = new String(this.game.textRenderer.wrapText(this.game.strings[92], GameCanvas2.screenWidth - 4));
    
    this.instructionsMenu = new TextEntry(this.game, 15, 192, 9, 4);
    
    this.aboutMenu = new TextEntry(this.game, 16, 18, 9, 4);
    this.exitMenu = new TextEntry(this.game, 175, 191, 3, 9);
    this.confirmMenu = new TextEntry(this.game, 256, 255, 3, 9);
    this.settingsMenu = new TextEntry(this.game, 13, new short[]{19, 20, 284, 22}, 9, 4, 0);
    // Rows 0 and 1 of settings are two-state rows. Each gets one text for value 0 and one for
    // value 1, picked by optionValues, which showMenu sets from soundOn and vibrationOn.
    this.settingsMenu.optionTexts[0] = new String[2];
    this.settingsMenu.optionTexts[0][0] = (" " + this.game.strings[23]);
    this.settingsMenu.optionTexts[0][1] = (" " + this.game.strings[24]);
    this.settingsMenu.optionTexts[1] = new String[2];
    this.settingsMenu.optionTexts[1][0] = (" " + this.game.strings[23]);
    this.settingsMenu.optionTexts[1][1] = (" " + this.game.strings[24]);
    // Built here as well so that a rebuild after a language change follows the current firstRun
    // state.
    buildLanguageMenu();
    
    // The id order in these four lists must match the way handleAction counts row indices: resume
    // 11, restart 12, select 193, products 17, settings 13, stats 5, creature 257, instructions
    // 15, about 16 and quit 9. Changing a list without changing that count makes rows open the
    // wrong menu. Each call recounts shownProductCount.
    this.teamMenu = createFilteredMenu(new short[]{11, 12, 193, 17, 13, 5, 257, 15, 16, 9});
    
    this.mainMenu = createFilteredMenu(new short[]{11, 12, 17, 13, 5, 257, 15, 16, 9});
    
    this.teamSetupMenu = createFilteredMenu(new short[]{11, 12, 17, 13, 257, 15, 16, 9});
    
    this.reviewMenu = createFilteredMenu(new short[]{12, 17, 13, 15, 16, 9});
    
    this.resetMenu = new TextEntry(this.game, 22, 25, 3, 0);
    this.quitMenu = new TextEntry(this.game, 9, 10, 3, 0);
    this.backMenu = new TextEntry(this.game, 7, 8, 3, 0);
    this.moreGamesMenu = new TextEntry(this.game, 17, new short[] { 29, 290, 32 }, 3, 4, 2);
    this.detailMenu = new TextEntry(this.game, 17, 35, 3, 9);
    this.helpMenu = new TextEntry(this.game, 17, 291, 3, 9);
    this.dialogMenu = new TextEntry(this.game, 27, 28, 3, 9);
    this.statsMenu = new TextEntry(this.game, 5, 165, 9, 4);
    this.restartMenu = new TextEntry(this.game, 12, 93, 3, 0);
    this.selectMenu = new TextEntry(this.game, 4, 9, 4);
    this.selectMenu.options[0] = this.game.strings[195];
    this.creatureMenu = new TextEntry(this.game, 5, 9, 4);
    // On a rebuild after a language change the images are already loaded and are kept.
    if (this.headerImage == null)
    {
      try
      {
        this.logoImage = Image.createImage("/menu_spore_logo.png");
        this.headerImage = Image.createImage("/menu_header.png");
        this.arrowSprite = new SpriteSheet("map_strip_arrow", 37);
        Image stripImage = Image.createImage("/map_strip.png");
        this.mapStrip = new SpriteSheet(stripImage, 36);
        
        this.selectionSprite = new SpriteSheet("map_strip_selection", 38);
        // The locked strip uses the same map_strip art recoloured with palette 74. paint draws it
        // for map slots that have not been visited.
        Image lockedStripImage = GameCanvas2.loadPaletteImage("map_strip", this.game.loadPalette(74));
        this.lockedStripSprite = new SpriteSheet(lockedStripImage, 36);
        
        this.pageArrow = new SpriteSheet("updown", 126);
      }
      catch (Exception ignored) {}
    }
    layoutHeaderFooter();
  }
  
  /**
   * Called from buildMenus and again the first time the splash menu is left, when firstRun has
   * just turned false.
   */
  private void buildLanguageMenu()
  {
    // Before the first run is over, the language picker uses 9 where later builds use 4, which
    // changes its rightCommand.
    if (this.firstRun) {
      this.languageSelectMenu = new TextEntry(this.game, 284, new short[] { 285, 286, 287, 288, 289 }, 3, 9, 0);
      return;
    }
    this.languageSelectMenu = new TextEntry(this.game, 284, new short[] { 285, 286, 287, 288, 289 }, 3, 4, 0);
  }
  
  // Builds a menu from the given entries, dropping entry 17 when no product is shown
  private TextEntry createFilteredMenu(short[] entries)
  {
    int length = entries.length;
    // Counts the products the language filter keeps. Under bundle "it", a product coded
    // productCodes[2] is left out; under any other bundle, a product coded productCodes[3] is left
    // out.
    this.shownProductCount = 0;
    if (this.game.productCount > 0)
    {
      for (int j = 0; j < this.game.products.length; j++) {
        if (((this.game.bundleName.compareTo("it") != 0 || this.game.products[j][2].compareTo(Constants.productCodes[2]) != 0) && (this.game.bundleName.compareTo("it") == 0 || this.game.products[j][2].compareTo(Constants.productCodes[3]) != 0))) {
          this.shownProductCount += 1;
        }
      }
    }
    if (this.shownProductCount <= 0) {
      // Shrinking by exactly one assumes entries holds a single 17, which holds for every list
      // passed in buildMenus.
      length--;
    }
    int j = 0;
    short[] ids = new short[length];
    for (int i1 = 0; i1 < entries.length; i1++) {
      // With no product to show, the 17 entry is skipped, so every later id moves up one row.
      // handleAction's row count does the same thing through moreGamesIndex.
      if ((this.shownProductCount > 0) || (entries[i1] != 17))
      {
        ids[j] = entries[i1];
        
        j++;
      }
    }
    return new TextEntry(this.game, 124, ids, 3, 4, 0);
  }
  
  /**
   * Makes menu current and pushes the previous menu onto history, storing its selection in
   * selectedIndex. It also prepares per-kind layout and data, then copies the menu's leftCommand
   * and rightCommand into the soft-key ids leftSoftKey and rightSoftKey. Every caller that wants to
   * replace the menu rather than stack it must pop the extra history entry afterwards.
   */
  final void showMenu(TextEntry menu)
  {
    // The outgoing menu keeps its selection so popMenu can restore it later.
    if (this.currentMenu != null)
    {
      this.currentMenu.selectedIndex = this.selectedIndex;
      this.history.push(this.currentMenu);
    }
    this.currentMenu = menu;
    // Every menu opens at row 0 unless its kind sets the selection below.
    this.selectedIndex = 0;
    this.pixelOffset = 0;
    if (menu.equals(this.settingsMenu))
    {
      // Syncs the two toggle rows with the saved preferences on every visit, so changes made
      // elsewhere show up.
      this.settingsMenu.optionValues[0] = (this.game.gameState.soundOn ? 1 : 0);
      this.settingsMenu.optionValues[1] = (this.game.gameState.vibrationOn ? 1 : 0);
    }
    if (menu.title != null)
    {
      // The title is overwritten with its wrapped form, so each visit wraps text
      // that was already wrapped.
      char[] wrapped = this.game.textRenderer.wrapText(menu.title, GameCanvas2.screenWidth - 4);
      
      menu.title = new String(wrapped);
    }
    // The stats text is rebuilt on each visit from game.goalCounts and gameState.levelStars, which
    // are indexed by level and then by stat.
    if (menu.equals(this.statsMenu)) {
      // When levelIndex is 1, the text covers the whole game rather than a single level.
      if (this.game.levelIndex == 1)
      {
        int collected = 0;
        int total = 0;
        String text = "";
        for (int j = 0; j < 5; j++)
        {
          total += this.game.goalCounts[1][j];
          collected += Math.min(this.game.gameState.levelStars[1][j], this.game.goalCounts[1][j]);
        }
        // Level 1's own completion, capped at 100. Example: 6 of 8 targets met gives 75.
        int completion = Math.min(collected * 100 / total, 100);
        text = text + this.game.strings[196] + "\u00b6";
        text = text + GameCanvas2.formatString(this.game.strings[170], new StringBuffer().append(Integer.toString(completion)).append("%").toString());
        
        text = text + "\u00b6\u00b6";
        // Totals over all 19 levels and 6 stats. found[0] minus found[5] and found[5] are printed
        // as separate counts.
        int[] required = new int[6];
        int[] found = new int[6];
        int progress = 0;
        int goalTotal = 0;
        for (int lvl = 0; lvl < 19; lvl++) {
          for (int m = 0; m < 6; m++)
          {
            required[m] += this.game.goalCounts[lvl][m];
            found[m] += this.game.gameState.levelStars[lvl][m];
            if (m < 5)
            {
              goalTotal += this.game.goalCounts[lvl][m];
              // Each stat counts up to its own target; goalTotal sums the targets.
              progress += Math.min(this.game.gameState.levelStars[lvl][m], this.game.goalCounts[lvl][m]);
            }
          }
        }
        text = text + this.game.strings[254];
        text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[253], Integer.toString(this.game.gameState.score)) + "/" + Integer.toString(8000);
        
        text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[168], Integer.toString(found[3])) + "/" + Integer.toString(required[3]);
        
        text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[166], Integer.toString(found[1])) + "/" + Integer.toString(required[1]);
        
        text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[167], Integer.toString(found[2])) + "/" + Integer.toString(required[2]);
        
        text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[249], Integer.toString(found[0] - found[5]));
        
        text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[250], Integer.toString(found[5]));
        
        // The overall score is two halves of up to 50 each. The first half is the capped level
        // progress against the summed target. The second half is gold against 8000. Example: gold
        // 4000 adds 25.
        String overall = new StringBuffer().append(Integer.toString(Math.min(progress * 50 / goalTotal, 50) + Math.min(this.game.gameState.score * 50 / 8000, 50))).append("%").toString();
        
        text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[170], overall);
        
        menu.options[0] = text;
      }
      else
      {
        // For other levels the heading string is 196 + levelIndex - 1, followed by one line per
        // stat that has a target.
        String text = this.game.strings[(196 + this.game.levelIndex - 1)];
        int collected = 0;
        int total = 0;
        for (int j = 0; j < 5; j++)
        {
          short needed = this.game.goalCounts[this.game.levelIndex][j];
          int have = Math.min(this.game.gameState.levelStars[this.game.levelIndex][j], this.game.goalCounts[this.game.levelIndex][j]);
          if (needed > 0)
          {
            String entry;
            // A stat that has reached its target shows string 172 instead of a fraction. Example:
            // 3 of 5 shows "3/5".
            if (have < needed) {
              entry = Integer.toString(have) + "/" + Integer.toString(needed);
            } else {
              entry = this.game.strings[172];
            }
            text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[(j + 165)], entry);
          }
          total += needed;
          collected += have;
        }
        // The two counts from stats 0 and 5 appear only when the level has a target for stat 0.
        if (this.game.goalCounts[this.game.levelIndex][0] > 0)
        {
          text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[249], Integer.toString(this.game.gameState.levelStars[this.game.levelIndex][0] - this.game.gameState.levelStars[this.game.levelIndex][5]));
          
          text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[250], Integer.toString(this.game.gameState.levelStars[this.game.levelIndex][5]));
        }
        int completion;
        // A level with no targets counts as 100 percent here, while computeCompletion returns 0
        // for the same level.
        if (total > 0)
        {
          completion = Math.min(collected * 100 / total, 100);
        }
        else
        {
          completion = 100;
        }
        String percentText = new StringBuffer().append(Integer.toString(completion)).append("%").toString();
        
        String line = GameCanvas2.formatString(this.game.strings[170], percentText);
        text = text + "\u00b6" + line;
        
        menu.options[0] = text;
      }
    }
    // Kind 0 layout: the widest visible row sets a shared left edge, so all rows start at the same
    // x.
    if (menu.kind == 0)
    {
      int widest = 0;
      menu.rowCount = 0;
      for (int j = 0; j < menu.options.length; j++) {
        if (!menu.hidden[j])
        {
          menu.rowCount += 1;
          int width = this.game.textRenderer.stringWidth(menu.options[j]);
          menu.optionWidths[j] = width;
          // A two-state row is measured as the label plus a 4 pixel gap plus the text of its
          // current value.
          if (menu.optionValues[j] >= 0) {
            // This reads optionTexts and optionValues from currentMenu. That is correct only
            // because currentMenu was set to menu just above.
            width += 4 + this.game.textRenderer.stringWidth(this.currentMenu.optionTexts[j][this.currentMenu.optionValues[j]]);
          }
          widest = Math.max(width, widest);
        }
      }
      // Example: screen width 240 and widest row 100 give a left edge of 70.
      int left = (GameCanvas2.screenWidth >> 1) - (widest >> 1);
      for (int j = 0; j < menu.optionLeft.length; j++) {
        menu.optionLeft[j] = left;
      }
      int extra = 0;
      this.visibleRows = ((GameCanvas2.screenHeight - 4) / this.rowHeight);
      // At most four rows are laid out. If even those do not fit in the screen height minus 4, the
      // whole screen height is used instead.
      int rows = Math.min(4, menu.rowCount);
      
      if (rows > this.visibleRows)
      {
        this.visibleRows = (GameCanvas2.screenHeight / this.rowHeight);
        
        rows = this.visibleRows;
      }
      // Example: screen height 320, rowHeight 30 and 4 rows give blockHeight 120 and y = 160 - 60
      // + 15 = 115.
      int blockHeight = rows * this.rowHeight;
      if (rows > 4) {
        extra = this.rowHeight;
      }
      // y is the y of the first row's centre, so the block of rows sits vertically centred on
      // screen.
      menu.y = (extra + (GameCanvas2.screenHeight >> 1) - (blockHeight >> 1) + (this.rowHeight >> 1));
      
      // Skips rows marked hidden or not in visibility from the top. If every row is
      // skipped, the selection falls back to 0.
      while ((this.selectedIndex < menu.hidden.length) && ((menu.hidden[this.selectedIndex]) || (!menu.visibility[this.selectedIndex]))) {
        this.selectedIndex += 1;
      }
      if (this.selectedIndex >= menu.hidden.length) {
        this.selectedIndex = 0;
      }
    }
    else if (menu.kind == 1)
    {
      // Kind 1 wraps its single text to the screen width less 16 pixels and both margins, which
      // leaves room for the scroll bar.
      char[] wrapped = this.game.textRenderer.wrapText(menu.options[0], GameCanvas2.screenWidth - 14 - 2 - (this.margin << 1));
      
      menu.options[0] = new String(wrapped);
      int top = (this.headerImage.getHeight() >> 1) + 7;
      
      // The scroll area runs from half the header height plus 7 down to 7 pixels above the bottom
      // bar.
      computeScroll(menu, GameCanvas2.screenHeight - top - 7 - this.game.bottomBarImage.getHeight());
      this.scrollOffset = 0;
    }
    else if (menu.kind == 2)
    {
      try
      {
        // Product images and labels are loaded on the first visit only. popMenu clears them when
        // the product page is left.
        if (this.productImages == null)
        {
          this.productImages = new Image[this.game.products.length];
          
          this.productLabels = new SpriteSheet[this.game.products.length][];
          for (int i = 0; i < this.game.products.length; i++)
          {
            this.productLabels[i] = new SpriteSheet[5];
            // Uses the same language filter as createFilteredMenu and also needs a non-null code,
            // so productImages holds an image exactly for the products counted in
            // shownProductCount, unless loading failed.
            if ((this.game.products[i][2] != null) && ((this.game.bundleName.compareTo("it") == 0) || (this.game.products[i][2].compareTo(Constants.productCodes[3]) != 0)) && ((this.game.bundleName.compareTo("it") != 0) || (this.game.products[i][2].compareTo(Constants.productCodes[2]) != 0)))
            {
              // Each image file is named after the product code in lower case, with a .png suffix.
              this.productImages[i] = Image.createImage(new StringBuffer().append("/").append(this.game.products[i][2].toLowerCase()).append(".png").toString());
              
              for (int codeIndex = 0; codeIndex < Constants.productCodes.length; codeIndex++) {
                if ((Constants.productCodes[codeIndex].compareTo(this.game.products[i][2]) == 0) && (Constants.productEnabled[codeIndex]))
                {
                  // Each matching productCodes entry owns four consecutive frame ids starting at
                  // 117. Example: codeIndex = 2 gives frame 121, so the four labels use 121 to 124.
                  int frame = 117 + (codeIndex - 1 << 2);
                  this.productLabels[i][0] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_en").toString(), frame);
                  
                  this.productLabels[i][1] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_fr").toString(), frame + 1);
                  
                  this.productLabels[i][3] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_de").toString(), frame + 2);
                  
                  this.productLabels[i][4] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_es").toString(), frame + 3);
                  
                  // Slot 2 reuses the English label sheet and frame.
                  this.productLabels[i][2] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_en").toString(), frame);
                }
              }
            }
          }
        }
      }
      catch (Exception ignored) {}
      this.imageIndex = 0;
      // This scan assumes at least one entry in productImages is non-null. If every image failed
      // to load, or all were filtered out, the index runs past the end of the array.
      while (this.productImages[this.imageIndex] == null) {
        this.imageIndex += 1;
      }
      // Row 0 of a product menu is its heading, so selection starts at the first choice.
      this.selectedIndex = 1;
      // buildProductMenu replaces moreGamesMenu and currentMenu with a new TextEntry, so the soft
      // keys set at the end of this method come from that new menu.
      buildProductMenu(this.imageIndex);
    }
    else if (menu.kind == 4)
    {
      if (this.game.levelIndex < 14)
      {
        // Before level 14 the map starts on the slot levelOrder gives for the current level.
        // Otherwise it keeps selection 0.
        this.selectedIndex = LevelTables.levelOrder[this.game.levelIndex];
      }
      this.percent = computeCompletion(LevelTables.levelOrder[this.selectedIndex]);
      
      // The map label is the level name string, the completion percent and string 172.
      // setFooterText then starts it scrolling along the bottom.
      this.currentMenu.options[0] = (this.game.strings[(195 + LevelTables.levelOrder[this.selectedIndex])] + " - " + Integer.toString(this.percent) + "% " + this.game.strings[172]);
      
      setFooterText(this.currentMenu.options[0]);
      this.game.tierUpPhase = 0;
      this.game.hudPos = new Point(0, -(this.game.heartSprite.fullHeight[0] >> 1) + 8);
    }
    else if (menu.kind == 5)
    {
      // Building the creature panel is slow enough that it runs between startLoading and
      // stopLoading, with animateLoading calls between steps.
      this.game.startLoading();
      this.game.animateLoading();
      this.game.animateLoading();
      // The bar panel takes the right half of the screen, 4 pixels in from the edge. Example:
      // width 240 gives panelWidth 120, panelX 116, barsX 120.
      this.panelWidth = (GameCanvas2.screenWidth >> 1);
      this.panelX = (GameCanvas2.screenWidth - 4 - this.panelWidth);
      this.headerHeight = this.headerImage.getHeight();
      // The panel is four bar heights tall plus 8 pixels.
      this.panelHeight = ((this.game.barLayout.fullHeight[0] << 2) + 8);
      this.barsX = (this.panelX + 4);
      this.barWidth = (this.panelWidth - 8 - this.game.barLayout.fullWidth[0] - 4 - 2);
      this.barsY = (this.headerImage.getHeight() + (this.game.barLayout.srcHeight[0] >> 1) + 4);
      
      this.game.animateLoading();
      // The preview is the live player object. Its position and facing must be saved before they
      // are overwritten below, or the back path in handleAction cannot restore them.
      this.previewCreature = this.game.player;
      this.game.animateLoading();
      this.savedPlayerFacing = this.game.player.facing;
      this.savedPlayerPosition = this.game.player.position.copy();
      // Centres the preview in the space left of the panel, at half the panel height below the
      // header.
      this.previewCreature.position = new Point(4 + (GameCanvas2.screenWidth - this.panelWidth - 12 >> 1), this.headerImage.getHeight() + (this.panelHeight >> 1));
      
      this.previewCreature.facing = 192;
      
      menu.options[1] = this.game.strings[257];
      menu.options[0] = this.game.strings[258];
      this.game.animateLoading();
      // A non-negative partStance picks string 260 + partStance. A negative one shows string 259.
      if (this.game.player.partStance >= 0) {
        menu.options[0] += "\u00b6" + this.game.strings[(260 + this.game.player.partStance)];
      } else {
        menu.options[0] += "\u00b6" + this.game.strings[259];
      }
      menu.options[0] += "\u00b6" + this.game.strings[264];
      // With abilityUnlocked, each status slot whose level equals 6 adds string 266 + its index.
      // Otherwise string 265 is shown.
      if (this.game.player.abilityUnlocked) {
        for (int i = 0; i < this.game.player.statusLevels.length; i++) {
          if (this.game.player.statusLevels[i] == 6) {
            menu.options[0] += "\u00b6" + this.game.strings[(i + 266)];
          }
        }
      } else {
        menu.options[0] += "\u00b6" + this.game.strings[265];
      }
      int[] required = new int[6];
      int[] found = new int[6];
      
      for (int i = 0; i < 19; i++) {
        for (int k = 0; k < 6; k++)
        {
          required[k] += this.game.goalCounts[i][k];
          found[k] += this.game.gameState.levelStars[i][k];
        }
      }
      this.game.animateLoading();
      
      menu.options[0] += "\u00b6" + GameCanvas2.formatString(this.game.strings[249], Integer.toString(found[0] - found[5]));
      
      menu.options[0] += "\u00b6" + GameCanvas2.formatString(this.game.strings[250], Integer.toString(found[5]));
      
      menu.options[0] += "\u00b6" + GameCanvas2.formatString(this.game.strings[270], Integer.toString(found[4]));
      
      this.game.tierUpPhase = 0;
      this.game.hudPos = new Point(0, -(this.game.heartSprite.fullHeight[0] >> 1) + 8);
      
      // The scrolling text fills the space below the panel down to the bottom bar.
      int top = this.headerHeight + this.panelHeight + 2;
      computeScroll(menu, GameCanvas2.screenHeight - top - this.game.bottomBarImage.getHeight());
      this.scrollOffset = 0;
      this.game.stopLoading();
    }
    // Reads currentMenu rather than menu, because kind 2 has swapped in a new product menu by this
    // point.
    this.game.leftSoftKey = this.currentMenu.leftCommand;
    this.game.rightSoftKey = this.currentMenu.rightCommand;
  }
  
  /**
   * Returns to the previous menu and restores the selection it had, skipping rows that are hidden
   * or disabled. Leaving moreGamesMenu releases the product images so they are loaded again on the
   * next visit.
   */
  private void popMenu()
  {
    // Clears the chosen product link whenever any menu is left.
    this.exitUrl = null;
    if (this.currentMenu.equals(this.moreGamesMenu))
    {
      this.productImages = null;
      this.productLabels = null;
    }
    if (this.history.size() > 0)
    {
      showMenu((TextEntry)this.history.pop());
      // showMenu pushed the menu being left; drop it again
      this.history.pop();
      // Product pages skip this because buildProductMenu has already placed the selection on row
      // 1.
      if (this.currentMenu.kind != 2)
      {
        // This null check cannot fail, because showMenu has just set currentMenu.
        if (this.currentMenu != null) {
          this.selectedIndex = this.currentMenu.selectedIndex;
        }
        while ((this.selectedIndex < this.currentMenu.hidden.length) && ((this.currentMenu.hidden[this.selectedIndex]) || (!this.currentMenu.visibility[this.selectedIndex]))) {
          this.selectedIndex += 1;
        }
        if (this.selectedIndex >= this.currentMenu.hidden.length) {
          this.selectedIndex = 0;
        }
      }
      // Settings rows 2 and 3 open other menus, so they get a different left soft key. paint
      // applies the same rule on every frame.
      if ((this.currentMenu.equals(this.settingsMenu)) && ((this.selectedIndex == 3) || (this.selectedIndex == 2))) {
        this.game.leftSoftKey = 3;
      }
    }
  }
  
  /**
   * Pops history until target is on screen or history runs out, restoring each popped menu's saved
   * selection. It then shows target and discards the entry showMenu pushed, so target ends on top
   * of whatever history remains. If target was never in history, the stack ends empty.
   */
  private void navigateTo(TextEntry target)
  {
    while ((!this.currentMenu.equals(target)) && (this.history.size() > 0))
    {
      if (this.history.size() > 0)
      {
        this.currentMenu = ((TextEntry)this.history.pop());
        if (this.currentMenu != null) {
          this.selectedIndex = this.currentMenu.selectedIndex;
        }
      }
    }
    // showMenu resets selectedIndex to 0, so the selection is parked in target first and read back
    // after the call.
    target.selectedIndex = this.selectedIndex;
    showMenu(target);
    
    this.history.pop();
    
    this.selectedIndex = target.selectedIndex;
    while ((this.selectedIndex < target.hidden.length) && ((target.hidden[this.selectedIndex]) || (!target.visibility[this.selectedIndex]))) {
      this.selectedIndex += 1;
    }
    if (this.selectedIndex >= target.hidden.length) {
      this.selectedIndex = 0;
    }
  }
  
  final void layoutHeaderFooter()
  {
    // Both points start off screen: the header one image height above the top, the footer one bar
    // height below the bottom. The footer's second startShake argument is the bar's top edge plus
    // 8 pixels.
    this.headerPos = new Point(0, -this.headerImage.getHeight());
    this.headerPos.startShake(0, -8);
    this.footerPos = new Point(0, GameCanvas2.screenHeight + this.game.bottomBarImage.getHeight());
    this.footerPos.startShake(1, GameCanvas2.screenHeight - this.game.bottomBarImage.getHeight() + 8);
  }
  
  /**
   * Draws the background, then the header, title and caption, then the body for currentMenu's
   * kind. Kinds 2, 4 and 5 take the first branch and kinds 0 and 1 the second. Several kind 4
   * paths return early once the hint box has been drawn.
   */
  final void paint(Graphics g)
  {
    if (this.currentMenu == null) {
      return;
    }
    GameCanvas2.drawTitle(g, this.game.backgroundImage);
    GameCanvas2.drawTitle(g, this.game.backgroundImage);
    // Keeps the settings left soft key in step with the selection on every frame.
    if (this.currentMenu.equals(this.settingsMenu)) {
      if ((this.selectedIndex != 3) && (this.selectedIndex != 2)) {
        this.game.leftSoftKey = 9;
      } else {
        this.game.leftSoftKey = 3;
      }
    }
    if (this.currentMenu.title != null)
    {
      // The header is drawn with anchor TOP|RIGHT at the right screen edge, and a mirrored copy at
      // the left edge, so together they span the screen.
      g.drawImage(this.headerImage, GameCanvas2.screenWidth, this.headerPos.y >> 8, 24);
      // mirrored copy of the header on the left side
      RegionCanvas.drawRegion(g, this.headerImage, 0, 0, this.headerImage.getWidth(), this.headerImage.getHeight(), Sprite.TRANS_MIRROR, 0, this.headerPos.y >> 8, 20);
      if (this.currentMenu.equals(this.splashMenu))
      {
        g.drawImage(this.logoImage, GameCanvas2.screenWidth >> 1, 2, 17);
        this.game.fontCreature.drawText(g, this.game.strings[283], GameCanvas2.screenWidth >> 1, 2 + this.logoImage.getHeight(), 17);
      }
      else
      {
        this.game.titleFont.drawText(g, this.currentMenu.title, GameCanvas2.screenWidth >> 1, (this.headerPos.y >> 8) + (this.headerImage.getHeight() >> 1), 3);
      }
    }
    if (this.currentMenu.caption != null)
    {
      // The caption toggles on or off every 500 ms, which makes it blink.
      if (this.game.gameTime > this.blinkTime)
      {
        this.blinkTime = (this.game.gameTime + 500L);
        this.blinkOn = (!this.blinkOn);
      }
      if (this.blinkOn) {
        this.game.textRenderer.drawText(g, this.currentMenu.caption, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight - this.game.bottomBarImage.getHeight(), 33);
      }
    }
    if ((this.currentMenu.kind != 0) && (this.currentMenu.kind != 1))
    {
      if (this.currentMenu.kind == 2)
      {
        // Kind 2 spreads its spare height into five equal gaps; handlePointer finds its tap zones
        // with the same gaps.
        int available = GameCanvas2.screenHeight - this.headerImage.getHeight() - this.game.bottomBarImage.getHeight() + 16;
        // Kind 2 splits its spare height into five equal gaps. Example: screen 320, header 40 and
        // bar 30 give available 266; image 100, text 40 and two 15 pixel lines leave spare 96, gap
        // 19 and top 51.
        int spare = available - (this.productImages[this.imageIndex].getHeight() + this.game.textRenderer.textHeight(this.currentMenu.options[0].toCharArray()) + (this.game.textRenderer.lineHeight << 1));
        int gap = spare / 5;
        int top = this.headerImage.getHeight() + gap - 8;
        g.drawImage(this.productImages[this.imageIndex], GameCanvas2.screenWidth >> 1, top, 17);
        
        int langIndex;
        // Any language code other than fr, it, de or es, including null, uses label slot 0.
        if (this.game.gameState.languageCode != null)
        {
          if (this.game.gameState.languageCode.compareTo("fr") == 0) {
            langIndex = 1;
          } else if (this.game.gameState.languageCode.compareTo("it") == 0) {
            langIndex = 2;
          } else if (this.game.gameState.languageCode.compareTo("de") == 0) {
            langIndex = 3;
          } else if (this.game.gameState.languageCode.compareTo("es") == 0) {
            langIndex = 4;
          } else {
            langIndex = 0;
          }
        }
        else
        {
          langIndex = 0;
        }
        if ((this.productLabels[this.imageIndex] != null) && (this.productLabels[this.imageIndex][langIndex] != null)) {
          this.productLabels[this.imageIndex][langIndex].draw(g, GameCanvas2.screenWidth >> 1, top, 0, 17);
        }
        int y = top + (this.productImages[this.imageIndex].getHeight() >> 1);
        // Arrows beside the image appear only when there is more than one product to step through.
        if (this.shownProductCount > 1)
        {
          this.game.lockArrows.draw(g, (GameCanvas2.screenWidth >> 1) - (this.productImages[this.imageIndex].getWidth() >> 1) - 2, y, 4, 10);
          
          this.game.lockArrows.draw(g, (GameCanvas2.screenWidth >> 1) + (this.productImages[this.imageIndex].getWidth() >> 1) + 2, y, 12, 6);
        }
        y += (this.productImages[this.imageIndex].getHeight() >> 1) + gap;
        this.game.textRenderer.drawText(g, this.currentMenu.options[0], GameCanvas2.screenWidth >> 1, y, 17);
        y += this.game.textRenderer.textHeight(this.currentMenu.options[0].toCharArray()) + gap;
        // Rows after the heading are stacked below it, with the selected row in the bold font.
        for (int i = 1; i < this.currentMenu.options.length; i++)
        {
          BitmapFont font = this.game.textRenderer;
          if (this.selectedIndex == i) {
            font = this.game.boldFont;
          }
          font.drawText(g, this.currentMenu.options[i], GameCanvas2.screenWidth >> 1, y, 17);
          
          y += font.lineHeight + 2;
        }
      }
      else if (this.currentMenu.kind == 4)
      {
        GameCanvas2.drawTitle(g, this.game.backgroundImage);
        
        int top = this.game.hudImage.getHeight() + 7;
        int centerY = top + (GameCanvas2.screenHeight - top >> 1);
        // All strip frames are drawn at the same centre point. Each frame sits at its own offset
        // inside the sheet, which handlePointer reads back from padLeft and padTop.
        for (int i = 0; i < this.mapStrip.frameTotal; i++) {
          // Outside the new-game phase (active), level 1 always shows as open. Any other slot
          // shows the unlocked strip only if the level has been visited (levelVisited).
          if (((LevelTables.levelOrder[i] == 1) && (!this.game.gameState.active)) || (this.game.gameState.levelVisited[LevelTables.levelOrder[i]])) {
            this.mapStrip.draw(g, GameCanvas2.screenWidth >> 1, centerY, i, 3);
          } else {
            this.lockedStripSprite.draw(g, GameCanvas2.screenWidth >> 1, centerY, i, 3);
          }
        }
        this.selectionSprite.draw(g, GameCanvas2.screenWidth >> 1, centerY, this.selectedIndex, 3);
        // The marker for the current level is drawn only for levels up to 13, the range levelIcons
        // is indexed with here.
        if (this.game.levelIndex <= 13) {
          this.arrowSprite.draw(g, GameCanvas2.screenWidth >> 1, centerY, LevelTables.levelIcons[this.game.levelIndex], 3);
        }
        String countText = Integer.toString(this.game.gameState.score) + "/" + Integer.toString(this.game.maxScore);
        
        this.game.hudFont.drawText(g, countText, GameCanvas2.screenWidth - 2, this.game.hudImage.getHeight() + 2, 24);
        
        // Clips the scrolling map label to x from 4 to the screen width minus 26, so it does not
        // run over the right edge.
        g.setClip(4, 0, GameCanvas2.screenWidth - 30, GameCanvas2.screenHeight);
        this.game.textRenderer.drawText(g, this.currentMenu.options[0], this.textPos.x >> 8, this.textPos.y >> 8, 36);
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        this.game.paintHud(g);
        // The intro hint box is drawn over the map until the intro is marked seen, and only after
        // blockUntil has passed.
        if ((!this.game.gameState.mapIntroSeen) && (this.game.gameTime > this.blockUntil))
        {
          if (this.scrollRange > 0)
          {
            this.scrollingHintBoxHeight = GameCanvas2.screenHeight - (this.game.bottomBarImage.getHeight() << 1) - 4;
            this.textReveal.draw(g, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, GameCanvas2.screenWidth - 14, this.scrollingHintBoxHeight);
            if (this.textReveal.finished)
            {
              int textTop = (GameCanvas2.screenHeight >> 1) - (this.visibleRows * this.game.textRenderer.lineHeight >> 1);
              g.setClip(0, textTop, GameCanvas2.screenWidth, this.visibleRows * this.game.textRenderer.lineHeight);
              this.game.textRenderer.drawText(g, this.hintText, (GameCanvas2.screenWidth >> 1) - 3, textTop - this.scrollOffset * this.game.textRenderer.lineHeight, 17);
              
              g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
              g.setColor(16777215);
              g.drawRect(GameCanvas2.screenWidth - 7 - 4 - 2, textTop, 2, this.visibleRows * this.game.textRenderer.lineHeight);
              
              // The track is split into scrollRange + 1 equal steps. Example: 5 rows of 12 pixels
              // make a 60 pixel track; scrollRange 6 gives a 60/7 = 8 pixel thumb. At the last
              // offset the thumb is pinned to the bottom, because 6 * 8 = 48 would leave a gap.
              int thumbHeight = this.visibleRows * this.game.textRenderer.lineHeight / (this.scrollRange + 1);
              
              int thumbY = textTop + this.scrollOffset * thumbHeight;
              if (this.scrollOffset == this.scrollRange) {
                g.fillRect(GameCanvas2.screenWidth - 7 - 4 - 2, textTop + this.visibleRows * this.game.textRenderer.lineHeight - thumbHeight, 2, thumbHeight);
                return;
              }
              g.fillRect(GameCanvas2.screenWidth - 7 - 4 - 2, thumbY, 2, thumbHeight);
              return;
            }
          }
          else
          {
            this.textReveal.draw(g, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, GameCanvas2.screenWidth - 14, this.hintBoxHeight);
            if (this.textReveal.finished) {
              this.game.textRenderer.drawText(g, this.hintText, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
              return;
            }
          }
        }
      }
      else if (this.currentMenu.kind == 5)
      {
        GameCanvas2.drawTitle(g, this.game.backgroundImage);
        g.setColor(16777215);
        // Three rounded rectangles make the preview backdrop: an outline, an inner fill, and a
        // second fill over the upper part, which is shorter by a fifth of the panel height.
        g.fillRoundRect(4, this.headerHeight, GameCanvas2.screenWidth - this.panelWidth - 12, this.panelHeight, 20, 20);
        
        g.setColor(10860221);
        g.fillRoundRect(5, this.headerHeight + 1, GameCanvas2.screenWidth - this.panelWidth - 12 - 2, this.panelHeight - 2, 20, 20);
        
        g.setColor(3562085);
        g.fillRoundRect(5, this.headerHeight + 1, GameCanvas2.screenWidth - this.panelWidth - 12 - 2, this.panelHeight - this.panelHeight / 5, 20, 20);
        
        Point origin = new Point(0, 0);
        // The origin is (0,0), so previewCreature.position is in screen pixels as set in showMenu.
        this.previewCreature.draw(g, origin);
        this.game.drawPanel(g, this.barsX, this.barWidth, this.barsY, this.panelX, this.headerHeight, this.panelWidth, this.panelHeight);
        int top = this.headerHeight + this.panelHeight + 2;
        paintScrollBar(g, top, GameCanvas2.screenHeight - top - 7 - this.game.bottomBarImage.getHeight());
        // options[1] is a single heading line near the top, just under the HUD image. options[0]
        // is the scrolled text below the panel.
        this.game.textRenderer.drawText(g, this.currentMenu.options[1], GameCanvas2.screenWidth >> 1, this.game.hudImage.getHeight() + 2, 17);
        
        this.game.paintHud(g);
      }
    }
    else
    {
      if (this.currentMenu.kind != 0)
      {
        if (this.scrollRange < 0)
        {
          this.game.textRenderer.drawText(g, this.currentMenu.options[0], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
          return;
        }
        int top = (this.headerImage.getHeight() >> 1) + 7;
        paintScrollBar(g, top, GameCanvas2.screenHeight - top - 7 - (this.game.bottomBarImage.getHeight() >> 1));
        return;
      }
      int y = this.currentMenu.y;
      if (this.currentMenu.rowCount > 4) {
        // With more than four rows, a page arrow is drawn above the first row and another below
        // the last one.
        this.pageArrow.draw(g, GameCanvas2.screenWidth >> 1, y - this.game.textRenderer.glyphHeight - 2, 0, 33);
      }
      // show at most four rows, keeping the selection in view
      int first = 0;
      int last = this.currentMenu.rowCount;
      if (last > 4)
      {
        // Example: 7 rows with row 5 selected gives first 3 and last 7. With row 6 selected, first
        // would be 4 and is clamped back to 3.
        first = Math.max(this.selectedIndex - 2, 0);
        if (first > this.currentMenu.rowCount - 4) {
          first = this.currentMenu.rowCount - 4;
        }
        last = Math.min(first + 4, this.currentMenu.rowCount);
      }
      for (int i = first; i < last; i++)
      {
        BitmapFont font = this.game.textRenderer;
        if (i == this.selectedIndex) {
          font = this.game.boldFont;
        }
        if (this.currentMenu.optionValues[i] >= 0)
        {
          // Two-state rows are centred as "label: value", measured with the regular font even when
          // drawn bold, and the selected one gets arrows on both sides.
          int rowWidth = this.game.textRenderer.stringWidth(this.currentMenu.options[i]) + 4 + this.game.textRenderer.stringWidth(this.currentMenu.optionTexts[i][this.currentMenu.optionValues[i]]);
          
          int x = GameCanvas2.screenWidth - rowWidth >> 1;
          font.drawText(g, this.currentMenu.options[i], x, y, 6);
          
          x += font.stringWidth(this.currentMenu.options[i]) + 2;
          font.drawText(g, ":", x, y, 6);
          
          x += font.stringWidth(":") + 2;
          font.drawText(g, this.currentMenu.optionTexts[i][this.currentMenu.optionValues[i]], x, y, 6);
          
          x += font.stringWidth(this.currentMenu.optionTexts[i][this.currentMenu.optionValues[i]]) + 2;
          if (i == this.selectedIndex)
          {
            this.game.lockArrowsAlt.draw(g, (GameCanvas2.screenWidth - rowWidth >> 1) - 2, y - (font.glyphHeight >> 2) + 1, 4, 10);
            
            this.game.lockArrowsAlt.draw(g, x, y - (font.glyphHeight >> 2) + 1, 12, 6);
          }
        }
        else
        {
          // Plain rows are drawn centred on the screen.
          font.drawText(g, this.currentMenu.options[i], GameCanvas2.screenWidth >> 1, y, 3);
        }
        y += this.rowHeight;
      }
      if (this.currentMenu.rowCount > 4) {
        this.pageArrow.draw(g, GameCanvas2.screenWidth >> 1, y - 15, 1, 17);
      }
    }
  }
  
  /**
   * eventType 0 is treated as press or move, 1 as drag and 2 as release, as the branches below use
   * them. Taps are turned into the same key codes handleKey accepts.
   */
  final void handlePointer(int x, int y, int eventType)
  {
    if (this.currentMenu.equals(this.splashMenu))
    {
      if (eventType == 2) {
        handleKey(Canvas.FIRE);
      }
      return;
    }
    switch (this.currentMenu.kind)
    {
    // Kind 0 hit band: from half a row above the first row's centre line to four rows below it,
    // matching the four rows paint shows.
    case 0: 
      {
        BitmapFont font = this.game.textRenderer;
        if ((y > this.currentMenu.y - (font.glyphHeight >> 1) - (this.rowHeight >> 1)) && (y < this.currentMenu.y - (font.glyphHeight >> 1) + 4 * this.rowHeight))
        {
          int first = 0;
          if (this.currentMenu.rowCount > 4)
          {
            first = Math.max(this.selectedIndex - 2, 0);
            if (first > this.currentMenu.rowCount - 4) {
              first = this.currentMenu.rowCount - 4;
            }
            Math.min(first + 4, this.currentMenu.rowCount);
          }
          // A repeated press at the same y is ignored.
          if ((eventType == 0) && (y == this.lastTouchY)) {
            break;
          }
          if (eventType == 0)
          {
            // Example: menu.y 115, glyphHeight 10, rowHeight 30 and a press at y 160 give (160 -
            // 115 + 5) / 30 = 1, so the row is first + 1.
            this.selectedIndex = (first + (y - this.currentMenu.y + (font.glyphHeight >> 1)) / this.rowHeight);
            
            this.lastTouchY = y;
            this.selectedIndex = Math.max(this.selectedIndex, 0);
            this.selectedIndex = Math.min(this.selectedIndex, this.currentMenu.rowCount - 1);
            return;
          }
          // On release, a two-state row is flipped through RIGHT and any other row is activated
          // through FIRE.
          if (eventType == 2)
          {
            if (this.currentMenu.optionValues[this.selectedIndex] >= 0) {
              handleKey(Canvas.RIGHT);
              return;
            }
            handleKey(Canvas.FIRE);
            return;
          }
          break;
        }
        // A press outside the band steps the selection one row, down when below the first row's
        // line and up when above it, wrapping at both ends.
        if (((eventType != 0) || (y != this.lastTouchY)) && (eventType == 0))
        {
          if (y > this.currentMenu.y - (font.glyphHeight >> 1))
          {
            this.selectedIndex += 1;
            if (this.selectedIndex > this.currentMenu.rowCount - 1) {
              this.selectedIndex = 0;
            }
          }
          else
          {
            this.selectedIndex -= 1;
            if (this.selectedIndex < 0) {
              this.selectedIndex = (this.currentMenu.rowCount - 1);
            }
          }
          this.lastTouchY = y;
        }
        this.selectedIndex = Math.max(this.selectedIndex, 0);
        this.selectedIndex = Math.min(this.selectedIndex, this.currentMenu.rowCount - 1);
        return;
      }
    case 1: 
      // A press records the current scroll position in pixels, which a drag then moves from.
      if (eventType == 0)
      {
        this.dragOffset = (this.scrollOffset * this.game.textRenderer.lineHeight - this.pixelOffset);
        return;
      }
      if (eventType == 1)
      {
        if (this.scrollRange >= 0)
        {
          // delta is how far the finger has moved since the press. The new pixel position is split
          // into whole rows and a remainder. Example: lineHeight 12, dragOffset 30 and delta -20
          // give 50, so scrollOffset 4 and pixelOffset -2.
          int delta = this.game.pendingTouchY - this.game.pressY;
          
          this.scrollOffset = ((this.dragOffset - delta) / this.game.textRenderer.lineHeight);
          this.pixelOffset = (-((this.dragOffset - delta) % this.game.textRenderer.lineHeight));
          // The drag is clamped at the last full page and at the top, with the remainder cleared
          // at either limit.
          if (this.scrollOffset >= this.totalRows - this.visibleRows)
          {
            this.scrollOffset = (this.totalRows - this.visibleRows);
            this.pixelOffset = 0;
            return;
          }
          if (this.scrollOffset * this.game.textRenderer.lineHeight - this.pixelOffset <= 0)
          {
            this.scrollOffset = 0;
            this.pixelOffset = 0;
            return;
          }
        }
        break;
      }
      if (eventType == 2)
      {
        this.dragOffset = (this.scrollOffset * this.game.textRenderer.lineHeight - this.pixelOffset);
        return;
      }
      break;
    case 2: 
      {
        // Uses the same gap arithmetic as paint's kind 2 branch, so tap zones line up with what
        // was drawn.
        int available = GameCanvas2.screenHeight - this.headerImage.getHeight() - this.game.bottomBarImage.getHeight() + 16;
        int spare = available - (this.productImages[this.imageIndex].getHeight() + this.game.textRenderer.textHeight(this.currentMenu.options[0].toCharArray()) + (this.game.textRenderer.lineHeight << 1));
        
        int gap = spare / 5;
        if (eventType == 2)
        {
          int top = this.headerImage.getHeight() + gap - 8;
          // On release, a tap on the image confirms, and a tap in its row band right or left of
          // the image steps to the next or previous product.
          if ((y > top) && (y < top + this.productImages[this.imageIndex].getHeight())) {
            if ((x > (GameCanvas2.screenWidth >> 1) - (this.productImages[this.imageIndex].getWidth() >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (this.productImages[this.imageIndex].getWidth() >> 1))) {
              handleKey(Canvas.FIRE);
            } else if (x > (GameCanvas2.screenWidth >> 1) + (this.productImages[this.imageIndex].getWidth() >> 1)) {
              handleKey(Canvas.RIGHT);
            } else if (x < (GameCanvas2.screenWidth >> 1) - (this.productImages[this.imageIndex].getWidth() >> 1)) {
              handleKey(Canvas.LEFT);
            }
          }
        }
        if ((this.currentMenu.options.length > 1) && (this.currentMenu.options[1] != null))
        {
          if (eventType == 2)
          {
            // The row band sits below the image and heading text. A tap on the first or second
            // choice selects it, and on release it also activates it through
            // handleKey(Canvas.FIRE).
            int rowY = this.headerImage.getHeight() + gap - 8 + (this.productImages[this.imageIndex].getHeight() + gap) + this.game.textRenderer.textHeight(this.currentMenu.options[0].toCharArray()) + gap;
            int firstWidth = this.game.boldFont.measureWidth(this.currentMenu.options[1].toCharArray(), 0);
            if ((x > (GameCanvas2.screenWidth >> 1) - (firstWidth >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (firstWidth >> 1)) && (y > rowY) && (y < rowY + this.game.boldFont.lineHeight))
            {
              this.selectedIndex = 1;
              
              handleKey(Canvas.FIRE);
            }
            rowY += this.game.boldFont.lineHeight + 2;
            if ((this.currentMenu.options.length > 2) && (this.currentMenu.options[2] != null))
            {
              int secondWidth = this.game.boldFont.measureWidth(this.currentMenu.options[2].toCharArray(), 0);
              if ((x > (GameCanvas2.screenWidth >> 1) - (secondWidth >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (secondWidth >> 1)) && (y > rowY) && (y < rowY + this.game.boldFont.lineHeight))
              {
                this.selectedIndex = (this.currentMenu.options.length - 1);
                
                handleKey(Canvas.FIRE);
                return;
              }
            }
            break;
          }
          // A press or drag on a choice only moves the selection. Only release activates it.
          int rowY = this.headerImage.getHeight() + gap - 8 + (this.productImages[this.imageIndex].getHeight() + gap) + this.game.textRenderer.textHeight(this.currentMenu.options[0].toCharArray()) + gap;
          int firstWidth = this.game.boldFont.measureWidth(this.currentMenu.options[1].toCharArray(), 0);
          if ((x > (GameCanvas2.screenWidth >> 1) - (firstWidth >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (firstWidth >> 1)) && (y > rowY) && (y < rowY + this.game.boldFont.lineHeight)) {
            this.selectedIndex = 1;
          }
          rowY += this.game.boldFont.lineHeight + 2;
          if ((this.currentMenu.options.length > 2) && (this.currentMenu.options[2] != null))
          {
            int secondWidth = this.game.boldFont.measureWidth(this.currentMenu.options[2].toCharArray(), 0);
            if ((x > (GameCanvas2.screenWidth >> 1) - (secondWidth >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (secondWidth >> 1)) && (y > rowY) && (y < rowY + this.game.boldFont.lineHeight)) {
              this.selectedIndex = (this.currentMenu.options.length - 1);
              return;
            }
          }
        }
        break;
      }
    case 4: 
      {
        int top = this.game.hudImage.getHeight() + 7;
        int centerY = top + (GameCanvas2.screenHeight - top >> 1);
        // Each strip frame is hit-tested inside the full frame centred like paint draws it, using
        // the frame's padding and source size. Only visited slots react.
        for (int i = 0; i < this.mapStrip.frameTotal; i++)
        {
          int frameX = (GameCanvas2.screenWidth >> 1) - (this.mapStrip.fullWidth[0] >> 1) + this.mapStrip.padLeft[i];
          
          int frameY = centerY - (this.mapStrip.fullHeight[0] >> 1) + this.mapStrip.padTop[i];
          
          short frameWidth = this.mapStrip.srcWidth[i];
          short frameHeight = this.mapStrip.srcHeight[i];
          if ((x > frameX) && (x < frameX + frameWidth) && (y > frameY) && (y < frameY + frameHeight) && 
            (this.game.gameState.levelVisited[LevelTables.levelOrder[i]])) {
            // A press or drag on a new slot selects it and refreshes the label and the percent.
            if (eventType != 2)
            {
              if (this.selectedIndex != i)
              {
                this.selectedIndex = i;
                this.percent = 100;
                this.percent = computeCompletion(LevelTables.levelOrder[this.selectedIndex]);
                
                this.currentMenu.options[0] = (this.game.strings[(195 + LevelTables.levelOrder[this.selectedIndex])] + " - " + Integer.toString(this.percent) + "% " + this.game.strings[172]);
                
                setFooterText(this.currentMenu.options[0]);
              }
            }
            else if ((this.game.gameTime - this.game.pressTime < 500L) && (Math.abs(this.game.pressX - x) + Math.abs(this.game.pressY - y) < 10))
            {
              handleKey(Canvas.FIRE);
            }
          }
        }
        break;
      }
    default: 
      break;
    }
  }
  
  final void handleKey(int k)
  {
    // Key codes -6, -7 and -8 become choices -1, -2 and -3 for handleAction whatever the menu
    // kind. All other codes are handled by kind below.
    if (k == -6)
    {
      handleAction(this.currentMenu, -1);
      return;
    }
    if (k == -7)
    {
      handleAction(this.currentMenu, -2);
      return;
    }
    if (k == -8)
    {
      handleAction(this.currentMenu, -3);
      return;
    }
    if (this.currentMenu.kind == 4)
    {
      if ((k == Canvas.FIRE) || (k == Canvas.KEY_NUM5))
      {
        // Before the intro flag (SaveManager.mapIntroSeen) is set, the first confirm after the text
        // reveal finishes marks the intro as seen instead of picking a level.
        if ((!this.game.gameState.mapIntroSeen) && (this.textReveal.finished))
        {
          this.game.gameState.mapIntroSeen = true;
          this.game.leftSoftKey = 9;
          this.game.rightSoftKey = 4;
          return;
        }
        handleAction(this.currentMenu, this.selectedIndex);
        return;
      }
      // Up and down move between map slots only after the intro has been seen. Each step skips
      // slots not yet visited, and tries stops the search after one full lap.
      if ((this.game.gameState.mapIntroSeen) && ((k == Canvas.UP) || (k == Canvas.KEY_NUM2) || (k == Canvas.DOWN) || (k == Canvas.KEY_NUM8)))
      {
        int tries = 0;
        if ((k == Canvas.UP) || (k == Canvas.KEY_NUM2)) {
          do
          {
            if (--this.selectedIndex < 0) {
              this.selectedIndex = (this.selectionSprite.frameTotal - 1);
            }
            tries++;
          } while ((!this.game.gameState.levelVisited[LevelTables.levelOrder[this.selectedIndex]]) && (tries < this.selectionSprite.frameTotal));
        } else if ((k == Canvas.DOWN) || (k == Canvas.KEY_NUM8)) {
          do
          {
            this.selectedIndex = (++this.selectedIndex % this.selectionSprite.frameTotal);
            tries++;
          } while ((!this.game.gameState.levelVisited[LevelTables.levelOrder[this.selectedIndex]]) && (tries < this.selectionSprite.frameTotal));
        }
        this.percent = 100;
        this.percent = computeCompletion(LevelTables.levelOrder[this.selectedIndex]);
        
        this.currentMenu.options[0] = (this.game.strings[(195 + LevelTables.levelOrder[this.selectedIndex])] + " - " + Integer.toString(this.percent) + "% " + this.game.strings[172]);
        
        setFooterText(this.currentMenu.options[0]);
        return;
      }
      // Before the intro is seen, up and down scroll the hint text instead, once the box is shown
      // and finished.
      if ((!this.game.gameState.mapIntroSeen) && (this.game.gameTime > this.blockUntil) && (this.scrollRange > 0) && (this.textReveal.finished))
      {
        if ((k != Canvas.UP) && (k != Canvas.KEY_NUM2))
        {
          if (((k == Canvas.DOWN) || (k == Canvas.KEY_NUM8)) && (this.scrollOffset < this.totalRows - this.visibleRows)) {
            this.scrollOffset += 1;
            return;
          }
        }
        else if (this.scrollOffset > 0) {
          this.scrollOffset -= 1;
          return;
        }
      }
    }
    else if (this.currentMenu.kind == 0)
    {
      // Confirm activates a plain row. On a two-state row confirm does nothing; left or right
      // flips it instead.
      if (((k == Canvas.FIRE) || (k == Canvas.KEY_NUM5)) && (this.currentMenu.optionValues[this.selectedIndex] < 0))
      {
        handleAction(this.currentMenu, this.selectedIndex);
        return;
      }
      if ((k != Canvas.UP) && (k != Canvas.KEY_NUM2) && (k != Canvas.DOWN) && (k != Canvas.KEY_NUM8))
      {
        if ((this.currentMenu.optionValues[this.selectedIndex] >= 0) && ((k == Canvas.RIGHT) || (k == Canvas.KEY_NUM6) || (k == Canvas.LEFT) || (k == Canvas.KEY_NUM4)))
        {
          // The value is flipped before handleAction runs, so handleAction reads the new value
          // from optionValues.
          this.currentMenu.optionValues[this.selectedIndex] = (this.currentMenu.optionValues[this.selectedIndex] == 0 ? 1 : 0);
          
          handleAction(this.currentMenu, this.selectedIndex);
          return;
        }
      }
      else
      {
        if ((this.currentMenu.equals(this.settingsMenu)) && ((this.selectedIndex == 3) || (this.selectedIndex == 2))) {
          this.game.leftSoftKey = 9;
        }
        if ((k != Canvas.UP) && (k != Canvas.KEY_NUM2))
        {
          if ((k == Canvas.DOWN) || (k == Canvas.KEY_NUM8)) {
            // Moving down wraps to row 0 after the last row, and moving up wraps from row 0 to the
            // last row.
            this.selectedIndex = (++this.selectedIndex % this.currentMenu.rowCount);
          }
        }
        else if (--this.selectedIndex < 0)
        {
          this.selectedIndex = (this.currentMenu.rowCount - 1);
        }
        if ((this.currentMenu.equals(this.settingsMenu)) && ((this.selectedIndex == 3) || (this.selectedIndex == 2))) {
          this.game.leftSoftKey = 3;
          return;
        }
      }
    }
    else if ((this.currentMenu.kind != 1) && (this.currentMenu.kind != 5))
    {
      if (this.currentMenu.kind == 2)
      {
        // On a product page, confirm is sent as choice -4 and handleAction reads the selection
        // itself.
        if ((k == Canvas.FIRE) || (k == Canvas.KEY_NUM5)) {
          handleAction(this.currentMenu, -4);
          return;
        }
        if ((k != Canvas.UP) && (k != Canvas.KEY_NUM2) && (k != Canvas.DOWN) && (k != Canvas.KEY_NUM8))
        {
          if ((k != Canvas.RIGHT) && (k != Canvas.KEY_NUM6))
          {
            if (((k == Canvas.LEFT) || (k == Canvas.KEY_NUM4)) && (this.shownProductCount > 1))
            {
              // Cycles through products, skipping entries whose image did not load. This needs at
              // least one loaded image to terminate.
              do
              {
                if (--this.imageIndex < 0) {
                  this.imageIndex = (this.game.products.length - 1);
                }
              } while (this.productImages[this.imageIndex] == null);
              buildProductMenu(this.imageIndex);
            }
          }
          else if (this.shownProductCount > 1)
          {
            do
            {
              this.imageIndex = (++this.imageIndex % this.game.products.length);
            } while (this.productImages[this.imageIndex] == null);
            buildProductMenu(this.imageIndex);
            return;
          }
        }
        else if ((k != Canvas.UP) && (k != Canvas.KEY_NUM2))
        {
          if ((k == Canvas.DOWN) || (k == Canvas.KEY_NUM8))
          {
            // Up and down cycle only through rows 1 and later, skipping the heading. Example: 3
            // rows, row 2 and DOWN give 0, which becomes 1.
            this.selectedIndex = (++this.selectedIndex % this.currentMenu.options.length);
            if (this.selectedIndex == 0) {
              this.selectedIndex = 1;
              return;
            }
          }
        }
        else if (--this.selectedIndex <= 0)
        {
          this.selectedIndex = (this.currentMenu.options.length - 1);
          return;
        }
      }
    }
    else
    {
      // Kinds 1 and 5 confirm with choice -4 and go on to the scroll checks, which do nothing for
      // a confirm key.
      if ((k == Canvas.FIRE) || (k == Canvas.KEY_NUM5)) {
        handleAction(this.currentMenu, -4);
      }
      if (this.scrollRange > 0) {
        if ((k != Canvas.UP) && (k != Canvas.KEY_NUM2))
        {
          if ((k == Canvas.DOWN) || (k == Canvas.KEY_NUM8))
          {
            // Key scrolling moves whole rows and drops any pixel remainder left by a drag.
            this.pixelOffset = 0;
            if (++this.scrollOffset > this.scrollRange)
            {
              this.scrollOffset = this.scrollRange;
              return;
            }
          }
        }
        else
        {
          this.pixelOffset = 0;
          if (--this.scrollOffset < 0)
          {
            this.scrollOffset = 0;
            return;
          }
        }
      }
    }
  }
  
  /**
   * Dispatches a choice for menu. A choice of 0 or more is a row index. -1 and -4 mean confirm,
   * and -2 and -3 mean back. The loop can repeat with choice set to -1 when a back press on a menu
   * whose rightCommand is 9 should act as confirm. Reaching the code after the loop pops the menu.
   */
  private void handleAction(TextEntry menu, int choice)
  {
    while (true)
    {
      if (menu.equals(this.languageSelectMenu))
      {
        if ((choice != -2) && (choice != -3))
        {
          // The selected row picks the language: rows 1 to 4 give fr, it, de and es, and row 0 or
          // any other row gives en.
          short language = (short)this.selectedIndex;
          String code;
          switch (language)
          {
          case 1: 
            code = "fr";
            break;
          case 2: 
            code = "it";
            break;
          case 3: 
            code = "de";
            break;
          case 4: 
            code = "es";
            break;
          default: 
            code = "en";
            break;
          }
          this.game.loadStrings(code);
          // Stores game.bundleName after loadStrings rather than the code chosen above.
          this.game.gameState.languageCode = this.game.bundleName;
          // Rebuilding gives new menu objects with the new strings, which is why the old history
          // has to be replaced below.
          buildMenus();
          
          this.game.gameState.savePrefs();
          // An empty history means the language was picked on the first start, which continues to
          // the start menu.
          if (this.history.size() == 0)
          {
            showMenu(this.startMenu);
            return;
          }
          // rebuild the menu stack so the menus carry the new language
          this.history.removeAllElements();
          // The rebuilt stack is splash, then the in-game menu for the current state, then
          // settings. popMenu then shows settings and drops the language menu entry that showMenu
          // pushed.
          this.history.push(this.splashMenu);
          if (this.game.returnState == 2)
          {
            this.history.push(this.mainMenu);
            
            // When returnState is 2 the part editor's menus are rebuilt too, and its stack is
            // reset to its main menu.
            this.game.startLoading();
            this.game.partEditor.buildMenus();
            this.game.stopLoading();
            this.game.partEditor.menuHistory.removeAllElements();
            this.game.partEditor.pushMenu(this.game.partEditor.mainMenu);
          }
          else if ((this.game.levelIndex != 14) && (this.game.levelIndex != 0))
          {
            if (!this.game.autoPlay) {
              this.history.push(this.reviewMenu);
            } else {
              this.history.push(this.teamMenu);
            }
          }
          else
          {
            this.history.push(this.teamSetupMenu);
          }
          this.history.push(this.settingsMenu);
          popMenu();
          
          return;
        }
        if (this.history.size() > 0) {
          popMenu();
        }
        return;
      }
      if (menu.equals(this.startMenu))
      {
        // Confirm turns sound on and starts sound 26, back turns it off. Either way the choice is
        // saved and the splash menu follows.
        if ((choice != -1) && (choice != -4))
        {
          if ((choice == -2) || (choice == -3)) {
            this.game.gameState.soundOn = false;
          }
        }
        else
        {
          this.game.gameState.soundOn = true;
          this.game.playSound(26, true);
        }
        this.game.gameState.savePrefs();
        showMenu(this.splashMenu);
        return;
      }
      if (menu.equals(this.splashMenu))
      {
        // Choice 0 leaves the menus by setting game.state to 3. A back press opens reviewMenu
        // instead.
        if (choice == 0)
        {
          this.game.state = 3;
          if (this.firstRun)
          {
            this.firstRun = false;
            buildLanguageMenu();
          }
          return;
        }
        if ((choice == -2) || (choice == -3))
        {
          if (this.firstRun)
          {
            this.firstRun = false;
            buildLanguageMenu();
          }
          showMenu(this.reviewMenu);
          return;
        }
      }
      else if ((!menu.equals(this.teamMenu)) && (!menu.equals(this.mainMenu)) && (!menu.equals(this.teamSetupMenu)) && (!menu.equals(this.reviewMenu)))
      {
        if (menu.equals(this.settingsMenu))
        {
          if (choice == 0)
          {
            // handleKey has already flipped optionValues, so this applies the new value and
            // restarts the music with the sound for the current mode.
            this.game.gameState.soundOn = (this.currentMenu.optionValues[0] == 1);
            
            this.game.musicPlayer.stop();
            if (this.game.autoPlay) {
              this.game.playSound(26, true);
            } else {
              this.game.playSound(14, true);
            }
          }
          else if (choice == 1)
          {
            // Turning vibration on or off triggers game.vibrate at once.
            this.game.gameState.vibrationOn = (this.currentMenu.optionValues[1] == 1);
            this.game.vibrate();
          }
          else
          {
            // Rows 2 and 3 open the language and reset menus, either from their own row choice or
            // from the left soft key (-1) while that row is selected.
            if (((choice == 2) || (choice == -1)) && (this.selectedIndex == 2))
            {
              showMenu(this.languageSelectMenu);
              return;
            }
            if (((choice == 3) || (choice == -1)) && (this.selectedIndex == 3))
            {
              showMenu(this.resetMenu);
              return;
            }
          }
          // Toggle changes are saved straight away, then the loop tail decides whether a back
          // press pops the menu.
          this.game.gameState.savePrefs();
        }
        else if ((!menu.equals(this.aboutMenu)) && (!menu.equals(this.instructionsMenu)))
        {
          if (menu.equals(this.resetMenu))
          {
            if ((choice == -1) || (choice == -4))
            {
              // Reset drops the part editor, clears saved data, resets the game when returnState
              // is 2 or 3, loads level 11 and returns to the splash menu.
              if ((this.game.returnState == 2) && (this.game.partEditor != null)) {
                this.game.partEditor = null;
              }
              this.game.startLoading();
              this.game.gameState.resetData();
              this.game.animateLoading();
              if (this.game.shieldSprite != null) {
                this.game.shieldSprite.currentAnimation.stop();
              }
              if ((this.game.returnState == 2) || (this.game.returnState == 3))
              {
                this.game.resetGame();
                this.game.fontCreature = new BitmapFont("creaturefont", 116, "acdeijklnrstuw\u00e9", 0);
              }
              this.game.animateLoading();
              this.game.autoPlay = false;
              this.game.loadLevel(11, 0, 0, 0);
              
              navigateTo(this.splashMenu);
              this.game.returnState = 1;
              
              this.game.stopLoading();
              return;
            }
          }
          else if (menu.equals(this.quitMenu))
          {
            if ((choice == -1) || (choice == -4))
            {
              // Confirming quit only clears game.needsRedraw here.
              this.game.needsRedraw = false;
              return;
            }
          }
          else if (menu.equals(this.backMenu))
          {
            if ((choice == -1) || (choice == -4))
            {
              navigateTo(this.splashMenu);
              return;
            }
          }
          else if (menu.equals(this.moreGamesMenu))
          {
            // Confirm needs a product page with at least one choice besides the heading.
            if (((choice == -1) || (choice == -4)) && (this.currentMenu.options.length > 1))
            {
              this.exitUrl = null;
              int itemIndex = this.imageIndex;
              // The Italian remap sends an item coded productCodes[2] to the first item coded
              // productCodes[3], which supplies the link.
              if ((this.game.bundleName.compareTo("it") == 0) && (this.game.products[this.imageIndex][2].compareTo(Constants.productCodes[2]) == 0)) {
                for (int i = 0; i < this.game.products.length; i++) {
                  if (this.game.products[i][2].compareTo(Constants.productCodes[3]) == 0)
                  {
                    itemIndex = i;
                    break;
                  }
                }
              }
              // The choice whose text equals string 290 uses products[itemIndex][0] as the link.
              // Otherwise, with wapImpl, products[itemIndex][1] is used. The detail menu is
              // rebuilt with string 292 when a link is set and string 35 when none is.
              if (this.currentMenu.options[this.selectedIndex].compareTo(this.game.strings[290]) == 0)
              {
                this.detailMenu = new TextEntry(this.game, 17, 292, 3, 4);
                
                this.exitUrl = this.game.products[itemIndex][0];
              }
              else if ((this.game.wapImpl) && (this.game.products[this.imageIndex][1] != null))
              {
                this.detailMenu = new TextEntry(this.game, 17, 292, 3, 4);
                
                this.exitUrl = this.game.products[itemIndex][1];
              }
              else
              {
                this.detailMenu = new TextEntry(this.game, 17, 35, 3, 9);
              }
              showMenu(this.detailMenu);
              return;
            }
          }
          else if (menu.equals(this.helpMenu))
          {
            if ((choice == -1) || (choice == -4))
            {
              popMenu();
              return;
            }
          }
          else if (menu.equals(this.detailMenu))
          {
            if ((choice == -1) || (choice == -4))
            {
              // With a link chosen, confirm clears game.needsRedraw. Without one, it just goes
              // back.
              if (this.exitUrl != null)
              {
                this.game.needsRedraw = false;
                return;
              }
              popMenu();
              return;
            }
          }
          else if (menu.equals(this.dialogMenu))
          {
            if ((choice == -1) || (choice == -4) || (choice == -3))
            {
              this.game.needsRedraw = false;
              return;
            }
          }
          else if (menu.equals(this.restartMenu))
          {
            if ((choice == -1) || (choice == -4))
            {
              // Restart drops the part editor, resets the game, loads level 0 and sets game.state
              // to 3.
              if ((this.game.returnState == 2) && (this.game.partEditor != null))
              {
                this.game.partEditor = null;
                System.gc();
              }
              this.game.startLoading();
              this.game.resetGame();
              this.game.animateLoading();
              this.game.autoPlay = false;
              this.game.loadLevel(0, 0, 0, 0);
              this.game.returnState = 1;
              this.game.state = 3;
              this.game.stopLoading();
              return;
            }
          }
          else if (menu.equals(this.confirmMenu))
          {
            if ((choice == -1) || (choice == -4) || (choice == -3))
            {
              // Pops first, so the menu is gone before play resumes in game.returnState.
              popMenu();
              
              this.game.state = this.game.returnState;
              this.game.finished = true;
              this.game.autoPlay = false;
              return;
            }
          }
          else if (menu.equals(this.exitMenu))
          {
            if ((choice == -1) || (choice == -4) || (choice == -3))
            {
              this.game.startLoading();
              this.game.autoPlay = false;
              this.game.player.ranged = false;
              this.game.animateLoading();
              this.game.autoPlay = false;
              
              // The level loaded is 2 plus game.randomInt(5).
              int level = 2 + this.game.randomInt(5);
              this.game.loadLevel(level, 0, 0, 0);
              
              this.game.animateLoading();
              navigateTo(this.splashMenu);
              this.game.returnState = 1;
              this.game.playSound(26, true);
              this.game.stopLoading();
              return;
            }
          }
          else
          {
            if (menu.equals(this.statsMenu))
            {
              // Stats handles its own back press and always returns, so the loop tail never runs
              // for it. If the pop lands on a menu other than mainMenu or teamMenu, play resumes
              // with game.state 3.
              if (((choice == -2) || (choice == -3)) && (this.currentMenu.rightCommand != 9))
              {
                popMenu();
                if ((!this.currentMenu.equals(this.mainMenu)) && (!this.currentMenu.equals(this.teamMenu)))
                {
                  this.game.state = 3;
                  this.game.finished = true;
                  this.game.autoPlay = false;
                }
              }
              return;
            }
            if (menu.equals(this.selectMenu))
            {
              // Back while the intro is unseen falls through here instead, so it can count as the
              // confirm that marks the intro seen once textReveal has finished.
              if (((choice != -2) && (choice != -3)) || (!this.game.gameState.mapIntroSeen))
              {
                if ((choice != -1) && (choice != -3))
                {
                  if (choice >= 0)
                  {
                    // No level is picked while gameState.active is set.
                    if (this.game.gameState.active) {
                      return;
                    }
                    this.game.startLoading();
                    
                    popMenu();
                    
                    // choice is a map slot, and levelOrder turns it into a level number.
                    int level = LevelTables.levelOrder[choice];
                    this.game.state = 3;
                    this.game.finished = true;
                    this.game.autoPlay = false;
                    // game.lives receives the level being left, before levelIndex changes, and is
                    // passed to tryUnlock.
                    this.game.lives = this.game.levelIndex;
                    this.game.levelIndex = level;
                    this.game.tryUnlock(this.game.lives);
                    
                    this.game.loadLevel(this.game.levelIndex, 61 + Math.max(this.game.levelIndex - 1, 0), 0, 0);
                    
                    this.game.player.state = -1;
                    // Positions are in 8-bit fixed point. This centres the view on the hero before
                    // the hero is moved down by 50+radius+2 pixels.
                    this.game.cameraPos.x = (this.game.player.position.x - ((GameCanvas2.screenWidth >> 1) << 8));
                    this.game.cameraPos.y = (this.game.player.position.y - ((GameCanvas2.screenHeight >> 1) << 8));
                    // Example: radius 10 moves the player 62 pixels down, which is 62 << 8 = 15872
                    // position units.
                    this.game.player.position.y += (50 + this.game.player.radius + 2) << 8;
                    this.game.player.heading = 64;
                    this.game.player.facing = 64;
                    this.game.tierUpPhase = -1;
                    this.game.hudPos = new Point(0, -this.game.heartSprite.fullHeight[0]);
                    
                    // Setting timers[3] 3000 ms in the past makes that timer appear already
                    // elapsed.
                    this.game.player.timers[3] = (this.game.gameTime - 3000L);
                    this.game.stopLoading();
                  }
                }
                else if ((!this.game.gameState.mapIntroSeen) && (this.textReveal.finished))
                {
                  handleKey(Canvas.FIRE);
                  return;
                }
              }
              else
              {
                // Back from the map after the intro resumes play with game.state 3, unless the pop
                // lands on teamMenu.
                this.game.tierUpPhase = -1;
                this.game.hudPos = new Point(0, -this.game.heartSprite.fullHeight[0]);
                
                popMenu();
                if (!this.currentMenu.equals(this.teamMenu))
                {
                  this.game.state = 3;
                  this.game.finished = true;
                  this.game.autoPlay = false;
                  return;
                }
              }
              return;
            }
            if ((menu.equals(this.creatureMenu)) && ((choice == -2) || (choice == -3)))
            {
              this.game.tierUpPhase = -1;
              this.game.hudPos = new Point(0, -this.game.heartSprite.fullHeight[0]);
              
              // Back from the creature panel puts the player back where it was before the preview
              // moved it. When game.lastState is 2, it uses a fixed point instead. The loop tail
              // then pops the menu and drops previewCreature.
              if (this.game.lastState == 2)
              {
                this.game.player.position = new Point(GameCanvas2.screenWidth >> 1, 180);
              }
              else
              {
                this.game.player.position = this.savedPlayerPosition.copy();
                this.game.player.facing = this.savedPlayerFacing;
              }
            }
          }
        }
        else if ((choice == -2) || (choice == -3))
        {
          popMenu();
          return;
        }
      }
      else
      {
        // rows differ between the in-game menus; absent rows get index -1024
        int index = 0;
        int resumeIndex = -1024;
        if (!menu.equals(this.reviewMenu))
        {
          index++;
          resumeIndex = 0;
        }
        // Example: reviewMenu with products gives restart 0, products 1, settings 2, instructions
        // 3, about 4 and quit 5, matching its ids {12, 17, 13, 15, 16, 9}. The value -1024 cannot
        // match a choice, since choices are row indices or -4 to -1.
        int restartIndex = index++;
        int selectIndex = -1024;
        if (menu.equals(this.teamMenu)) {
          selectIndex = index++;
        }
        int moreGamesIndex = -1024;
        if (this.shownProductCount > 0) {
          moreGamesIndex = index++;
        }
        int settingsIndex = index++;
        int statsIndex = -1024;
        int creatureIndex = -1024;
        if ((!menu.equals(this.teamSetupMenu)) && (!menu.equals(this.reviewMenu))) {
          statsIndex = index++;
        }
        if (!menu.equals(this.reviewMenu)) {
          creatureIndex = index++;
        }
        int instructionsIndex = index++;
        int aboutIndex = index++;
        int quitIndex = index;
        if ((choice == resumeIndex) || (choice == -2) || (choice == -3))
        {
          // Leaving teamMenu or teamSetupMenu sets lastState to 1 and returnState to 3 before the
          // pop. game.finished is set only when the resumed state is 3 or 5.
          if ((menu.equals(this.teamMenu)) || (menu.equals(this.teamSetupMenu)))
          {
            this.game.lastState = 1;
            
            this.game.returnState = 3;
          }
          popMenu();
          
          this.game.state = this.game.returnState;
          if ((this.game.state == 3) || (this.game.state == 5)) {
            this.game.finished = true;
          }
          this.game.autoPlay = false;
          return;
        }
        if (choice == restartIndex)
        {
          showMenu(this.restartMenu);
        }
        else if (choice == selectIndex)
        {
          showMenu(this.selectMenu);
          
          // The select menu starts its label scrolling. Before the intro is seen, the hint box
          // waits 200 ms so the key that opened the map does not also act on it.
          setFooterText(this.currentMenu.options[0]);
          if (!this.game.gameState.mapIntroSeen) {
            this.blockUntil = (this.game.gameTime + 200L);
          }
        }
        else if (choice == settingsIndex)
        {
          showMenu(this.settingsMenu);
        }
        else if (choice == statsIndex)
        {
          showMenu(this.statsMenu);
        }
        else if (choice == creatureIndex)
        {
          showMenu(this.creatureMenu);
        }
        else if (choice == instructionsIndex)
        {
          showMenu(this.instructionsMenu);
        }
        else if (choice == aboutIndex)
        {
          showMenu(this.aboutMenu);
        }
        else if (choice == moreGamesIndex)
        {
          showMenu(this.moreGamesMenu);
        }
        else if (choice == quitIndex)
        {
          showMenu(this.quitMenu);
        }
      }
      // A back press leaves the loop to pop the menu, unless the current menu's rightCommand is 9.
      if (((choice == -2) || (choice == -3)) && (this.currentMenu.rightCommand != 9)) {
        break;
      }
      // The left soft key on a menu whose leftCommand is not 9 acts on the selected row, so it
      // works like pressing confirm on that row.
      if ((choice == -1) && (this.currentMenu.leftCommand != 9))
      {
        handleAction(menu, this.selectedIndex);
        return;
      }
      // A -3 back on a menu whose rightCommand is 9 is turned into a confirm and dispatched again.
      // Any other choice ends here.
      if ((choice != -3) || (this.currentMenu.rightCommand != 9)) {
        return;
      }
      choice = -1;
    }
    // The kind is read before popMenu replaces currentMenu.
    if (this.currentMenu.kind == 5)
    {
      // Leaving kind 5 drops the previewCreature reference so it can be collected.
      this.previewCreature = null;
      System.gc();
    }
    popMenu();
  }
  
  /**
   * Rebuilds moreGamesMenu for the product at index and makes it current. Row 0 is the heading
   * string found+29, where found is the index of the item's code in productCodes (or -1 if none).
   * The remaining rows depend on wapImpl/staticImpl: 290 only when products[index][0] exists, and
   * found+32 in most cases. Example: found 1 without wapImpl gives ids {30, 33}.
   */
  private void buildProductMenu(int index)
  {
    int found;
    int j = 0;
    // Finds the index of the product's code in productCodes. If nothing matches, found stays -1,
    // giving heading id 28 and choice id 31.
    while (true)
    {
      if (j >= Constants.productCodes.length)
      {
        found = -1;
        break;
      }
      // In Italian, an item coded productCodes[3] is matched to the productCodes[2] slot, so both
      // codes share the same heading and row strings.
      if ((this.game.products[index][2].compareTo(Constants.productCodes[j]) == 0) || ((this.game.bundleName.compareTo("it") == 0) && (this.game.products[index][2].compareTo(Constants.productCodes[3]) == 0) && (Constants.productCodes[j].compareTo(Constants.productCodes[2]) == 0)))
      {
        found = j;
        break;
      }
      j++;
    }
    this.menuItems = new Vector();
    this.menuItems.addElement(new Integer(found + 29));
    if ((this.game.wapImpl) && (!this.game.staticImpl))
    {
      if (this.game.products[index][0] != null)
      {
        this.menuItems.addElement(new Integer(290));
        if (this.game.products[index][1] != null) {
          this.menuItems.addElement(new Integer(found + 32));
        }
      }
      else if (this.game.products[index][1] != null)
      {
        this.menuItems.addElement(new Integer(found + 32));
      }
    }
    else if ((this.game.wapImpl) && (this.game.staticImpl))
    {
      if (this.game.products[index][0] != null) {
        this.menuItems.addElement(new Integer(290));
      }
      this.menuItems.addElement(new Integer(found + 32));
    }
    else
    {
      this.menuItems.addElement(new Integer(found + 32));
    }
    short[] ids = new short[this.menuItems.size()];
    for (int k = 0; k < ids.length; k++) {
      ids[k] = ((short)((Integer)this.menuItems.elementAt(k)).intValue());
    }
    // A page with a choice besides the heading gets left soft key 3, and a heading-only page gets
    // 9.
    int softKey = this.menuItems.size() > 1 ? 3 : 9;
    this.moreGamesMenu = new TextEntry(this.game, 17, ids, softKey, 4, 2);
    
    // The new menu replaces currentMenu directly, without touching history, so the menu pushed
    // before the product page stays below it.
    this.currentMenu = this.moreGamesMenu;
    this.selectedIndex = 1;
    for (int m = 0; m < this.moreGamesMenu.options.length; m++)
    {
      // Every row is wrapped to the screen width minus 4 before display.
      char[] wrapped = this.game.textRenderer.wrapText(this.moreGamesMenu.options[m], GameCanvas2.screenWidth - 4);
      
      this.moreGamesMenu.options[m] = new String(wrapped);
    }
  }
  
  /**
   * Sums each of the first five stats capped at its target, against the sum of the targets.
   * Example: targets {4, 0, 2, 0, 0} and stars {6, 0, 1, 0, 0} give 5 of 6, which is 83. A level
   * with no targets returns 0.
   */
  final int computeCompletion(int level)
  {
    int collected = 0;
    int total = 0;
    for (int k = 0; k < 5; k++)
    {
      short needed = this.game.goalCounts[level][k];
      int have = Math.min(this.game.gameState.levelStars[level][k], this.game.goalCounts[level][k]);
      total += needed;
      collected += have;
    }
    if (total == 0) {
      return 0;
    }
    return Math.min(collected * 100 / total, 100);
  }
  
  final void setFooterText(String text)
  {
    int width = this.game.textRenderer.stringWidth(text);
    // The label starts at the screen width minus the bottom bar width, 2 pixels above the bottom.
    // slideWithSpeed moves it towards x = -width, where the whole string has passed the left edge.
    this.textPos = new Point(GameCanvas2.screenWidth - this.game.bottomBarImage.getWidth(), GameCanvas2.screenHeight - 2);
    
    this.textPos.slideWithSpeed(-width, GameCanvas2.screenHeight - 2, 1000);
  }
  
  /**
   * Draws options[0] scrolled by scrollOffset rows and pixelOffset pixels, clipped to visibleRows
   * rows. A bar on the right is drawn only when the text is longer than the view.
   */
  private void paintScrollBar(Graphics g, int y, int h)
  {
    int ty = y + 2;
    int w = GameCanvas2.screenWidth - 4;
    int barTop = ty + this.margin + 2;
    int tx = 2 + this.margin + w - (this.margin << 1) - 4 - 2;
    int th = h - (this.margin << 1) - 4;
    if (this.totalRows > this.visibleRows)
    {
      // The thumb's position and size are proportional to the scroll state. Example: track 100,
      // totalRows 20, visibleRows 5 and scrollOffset 3 give offset 15 and height 25.
      int offset = th * this.scrollOffset / this.totalRows;
      int barht = Math.max(th * this.visibleRows / this.totalRows, 1);
      
      g.setColor(0);
      g.fillRect(tx, barTop, 2, th);
      g.setColor(16777215);
      g.fillRect(tx, barTop + offset, 2, barht + 1);
      
      g.setColor(16777215);
      g.drawRect(tx, barTop, 2, th);
    }
    g.setClip(2 + this.margin, ty + this.margin + 2, w - (this.margin << 1), this.visibleRows * (this.game.textRenderer.glyphHeight + 1));
    
    this.game.textRenderer.drawText(g, this.currentMenu.options[0], (GameCanvas2.screenWidth >> 1) - 2 - (this.margin << 1) - 2, ty + this.margin + 2 - (this.game.textRenderer.glyphHeight + 1) * this.scrollOffset + this.pixelOffset, 17);
    
    g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
  }
  
  /**
   * Measures options[0] in rows of glyphHeight+1 pixels and sets scrollRange to how far the text
   * can scroll. It stays at -1 when the text fits, and paint uses -1 to draw the text centred with
   * no bar. Example: height 100, row 11, text 250 pixels gives visibleRows 9, totalRows 23,
   * scrollRange 14.
   */
  private void computeScroll(TextEntry menu, int height)
  {
    this.scrollRange = -1;
    
    this.visibleRows = (height / (this.game.textRenderer.glyphHeight + 1));
    int textHeight = this.game.textRenderer.textHeight(menu.options[0].toCharArray());
    
    this.totalRows = (textHeight / (this.game.textRenderer.glyphHeight + 1));
    // A partial last row counts as a full row, so the end of the text can always be scrolled into
    // view.
    if (textHeight % (this.game.textRenderer.glyphHeight + 1) != 0) {
      this.totalRows += 1;
    }
    if (this.totalRows > this.visibleRows) {
      this.scrollRange = (this.totalRows - this.visibleRows);
    }
  }
}
