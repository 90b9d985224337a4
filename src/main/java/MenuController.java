import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController implements Constants
{
  GameCanvas2 game;
  TextEntry currentItem;
  private Stack history;
  private PlayerCreature scene;
  Image headerImage;
  private Image logoImage;
  private SpriteSheet arrowSprite;
  private SpriteSheet selectionSprite;
  private SpriteSheet stripSprite;
  SpriteSheet mapStrip;
  long blockUntil;
  private long blinkTime;
  int rowHeight;
  private int margin;
  int scrollOffset;
  int visibleRows;
  int totalRows;
  int scrollRange;
  int pendingState;
  int selectedIndex;
  int imageIndex;
  int percent;
  private int scrollX;
  private int scrollWidth;
  private int scrollY;
  private int panelWidth;
  private int headerHeight;
  private int panelLeft;
  private int panelHeight;
  Point headerPos;
  Point footerPos;
  Point textPos;
  TextEntry startMenu;
  TextEntry splashMenu;
  private TextEntry playMenu;
  private TextEntry optionsMenu;
  private TextEntry languageMenu;
  TextEntry teamMenu;
  TextEntry mainMenu;
  private TextEntry resumeMenu;
  private TextEntry pauseMenu;
  private TextEntry backMenu;
  private TextEntry levelMenu;
  private TextEntry detailMenu;
  private TextEntry dialogMenu;
  TextEntry statsMenu;
  TextEntry exitMenu;
  private TextEntry restartMenu;
  TextEntry selectMenu;
  TextEntry teamSetupMenu;
  TextEntry confirmMenu;
  private TextEntry cameraMenu;
  TextEntry languageSelectMenu;
  private TextEntry reviewMenu;
  private TextEntry helpMenu;
  private SpriteSheet pageArrow;
  private boolean blinkOn;
  AnimatedBox textReveal;
  String statsText;
  int timeoutTick;
  int lastTouchY;
  int dragOffset;
  int pixelOffset;
  Image[] creatureImages;
  private SpriteSheet[][] creatureLabels;
  String selectedLevel;
  private int creatureCount;
  private Point cameraStart;
  private int savedScrollY;
  private boolean firstRun = true;
  public Vector menuItems;
  
  MenuController()
  {
  }
  
  MenuController(GameCanvas2 canvas)
  {
    this.game = canvas;
    this.history = new Stack();
    // Row height is the font's maxWidth plus 17 pixels of padding.
    this.rowHeight = (canvas.textRenderer.maxWidth + 2 + 15);
    this.margin = 1;
    this.textReveal = new AnimatedBox(30, 3169400, 3764628);
  }
  
  final void buildMenus()
  {
    this.startMenu = new TextEntry(this.game, 19, 26, 3, 0);
    this.splashMenu = new TextEntry(this.game, 0, new short[]{0}, 3, 1, 0);
    this.splashMenu.caption = new String(this.game.textRenderer.wrapText(this.game.strings[92], GameCanvas2.screenWidth - 4));
    
    this.playMenu = new TextEntry(this.game, 15, 192, 9, 4);
    
    this.optionsMenu = new TextEntry(this.game, 16, 18, 9, 4);
    this.exitMenu = new TextEntry(this.game, 175, 191, 3, 9);
    this.confirmMenu = new TextEntry(this.game, 256, 255, 3, 9);
    this.languageMenu = new TextEntry(this.game, 13, new short[]{19, 20, 284, 22}, 9, 4, 0);
    this.languageMenu.optionTexts[0] = new String[2];
    this.languageMenu.optionTexts[0][0] = (" " + this.game.strings[23]);
    this.languageMenu.optionTexts[0][1] = (" " + this.game.strings[24]);
    this.languageMenu.optionTexts[1] = new String[2];
    this.languageMenu.optionTexts[1][0] = (" " + this.game.strings[23]);
    this.languageMenu.optionTexts[1][1] = (" " + this.game.strings[24]);
    buildLanguageMenu();
    
    this.teamMenu = createFilteredMenu(new short[]{11, 12, 193, 17, 13, 5, 257, 15, 16, 9});
    
    this.mainMenu = createFilteredMenu(new short[]{11, 12, 17, 13, 5, 257, 15, 16, 9});
    
    this.teamSetupMenu = createFilteredMenu(new short[]{11, 12, 17, 13, 257, 15, 16, 9});
    
    this.reviewMenu = createFilteredMenu(new short[]{12, 17, 13, 15, 16, 9});
    
    this.resumeMenu = new TextEntry(this.game, 22, 25, 3, 0);
    this.pauseMenu = new TextEntry(this.game, 9, 10, 3, 0);
    this.backMenu = new TextEntry(this.game, 7, 8, 3, 0);
    this.levelMenu = new TextEntry(this.game, 17, new short[] { 29, 290, 32 }, 3, 4, 2);
    this.detailMenu = new TextEntry(this.game, 17, 35, 3, 9);
    this.helpMenu = new TextEntry(this.game, 17, 291, 3, 9);
    this.dialogMenu = new TextEntry(this.game, 27, 28, 3, 9);
    this.statsMenu = new TextEntry(this.game, 5, 165, 9, 4);
    this.restartMenu = new TextEntry(this.game, 12, 93, 3, 0);
    this.selectMenu = new TextEntry(this.game, 4, 9, 4);
    this.selectMenu.options[0] = this.game.strings[195];
    this.cameraMenu = new TextEntry(this.game, 5, 9, 4);
    if (this.headerImage == null)
    {
      MenuController self = this;
      try
      {
        self.logoImage = Image.createImage("/menu_spore_logo.png");
        self.headerImage = Image.createImage("/menu_header.png");
        self.arrowSprite = new SpriteSheet("map_strip_arrow", 37);
        Image stripImage = Image.createImage("/map_strip.png");
        self.mapStrip = new SpriteSheet(stripImage, 36);
        
        self.selectionSprite = new SpriteSheet("map_strip_selection", 38);
        Image lockedStripImage = GameCanvas2.loadPaletteImage("map_strip", self.game.loadPalette(74));
        self.stripSprite = new SpriteSheet(lockedStripImage, 36);
        
        self.pageArrow = new SpriteSheet("updown", 126);
      }
      catch (Exception ignored) {}
    }
    layoutHeaderFooter();
  }
  
  private void buildLanguageMenu()
  {
    // Before the first run is over, the language picker uses 9 where later builds use 4, which
    // changes its height.
    if (this.firstRun) {
      this.languageSelectMenu = new TextEntry(this.game, 284, new short[] { 285, 286, 287, 288, 289 }, 3, 9, 0);
      return;
    }
    this.languageSelectMenu = new TextEntry(this.game, 284, new short[] { 285, 286, 287, 288, 289 }, 3, 4, 0);
  }
  
  // Builds a menu from the given entries, dropping entry 17 when no creature is available
  private TextEntry createFilteredMenu(short[] filter)
  {
    int length = filter.length;
    this.creatureCount = 0;
    if (this.game.productCount > 0)
    {
      for (int j = 0; j < this.game.products.length; j++) {
        if (((this.game.bundleName.compareTo("it") != 0 || this.game.products[j][2].compareTo(Constants.langCodes[2]) != 0) && (this.game.bundleName.compareTo("it") == 0 || this.game.products[j][2].compareTo(Constants.langCodes[3]) != 0))) {
          this.creatureCount += 1;
        }
      }
    }
    if (this.creatureCount <= 0) {
      length--;
    }
    int j = 0;
    short[] ids = new short[length];
    for (int i1 = 0; i1 < filter.length; i1++) {
      if ((this.creatureCount > 0) || (filter[i1] != 17))
      {
        ids[j] = filter[i1];
        
        j++;
      }
    }
    TextEntry menu;
    return menu = new TextEntry(this.game, 124, ids, 3, 4, 0);
  }
  
  /**
   * Makes menu current and pushes the previous menu onto history, storing its selection in
   * selectedIndex. It also prepares per-kind layout and data, then copies the menu's width and
   * height into the soft-key ids gameMode and nextSubStage. Every caller that wants to replace the
   * menu rather than stack it must pop the extra history entry afterwards.
   */
  final void showMenu(TextEntry menu)
  {
    if (this.currentItem != null)
    {
      this.currentItem.selectedIndex = this.selectedIndex;
      this.history.push(this.currentItem);
    }
    this.currentItem = menu;
    this.selectedIndex = 0;
    this.pixelOffset = 0;
    // The two toggles are refreshed from the save each time, so stale values from an earlier visit
    // are never shown.
    if (menu.equals(this.languageMenu))
    {
      this.languageMenu.optionValues[0] = (this.game.gameState.loaded ? 1 : 0);
      this.languageMenu.optionValues[1] = (this.game.gameState.started ? 1 : 0);
    }
    if (menu.language != null)
    {
      // The title in language is overwritten with its wrapped form, so each visit wraps text
      // that was already wrapped.
      char[] wrapped = this.game.textRenderer.wrapText(menu.language, GameCanvas2.screenWidth - 4);
      
      menu.language = new String(wrapped);
    }
    if (menu.equals(this.statsMenu)) {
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
        // Unlike computeCompletion, this line has no guard against total being zero.
        int completion = Math.min(collected * 100 / total, 100);
        text = text + this.game.strings[196] + "\u00b6";
        text = text + GameCanvas2.formatString(this.game.strings[170], new StringBuffer().append(Integer.toString(completion)).append("%").toString());
        
        text = text + "\u00b6\u00b6";
        int[] required = new int[6];
        int[] found = new int[6];
        int progress = 0;
        int running = 0;
        for (int lvl = 0; lvl < 19; lvl++) {
          for (int m = 0; m < 6; m++)
          {
            required[m] += this.game.goalCounts[lvl][m];
            found[m] += this.game.gameState.levelStars[lvl][m];
            if (m < 5)
            {
              running += this.game.goalCounts[lvl][m];
              // Each stat counts up to its own target; running sums the targets.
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
        String overall = new StringBuffer().append(Integer.toString(Math.min(progress * 50 / running, 50) + Math.min(this.game.gameState.score * 50 / 8000, 50))).append("%").toString();
        
        text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[170], overall);
        
        menu.options[0] = text;
      }
      else
      {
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
        if (this.game.goalCounts[this.game.levelIndex][0] > 0)
        {
          text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[249], Integer.toString(this.game.gameState.levelStars[this.game.levelIndex][0] - this.game.gameState.levelStars[this.game.levelIndex][5]));
          
          text = text + "\u00b6" + GameCanvas2.formatString(this.game.strings[250], Integer.toString(this.game.gameState.levelStars[this.game.levelIndex][5]));
        }
        int completion;
        if (total > 0)
        {
          // The percentage is capped at 100. A level with no targets counts as complete and shows
          // 100.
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
    if (menu.kind == 0)
    {
      int widest = 0;
      menu.x = 0;
      for (int j = 0; j < menu.options.length; j++) {
        if (!menu.enabled[j])
        {
          menu.x += 1;
          int width = this.game.textRenderer.stringWidth(menu.options[j]);
          menu.optionIds[j] = width;
          if (menu.optionValues[j] >= 0) {
            // This reads optionTexts and optionValues from currentItem. That is correct only
            // because currentItem was set to menu just above.
            width += 4 + this.game.textRenderer.stringWidth(this.currentItem.optionTexts[j][this.currentItem.optionValues[j]]);
          }
          widest = Math.max(width, widest);
        }
      }
      int left = (GameCanvas2.screenWidth >> 1) - (widest >> 1);
      for (int j = 0; j < menu.optionLinks.length; j++) {
        menu.optionLinks[j] = left;
      }
      int extra = 0;
      // At most four rows are shown at once, so layout uses the smaller of four and the visible
      // count. If even that does not fit, the full screen height is used.
      this.visibleRows = ((GameCanvas2.screenHeight - 4) / this.rowHeight);
      int rows = Math.min(4, menu.x);
      
      int screenHeight = GameCanvas2.screenHeight;
      if (rows > this.visibleRows)
      {
        this.visibleRows = (GameCanvas2.screenHeight / this.rowHeight);
        
        rows = this.visibleRows;
      }
      int blockHeight = 0 + rows * this.rowHeight;
      if (rows > 4) {
        extra = 0 + this.rowHeight;
      }
      // y is the y of the first row's centre, so the block of rows sits vertically centred on
      // screen.
      menu.y = (extra + (screenHeight >> 1) - (blockHeight >> 1) + (this.rowHeight >> 1));
      
      // Skips rows marked in enabled (hidden) or not in visibility from the top. If every row is
      // skipped, the selection falls back to 0.
      while ((this.selectedIndex < menu.enabled.length) && ((menu.enabled[this.selectedIndex]) || (!menu.visibility[this.selectedIndex]))) {
        this.selectedIndex += 1;
      }
      if (this.selectedIndex >= menu.enabled.length) {
        this.selectedIndex = 0;
      }
    }
    else if (menu.kind == 1)
    {
      char[] wrapped = this.game.textRenderer.wrapText(menu.options[0], GameCanvas2.screenWidth - 14 - 2 - (this.margin << 1));
      
      menu.options[0] = new String(wrapped);
      int top = (this.headerImage.getHeight() >> 1) + 7;
      
      computeScroll(menu, GameCanvas2.screenHeight - top - 7 - this.game.bottomBarImage.getHeight());
      this.scrollOffset = 0;
    }
    else if (menu.kind == 2)
    {
      try
      {
        if (this.creatureImages == null)
        {
          this.creatureImages = new Image[this.game.products.length];
          
          this.creatureLabels = new SpriteSheet[this.game.products.length][];
          for (int i = 0; i < this.game.products.length; i++)
          {
            this.creatureLabels[i] = new SpriteSheet[5];
            if ((this.game.products[i][2] != null) && ((this.game.bundleName.compareTo("it") == 0) || (this.game.products[i][2].compareTo(Constants.langCodes[3]) != 0)) && ((this.game.bundleName.compareTo("it") != 0) || (this.game.products[i][2].compareTo(Constants.langCodes[2]) != 0)))
            {
              this.creatureImages[i] = Image.createImage(new StringBuffer().append("/").append(this.game.products[i][2].toLowerCase()).append(".png").toString());
              
              for (int i1 = 0; i1 < Constants.langCodes.length; i1++) {
                if ((Constants.langCodes[i1].compareTo(this.game.products[i][2]) == 0) && (Constants.langEnabled[i1]))
                {
                  // Each matching langCodes entry owns four consecutive frame ids starting at 117.
                  // Example: i1 = 2 gives frame 121, so the four labels use 121 to 124.
                  int frame = 117 + (i1 - 1 << 2);
                  this.creatureLabels[i][0] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_en").toString(), frame);
                  
                  this.creatureLabels[i][1] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_fr").toString(), frame + 1);
                  
                  this.creatureLabels[i][3] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_de").toString(), frame + 2);
                  
                  this.creatureLabels[i][4] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_es").toString(), frame + 3);
                  
                  // Slot 2 reuses the "_en" label and its frame, so the language index 2 chosen in
                  // paint still finds a label.
                  this.creatureLabels[i][2] = new SpriteSheet(new StringBuffer().append(this.game.products[i][2].toLowerCase()).append("_en").toString(), frame);
                }
              }
            }
          }
        }
      }
      catch (Exception ignored) {}
      this.imageIndex = 0;
      // This scan assumes at least one entry in creatureImages is non-null. If every image failed
      // to load, or all were filtered out, the index runs past the end of the array.
      while (this.creatureImages[this.imageIndex] == null) {
        this.imageIndex += 1;
      }
      this.selectedIndex = 1;
      buildCreatureMenu(this.imageIndex);
    }
    else if (menu.kind == 4)
    {
      // Levels below 14 preselect their own map slot. Otherwise the selection carried over from
      // before is used.
      if (this.game.levelIndex < 14)
      {
        this.selectedIndex = LevelTables.levelOrder[this.game.levelIndex];
      }
      this.percent = computeCompletion(LevelTables.levelOrder[this.selectedIndex]);
      
      this.currentItem.options[0] = (this.game.strings[(195 + LevelTables.levelOrder[this.selectedIndex])] + " - " + Integer.toString(this.percent) + "% " + this.game.strings[172]);
      
      setFooterText(this.currentItem.options[0]);
      this.game.phase = 0;
      this.game.hudPos = new Point(0, -(this.game.heartSprite.frameW[0] >> 1) + 8);
    }
    else if (menu.kind == 5)
    {
      this.game.startLoading();
      this.game.animateLoading();
      this.game.animateLoading();
      this.panelLeft = (GameCanvas2.screenWidth >> 1);
      this.panelWidth = (GameCanvas2.screenWidth - 4 - this.panelLeft);
      this.headerHeight = this.headerImage.getHeight();
      this.panelHeight = ((this.game.barLayout.frameW[0] << 2) + 8);
      this.scrollX = (this.panelWidth + 4);
      this.scrollWidth = (this.panelLeft - 8 - this.game.barLayout.frameSrc[0] - 4 - 2);
      this.scrollY = (this.headerImage.getHeight() + (this.game.barLayout.frameY[0] >> 1) + 4);
      
      this.game.animateLoading();
      this.scene = this.game.player;
      this.game.animateLoading();
      this.savedScrollY = this.game.player.facing;
      this.cameraStart = ((Unit)this.game.player).position.copy();
      ((Unit)this.scene).position = new Point(4 + (GameCanvas2.screenWidth - this.panelLeft - 12 >> 1), this.headerImage.getHeight() + (this.panelHeight >> 1));
      
      this.scene.facing = 192;
      
      menu.options[1] = this.game.strings[257];
      menu.options[0] = this.game.strings[258];
      this.game.animateLoading();
      if (this.game.player.stance2 >= 0) {
        menu.options[0] += "\u00b6" + this.game.strings[(260 + this.game.player.stance2)];
      } else {
        menu.options[0] += "\u00b6" + this.game.strings[259];
      }
      menu.options[0] += "\u00b6" + this.game.strings[264];
      if (this.game.player.alarmed) {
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
      
      this.game.phase = 0;
      this.game.hudPos = new Point(0, -(this.game.heartSprite.frameW[0] >> 1) + 8);
      
      int top = this.headerHeight + this.panelHeight + 2;
      computeScroll(menu, GameCanvas2.screenHeight - top - this.game.bottomBarImage.getHeight());
      this.scrollOffset = 0;
      this.game.stopLoading();
    }
    this.game.gameMode = this.currentItem.width;
    this.game.nextSubStage = this.currentItem.height;
  }
  
  /**
   * Returns to the previous menu and restores the selection it had, skipping rows that are hidden
   * or disabled. Leaving levelMenu releases the creature images so they are loaded again on the
   * next visit.
   */
  private void popMenu()
  {
    this.selectedLevel = null;
    if (this.currentItem.equals(this.levelMenu))
    {
      this.creatureImages = null;
      this.creatureLabels = null;
    }
    if (this.history.size() > 0)
    {
      showMenu((TextEntry)this.history.pop());
      // showMenu pushed the menu being left; drop it again
      this.history.pop();
      if (this.currentItem.kind != 2)
      {
        // This null check cannot fail, because showMenu has just set currentItem.
        if (this.currentItem != null) {
          this.selectedIndex = this.currentItem.selectedIndex;
        }
        while ((this.selectedIndex < this.currentItem.enabled.length) && ((this.currentItem.enabled[this.selectedIndex]) || (!this.currentItem.visibility[this.selectedIndex]))) {
          this.selectedIndex += 1;
        }
        if (this.selectedIndex >= this.currentItem.enabled.length) {
          this.selectedIndex = 0;
        }
      }
      if ((this.currentItem.equals(this.languageMenu)) && ((this.selectedIndex == 3) || (this.selectedIndex == 2))) {
        this.game.gameMode = 3;
      }
    }
  }
  
  /**
   * Unwinds history until target is reached or history is empty, then shows target. The pop after
   * showMenu removes the duplicate entry showMenu pushed, so target is not stacked twice.
   */
  private void navigateTo(TextEntry target)
  {
    while ((!this.currentItem.equals(target)) && (this.history.size() > 0))
    {
      if (this.history.size() > 0)
      {
        this.currentItem = ((TextEntry)this.history.pop());
        if (this.currentItem != null) {
          this.selectedIndex = this.currentItem.selectedIndex;
        }
      }
    }
    // Keeps the selection from the unwound entry so it survives the showMenu reset to 0.
    target.selectedIndex = this.selectedIndex;
    showMenu(target);
    
    this.history.pop();
    
    this.selectedIndex = target.selectedIndex;
    while ((this.selectedIndex < target.enabled.length) && ((target.enabled[this.selectedIndex]) || (!target.visibility[this.selectedIndex]))) {
      this.selectedIndex += 1;
    }
    if (this.selectedIndex >= target.enabled.length) {
      this.selectedIndex = 0;
    }
  }
  
  /**
   * Positions are in 8-bit fixed point (paint shifts them right by 8). This places the header
   * above the top of the screen and sets the footer start point below the bottom.
   */
  final void layoutHeaderFooter()
  {
    this.headerPos = new Point(0, -this.headerImage.getHeight());
    this.headerPos.startShake(0, -8);
    this.footerPos = new Point(0, GameCanvas2.screenHeight + this.game.bottomBarImage.getHeight());
    this.footerPos.startShake(1, GameCanvas2.screenHeight - this.game.bottomBarImage.getHeight() + 8);
  }
  
  final void paint(Graphics g)
  {
    if (this.currentItem == null) {
      return;
    }
    // Background drawing comes first so every menu kind paints over a fresh frame.
    GameCanvas2.drawTitle(g, this.game.backgroundImage);
    GameCanvas2.drawTitle(g, this.game.backgroundImage);
    if (this.currentItem.equals(this.languageMenu)) {
      if ((this.selectedIndex != 3) && (this.selectedIndex != 2)) {
        this.game.gameMode = 9;
      } else {
        this.game.gameMode = 3;
      }
    }
    if (this.currentItem.language != null)
    {
      g.drawImage(this.headerImage, GameCanvas2.screenWidth, this.headerPos.y >> 8, 24);
      // mirrored copy of the header on the left side
      RegionCanvas.drawRegion(g, this.headerImage, 0, 0, this.headerImage.getWidth(), this.headerImage.getHeight(), 2, 0, this.headerPos.y >> 8, 20);
      if (this.currentItem.equals(this.splashMenu))
      {
        g.drawImage(this.logoImage, GameCanvas2.screenWidth >> 1, 2, 17);
        this.game.fontCreature.drawText(g, this.game.strings[283], GameCanvas2.screenWidth >> 1, 2 + this.logoImage.getHeight(), 17);
      }
      else
      {
        this.game.cursor.drawText(g, this.currentItem.language, GameCanvas2.screenWidth >> 1, (this.headerPos.y >> 8) + (this.headerImage.getHeight() >> 1), 3);
      }
    }
    if (this.currentItem.caption != null)
    {
      // The caption toggles on or off every 500 ms, which makes it blink.
      if (this.game.gameTime > this.blinkTime)
      {
        this.blinkTime = (this.game.gameTime + 500L);
        this.blinkOn = (!this.blinkOn);
      }
      if (this.blinkOn) {
        this.game.textRenderer.drawText(g, this.currentItem.caption, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight - this.game.bottomBarImage.getHeight(), 33);
      }
    }
    if ((this.currentItem.kind != 0) && (this.currentItem.kind != 1))
    {
      if (this.currentItem.kind == 2)
      {
        // Kind 2 spreads its spare height into five equal gaps; handlePointer finds its tap zones
        // with the same gaps.
        int available = GameCanvas2.screenHeight - this.headerImage.getHeight() - this.game.bottomBarImage.getHeight() + 16;
        int spare = available - (this.creatureImages[this.imageIndex].getHeight() + this.game.textRenderer.textWidth(this.currentItem.options[0].toCharArray()) + (this.game.textRenderer.lineHeight << 1));
        int gap = spare / 5;
        int top = this.headerImage.getHeight() + gap - 8;
        g.drawImage(this.creatureImages[this.imageIndex], GameCanvas2.screenWidth >> 1, top, 17);
        
        // These indices match the label slots filled in showMenu: en=0, fr=1, it=2, de=3, es=4. A
        // null or unknown language falls back to 0.
        int langIndex;
        if (this.game.gameState.playerName != null)
        {
          if (this.game.gameState.playerName.compareTo("fr") == 0) {
            langIndex = 1;
          } else if (this.game.gameState.playerName.compareTo("it") == 0) {
            langIndex = 2;
          } else if (this.game.gameState.playerName.compareTo("de") == 0) {
            langIndex = 3;
          } else if (this.game.gameState.playerName.compareTo("es") == 0) {
            langIndex = 4;
          } else {
            langIndex = 0;
          }
        }
        else
        {
          langIndex = 0;
        }
        if ((this.creatureLabels[this.imageIndex] != null) && (this.creatureLabels[this.imageIndex][langIndex] != null)) {
          this.creatureLabels[this.imageIndex][langIndex].draw(g, GameCanvas2.screenWidth >> 1, top, 0, 17);
        }
        int y = top + (this.creatureImages[this.imageIndex].getHeight() >> 1);
        if (this.creatureCount > 1)
        {
          this.game.lockArrows.draw(g, (GameCanvas2.screenWidth >> 1) - (this.creatureImages[this.imageIndex].getWidth() >> 1) - 2, y, 4, 10);
          
          this.game.lockArrows.draw(g, (GameCanvas2.screenWidth >> 1) + (this.creatureImages[this.imageIndex].getWidth() >> 1) + 2, y, 12, 6);
        }
        y += (this.creatureImages[this.imageIndex].getHeight() >> 1) + gap;
        this.game.textRenderer.drawText(g, this.currentItem.options[0], GameCanvas2.screenWidth >> 1, y, 17);
        y += this.game.textRenderer.textWidth(this.currentItem.options[0].toCharArray()) + gap;
        for (int i = 1; i < this.currentItem.options.length; i++)
        {
          BitmapFont font = this.game.textRenderer;
          if (this.selectedIndex == i) {
            font = this.game.boldFont;
          }
          font.drawText(g, this.currentItem.options[i], GameCanvas2.screenWidth >> 1, y, 17);
          
          y += font.lineHeight + 2;
        }
      }
      else if (this.currentItem.kind == 4)
      {
        GameCanvas2.drawTitle(g, this.game.backgroundImage);
        
        int top = this.game.backBuffer.getHeight() + 7;
        int centerY = top + (GameCanvas2.screenHeight - top >> 1);
        for (int i = 0; i < this.mapStrip.frameTotal; i++) {
          // Outside the new-game phase (active), level 1 always shows as open. Any other slot
          // shows the unlocked strip only if the level has been visited (levelDone).
          if (((LevelTables.levelOrder[i] == 1) && (!this.game.gameState.active)) || (this.game.gameState.levelDone[LevelTables.levelOrder[i]])) {
            this.mapStrip.draw(g, GameCanvas2.screenWidth >> 1, centerY, i, 3);
          } else {
            this.stripSprite.draw(g, GameCanvas2.screenWidth >> 1, centerY, i, 3);
          }
        }
        this.selectionSprite.draw(g, GameCanvas2.screenWidth >> 1, centerY, this.selectedIndex, 3);
        if (this.game.levelIndex <= 13) {
          this.arrowSprite.draw(g, GameCanvas2.screenWidth >> 1, centerY, LevelTables.levelIcons[this.game.levelIndex], 3);
        }
        String countText = Integer.toString(this.game.gameState.score) + "/" + Integer.toString(this.game.maxScore);
        
        this.game.hudFont.drawText(g, countText, GameCanvas2.screenWidth - 2, this.game.backBuffer.getHeight() + 2, 24);
        
        g.setClip(4, 0, GameCanvas2.screenWidth - 30, GameCanvas2.screenHeight);
        this.game.textRenderer.drawText(g, this.currentItem.options[0], this.textPos.x >> 8, this.textPos.y >> 8, 36);
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        this.game.paintHud(g);
        if ((!this.game.gameState.finished) && (this.game.gameTime > this.blockUntil))
        {
          if (this.scrollRange > 0)
          {
            this.pendingState = GameCanvas2.screenHeight - (this.game.bottomBarImage.getHeight() << 1) - 4;
            this.textReveal.draw(g, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, GameCanvas2.screenWidth - 14, this.pendingState);
            if (this.textReveal.finished)
            {
              int textTop = (GameCanvas2.screenHeight >> 1) - (this.visibleRows * this.game.textRenderer.lineHeight >> 1);
              g.setClip(0, textTop, GameCanvas2.screenWidth, this.visibleRows * this.game.textRenderer.lineHeight);
              this.game.textRenderer.drawText(g, this.statsText, (GameCanvas2.screenWidth >> 1) - 3, textTop - this.scrollOffset * this.game.textRenderer.lineHeight, 17);
              
              g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
              g.setColor(16777215);
              g.drawRect(GameCanvas2.screenWidth - 7 - 4 - 2, textTop, 2, this.visibleRows * this.game.textRenderer.lineHeight);
              
              // The thumb height is the track height split into scrollRange+1 steps. The last step
              // is pinned to the bottom so rounding never leaves a gap.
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
            this.textReveal.draw(g, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, GameCanvas2.screenWidth - 14, this.timeoutTick);
            if (this.textReveal.finished) {
              this.game.textRenderer.drawText(g, this.statsText, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
              return;
            }
          }
        }
      }
      else if (this.currentItem.kind == 5)
      {
        GameCanvas2.drawTitle(g, this.game.backgroundImage);
        g.setColor(16777215);
        g.fillRoundRect(4, this.headerHeight, GameCanvas2.screenWidth - this.panelLeft - 12, this.panelHeight, 20, 20);
        
        g.setColor(10860221);
        g.fillRoundRect(5, this.headerHeight + 1, GameCanvas2.screenWidth - this.panelLeft - 12 - 2, this.panelHeight - 2, 20, 20);
        
        g.setColor(3562085);
        g.fillRoundRect(5, this.headerHeight + 1, GameCanvas2.screenWidth - this.panelLeft - 12 - 2, this.panelHeight - this.panelHeight / 5, 20, 20);
        
        Point origin = new Point(0, 0);
        this.scene.draw(g, origin);
        this.game.drawPanel(g, this.scrollX, this.scrollWidth, this.scrollY, this.panelWidth, this.headerHeight, this.panelLeft, this.panelHeight);
        int top = this.headerHeight + this.panelHeight + 2;
        paintScrollBar(g, top, GameCanvas2.screenHeight - top - 7 - this.game.bottomBarImage.getHeight());
        this.game.textRenderer.drawText(g, this.currentItem.options[1], GameCanvas2.screenWidth >> 1, this.game.backBuffer.getHeight() + 2, 17);
        
        this.game.paintHud(g);
      }
    }
    else
    {
      if (this.currentItem.kind != 0)
      {
        if (this.scrollRange < 0)
        {
          this.game.textRenderer.drawText(g, this.currentItem.options[0], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
          return;
        }
        int top = (this.headerImage.getHeight() >> 1) + 7;
        paintScrollBar(g, top, GameCanvas2.screenHeight - top - 7 - (this.game.bottomBarImage.getHeight() >> 1));
        return;
      }
      int y = this.currentItem.y;
      if (this.currentItem.x > 4) {
        this.pageArrow.draw(g, GameCanvas2.screenWidth >> 1, y - this.game.textRenderer.maxWidth - 2, 0, 33);
      }
      // show at most four rows, keeping the selection in view
      int first = 0;
      int last = this.currentItem.x;
      if (last > 4)
      {
        first = Math.max(this.selectedIndex - 2, 0);
        if (first > this.currentItem.x - 4) {
          first = this.currentItem.x - 4;
        }
        last = Math.min(first + 4, this.currentItem.x);
      }
      for (int i = first; i < last; i++)
      {
        BitmapFont font = this.game.textRenderer;
        if (i == this.selectedIndex) {
          font = this.game.boldFont;
        }
        if (this.currentItem.optionValues[i] >= 0)
        {
          int rowWidth = this.game.textRenderer.stringWidth(this.currentItem.options[i]) + 4 + this.game.textRenderer.stringWidth(this.currentItem.optionTexts[i][this.currentItem.optionValues[i]]);
          
          int x = GameCanvas2.screenWidth - rowWidth >> 1;
          font.drawText(g, this.currentItem.options[i], x, y, 6);
          
          x += font.stringWidth(this.currentItem.options[i]) + 2;
          font.drawText(g, ":", x, y, 6);
          
          x += font.stringWidth(":") + 2;
          font.drawText(g, this.currentItem.optionTexts[i][this.currentItem.optionValues[i]], x, y, 6);
          
          x += font.stringWidth(this.currentItem.optionTexts[i][this.currentItem.optionValues[i]]) + 2;
          if (i == this.selectedIndex)
          {
            this.game.lockArrowsAlt.draw(g, (GameCanvas2.screenWidth - rowWidth >> 1) - 2, y - (font.maxWidth >> 2) + 1, 4, 10);
            
            this.game.lockArrowsAlt.draw(g, x, y - (font.maxWidth >> 2) + 1, 12, 6);
          }
        }
        else
        {
          font.drawText(g, this.currentItem.options[i], GameCanvas2.screenWidth >> 1, y, 3);
        }
        y += this.rowHeight;
      }
      if (this.currentItem.x > 4) {
        this.pageArrow.draw(g, GameCanvas2.screenWidth >> 1, y - 15, 1, 17);
      }
    }
  }
  
  /**
   * handle 0 is treated as press or move, 1 as drag and 2 as release, as the branches below use
   * them. Taps are turned into the same key codes handleKey accepts.
   */
  final void handlePointer(int x, int y, int handle)
  {
    if (this.currentItem.equals(this.splashMenu))
    {
      if (handle == 2) {
        handleKey(8);
      }
      return;
    }
    switch (this.currentItem.kind)
    {
    case 0: 
      {
        BitmapFont font = this.game.textRenderer;
        if ((y > this.currentItem.y - (font.maxWidth >> 1) - (this.rowHeight >> 1)) && (y < this.currentItem.y - (font.maxWidth >> 1) + 4 * this.rowHeight))
        {
          int first = 0;
          if (this.currentItem.x > 4)
          {
            first = Math.max(this.selectedIndex - 2, 0);
            if (first > this.currentItem.x - 4) {
              first = this.currentItem.x - 4;
            }
            Math.min(first + 4, this.currentItem.x);
          }
          // A repeated press at the same y is ignored, so a finger held still does not keep
          // reselecting.
          if ((handle == 0) && (y == this.lastTouchY)) {
            break;
          }
          if (handle == 0)
          {
            // The tapped row is converted to an index and clamped to the visible count.
            this.selectedIndex = (first + (y - this.currentItem.y + (font.maxWidth >> 1)) / this.rowHeight);
            
            this.lastTouchY = y;
            this.selectedIndex = Math.max(this.selectedIndex, 0);
            this.selectedIndex = Math.min(this.selectedIndex, this.currentItem.x - 1);
            return;
          }
          if (handle == 2)
          {
            if (this.currentItem.optionValues[this.selectedIndex] >= 0) {
              handleKey(5);
              return;
            }
            handleKey(8);
            return;
          }
          break;
        }
        // Taps outside the row block step the selection by one, wrapping at both ends.
        if (((handle != 0) || (y != this.lastTouchY)) && (handle == 0))
        {
          if (y > this.currentItem.y - (font.maxWidth >> 1))
          {
            this.selectedIndex += 1;
            if (this.selectedIndex > this.currentItem.x - 1) {
              this.selectedIndex = 0;
            }
          }
          else
          {
            this.selectedIndex -= 1;
            if (this.selectedIndex < 0) {
              this.selectedIndex = (this.currentItem.x - 1);
            }
          }
          this.lastTouchY = y;
        }
        this.selectedIndex = Math.max(this.selectedIndex, 0);
        this.selectedIndex = Math.min(this.selectedIndex, this.currentItem.x - 1);
        return;
      }
    case 1: 
      if (handle == 0)
      {
        // Drag starts from the current scroll position in pixels. Moves then subtract the pointer
        // delta from that origin.
        this.dragOffset = (this.scrollOffset * this.game.textRenderer.lineHeight - this.pixelOffset);
        return;
      }
      if (handle == 1)
      {
        if (this.scrollRange >= 0)
        {
          int delta = this.game.pendingTouchY - this.game.pressY;
          
          // Splits the pixel position into whole rows and a remainder. The result is clamped at
          // the bottom and at the top.
          this.scrollOffset = ((this.dragOffset - delta) / this.game.textRenderer.lineHeight);
          this.pixelOffset = (-((this.dragOffset - delta) % this.game.textRenderer.lineHeight));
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
      if (handle == 2)
      {
        this.dragOffset = (this.scrollOffset * this.game.textRenderer.lineHeight - this.pixelOffset);
        return;
      }
      break;
    case 2: 
      {
        int available = GameCanvas2.screenHeight - this.headerImage.getHeight() - this.game.bottomBarImage.getHeight() + 16;
        int spare = available - (this.creatureImages[this.imageIndex].getHeight() + this.game.textRenderer.textWidth(this.currentItem.options[0].toCharArray()) + (this.game.textRenderer.lineHeight << 1));
        
        int gap = spare / 5;
        if (handle == 2)
        {
          int top = this.headerImage.getHeight() + gap - 8;
          if ((y > top) && (y < top + this.creatureImages[this.imageIndex].getHeight())) {
            if ((x > (GameCanvas2.screenWidth >> 1) - (this.creatureImages[this.imageIndex].getWidth() >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (this.creatureImages[this.imageIndex].getWidth() >> 1))) {
              handleKey(8);
            } else if (x > (GameCanvas2.screenWidth >> 1) + (this.creatureImages[this.imageIndex].getWidth() >> 1)) {
              handleKey(5);
            } else if (x < (GameCanvas2.screenWidth >> 1) - (this.creatureImages[this.imageIndex].getWidth() >> 1)) {
              handleKey(2);
            }
          }
        }
        if ((this.currentItem.options.length > 1) && (this.currentItem.options[1] != null))
        {
          if (handle == 2)
          {
            // The row band sits below the image and heading text. A tap on the first or second
            // choice selects it, and on release it also activates it through handleKey(8).
            int rowY = this.headerImage.getHeight() + gap - 8 + (this.creatureImages[this.imageIndex].getHeight() + gap) + this.game.textRenderer.textWidth(this.currentItem.options[0].toCharArray()) + gap;
            int firstWidth = this.game.boldFont.measureWidth(this.currentItem.options[1].toCharArray(), 0);
            if ((x > (GameCanvas2.screenWidth >> 1) - (firstWidth >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (firstWidth >> 1)) && (y > rowY) && (y < rowY + this.game.boldFont.lineHeight))
            {
              this.selectedIndex = 1;
              
              handleKey(8);
            }
            rowY += this.game.boldFont.lineHeight + 2;
            if ((this.currentItem.options.length > 2) && (this.currentItem.options[2] != null))
            {
              int secondWidth = this.game.boldFont.measureWidth(this.currentItem.options[2].toCharArray(), 0);
              if ((x > (GameCanvas2.screenWidth >> 1) - (secondWidth >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (secondWidth >> 1)) && (y > rowY) && (y < rowY + this.game.boldFont.lineHeight))
              {
                this.selectedIndex = (this.currentItem.options.length - 1);
                
                handleKey(8);
                return;
              }
            }
            break;
          }
          int rowY = this.headerImage.getHeight() + gap - 8 + (this.creatureImages[this.imageIndex].getHeight() + gap) + this.game.textRenderer.textWidth(this.currentItem.options[0].toCharArray()) + gap;
          int firstWidth = this.game.boldFont.measureWidth(this.currentItem.options[1].toCharArray(), 0);
          if ((x > (GameCanvas2.screenWidth >> 1) - (firstWidth >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (firstWidth >> 1)) && (y > rowY) && (y < rowY + this.game.boldFont.lineHeight)) {
            this.selectedIndex = 1;
          }
          rowY += this.game.boldFont.lineHeight + 2;
          if ((this.currentItem.options.length > 2) && (this.currentItem.options[2] != null))
          {
            int secondWidth = this.game.boldFont.measureWidth(this.currentItem.options[2].toCharArray(), 0);
            if ((x > (GameCanvas2.screenWidth >> 1) - (secondWidth >> 1)) && (x < (GameCanvas2.screenWidth >> 1) + (secondWidth >> 1)) && (y > rowY) && (y < rowY + this.game.boldFont.lineHeight)) {
              this.selectedIndex = (this.currentItem.options.length - 1);
              return;
            }
          }
        }
        break;
      }
    case 4: 
      {
        int top = this.game.backBuffer.getHeight() + 7;
        int centerY = top + (GameCanvas2.screenHeight - top >> 1);
        for (int i = 0; i < this.mapStrip.frameTotal; i++)
        {
          int frameX = (GameCanvas2.screenWidth >> 1) - (this.mapStrip.frameSrc[0] >> 1) + this.mapStrip.offY[i];
          
          int frameY = centerY - (this.mapStrip.frameW[0] >> 1) + this.mapStrip.offX[i];
          
          short frameWidth = this.mapStrip.frameX[i];
          short frameHeight = this.mapStrip.frameY[i];
          // Only unlocked slots react to taps. A move selects the slot. A release counts as a
          // double tap only if it comes within 500 ms of the last tap and within 10 pixels of it,
          // and then it activates.
          if ((x > frameX) && (x < frameX + frameWidth) && (y > frameY) && (y < frameY + frameHeight) && 
            (this.game.gameState.levelDone[LevelTables.levelOrder[i]])) {
            if (handle != 2)
            {
              if (this.selectedIndex != i)
              {
                this.selectedIndex = i;
                this.percent = 100;
                this.percent = computeCompletion(LevelTables.levelOrder[this.selectedIndex]);
                
                this.currentItem.options[0] = (this.game.strings[(195 + LevelTables.levelOrder[this.selectedIndex])] + " - " + Integer.toString(this.percent) + "% " + this.game.strings[172]);
                
                setFooterText(this.currentItem.options[0]);
              }
            }
            else if ((this.game.gameTime - this.game.deadline < 500L) && (Math.abs(this.game.attackCooldown - x) + Math.abs(this.game.pressY - y) < 10))
            {
              handleKey(8);
            }
          }
        }
        break;
      }
    default: 
      break;
    }
  }
  
  /**
   * -6, -7 and -8 map to the actions -1, -2 and -3 for every kind. The other codes are handled per
   * kind, with the digit keys 2, 4, 5, 6, 8 doubling as the directions.
   */
  final void handleKey(int k)
  {
    if (k == -6)
    {
      handleAction(this.currentItem, -1);
      return;
    }
    if (k == -7)
    {
      handleAction(this.currentItem, -2);
      return;
    }
    if (k == -8)
    {
      handleAction(this.currentItem, -3);
      return;
    }
    if (this.currentItem.kind == 4)
    {
      if ((k == 8) || (k == 53))
      {
        // Before the intro flag (SaveManager.finished) is set, the first confirm after the text
        // reveal finishes marks the intro as seen instead of picking a level.
        if ((!this.game.gameState.finished) && (this.textReveal.finished))
        {
          this.game.gameState.finished = true;
          this.game.gameMode = 9;
          this.game.nextSubStage = 4;
          return;
        }
        handleAction(this.currentItem, this.selectedIndex);
        return;
      }
      if ((this.game.gameState.finished) && ((k == 1) || (k == 50) || (k == 6) || (k == 56)))
      {
        // Stepping skips locked slots. The number of tries is capped at the frame count, so the
        // loop ends even when nothing else is unlocked.
        int tries = 0;
        if ((k == 1) || (k == 50)) {
          do
          {
            if (--this.selectedIndex < 0) {
              this.selectedIndex = (this.selectionSprite.frameTotal - 1);
            }
            tries++;
          } while ((!this.game.gameState.levelDone[LevelTables.levelOrder[this.selectedIndex]]) && (tries < this.selectionSprite.frameTotal));
        } else if ((k == 6) || (k == 56)) {
          do
          {
            this.selectedIndex = (++this.selectedIndex % this.selectionSprite.frameTotal);
            tries++;
          } while ((!this.game.gameState.levelDone[LevelTables.levelOrder[this.selectedIndex]]) && (tries < this.selectionSprite.frameTotal));
        }
        this.percent = 100;
        this.percent = computeCompletion(LevelTables.levelOrder[this.selectedIndex]);
        
        this.currentItem.options[0] = (this.game.strings[(195 + LevelTables.levelOrder[this.selectedIndex])] + " - " + Integer.toString(this.percent) + "% " + this.game.strings[172]);
        
        setFooterText(this.currentItem.options[0]);
        return;
      }
      if ((!this.game.gameState.finished) && (this.game.gameTime > this.blockUntil) && (this.scrollRange > 0) && (this.textReveal.finished))
      {
        if ((k != 1) && (k != 50))
        {
          if (((k == 6) || (k == 56)) && (this.scrollOffset < this.totalRows - this.visibleRows)) {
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
    else if (this.currentItem.kind == 0)
    {
      if (((k == 8) || (k == 53)) && (this.currentItem.optionValues[this.selectedIndex] < 0))
      {
        handleAction(this.currentItem, this.selectedIndex);
        return;
      }
      if ((k != 1) && (k != 50) && (k != 6) && (k != 56))
      {
        if ((this.currentItem.optionValues[this.selectedIndex] >= 0) && ((k == 5) || (k == 54) || (k == 2) || (k == 52)))
        {
          // Toggle rows only take the values 0 and 1, so left or right simply flips them.
          this.currentItem.optionValues[this.selectedIndex] = (this.currentItem.optionValues[this.selectedIndex] == 0 ? 1 : 0);
          
          handleAction(this.currentItem, this.selectedIndex);
          return;
        }
      }
      else
      {
        if ((this.currentItem.equals(this.languageMenu)) && ((this.selectedIndex == 3) || (this.selectedIndex == 2))) {
          this.game.gameMode = 9;
        }
        if ((k != 1) && (k != 50))
        {
          if ((k == 6) || (k == 56)) {
            this.selectedIndex = (++this.selectedIndex % this.currentItem.x);
          }
        }
        else if (--this.selectedIndex < 0)
        {
          this.selectedIndex = (this.currentItem.x - 1);
        }
        if ((this.currentItem.equals(this.languageMenu)) && ((this.selectedIndex == 3) || (this.selectedIndex == 2))) {
          this.game.gameMode = 3;
          return;
        }
      }
    }
    else if ((this.currentItem.kind != 1) && (this.currentItem.kind != 5))
    {
      if (this.currentItem.kind == 2)
      {
        if ((k == 8) || (k == 53)) {
          handleAction(this.currentItem, -4);
          return;
        }
        if ((k != 1) && (k != 50) && (k != 6) && (k != 56))
        {
          if ((k != 5) && (k != 54))
          {
            if (((k == 2) || (k == 52)) && (this.creatureCount > 1))
            {
              // Cycles through creatures, skipping entries whose image did not load. This needs at
              // least one loaded image to terminate.
              do
              {
                if (--this.imageIndex < 0) {
                  this.imageIndex = (this.game.products.length - 1);
                }
              } while (this.creatureImages[this.imageIndex] == null);
              buildCreatureMenu(this.imageIndex);
            }
          }
          else if (this.creatureCount > 1)
          {
            do
            {
              this.imageIndex = (++this.imageIndex % this.game.products.length);
            } while (this.creatureImages[this.imageIndex] == null);
            buildCreatureMenu(this.imageIndex);
            return;
          }
        }
        else if ((k != 1) && (k != 50))
        {
          if ((k == 6) || (k == 56))
          {
            // Row 0 is the heading and is never selectable, so both directions wrap around it.
            this.selectedIndex = (++this.selectedIndex % this.currentItem.options.length);
            if (this.selectedIndex == 0) {
              this.selectedIndex = 1;
              return;
            }
          }
        }
        else if (--this.selectedIndex <= 0)
        {
          this.selectedIndex = (this.currentItem.options.length - 1);
          return;
        }
      }
    }
    else
    {
      if ((k == 8) || (k == 53)) {
        handleAction(this.currentItem, -4);
      }
      if (this.scrollRange > 0) {
        if ((k != 1) && (k != 50))
        {
          if ((k == 6) || (k == 56))
          {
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
   * whose height is 9 should act as confirm. Reaching the code after the loop pops the menu.
   */
  private void handleAction(TextEntry menu, int choice)
  {
    while (true)
    {
      if (menu.equals(this.languageSelectMenu))
      {
        if ((choice != -2) && (choice != -3))
        {
          // selectedIndex follows the row order fr/it/de/es after en. Any other value falls back
          // to en.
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
          this.game.gameState.playerName = this.game.bundleName;
          // The menus are rebuilt with the new strings before the history stack is rebuilt from
          // those fresh objects.
          buildMenus();
          
          this.game.gameState.savePrefs();
          if (this.history.size() == 0)
          {
            showMenu(this.startMenu);
            return;
          }
          // rebuild the menu stack so the menus carry the new language
          this.history.removeAllElements();
          this.history.push(this.splashMenu);
          if (this.game.cameraX == 2)
          {
            this.history.push(this.mainMenu);
            
            this.game.startLoading();
            this.game.battle.buildMenus();
            this.game.stopLoading();
            this.game.battle.menuHistory.removeAllElements();
            this.game.battle.pushMenu(this.game.battle.mainMenu);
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
          this.history.push(this.languageMenu);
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
        if ((choice != -1) && (choice != -4))
        {
          if ((choice == -2) || (choice == -3)) {
            this.game.gameState.loaded = false;
          }
        }
        else
        {
          this.game.gameState.loaded = true;
          this.game.playSound(26, true);
        }
        this.game.gameState.savePrefs();
        showMenu(this.splashMenu);
        return;
      }
      if (menu.equals(this.splashMenu))
      {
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
        if (menu.equals(this.languageMenu))
        {
          if (choice == 0)
          {
            this.game.gameState.loaded = (this.currentItem.optionValues[0] == 1);
            
            this.game.animator.stop();
            if (this.game.autoPlay) {
              this.game.playSound(26, true);
            } else {
              this.game.playSound(14, true);
            }
          }
          else if (choice == 1)
          {
            this.game.gameState.started = (this.currentItem.optionValues[1] == 1);
            this.game.vibrate();
          }
          else
          {
            if (((choice == 2) || (choice == -1)) && (this.selectedIndex == 2))
            {
              showMenu(this.languageSelectMenu);
              return;
            }
            if (((choice == 3) || (choice == -1)) && (this.selectedIndex == 3))
            {
              showMenu(this.resumeMenu);
              return;
            }
          }
          this.game.gameState.savePrefs();
        }
        else if ((!menu.equals(this.optionsMenu)) && (!menu.equals(this.playMenu)))
        {
          if (menu.equals(this.resumeMenu))
          {
            if ((choice == -1) || (choice == -4))
            {
              if ((this.game.cameraX == 2) && (this.game.battle != null)) {
                this.game.battle = null;
              }
              this.game.startLoading();
              this.game.gameState.resetData();
              this.game.animateLoading();
              if (this.game.animator2 != null) {
                this.game.animator2.currentAnimation.stop();
              }
              if ((this.game.cameraX == 2) || (this.game.cameraX == 3))
              {
                this.game.resetGame();
                this.game.fontCreature = new BitmapFont("creaturefont", 116, "acdeijklnrstuw\u00e9", 0);
              }
              this.game.animateLoading();
              this.game.autoPlay = false;
              this.game.loadLevel(11, 0, 0, 0);
              
              navigateTo(this.splashMenu);
              this.game.cameraX = 1;
              
              this.game.stopLoading();
              return;
            }
          }
          else if (menu.equals(this.pauseMenu))
          {
            if ((choice == -1) || (choice == -4))
            {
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
          else if (menu.equals(this.levelMenu))
          {
            if (((choice == -1) || (choice == -4)) && (this.currentItem.options.length > 1))
            {
              this.selectedLevel = null;
              int itemIndex = this.imageIndex;
              // The Italian remap sends an item coded langCodes[2] to the first item coded
              // langCodes[3], which supplies the level data.
              if ((this.game.bundleName.compareTo("it") == 0) && (this.game.products[this.imageIndex][2].compareTo(Constants.langCodes[2]) == 0)) {
                for (int i = 0; i < this.game.products.length; i++) {
                  if (this.game.products[i][2].compareTo(Constants.langCodes[3]) == 0)
                  {
                    itemIndex = i;
                    break;
                  }
                }
              }
              if (this.currentItem.options[this.selectedIndex].compareTo(this.game.strings[290]) == 0)
              {
                this.detailMenu = new TextEntry(this.game, 17, 292, 3, 4);
                
                this.selectedLevel = this.game.products[itemIndex][0];
              }
              else if ((this.game.wapImpl) && (this.game.products[this.imageIndex][1] != null))
              {
                this.detailMenu = new TextEntry(this.game, 17, 292, 3, 4);
                
                this.selectedLevel = this.game.products[itemIndex][1];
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
              if (this.selectedLevel != null)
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
              if ((this.game.cameraX == 2) && (this.game.battle != null))
              {
                this.game.battle = null;
                System.gc();
              }
              this.game.startLoading();
              this.game.resetGame();
              this.game.animateLoading();
              this.game.autoPlay = false;
              this.game.loadLevel(0, 0, 0, 0);
              this.game.cameraX = 1;
              this.game.state = 3;
              this.game.stopLoading();
              return;
            }
          }
          else if (menu.equals(this.confirmMenu))
          {
            if ((choice == -1) || (choice == -4) || (choice == -3))
            {
              popMenu();
              
              this.game.state = this.game.cameraX;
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
              
              int level = 2 + this.game.randomInt(5);
              this.game.loadLevel(level, 0, 0, 0);
              
              this.game.animateLoading();
              navigateTo(this.splashMenu);
              this.game.cameraX = 1;
              this.game.playSound(26, true);
              this.game.stopLoading();
              return;
            }
          }
          else
          {
            if (menu.equals(this.statsMenu))
            {
              if (((choice == -2) || (choice == -3)) && (this.currentItem.height != 9))
              {
                popMenu();
                if ((!this.currentItem.equals(this.mainMenu)) && (!this.currentItem.equals(this.teamMenu)))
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
              if (((choice != -2) && (choice != -3)) || (!this.game.gameState.finished))
              {
                if ((choice != -1) && (choice != -3))
                {
                  if (choice >= 0)
                  {
                    if (this.game.gameState.active) {
                      return;
                    }
                    this.game.startLoading();
                    
                    popMenu();
                    
                    int level = LevelTables.levelOrder[choice];
                    this.game.state = 3;
                    this.game.finished = true;
                    this.game.autoPlay = false;
                    this.game.lives = this.game.levelIndex;
                    this.game.levelIndex = level;
                    this.game.tryUnlock(this.game.lives);
                    
                    // The second argument grows with the level number, with a floor at 61 for
                    // level 0.
                    this.game.loadLevel(this.game.levelIndex, 61 + Math.max(this.game.levelIndex - 1, 0), 0, 0);
                    
                    this.game.player.state = -1;
                    // Positions are in 8-bit fixed point. This centres the view on the hero before
                    // the hero is moved down by 50+radius+2 pixels.
                    this.game.cameraPos.x = (((Unit)this.game.player).position.x - ((GameCanvas2.screenWidth >> 1) << 8));
                    this.game.cameraPos.y = (((Unit)this.game.player).position.y - ((GameCanvas2.screenHeight >> 1) << 8));
                    ((Unit)this.game.player).position.y += (50 + ((Unit)this.game.player).radius + 2) << 8;
                    this.game.player.heading = 64;
                    this.game.player.facing = 64;
                    this.game.phase = -1;
                    this.game.hudPos = new Point(0, -this.game.heartSprite.frameW[0]);
                    
                    // Setting timers[3] 3000 ms in the past makes that timer appear already
                    // elapsed.
                    this.game.player.timers[3] = (this.game.gameTime - 3000L);
                    this.game.stopLoading();
                  }
                }
                else if ((!this.game.gameState.finished) && (this.textReveal.finished))
                {
                  handleKey(8);
                  return;
                }
              }
              else
              {
                this.game.phase = -1;
                this.game.hudPos = new Point(0, -this.game.heartSprite.frameW[0]);
                
                popMenu();
                if (!this.currentItem.equals(this.teamMenu))
                {
                  this.game.state = 3;
                  this.game.finished = true;
                  this.game.autoPlay = false;
                  return;
                }
              }
              return;
            }
            if ((menu.equals(this.cameraMenu)) && ((choice == -2) || (choice == -3)))
            {
              this.game.phase = -1;
              this.game.hudPos = new Point(0, -this.game.heartSprite.frameW[0]);
              
              if (this.game.lastScreen == 2)
              {
                ((Unit)this.game.player).position = new Point(GameCanvas2.screenWidth >> 1, 180);
              }
              else
              {
                ((Unit)this.game.player).position = this.cameraStart.copy();
                this.game.player.facing = this.savedScrollY;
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
        int restartIndex = index++;
        int selectIndex = -1024;
        if (menu.equals(this.teamMenu)) {
          selectIndex = index++;
        }
        int levelIndex = -1024;
        if (this.creatureCount > 0) {
          levelIndex = index++;
        }
        int optionsIndex = index++;
        int statsIndex = -1024;
        int cameraIndex = -1024;
        if ((!menu.equals(this.teamSetupMenu)) && (!menu.equals(this.reviewMenu))) {
          statsIndex = index++;
        }
        if (!menu.equals(this.reviewMenu)) {
          cameraIndex = index++;
        }
        int playIndex = index++;
        int infoIndex = index++;
        int pauseIndex = index;
        if ((choice == resumeIndex) || (choice == -2) || (choice == -3))
        {
          if ((menu.equals(this.teamMenu)) || (menu.equals(this.teamSetupMenu)))
          {
            this.game.lastScreen = 1;
            
            this.game.cameraX = 3;
          }
          popMenu();
          
          this.game.state = this.game.cameraX;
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
          
          setFooterText(this.currentItem.options[0]);
          if (!this.game.gameState.finished) {
            // Before the intro, input to the level select is blocked for 200 ms so the confirm
            // press that opened it does not also act on it.
            this.blockUntil = (this.game.gameTime + 200L);
          }
        }
        else if (choice == optionsIndex)
        {
          showMenu(this.languageMenu);
        }
        else if (choice == statsIndex)
        {
          showMenu(this.statsMenu);
        }
        else if (choice == cameraIndex)
        {
          showMenu(this.cameraMenu);
        }
        else if (choice == playIndex)
        {
          showMenu(this.playMenu);
        }
        else if (choice == infoIndex)
        {
          showMenu(this.optionsMenu);
        }
        else if (choice == levelIndex)
        {
          showMenu(this.levelMenu);
        }
        else if (choice == pauseIndex)
        {
          showMenu(this.pauseMenu);
        }
      }
      // A back press leaves the loop to pop the menu, unless the current menu's height is 9.
      if (((choice == -2) || (choice == -3)) && (this.currentItem.height != 9)) {
        break;
      }
      if ((choice == -1) && (this.currentItem.width != 9))
      {
        handleAction(menu, this.selectedIndex);
        return;
      }
      if ((choice != -3) || (this.currentItem.height != 9)) {
        return;
      }
      choice = -1;
    }
    if (this.currentItem.kind == 5)
    {
      // Leaving kind 5 drops the scene reference so it can be collected.
      this.scene = null;
      System.gc();
    }
    popMenu();
  }
  
  /**
   * Rebuilds levelMenu for the creature at index and makes it current. Row 0 is the heading string
   * found+29, where found is the index of the item's code in langCodes (or -1 if none). The
   * remaining rows depend on wapImpl/staticImpl: 290 only when products[index][0] exists, and
   * found+32 in most cases. Example: found 1 without wapImpl gives ids {30, 33}.
   */
  private void buildCreatureMenu(int index)
  {
    int found;
    int j = 0;
    while (true)
    {
      if (j >= Constants.langCodes.length)
      {
        found = -1;
        break;
      }
      // In Italian, an item coded langCodes[3] is matched to the langCodes[2] slot, so both codes
      // share the same heading and row strings.
      if ((this.game.products[index][2].compareTo(Constants.langCodes[j]) == 0) || ((this.game.bundleName.compareTo("it") == 0) && (this.game.products[index][2].compareTo(Constants.langCodes[3]) == 0) && (Constants.langCodes[j].compareTo(Constants.langCodes[2]) == 0)))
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
    // With a single row there is nothing to choose, so the soft key value changes from 3 to 9.
    int softKey = this.menuItems.size() > 1 ? 3 : 9;
    this.levelMenu = new TextEntry(this.game, 17, ids, softKey, 4, 2);
    
    this.currentItem = this.levelMenu;
    // Row 0 is the heading, so the selection starts on the first real row.
    this.selectedIndex = 1;
    for (int m = 0; m < this.levelMenu.options.length; m++)
    {
      char[] wrapped = this.game.textRenderer.wrapText(this.levelMenu.options[m], GameCanvas2.screenWidth - 4);
      
      this.levelMenu.options[m] = new String(wrapped);
    }
  }
  
  /**
   * Returns the percentage of level's five counted stats that the save has reached, capped at 100.
   * Saved counts above the target do not add extra credit. If the targets total zero, the result
   * is 0. Example: targets {4,6,0,0,0} with saved {2,9,0,0,0} gives (2+6)*100/10 = 80.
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
    this.textPos = new Point(GameCanvas2.screenWidth - this.game.bottomBarImage.getWidth(), GameCanvas2.screenHeight - 2);
    
    // The footer text slides from the right edge to fully off-screen on the left over 1000 units.
    this.textPos.slideWithSpeed(-width, GameCanvas2.screenHeight - 2, 1000);
  }
  
  /**
   * Draws options[0] clipped to the visible rows, shifted up by scrollOffset rows and down by
   * pixelOffset. The scroll track and thumb are drawn only when the text is taller than the view.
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
      int offset = th * this.scrollOffset / this.totalRows;
      // The thumb height is proportional to visible rows over total rows, with a minimum of one
      // pixel so it never disappears.
      int barht = Math.max(th * this.visibleRows / this.totalRows, 1);
      
      g.setColor(0);
      g.fillRect(tx, barTop, 2, th);
      g.setColor(16777215);
      g.fillRect(tx, barTop + offset, 2, barht + 1);
      
      g.setColor(16777215);
      g.drawRect(tx, barTop, 2, th);
    }
    g.setClip(2 + this.margin, ty + this.margin + 2, w - (this.margin << 1), this.visibleRows * (this.game.textRenderer.maxWidth + 1));
    
    this.game.textRenderer.drawText(g, this.currentItem.options[0], (GameCanvas2.screenWidth >> 1) - 2 - (this.margin << 1) - 2, ty + this.margin + 2 - (this.game.textRenderer.maxWidth + 1) * this.scrollOffset + this.pixelOffset, 17);
    
    g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
  }
  
  /**
   * Measures options[0] in rows of maxWidth+1 pixels and sets scrollRange to how far the text can
   * scroll. It stays at -1 when the text fits, and paint uses -1 to draw the text centred with no
   * bar. Example: height 100, row 11, text 250 pixels gives visibleRows 9, totalRows 23,
   * scrollRange 14.
   */
  private void computeScroll(TextEntry menu, int height)
  {
    this.scrollRange = -1;
    
    this.visibleRows = (height / (this.game.textRenderer.maxWidth + 1));
    int textHeight = this.game.textRenderer.textWidth(menu.options[0].toCharArray());
    
    this.totalRows = (textHeight / (this.game.textRenderer.maxWidth + 1));
    // Rounds up so a partly filled last row can still be scrolled into view.
    if (textHeight % (this.game.textRenderer.maxWidth + 1) != 0) {
      this.totalRows += 1;
    }
    if (this.totalRows > this.visibleRows) {
      this.scrollRange = (this.totalRows - this.visibleRows);
    }
  }
}
