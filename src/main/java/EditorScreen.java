/*
 * Runs the creature editor: it builds one CharacterParts menu per editing area, keeps the menus
 * already passed through on a stack, lays the visible entries on an arc beside the creature, and
 * turns touch input into the key presses the canvas already handles. onMenuSelect is the hub. It
 * pushes sub-menus, adds, restyles or removes the player's part slots, changes torso or colour
 * variant, and answers whichever message showMessage last opened, using lastEvent to tell them
 * apart. Longer jobs run in steps kept by the counters stepIndex, sequenceStep and loadStep: each
 * is set to 0 to begin, moves on once per call and goes back to -1 when done. Opening a message
 * saves the soft-key commands and sets confirming, and closing it restores them; tutorialStep is
 * -1 when the tutorial is off and otherwise picks messages from 181 on.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class EditorScreen implements Constants {
    /**
     * Owning canvas; the editor steers it by sending synthetic key presses, by setting its
     * soft-key commands and by changing its state value.
     */
    GameCanvas2 canvas;
    /**
     * Creature being edited. Its slots vector holds one AnimationData per placed part, and
     * partMask carries bit 1 << category for a category, which removeCurrentPart clears once the
     * last part of that category is gone.
     */
    PlayerCreature player;
    /**
     * Menu now on screen; pushMenu and popMenu replace it, and onMenuSelect tells the menus apart
     * by comparing it with the named fields through equals.
     */
    CharacterParts currentMenu;
    CharacterParts mainMenu;
    CharacterParts colorMenu;
    CharacterParts torsoMenu;
    private CharacterParts partsMenu;
    CharacterParts legMenu;
    private CharacterParts armMenu;
    CharacterParts eyeMenu;
    private CharacterParts tailMenu;
    CharacterParts shellMenu;
    private CharacterParts spikeMenu;
    private CharacterParts mouthMenu;
    CharacterParts scaleMenu;
    CharacterParts hornMenu;
    private CharacterParts earMenu;
    /**
     * Menus left by pushMenu, most recent on top; popMenu takes its next screen from here, and the
     * marker-clearing loop in onMenuSelect walks it downward.
     */
    Stack menuHistory;
    /**
     * Screen positions of up to four visible entries, built by pushMenu on an arc; handlePointer
     * reads them back with >> 8, the same scale used for the player's position.
     */
    Point[] partPoints;
    /**
     * Top-left of the side panel; slideAttributeBar moves it between sidePanelX and the right
     * screen edge, which is off screen.
     */
    Point sidePoint;
    /**
     * Where the highlighted entry's label is drawn; updateAttributeBar rebuilds it and starts it
     * sliding each time it runs.
     */
    Point nameLabel;
    Point titleOffset;
    /**
     * Category index from 0 to 9; the matching part type is always 1 << selectedCategory, for
     * example 8 gives type 256.
     */
    int selectedCategory;
    /**
     * Style picked in a part menu, which is the menu entry minus one because entry 0 of those
     * menus is the remove entry.
     */
    private int selectedStyle;
    /**
     * Index into player.slots of the part under removal or undo, or -1 once no part of the
     * category is left.
     */
    int selectedPartIndex;
    /**
     * Soft-key commands that were on the canvas when a message opened; they are written back when
     * the message is dismissed.
     */
    private int savedRightCommand;
    private int savedLeftCommand;
    private int textTotalLines;
    private int sidePanelY;
    /**
     * Event id of the last message shown; when that message is confirmed or cancelled,
     * onMenuSelect branches on it (164, 223, 247 or 248).
     */
    private int lastEvent;
    /**
     * Style and eye colour a type-2 part had before placeSelectedPart restyled it; -1 in
     * savedPartStyle means nothing is kept, so undo removes the part instead.
     */
    private int savedPartStyle;
    private int savedPartColor;
    int previewEntry;
    /**
     * Index into the lane list of the player's torso at which the next part is placed;
     * findFreeSlot returns -1 here when no entry is left.
     */
    int candidateIndex;
    /**
     * Tutorial position: -1 when off, otherwise 0 to 5, with message 181 + tutorialStep shown for
     * each step.
     */
    int tutorialStep;
    int textHeight;
    /**
     * Set by showMessage: textScrollStart is the number of lines that fit, textScrollRange how
     * many lines lie past them, and textScrollOffset starts at 0.
     */
    int textScrollStart;
    int textScrollRange;
    int textScrollOffset;
    /**
     * Step counter for autoPlaceParts, from 0 to 11, and -1 while no random build is running.
     */
    int stepIndex;
    /**
     * Step counter for advanceSequence, from 0 to 5, and -1 when idle.
     */
    int sequenceStep;
    /**
     * Step counter for updateSlotImages, from 0 to 6, and -1 when no image reload is pending.
     */
    int loadStep;
    /**
     * Layout kind set by pushMenu: 1 for the main menu, 3 for part menus and 2 for any other. It
     * moves the arrow hit band in handlePointer and picks the tutorial step restored on back.
     */
    int menuType;
    int sidePanelX;
    int sidePanelWidth;
    /**
     * Height of the side panel, twelve pixels more than four rows of the bar layout's first frame.
     */
    int slotSize;
    /**
     * True while a new part sits on the creature waiting to be kept or undone; touch input then
     * goes to the creature and the add/remove button rather than the arc.
     */
    boolean placing;
    /**
     * True while the user steps through existing parts of one category to delete them.
     */
    boolean removing;
    /**
     * True while a message from showMessage is open; confirm and back then answer the message
     * instead of the menu.
     */
    boolean confirming;
    private boolean newPartsMarked;
    boolean blinkOn;
    /**
     * Set while a random build, the reset-and-save sequence or a colour reload is running;
     * updateSlotImages clears it after its last step and autoPlaceParts at step 11.
     */
    boolean busy;
    /**
     * Set when a tutorial message that waits for a confirm is shown; confirming it moves
     * tutorialStep on by one.
     */
    boolean tutorialPending;
    /**
     * Set when back is pressed in a part menu; the menu is not popped by onMenuSelect, which only
     * starts the creature and side panel moving back.
     */
    boolean menuClosing;
    /**
     * gameTime plus 250, recorded whenever new-part markers are raised; set to -1 when a stance
     * conflict is resolved.
     */
    long animEndTime;
    long hintEndTime;
    AnimationData selectedPartEntry;
    SpriteSheet textTopLeft;
    SpriteSheet addRemoveSprite;
    /**
     * Extra margin added on each axis to the add/remove sprite's size when hit-testing a tap on
     * that button.
     */
    int padding;
    Image partFrame;
    Image selectionImage;
    Image platformImage;
    Image lockoutImage;
    Image placedImage;
    Image arrowLeftImage;
    Image partGlowImage;
    Image trayImage;
    Image platformBarImage;
    Image traySelectImage;
    Image attributeBarBImage;
    Image attributeBarCImage;
    Point origin;
    String statusText;
    AnimatedBox titleStyle;
    AnimatedBox hintStyle;
    Animator cloudBackdrop;
    private AnimatedBox selectionStyle;
    BitmapFont smallFont;

    /**
     * Loads the editor's images and menus, places the creature, opens the main menu and restarts
     * the animations of every part group already present. Loading errors in the two try blocks are
     * dropped, so a failed image leaves its field null.
     */
    EditorScreen(GameCanvas2 game) {
        this.padding = 15;
        this.canvas = game;
        this.menuHistory = new Stack();
        this.titleStyle = new AnimatedBox();
        this.hintStyle = new AnimatedBox();

        // animateLoading is called between groups of loads, presumably to keep the loading display
        // moving during the long set-up.
        try {
            game.animateLoading();
            // An empty menu is made first so pushMenu has a non-null current menu to save; that
            // empty menu ends up at the bottom of menuHistory.
            this.currentMenu = new CharacterParts();
            Image.createImage("/editor_remove.png");
            this.buildMenus();
        } catch (Exception e) {
        }

        game.animateLoading();
        this.player = game.player;
        // The creature sits centred horizontally at y 180; pushMenu's arc and sidePanelY are
        // measured from this position.
        this.player.position = new Point(GameCanvas2.screenWidth >> 1, 180);
        this.origin = new Point(0, 0);

        // Column 0 of flags set to 1 for any of the ten categories means something new there, so
        // the new marker is raised and the blink timer started once; the loop stops at the first
        // hit.
        for(int category = 0; category < 10; ++category) {
            if (game.flags[category][0] == 1) {
                this.newPartsMarked = true;
                this.animEndTime = game.gameTime + 250L;
                break;
            }
        }

        try {
            this.canvas.animateLoading();
            this.textTopLeft = new SpriteSheet("editor_text_top_left", 17);
            this.addRemoveSprite = new SpriteSheet("editor_addremove", 125);
            this.attributeBarBImage = Image.createImage("/editor_attribute_bar_b.png");
            this.attributeBarCImage = Image.createImage("/editor_attribute_bar_c.png");
            this.platformImage = GameCanvas2.loadPaletteImage("editor_platform", this.canvas.loadPalette(76));
            this.selectionImage = Image.createImage("/parts_selection.png");
            this.partFrame = Image.createImage("/epic_part_frame.png");
            this.canvas.animateLoading();
            this.lockoutImage = Image.createImage("/parts_lockout.png");
            this.placedImage = Image.createImage("/editor_part_placed.png");
            this.arrowLeftImage = Image.createImage("/editor_arrow_left.png");
            this.partGlowImage = Image.createImage("/editor_part_glow.png");
            this.canvas.animateLoading();
            this.trayImage = Image.createImage("/editor_tray.png");
            this.platformBarImage = GameCanvas2.loadPaletteImage("editor_platform", this.canvas.loadPalette(75));
            this.traySelectImage = Image.createImage("/editor_trayselect.png");
            this.smallFont = new BitmapFont(this.canvas.textRenderer.sprite, "/font_sm.png", "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef", 1, null);
        } catch (Exception e) {
        }

        this.cloudBackdrop = new Animator("randomcloud", 101, 70);
        this.player.facing = 192;
        this.player.heading = 192;
        this.player.bodyHeight = 65;
        // Side panel spans the room right of the platform, five pixels in and twelve narrower. For
        // example, screen width 240 and platform width 120 leave 120, so sidePanelX is 125 and
        // sidePanelWidth 108.
        int platformWidth = this.platformImage.getWidth();
        int remaining = GameCanvas2.screenWidth - platformWidth;
        this.sidePanelX = platformWidth + 5;
        this.sidePanelWidth = remaining - 12;
        // Four rows of the bar layout's first frame height plus twelve; a frame 10 pixels tall
        // gives a slotSize of 52.
        this.slotSize = 12 + (game.barLayout.fullHeight[0] << 2);
        // Centres the panel on the creature's y: with y 180 and slotSize 52 the panel top is 180 -
        // 26 = 154.
        this.sidePanelY = (this.player.position.y >> 8) - (this.slotSize >> 1);
        this.savedPartStyle = -1;
        this.savedPartColor = -1;
        game.animateLoading();
        // The tutorial runs only when hasSavedGame is set and no leg part (mask bit 256) is on the
        // creature; otherwise it starts switched off at -1.
        if (game.hasSavedGame && (this.player.partMask & 256) == 0) {
            this.tutorialStep = 0;
        } else {
            this.tutorialStep = -1;
        }

        // Must come before the tutorial message below, because pushMenu sets the soft-key commands
        // that showMessage then saves for restoring.
        this.pushMenu(this.mainMenu);
        if (this.tutorialStep == 0) {
            this.showEvent(181, 9, 3);
        }

        (this.titleOffset = new Point(0, -this.textTopLeft.fullHeight[0])).startShake(0, -8);
        this.sidePoint = new Point(GameCanvas2.screenWidth, 0);
        this.titleStyle = new AnimatedBox(15, 3830675, 7777984);
        this.hintStyle = new AnimatedBox(30, 3830675, 3830675);
        this.titleStyle.restart();

        // For each of the three limb slots, every animation of both the leg sprites (mask bit 256)
        // and the arm sprites (bit 64) is restarted, but only for groups the creature already has.
        for(int slot = 0; slot < 3; ++slot) {
            if ((this.player.partMask & 256) != 0) {
                for(int frame = this.player.rightLegsAlt[slot].animations.length - 1; frame >= 0; --frame) {
                    this.player.rightLegsAlt[slot].animations[frame].start();
                    this.player.rightLegs[slot].animations[frame].start();
                }
            }

            if ((this.player.partMask & 64) != 0) {
                for(int frame = this.player.rightArmsAlt[slot].animations.length - 1; frame >= 0; --frame) {
                    this.player.rightArmsAlt[slot].animations[frame].start();
                    this.player.rightArms[slot].animations[frame].start();
                }
            }
        }

        // Same restart for the tail sprite when bit 512 is set, for the canvas altSprite when bit
        // 8 is set and for cursorView when bit 2 is set.
        if ((this.player.partMask & 512) != 0) {
            for(int frame = this.player.tailSprite.animations.length - 1; frame >= 0; --frame) {
                this.player.tailSprite.animations[frame].start();
            }
        }

        if ((this.player.partMask & 8) != 0) {
            for(int frame = game.altSprite.animations.length - 1; frame >= 0; --frame) {
                game.altSprite.animations[frame].start();
            }
        }

        if ((this.player.partMask & 2) != 0) {
            for(int frame = game.cursorView.animations.length - 1; frame >= 0; --frame) {
                game.cursorView.animations[frame].start();
            }
        }

        // All three step counters start idle; onMenuSelect and the colour menu set them to 0 to
        // start a job.
        this.stepIndex = -1;
        this.sequenceStep = -1;
        this.loadStep = -1;
        this.selectionStyle = new AnimatedBox(15, 3830675, 7777984);
    }

    /**
     * Builds every menu once. Each part menu has three sheets (remove icon, style icons, up icon),
     * a key row from makeKeyRow in which locked styles show key 251, and a label row from
     * makeLockedKeyRow in which they show 252.
     */
    final void buildMenus() {
        this.canvas.animateLoading();
        // Each menu takes a sheet list, a title string id, a row of string keys and an id that
        // tutorial code tests against rightCommand; 177 in the last key slot is the "up"/back
        // entry.
        this.mainMenu = new CharacterParts(this.canvas, 1, new String[]{"parts_icons_categories"}, 42, new int[]{40, 41, 42, 43, 177}, 39, 0, 0);
        this.mainMenu.rightCommand = 1;
        // The parts menu lists the torso entry first and then the ten categories; onMenuSelect
        // maps entry n to category n - 1 in the order the categories are numbered, not the order
        // shown.
        this.partsMenu = new CharacterParts(this.canvas, 2, new String[]{"parts_icons_parts", "editor_up_game"}, 48, new int[]{50, 59, 53, 60, 57, 56, 58, 52, 55, 51, 54, 177}, 41, 0, 0);
        // makeKeyRow(61, 8) gives the three leg styles keys 61 to 63 when unlocked, read from
        // levelProgress row 8, the leg category.
        this.legMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_legs", "editor_up_game"}, 46, this.makeKeyRow(61, 8), 51, 1, 1);
        this.legMenu.labelKeys = this.makeLockedKeyRow(94, 8);
        this.canvas.animateLoading();
        this.armMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_arms", "editor_up_game"}, 41, this.makeKeyRow(64, 6), 52, 1, 1);
        this.armMenu.labelKeys = this.makeLockedKeyRow(97, 6);
        this.eyeMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_eyes", "editor_up_game"}, 44, this.makeKeyRow(76, 1), 53, 1, 1);
        this.eyeMenu.labelKeys = this.makeLockedKeyRow(109, 1);
        this.tailMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_tails", "editor_up_game"}, 52, this.makeKeyRow(70, 9), 54, 1, 1);
        this.tailMenu.labelKeys = this.makeLockedKeyRow(103, 9);
        this.canvas.animateLoading();
        this.shellMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_shells", "editor_up_game"}, 51, this.makeKeyRow(79, 7), 55, 1, 1);
        this.shellMenu.labelKeys = this.makeLockedKeyRow(112, 7);
        this.spikeMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_pointy", "editor_up_game"}, 49, this.makeKeyRow(73, 4), 56, 1, 1);
        this.spikeMenu.labelKeys = this.makeLockedKeyRow(106, 4);
        this.mouthMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_mouths", "editor_up_game"}, 47, this.makeKeyRow(67, 3), 57, 1, 1);
        this.mouthMenu.labelKeys = this.makeLockedKeyRow(100, 3);
        this.scaleMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_scales", "editor_up_game"}, 50, this.makeKeyRow(85, 5), 58, 1, 1);
        this.scaleMenu.labelKeys = this.makeLockedKeyRow(118, 5);
        this.canvas.animateLoading();
        this.hornMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_horns", "editor_up_game"}, 45, this.makeKeyRow(88, 0), 59, 1, 1);
        this.hornMenu.labelKeys = this.makeLockedKeyRow(121, 0);
        this.earMenu = new CharacterParts(this.canvas, 3, new String[]{"editor_remove", "parts_icons_ears", "editor_up_game"}, 43, this.makeKeyRow(82, 2), 60, 1, 1);
        this.earMenu.labelKeys = this.makeLockedKeyRow(115, 2);
        this.canvas.animateLoading();
        // The torso menu has nine entries keyed 0 plus the back entry, so choices 0 to 8 map to
        // torso index firstPart + highlightIndex.
        this.torsoMenu = new CharacterParts(this.canvas, 2, new String[]{"parts_icons_torsos", "editor_up_game"}, 53, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 177}, 50, 0, 0);
        // The colour menu shows five entries off the same sheet plus back; -1 as the sheet record
        // and as sheetIndex sets it apart from the other menus.
        this.colorMenu = new CharacterParts(this.canvas, 6, new String[]{"parts_icons_colors", "parts_icons_colors", "parts_icons_colors", "parts_icons_colors", "parts_icons_colors", "editor_up_game"}, -1, new int[]{0, 0, 0, 0, 0, 177}, 44, -1, 0);
    }

    /**
     * Hit-tests a touch and replays it as key presses, so the normal key handling does the actual
     * work. action 2 is the only value that fires a selection, button or arrow; the other actions
     * only move the highlight.
     */
    final void handlePointer(int x, int y, int action) {
        int width;
        int height;
        // Entries between startIndex and endIndex take the size of the sheet's first frame; other
        // entries use the size of their own part image.
        if (this.currentMenu.highlightIndex >= this.currentMenu.startIndex && this.currentMenu.highlightIndex <= this.currentMenu.endIndex) {
            width = this.currentMenu.sheet.fullWidth[0];
            height = this.currentMenu.sheet.fullHeight[0];
        } else {
            width = this.currentMenu.partImages[this.currentMenu.highlightIndex].getWidth();
            height = this.currentMenu.partImages[this.currentMenu.highlightIndex].getHeight();
        }

        // Each arc point counts as hit inside its entry's box widened by 10 pixels on every side.
        if (!this.placing && !this.removing) {
            for(int point = 0; point < this.partPoints.length; ++point) {
                int left = (this.partPoints[point].x >> 8) - (width >> 1);
                int right = (this.partPoints[point].x >> 8) + (width >> 1);
                int top = (this.partPoints[point].y >> 8) - (height >> 1);
                int bottom = (this.partPoints[point].y >> 8) + (height >> 1);
                if (x > left - 10 && x < right + 10 && y > top - 10 && y < bottom + 10) {
                    // The highlight is set one place past the touched entry and a LEFT or RIGHT
                    // press is sent, so a single step of the normal key path lands on the touched
                    // entry; touching the highlighted entry sends no move.
                    if (this.currentMenu.highlightIndex > point) {
                        this.currentMenu.highlightIndex = point + 1;
                        this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.LEFT));
                        this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.LEFT));
                    } else if (this.currentMenu.highlightIndex < point) {
                        this.currentMenu.highlightIndex = point - 1;
                        this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.RIGHT));
                        this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.RIGHT));
                    }

                    if (action == 2) {
                        this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.FIRE));
                        this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.FIRE));
                    }
                }
            }

            // Only menus with more than four entries scroll. The left and right arrow bands sit at
            // screen edges at y = 100 + 6 * (menuType - 1), so menuType 3 puts the band at 112,
            // two pixels taller than an entry.
            if (this.currentMenu.partImages.length > 4 && action == 2) {
                if (x > 0 && x < width + 4 && y > 100 + 6 * (this.menuType - 1) - 2 && y < 100 + 6 * (this.menuType - 1) + height + 2) {
                    this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.LEFT));
                    this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.LEFT));
                }

                if (x > GameCanvas2.screenWidth - width - 4 && x < GameCanvas2.screenWidth && y > 100 + 6 * (this.menuType - 1) - 2 && y < 100 + 6 * (this.menuType - 1) + height + 2) {
                    this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.RIGHT));
                    this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.RIGHT));
                }
            }
        } else if (action == 2) {
            // While placing or removing, a tap inside the square of half-width radius around the
            // creature steps to the next candidate: DOWN for categories 6 and 8, RIGHT for the
            // rest.
            if (x > (this.player.position.x >> 8) - this.player.radius && x < (this.player.position.x >> 8) + this.player.radius && y > (this.player.position.y >> 8) - this.player.radius && y < (this.player.position.y >> 8) + this.player.radius) {
                if (this.selectedCategory != 6 && this.selectedCategory != 8) {
                    this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.RIGHT));
                    this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.RIGHT));
                } else {
                    this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.DOWN));
                    this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.DOWN));
                }
            } else if (this.placing || this.removing) {
                int buttonWidth = this.addRemoveSprite.fullWidth[0] + this.padding;
                int buttonHeight = this.addRemoveSprite.fullHeight[0] + this.padding;
                int centerX = GameCanvas2.screenWidth >> 1;
                // The add/remove button is centred horizontally, just above the bottom bar, and
                // shifted down by padding; a tap in its padded box sends FIRE.
                int centerY = GameCanvas2.screenHeight - this.canvas.bottomBarImage.getHeight() - (buttonHeight >> 1) + this.padding;
                if (x > centerX - (buttonWidth >> 1) && x < centerX + (buttonWidth >> 1) && y > centerY - (buttonHeight >> 1) && y < centerY + (buttonHeight >> 1)) {
                    this.canvas.keyPressed(this.canvas.getKeyCode(Canvas.FIRE));
                    this.canvas.keyReleased(this.canvas.getKeyCode(Canvas.FIRE));
                }
            }
        }

    }

    /**
     * Reset-and-save job started by confirming message 247. Each call does one step and advances
     * the counter: show loading, reset the creature, save progress, rebuild its sprites, start the
     * image reload, then hide loading and return to -1.
     */
    final void advanceSequence() {
        switch(this.sequenceStep) {
            case 0:
                this.canvas.startLoading();
                this.canvas.loading = true;
                this.busy = true;
                ++this.sequenceStep;
                break;
            case 1:
                this.player.resetState(true);
                ++this.sequenceStep;
                break;
            case 2:
                // Progress is saved after resetState and before initSprites, so the saved data
                // reflects the reset creature.
                this.canvas.gameState.saveProgress(this.player);
                ++this.sequenceStep;
                break;
            case 3:
                this.player.initSprites();
                this.player.position = new Point(GameCanvas2.screenWidth >> 1, 180);
                ++this.sequenceStep;
                break;
            case 4:
                // Only the first image step runs here; the remaining reload steps of
                // updateSlotImages need further calls, and it clears busy after its last step.
                this.loadStep = 0;
                this.updateSlotImages();
                ++this.sequenceStep;
                break;
            case 5:
                this.canvas.stopLoading();
                this.canvas.loading = false;
                this.sequenceStep = -1;
        }

    }

    /**
     * Builds a random creature, one step per call: step 0 resets it and picks variant and torso,
     * steps 1 to 10 may add parts of category step - 1, and step 11 sorts the slots and starts the
     * image reload.
     */
    final void autoPlaceParts() {
        switch(this.stepIndex) {
            case 0:
                this.busy = true;
                this.player.resetState(true);
                this.player.variant = this.canvas.randomInt(5);
                this.player.torsoIndex = this.canvas.randomInt(9);
                // Collision radius is half the larger side of the torso sheet's first frame, for
                // example 40 for a 60 by 80 frame.
                this.player.radius = Math.max(this.canvas.playerAnimation.sheet.fullWidth[0] >> 1, this.canvas.playerAnimation.sheet.fullHeight[0] >> 1);
                this.player.setPlayerSprite(-1, this.player.torsoIndex);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                this.selectedCategory = this.stepIndex - 1;
                // A category is used only when unlocked (levelProgress column 0 above 0);
                // categories 1 and 8 are always filled, the others when randomInt(100) gives more
                // than 45.
                if (this.canvas.gameState.levelProgress[this.selectedCategory][0] > 0 && (this.canvas.randomInt(100) > 45 || this.selectedCategory == 8 || this.selectedCategory == 1)) {
                    int excludedStyle = -1;
                    // partStance >= 0 means a stance is in force; for some steps one style is then
                    // left out of the draw.
                    if (this.player.partStance >= 0) {
                        switch(this.stepIndex) {
                            case 2:
                                excludedStyle = 2;
                                break;
                            case 6:
                                excludedStyle = 0;
                                break;
                            case 8:
                                excludedStyle = 1;
                                break;
                            case 9:
                                excludedStyle = 2;
                                break;
                            default:
                                break;
                        }

                        // the excluded style is the only one available, so skip this category
                        if (excludedStyle >= 0 && this.canvas.gameState.levelProgress[this.selectedCategory][0] == 1 && this.canvas.gameState.levelProgress[this.selectedCategory][excludedStyle + 1] == 1) {
                            // This break leaves the switch, not the method, so the step counter
                            // below still advances and the category is left empty.
                            break;
                        }
                    }

                    int style;
                    // Redraws until the style is unlocked in levelProgress (column style + 1) and
                    // is not the excluded one, so at least one such style must exist or the loop
                    // does not end.
                    do {
                        style = this.canvas.randomInt(3);
                    } while(this.canvas.gameState.levelProgress[this.selectedCategory][style + 1] == 0 || style == excludedStyle);

                    // Parts come from the lane list of the current torso; categories 8, 6, 0, 2
                    // and 4 draw from the first half only, the second half holding the mirrored
                    // partners used below for category 4.
                    int lane = PlayerCreature.typeToLane(1 << this.selectedCategory);
                    Vector parts;
                    int count = (parts = this.canvas.laneQueues[this.player.torsoIndex][lane]).size();
                    if (this.selectedCategory == 8 || this.selectedCategory == 6 || this.selectedCategory == 0 || this.selectedCategory == 2 || this.selectedCategory == 4) {
                        count /= 2;
                    }

                    int pieces;
                    do {
                        // Types 128, 2 and 32 (categories 7, 1 and 5) always get exactly one
                        // piece; the others get 1 + randomInt(count) pieces.
                        if (1 << this.selectedCategory != 128 && 1 << this.selectedCategory != 2 && 1 << this.selectedCategory != 32) {
                            pieces = 1 + this.canvas.randomInt(count);
                        } else {
                            pieces = 1;
                        }
                    } while(pieces == -1);

                    int index = 0;

                    for(int piece = 0; piece < pieces; ++piece) {
                        // Categories 1, 7 and 5, and any list of one entry, always use index 0.
                        // Categories 3 and 9 use fixed indices: one piece uses 0, two pieces use 1
                        // and 2, more pieces use 0, 1, 2 and so on.
                        if (this.selectedCategory != 1 && this.selectedCategory != 7 && this.selectedCategory != 5 && count != 1) {
                            if (this.selectedCategory != 3 && this.selectedCategory != 9) {
                                int pick;
                                byte[] data;
                                // Other categories draw at random until the entry differs from the
                                // previous pick and its byte 1 is nonzero, so every list needs at
                                // least two usable entries when more than one piece is drawn.
                                do {
                                    pick = this.canvas.randomInt(count);
                                    data = (byte[])parts.elementAt(pick);
                                } while(pick == index || data[1] == 0);

                                index = pick;
                            } else if (pieces == 1) {
                                index = 0;
                            } else if (pieces == 2) {
                                index = piece + 1;
                            } else {
                                index = piece;
                            }
                        } else {
                            index = 0;
                        }

                        int color = -1;
                        if (this.selectedCategory == 1) {
                            color = this.canvas.randomInt(7);
                            this.player.eyeColor = color;
                        }

                        // The sprite for the category is set once, on the first piece, since every
                        // piece shares the same style.
                        if (piece == 0) {
                            this.player.setPlayerSprite(1 << this.selectedCategory, style);
                        }

                        this.player.addSlotAt(1 << this.selectedCategory, style, index, color);
                        // Category 4 also adds the mirrored partner from the second half: with
                        // count 6, index 0 pairs with 6 and index 2 with 12 - 2 = 10.
                        if (this.selectedCategory == 4) {
                            int mirrored;
                            if (index == 0) {
                                mirrored = count;
                            } else {
                                mirrored = (count << 1) - index;
                            }

                            this.player.addSlotAt(1 << this.selectedCategory, style, mirrored, color);
                        }
                    }
                }
                break;
            }
            case 11:
                this.player.sortSlots();
                this.loadStep = 0;
                this.updateSlotImages();
                this.busy = false;
        }

        // After step 11 the counter passes 11 and is set to -1, which ends the build.
        ++this.stepIndex;
        if (this.stepIndex > 11) {
            this.stepIndex = -1;
        }

    }

    /**
     * Rebuilds the label of the highlighted entry so it slides in from the right edge of the
     * bottom bar until its right end meets the bar's right side. A label key of 0, as
     * makeLockedKeyRow gives the remove and back entries, shows no label.
     */
    final void updateAttributeBar() {
        if (this.currentMenu.labelKeys[this.currentMenu.highlightIndex + this.currentMenu.firstPart] != 0) {
            int textWidth = this.canvas.textRenderer.stringWidth(this.canvas.strings[this.currentMenu.labelKeys[this.currentMenu.highlightIndex + this.currentMenu.firstPart]]);
            if (this.currentMenu.menuKind == 0 || this.currentMenu.menuKind == 1) {
                textWidth = this.canvas.textRenderer.stringWidth(this.canvas.strings[this.currentMenu.labelKeys[this.currentMenu.highlightIndex + this.currentMenu.firstPart]]);
            }

            this.nameLabel = new Point(GameCanvas2.screenWidth - this.canvas.bottomBarImage.getWidth(), GameCanvas2.screenHeight - this.canvas.textRenderer.glyphHeight - 4);
            this.nameLabel.slideWithSpeed(this.canvas.bottomBarImage.getWidth() - textWidth, GameCanvas2.screenHeight - this.canvas.textRenderer.glyphHeight - 4, 1000);
        }

    }

    /**
     * Saves the outgoing menu's highlight and scroll onto itself and pushes it onto menuHistory,
     * then opens the new menu at its first entry. It also sets the soft keys, the arc layout and
     * the new and locked markers for that menu.
     */
    final void pushMenu(CharacterParts menu) {
        this.currentMenu.equals(this.partsMenu);
        if (this.currentMenu != null) {
            this.currentMenu.savedHighlightIndex = this.currentMenu.highlightIndex;
            this.currentMenu.savedFirstPart = this.currentMenu.firstPart;
            this.menuHistory.push(this.currentMenu);
        }

        this.currentMenu = menu;
        this.currentMenu.highlightIndex = 0;
        this.currentMenu.firstPart = 0;
        this.canvas.leftSoftKey = this.currentMenu.leftCommand;
        this.canvas.rightSoftKey = this.currentMenu.rightCommand;
        // Part menus (menuKind 1) start on entry 1 because entry 0 is "remove".
        if (this.currentMenu.menuKind == 1) {
            this.menuType = 3;
            this.currentMenu.highlightIndex = 1;
            this.currentMenu.firstPart = 0;
        } else if (this.currentMenu.equals(this.mainMenu)) {
            this.menuType = 1;
        } else {
            this.menuType = 2;
        }

        int partCount = this.currentMenu.partCount;
        // At most four entries are on the arc; with more, the menu scrolls through firstPart.
        int visible = Math.min(partCount, 4);
        this.partPoints = new Point[visible];
        int centerX = GameCanvas2.screenWidth >> 1;
        int centerY = this.player.position.y >> 8;
        // Each entry gets its own band of 2 * step, starting at 165 plus half a band, both in 8.8
        // fixed point. With four entries, step is 1728 and the integer lookup indexes are 171,
        // 185, 198 and 212, each at radius 135 around the creature.
        int step = (27 << 8) / visible;
        // lay out the visible items along an arc around the creature
        int angle = (165 << 8) + step;

        for(int point = 0; point < visible; ++point) {
            this.partPoints[point] = new Point(centerX + (135 * GameCanvas2.cosLookup(angle >> 8) >> 8), centerY + (135 * GameCanvas2.sinLookup(angle >> 8) >> 8));
            angle += step << 1;
        }

        if (this.currentMenu.equals(this.mainMenu)) {
            // Under the tutorial condition the main menu marks entry 1 as new, locks entry 2 and
            // opens on entry 1; the last entry is left as it was.
            if (this.canvas.hasSavedGame && (this.player.partMask & 256) == 0) {
                for(int item = 0; item < this.currentMenu.partLocked.length - 1; ++item) {
                    if (item == 1 && (this.player.partMask & 256) == 0) {
                        this.currentMenu.partMarkedNew[item] = true;
                    } else if (item == 2) {
                        this.currentMenu.partLocked[item] = true;
                    }
                }

                this.newPartsMarked = true;
                this.animEndTime = this.canvas.gameTime + 250L;
                this.currentMenu.highlightIndex = 1;
            } else if (this.newPartsMarked) {
                this.currentMenu.partMarkedNew[1] = true;
            }
        } else if (this.currentMenu.equals(this.partsMenu)) {
            this.previewEntry = 1;

            // Parts-menu entries 1 to 10 follow categories 0 to 9: flags column 0 marks them new
            // and levelProgress column 0 unlocks them. Entry 0, the torso, stays locked while
            // hasSavedGame is set.
            for(int item = 0; item < 11; ++item) {
                if (item > 0 && this.canvas.flags[item - 1][0] == 1) {
                    this.currentMenu.partMarkedNew[this.currentMenu.startIndex + item] = true;
                }

                if (item != 0 && this.canvas.gameState.levelProgress[item - 1][0] != 0) {
                    this.currentMenu.partLocked[this.currentMenu.startIndex + item] = false;
                } else {
                    this.currentMenu.partLocked[this.currentMenu.startIndex + item] = true;
                }

                // Runs on each pass of the loop but sets the same values each time: entry 2 locked
                // and the view opened at firstPart 6 with highlight 3.
                if (this.canvas.hasSavedGame) {
                    this.currentMenu.partLocked[2] = true;
                    this.currentMenu.highlightIndex = 3;
                    this.currentMenu.firstPart = 6;
                }

                if (!this.canvas.hasSavedGame) {
                    this.currentMenu.partLocked[0] = false;
                }
            }
        } else if (this.currentMenu.menuKind == 1) {
            // For a part menu, style entry i maps to unlock column i + 1 of the selected category,
            // and the menu's placed marker is then set from the creature's current part.
            for(int item = 0; item < this.currentMenu.sheet.frameTotal; ++item) {
                if (this.canvas.flags[this.selectedCategory][item + 1] == 1) {
                    this.currentMenu.partMarkedNew[this.currentMenu.startIndex + item] = true;
                }

                if (this.canvas.gameState.levelProgress[this.selectedCategory][item + 1] == 0) {
                    this.currentMenu.partLocked[this.currentMenu.startIndex + item] = true;
                } else {
                    this.currentMenu.partLocked[this.currentMenu.startIndex + item] = false;
                }
            }

            this.updateSelectionIndex();
        }

        this.updateAttributeBar();
    }

    /**
     * Handles a choice in a menu: a non-negative entry index, or one of the negative commands -1
     * and -4, which act as confirm, or -2 and -3, which act as cancel. The final part deals with
     * the back entry (partCount - 1) and with answers to an open message.
     */
    final void onMenuSelect(CharacterParts menu, int choice) {
        if (menu.equals(this.mainMenu)) {
            // With a saved game, main-menu entry 2 (random build) does nothing.
            if (!this.canvas.hasSavedGame || choice != 2) {
                if (choice == 0) {
                    this.pushMenu(this.colorMenu);
                } else if (choice == 1) {
                    this.pushMenu(this.partsMenu);
                    if (this.tutorialStep >= 0) {
                        this.showEvent(181 + this.tutorialStep, 9, 3);
                    }
                } else if (choice == 2) {
                    // Runs step 0 at once; later steps of the random build need further calls with
                    // stepIndex at or above 0.
                    this.stepIndex = 0;
                    this.autoPlaceParts();
                } else if (choice == 3) {
                    // Message 247 asks before the reset-and-save sequence; confirming it reaches
                    // the lastEvent 247 branch below, which starts advanceSequence.
                    this.showEvent(247, 0, 3);
                } else if (choice == 4) {
                    // Entry 4 is turned into the -1 command so the leave handling further down
                    // runs: it shows message 173 if no leg is placed, otherwise 164, whose confirm
                    // saves and sets canvas state 3.
                    choice = -1;
                }
            } else {
                return;
            }
        } else if (menu.equals(this.torsoMenu) && choice >= 0 && choice < this.torsoMenu.partCount - 1) {
            int torso = this.currentMenu.firstPart + this.currentMenu.highlightIndex;
            // Parts are copied out before resetState clears the creature, then put back one by one
            // against the new torso's part lists.
            Vector saved = new Vector();
            int previousTorso = this.player.torsoIndex;
            this.player.torsoIndex = torso;

            for(int slot = 0; slot < this.player.slots.size(); ++slot) {
                saved.addElement(this.player.slots.elementAt(slot));
            }

            this.player.resetState(true);

            // re-add the saved parts, remapping part indices onto the new torso's lists
            for(int slot = 0; slot < saved.size(); ++slot) {
                AnimationData part = (AnimationData)saved.elementAt(slot);
                if (part.partType == 256 || part.partType == 64 || part.partType == 16) {
                    int lane = PlayerCreature.typeToLane(part.partType);
                    Vector newParts = this.canvas.laneQueues[torso][lane];
                    // Type-16 lists are split into halves, and an index keeps its place relative
                    // to the half's start, middle or end. For example, going from a 12-entry list
                    // to an 8-entry one, 6 maps to 4, 9 to 6, 11 to 7, 5 to 3 and 1 stays 1.
                    if (part.partType == 16) {
                        Vector oldParts = this.canvas.laneQueues[previousTorso][lane];
                        int half = oldParts.size() / 2;
                        if (part.partIndex == half) {
                            part.partIndex = newParts.size() / 2;
                        } else if (part.partIndex > half) {
                            if (part.partIndex == half + half / 2) {
                                int newHalf = newParts.size() / 2;
                                part.partIndex = newHalf + newHalf / 2;
                            } else if (part.partIndex > half + half / 2) {
                                part.partIndex = newParts.size() - 1 - (oldParts.size() - 1 - part.partIndex);
                            } else {
                                part.partIndex = newParts.size() / 2 + (part.partIndex - half);
                            }
                        } else if (part.partIndex == half / 2) {
                            part.partIndex = newParts.size() / 2 / 2;
                        } else if (part.partIndex > half / 2) {
                            part.partIndex = newParts.size() / 2 - 1 - (oldParts.size() / 2 - 1 - part.partIndex);
                        }

                        byte[] data = (byte[])newParts.elementAt(part.partIndex);
                        // A part whose remapped entry has byte 1 equal to 0 is dropped instead of
                        // being re-added.
                        if (data[1] == 0) {
                            continue;
                        }
                    }

                    // An arm or leg index in the second half of the new list is dropped when that
                    // type was already added again, and otherwise moved to index 0.
                    if ((part.partType == 64 || part.partType == 256) && part.partIndex >= newParts.size() / 2) {
                        if ((this.player.partMask & part.partType) != 0) {
                            continue;
                        }

                        part.partIndex = 0;
                    }
                }

                this.player.addSlotAt(part.partType, part.partStyle, part.partIndex, part.partColor);
            }

            // The torso sprite and radius are refreshed after all parts are back, so radius
            // follows the new torso's sheet.
            this.player.setPlayerSprite(-1, this.player.torsoIndex);
            this.player.radius = Math.max(this.canvas.playerAnimation.sheet.fullWidth[0] >> 1, this.canvas.playerAnimation.sheet.fullHeight[0] >> 1);
        } else if (menu.equals(this.colorMenu)) {
            // Any colour entry except back sets the variant and starts the seven-step image
            // reload, with busy set until its last step.
            if (choice >= 0 && choice < this.colorMenu.partCount - 1) {
                this.player.variant = choice;
                this.loadStep = 0;
                this.updateSlotImages();
                this.busy = true;
            }
        } else if (menu.equals(this.partsMenu)) {
            // Entry n of the parts menu is category n - 1; a locked category (levelProgress column
            // 0 equal to 0) ignores the choice.
            this.selectedCategory = choice - 1;
            if (choice > 0 && choice <= 10 && this.canvas.gameState.levelProgress[this.selectedCategory][0] == 0) {
                return;
            }

            if (choice == 0) {
                // Torso (entry 0) and eyes (entry 2) open only while hasSavedGame is false.
                if (!this.canvas.hasSavedGame) {
                    this.pushMenu(this.torsoMenu);
                }
            } else if (choice == 9) {
                this.pushMenu(this.legMenu);
                if (this.tutorialStep >= 0) {
                    this.showEvent(181 + this.tutorialStep, 9, 3);
                }
            } else if (choice == 7) {
                this.pushMenu(this.armMenu);
            } else if (choice == 2) {
                if (!this.canvas.hasSavedGame) {
                    this.pushMenu(this.eyeMenu);
                }
            } else if (choice == 10) {
                this.pushMenu(this.tailMenu);
            } else if (choice == 8) {
                this.pushMenu(this.shellMenu);
            } else if (choice == 5) {
                this.pushMenu(this.spikeMenu);
            } else if (choice == 4) {
                this.pushMenu(this.mouthMenu);
            } else if (choice == 6) {
                this.pushMenu(this.scaleMenu);
            } else if (choice == 1) {
                this.pushMenu(this.hornMenu);
            } else if (choice == 3) {
                this.pushMenu(this.earMenu);
            }

            // Outside the tutorial, opening a category slides the side panel in when the
            // highlighted entry is unlocked, and slides it out when the first style (entry 1) is
            // locked.
            if (choice > 0 && choice <= 10 && this.tutorialStep == -1) {
                if (!this.currentMenu.partLocked[this.currentMenu.highlightIndex]) {
                    this.slideAttributeBar(true);
                }

                if (this.currentMenu.partLocked[1]) {
                    this.sidePoint.startTimedMove(GameCanvas2.screenWidth, this.sidePoint.y >> 8, 250L, this.canvas.gameTime);
                }

                return;
            }

            // If removing is still active, a confirm deletes the current part and a cancel just
            // ends removal; both end the call here.
            if (this.removing) {
                if (choice != -1 && choice != -4) {
                    if (choice == -2 || choice == -3) {
                        this.removing = false;
                        this.player.highlightUntil = -1L;
                        return;
                    }
                } else {
                    this.removeCurrentPart();
                    this.removing = false;
                    this.player.highlightUntil = -1L;
                    return;
                }
            }
        }

        if (menu.menuKind == 1) {
            // Entry 0 of a part menu starts removal at the first part of the category and
            // highlights it; nothing happens with no parts at all or none of this category.
            if (choice == 0) {
                if (this.player.slots.size() == 0) {
                    return;
                }

                this.selectedPartIndex = this.player.indexOfSlotType(1 << this.selectedCategory);
                if (this.selectedPartIndex >= 0) {
                    this.removing = true;
                    this.player.highlightUntil = this.canvas.gameTime + 250L;
                    this.player.selectedIndex = this.selectedPartIndex;
                    this.selectedPartEntry = (AnimationData)this.player.slots.elementAt(this.selectedPartIndex);
                    this.selectionStyle.restart();
                }
            } else {
                // Menu entry n uses unlock column n, which is style n-1; selectedStyle keeps the
                // style.
                if (choice >= 0 && choice < this.currentMenu.partCount - 1 && this.canvas.gameState.levelProgress[this.selectedCategory][choice] != 0) {
                    this.selectedStyle = choice - 1;
                    // While placing, a new style choice is ignored until the current part is kept
                    // or undone.
                    if (!this.placing) {
                        this.currentMenu.partMarkedNew[this.currentMenu.highlightIndex + this.currentMenu.firstPart] = false;
                        this.canvas.flags[this.selectedCategory][choice] = 0;
                        CharacterParts previous = this.currentMenu;

                        // clear the "new" markers up the menu chain while no other marker is left
                        for(int level = 0; level < this.menuHistory.size() - 1; ++level) {
                            if (previous.partMarkedNew != null) {
                                boolean flagged = false;

                                for(int item = 0; item < previous.partMarkedNew.length; ++item) {
                                    if (previous.partMarkedNew[item]) {
                                        flagged = true;
                                        break;
                                    }
                                }

                                if (flagged) {
                                    break;
                                }

                                previous = (CharacterParts)this.menuHistory.elementAt(this.menuHistory.size() - 1 - level);
                                if (previous.partMarkedNew != null) {
                                    this.canvas.flags[this.selectedCategory][0] = 0;
                                    previous.partMarkedNew[previous.highlightIndex + previous.firstPart] = false;
                                }
                            }
                        }

                        this.newPartsMarked = false;
                        // Four styles carry a stance: category 8 style 2 is stance 2, category 5
                        // style 0 is stance 0, category 1 style 2 is stance 3, and category 7
                        // style 1 is stance 1. Picking one while another stance is in force opens
                        // message 248 naming the current stance.
                        if (this.player.partStance >= 0 && (this.selectedCategory == 8 && this.selectedStyle == 2 && this.player.partStance != 2 || this.selectedCategory == 5 && this.selectedStyle == 0 && this.player.partStance != 0 || this.selectedCategory == 1 && this.selectedStyle == 2 && this.player.partStance != 3 || this.selectedCategory == 7 && this.selectedStyle == 1 && this.player.partStance != 1)) {
                            GameCanvas2 game = this.canvas;
                            String stanceName;
                            switch(game.player.partStance) {
                                case 0:
                                    stanceName = game.strings[85] + " " + game.strings[58];
                                    break;
                                case 1:
                                    stanceName = game.strings[80] + " " + game.strings[55];
                                    break;
                                case 2:
                                    stanceName = game.strings[63] + " " + game.strings[51];
                                    break;
                                case 3:
                                    stanceName = game.strings[78] + " " + game.strings[53];
                                    break;
                                default:
                                    stanceName = game.strings[259];
                            }

                            this.lastEvent = 248;
                            this.showMessage(GameCanvas2.formatString(this.canvas.strings[248], stanceName), 0, 3);
                            return;
                        }

                        this.placeSelectedPart();
                        return;
                    }

                    return;
                }

                // A confirm while removing deletes the part and moves to the next of its type;
                // removal ends when none is left or on any other command.
                if (this.removing) {
                    if (choice == -4) {
                        this.removeCurrentPart();
                        if (this.selectedPartIndex >= 0) {
                            this.player.highlightUntil = this.canvas.gameTime + 250L;
                            this.player.selectedIndex = this.selectedPartIndex;
                            this.selectedPartEntry = (AnimationData)this.player.slots.elementAt(this.selectedPartIndex);
                            return;
                        }

                        this.removing = false;
                        this.player.highlightUntil = -1L;
                        return;
                    }

                    this.removing = false;
                    this.player.highlightUntil = -1L;
                    if (choice == -2 || choice == -3) {
                        return;
                    }
                }
            }

            // Negative commands while placing, unless this is a confirm of an open tutorial
            // message that waits for confirming.
            if (this.placing && choice < 0) {
                if (choice != -4 && choice != -1 || !this.tutorialPending || !this.confirming) {
                    // A confirm keeps the placed part: it plays animations 2 and 3 on that part's
                    // sprites at candidateIndex and then, except for category 5, places another
                    // copy at the next free entry found by findFreeSlot.
                    if (choice == -4 && !this.confirming) {
                        PlayerCreature creature = this.player;
                        int category = this.selectedCategory;
                        int slot = this.candidateIndex;
                        if (1 << category == 512) {
                            creature.tailSprite.animations[2].start();
                            creature.tailSprite.animations[3].start();
                        } else if (1 << category == 8) {
                            creature.world.altSprite.animations[2].start();
                            creature.world.altSprite.animations[3].start();
                        } else if (1 << category == 256) {
                            creature.rightLegsAlt[slot].currentAnimation = creature.rightLegsAlt[slot].animations[2];
                            creature.rightLegs[slot].currentAnimation = creature.rightLegs[slot].animations[2];
                            creature.rightLegsAlt[slot].animations[2].start();
                            creature.rightLegs[slot].animations[2].start();
                        } else if (1 << category == 64) {
                            creature.rightArmsAlt[slot].animations[2].start();
                            creature.rightArms[slot].animations[2].start();
                        }

                        this.candidateIndex = this.findFreeSlot(true);
                        if (this.candidateIndex < 0 || this.selectedCategory == 5) {
                            this.placing = false;
                            this.player.highlightUntil = -1L;
                        } else {
                            if (this.selectedCategory == 8) {
                                this.player.rightLegsAlt[this.candidateIndex].currentAnimation = this.player.rightLegsAlt[this.candidateIndex].animations[4];
                                this.player.rightLegs[this.candidateIndex].currentAnimation = this.player.rightLegs[this.candidateIndex].animations[4];
                            }

                            this.player.addSlot(1 << this.selectedCategory, this.selectedStyle, this.candidateIndex);
                            this.player.sortSlots();
                            int first = this.player.indexOfSlotType(1 << this.selectedCategory);
                            int last = first + (this.player.countSlotType(1 << this.selectedCategory) - 1);
                            this.selectedPartEntry = (AnimationData)this.player.slots.elementAt(last);
                            this.player.selectedIndex = last;
                            if (this.tutorialStep >= 0) {
                                this.showEvent(181 + this.tutorialStep, 9, 3);
                            }
                        }

                        this.updateSelectionIndex();
                        this.player.recalcStats();
                        return;
                    }

                    // A cancel while placing undoes the placement, either restoring the kept
                    // earlier style of a type-2 part or removing the new part.
                    if (!this.confirming && (choice == -2 || choice == -3)) {
                        this.selectedPartIndex = this.player.selectedIndex;
                        // Only type 2 keeps a saved earlier style (savedPartStyle != -1); undo
                        // then restores that style and colour instead of removing the part.
                        if (1 << this.selectedCategory == 2 && (1 << this.selectedCategory != 2 || this.savedPartStyle != -1)) {
                            AnimationData part;
                            if ((part = (AnimationData)this.player.slots.elementAt(this.selectedPartIndex)).partStyle == 2) {
                                this.player.partStance = -1;
                            }

                            part.partStyle = this.savedPartStyle;
                            this.player.eyeColor = this.savedPartColor;
                            this.player.setPlayerSprite(part.partType, part.partStyle);
                            this.setPartSlot(part.partType, part.partStyle);
                            this.savedPartStyle = -1;
                            this.player.recalcStats();
                            this.updateSelectionIndex();
                        } else {
                            this.removeCurrentPart();
                        }

                        this.placing = false;
                        this.player.highlightUntil = -1L;
                        return;
                    }
                } else {
                    // Dismissing a message while placing puts the placement commands back (4, 8)
                    // instead of the saved ones.
                    this.confirming = false;
                    // These are the commands the placement screen uses, so dismissing a message
                    // there must not bring back the ones saved before it.
                    this.canvas.rightSoftKey = 4;
                    this.canvas.leftSoftKey = 8;
                    if (this.tutorialPending && this.tutorialStep >= 0) {
                        this.tutorialPending = false;
                        ++this.tutorialStep;
                        if (this.tutorialStep > 5) {
                            this.tutorialStep = -1;
                        }

                        return;
                    }
                }
            }
        }

        // Any choice except cancel and the back entry: the -1 command leaves the editor, and a
        // confirm while a message is open answers it by lastEvent.
        if (choice != -2 && choice != -3 && choice != this.currentMenu.partCount - 1) {
            if (choice != -4 && choice != -1 || !this.confirming) {
                if (choice == -1) {
                    // Leaving while a part is still being placed first undoes that placement, as
                    // the cancel path above does.
                    if (this.placing) {
                        this.selectedPartIndex = this.player.selectedIndex;
                        if (1 << this.selectedCategory == 2 && (1 << this.selectedCategory != 2 || this.savedPartStyle != -1)) {
                            AnimationData part;
                            if ((part = (AnimationData)this.player.slots.elementAt(this.selectedPartIndex)).partStyle == 2) {
                                this.player.partStance = -1;
                            }

                            part.partStyle = this.savedPartStyle;
                            this.player.eyeColor = this.savedPartColor;
                            this.player.setPlayerSprite(part.partType, part.partStyle);
                            this.setPartSlot(part.partType, part.partStyle);
                            this.savedPartStyle = -1;
                            this.player.recalcStats();
                            this.updateSelectionIndex();
                        } else {
                            this.removeCurrentPart();
                        }

                        this.placing = false;
                        this.player.highlightUntil = -1L;
                    }

                    // Message 173 is shown instead of the exit prompt 164 while the creature has
                    // no leg part.
                    if ((this.player.partMask & 256) == 0) {
                        this.showEvent(173, 9, 3);
                        return;
                    }

                    this.showEvent(164, 0, 3);
                }
            } else {
                // In this branch confirming is always true, so the first test that matches picks
                // the answer: tutorial advance, reset sequence (247), candidate reset (223),
                // stance swap (248), redirect to legs or save and exit.
                if (this.confirming && this.tutorialStep >= 0 && this.tutorialPending) {
                    this.tutorialPending = false;
                    ++this.tutorialStep;
                    if (this.tutorialStep > 5) {
                        this.tutorialStep = -1;
                    }

                    // Reaching tutorial step 3 slides the side panel in and sets the hint timer
                    // 500 ahead.
                    if (this.tutorialStep == 3) {
                        this.slideAttributeBar(true);
                        this.hintEndTime = this.canvas.gameTime + 500L;
                    }
                } else if (this.lastEvent == 247) {
                    this.sequenceStep = 0;
                    this.advanceSequence();
                } else if (this.lastEvent == 223) {
                    this.candidateIndex = ((AnimationData)this.player.slots.elementAt(this.player.selectedIndex)).partIndex;
                } else if (this.lastEvent == 248) {
                    // Stance n belongs to one category (0 to 5, 1 to 7, 2 to 8, 3 to 1); every
                    // part of that category is removed before the requested style is placed.
                    int stance = this.player.partStance;
                    int category = this.selectedCategory;
                    switch(stance) {
                        case 0:
                            this.selectedCategory = 5;
                            break;
                        case 1:
                            this.selectedCategory = 7;
                            break;
                        case 2:
                            this.selectedCategory = 8;
                            break;
                        case 3:
                            this.selectedCategory = 1;
                    }

                    this.player.selectedIndex = -1;
                    this.animEndTime = -1L;

                    // Removal repeats until indexOfSlotType finds no part of the stance's category
                    // left.
                    do {
                        this.selectedPartIndex = this.player.indexOfSlotType(1 << this.selectedCategory);
                        if (this.selectedPartIndex < 0) {
                            break;
                        }

                        this.removeCurrentPart();
                    } while(this.player.countSlotType(1 << this.selectedCategory) > 0);

                    this.selectedCategory = category;
                    this.placeSelectedPart();
                } else if (this.confirming && (this.player.partMask & 256) == 0) {
                    // With no leg part and the tutorial off, confirming jumps to the leg menu
                    // through the main and parts menus so the user can add legs before leaving.
                    if (this.tutorialStep == -1) {
                        if (this.placing) {
                            this.placing = false;
                            this.player.highlightUntil = -1L;
                        }

                        this.selectedCategory = 8;
                        if (!this.currentMenu.equals(this.mainMenu)) {
                            this.returnToMenu(this.mainMenu);
                        }

                        this.pushMenu(this.partsMenu);
                        this.pushMenu(this.legMenu);
                        this.confirming = false;
                        this.slideAttributeBar(true);
                        return;
                    }
                } else {
                    // Saves preferences and progress, then resets the round and sorts the slots;
                    // canvas state 3 is set before saving.
                    this.canvas.startLoading();
                    this.canvas.state = 3;
                    this.player.recalcStats();
                    this.canvas.gameState.savePrefs();
                    this.canvas.gameState.saveProgress(this.player);
                    this.canvas.animateLoading();
                    this.player.resetRound(false);
                    this.player.sortSlots();
                }

                if (this.confirming) {
                    this.confirming = false;
                    this.canvas.rightSoftKey = this.savedRightCommand;
                    this.canvas.leftSoftKey = this.savedLeftCommand;
                    return;
                }
            }

        } else {
            // Back with no message open: rightCommand 9 blocks it, main menu returns to mode 1, a
            // part menu closes its side panel, others pop.
            if (!this.confirming) {
                // A menu whose rightCommand is 9 has no back; the built menus use rightCommand 1
                // for the main menu.
                if (this.currentMenu.rightCommand == 9) {
                    return;
                }

                if (this.currentMenu.equals(this.mainMenu) && !this.confirming) {
                    this.canvas.menu.showMenu(this.canvas.menu.mainMenu);
                    this.canvas.menu.layoutHeaderFooter();
                    this.canvas.state = 1;
                    return;
                }

                if (this.currentMenu.menuKind == 1) {
                    this.menuClosing = true;
                    this.player.position.startTimedMove(GameCanvas2.screenWidth >> 1, 180, 250L, this.canvas.gameTime);
                    this.slideAttributeBar(false);
                } else {
                    this.popMenu();
                }

                // Back during the tutorial resets tutorialStep to 0, 1 or 2 according to menuType
                // and shows that step's message again.
                if (this.tutorialStep >= 0) {
                    switch(this.menuType) {
                        case 1:
                            this.tutorialStep = 0;
                            break;
                        case 2:
                            this.tutorialStep = 1;
                            break;
                        case 3:
                            this.tutorialStep = 2;
                    }

                    this.showEvent(181 + this.tutorialStep, 9, 3);
                    return;
                }
            } else if (this.lastEvent == 164 || this.lastEvent == 247 || this.lastEvent == 248) {
                this.confirming = false;
                this.canvas.rightSoftKey = this.savedRightCommand;
                this.canvas.leftSoftKey = this.savedLeftCommand;
                return;
            }

        }
    }

    /**
     * Pops menus until menu is current. The target must be the current menu or sit on menuHistory,
     * since popMenu leaves currentMenu unchanged once the stack is empty.
     */
    private void returnToMenu(CharacterParts menu) {
        if (!this.currentMenu.equals(menu)) {
            while(!this.currentMenu.equals(menu)) {
                this.popMenu();
            }

        }
    }

    /**
     * Goes back one menu by pushing the popped menu through pushMenu, which pushes the outgoing
     * menu onto the history. The second pop throws that entry away, and the saved highlight and
     * scroll then override pushMenu's reset.
     */
    final void popMenu() {
        if (this.menuHistory.size() > 0) {
            this.pushMenu((CharacterParts)this.menuHistory.pop());
            this.menuHistory.pop();
            if (this.currentMenu != null) {
                this.currentMenu.highlightIndex = this.currentMenu.savedHighlightIndex;
                this.currentMenu.firstPart = this.currentMenu.savedFirstPart;
            }
        }

        // Back on the main menu without legs and with the tutorial off, the reminder 173 is shown.
        if (this.currentMenu.equals(this.mainMenu) && (this.player.partMask & 256) == 0 && this.tutorialStep == -1) {
            this.showEvent(173, 9, 3);
        }

    }

    /**
     * Deletes the slot at selectedPartIndex and moves the selection to the next part of the same
     * category, wrapping to the first. When none is left it clears the category's mask bit and
     * style, and ends the stance if the removed part carried it.
     */
    private void removeCurrentPart() {
        if (this.player.slots.size() > 0) {
            AnimationData part = (AnimationData)this.player.slots.elementAt(this.selectedPartIndex);
            // Index 1 of each of the four offset arrays on the removed entry is set to 1 before
            // the entry leaves the slots vector.
            part.straightOffsets[1] = 1;
            part.diagonalOffsets[1] = 1;
            part.mirrorStraightOffsets[1] = 1;
            part.mirrorDiagonalOffsets[1] = 1;
            this.player.slots.removeElementAt(this.selectedPartIndex);
            int first = this.player.indexOfSlotType(1 << this.selectedCategory);
            int end = first + this.player.countSlotType(1 << this.selectedCategory);
            // After removal the category's block ends at first + count. For example, with parts at
            // 3 to 5 and index 5 removed, end is 5, so the selection wraps to 3; when
            // indexOfSlotType gives -1 and the count is 0, end is -1 and the selection becomes -1.
            if (this.selectedPartIndex >= end) {
                this.selectedPartIndex = first;
            }

            if (this.selectedPartIndex >= 0) {
                this.player.selectedIndex = this.selectedPartIndex;
                this.selectedPartEntry = (AnimationData)this.player.slots.elementAt(this.selectedPartIndex);
            } else {
                this.player.partMask &= ~(1 << this.selectedCategory);
                this.player.partStyles[this.selectedCategory] = -1;
                if (part.partType == 256 && part.partStyle == 2 && (this.player.partMask & 256) == 0 || part.partType == 32 && part.partStyle == 0 && (this.player.partMask & 32) == 0 || part.partType == 2 && part.partStyle == 2 && (this.player.partMask & 2) == 0 || part.partType == 128 && part.partStyle == 1 && (this.player.partMask & 128) == 0) {
                    this.player.partStance = -1;
                }
            }

            this.player.recalcStats();
            this.updateSelectionIndex();
        }

    }

    /**
     * Looks for a usable entry (byte 1 nonzero) starting at candidateIndex and moving forward or
     * backward with wrap-around. It returns the entry's index, or -1 when no usable entry exists
     * or candidateIndex is already -1.
     */
    final int findFreeSlot(boolean forward) {
        if (this.candidateIndex == -1) {
            return -1;
        } else {
            int index = this.candidateIndex;
            int lane = PlayerCreature.typeToLane(1 << this.selectedCategory);
            Vector parts;
            byte[] data = (byte[])(parts = this.canvas.laneQueues[this.player.torsoIndex][lane]).elementAt(index);
            int tries = 0;
            int count = parts.size();
            // Leg, arm and the types 1 and 4 search only the first half of their list.
            if (1 << this.selectedCategory == 256 || 1 << this.selectedCategory == 64 || 1 << this.selectedCategory == 1 || 1 << this.selectedCategory == 4) {
                count /= 2;
            }

            // step through the list, wrapping around, until an available entry is found
            if (forward) {
                while(data[1] == 0 && tries < count - 1) {
                    ++tries;
                    ++index;
                    if (index >= count) {
                        index = 0;
                    }

                    data = (byte[])parts.elementAt(index);
                }

                // tries reaches count only when every entry was checked and none was usable. With
                // count 4 and all unusable from index 2, it checks 3, 0 and 1, stops at tries 3,
                // and the extra increment gives 4, so -1 is returned.
                if (data[1] == 0 && tries >= count - 1) {
                    ++tries;
                }
            } else {
                while(data[1] == 0 && tries < count - 1) {
                    ++tries;
                    --index;
                    if (index < 0) {
                        index = count - 1;
                    }

                    data = (byte[])parts.elementAt(index);
                }

                if (data[1] == 0 && tries >= count - 1) {
                    ++tries;
                }
            }

            if (tries == count) {
                return -1;
            } else {
                return index;
            }
        }
    }

    /**
     * Turns a single-bit part type into its category (the bit's position) and stores the style
     * there. type must be one of the ten bits 1 to 512, because any other value leaves the index
     * at -1.
     */
    private void setPartSlot(int type, int style) {
        int category = -1;
        switch(type) {
            case 1:
                category = 0;
                break;
            case 2:
                category = 1;
                break;
            case 4:
                category = 2;
                break;
            case 8:
                category = 3;
                break;
            case 16:
                category = 4;
                break;
            case 32:
                category = 5;
                break;
            case 64:
                category = 6;
                break;
            case 128:
                category = 7;
                break;
            case 256:
                category = 8;
                break;
            case 512:
                category = 9;
        }

        this.player.partStyles[category] = style;
    }

    /**
     * Opens a message box: wraps text to the screen width less 22 pixels, caps the height and sets
     * up scrolling when it does not fit, then swaps in the given soft-key commands after saving
     * the current ones.
     */
    private void showMessage(String text, int rightCommand, int leftCommand) {
        this.textScrollRange = 0;
        this.textScrollOffset = 0;
        this.textTotalLines = 0;
        this.textScrollStart = 0;
        this.statusText = text;
        char[] wrapped = this.canvas.textRenderer.wrapText(this.statusText, GameCanvas2.screenWidth - 8 - 10 - 4);
        this.statusText = new String(wrapped);
        // textHeight gives the height of the wrapped block; one glyphHeight is added above and
        // one below.
        this.textHeight = this.canvas.textRenderer.textHeight(wrapped) + (this.canvas.textRenderer.glyphHeight << 1);
        // The cap is the screen height less 4 pixels and two bottom bars; with a 320-pixel screen
        // and a 20-pixel bar that is 276.
        if (this.textHeight > GameCanvas2.screenHeight - 4 - (this.canvas.bottomBarImage.getHeight() << 1)) {
            // too tall for the screen: wrap narrower to leave room for a scroll bar
            this.textHeight = GameCanvas2.screenHeight - 4 - (this.canvas.bottomBarImage.getHeight() << 1);
            // Visible lines are the capped height less the box's corner radius, divided by line
            // height. For example (276 - 30) / 12 gives 20, so a 26-line text has a scroll range
            // of 6.
            this.textScrollStart = (this.textHeight - this.hintStyle.cornerRadius) / this.canvas.textRenderer.lineHeight;
            int narrowWidth = GameCanvas2.screenWidth - 8 - 10 - 4 - 4 - 2;
            wrapped = this.canvas.textRenderer.wrapText(text, narrowWidth);
            this.statusText = new String(wrapped);
            this.textTotalLines = this.canvas.textRenderer.textHeight(wrapped) / this.canvas.textRenderer.lineHeight;
            this.textScrollRange = this.textTotalLines - this.textScrollStart;
        }

        // The current commands are saved so closing the message can restore them.
        this.confirming = true;
        this.savedRightCommand = this.canvas.rightSoftKey;
        this.canvas.rightSoftKey = rightCommand;
        this.savedLeftCommand = this.canvas.leftSoftKey;
        this.canvas.leftSoftKey = leftCommand;
        this.hintStyle.restart();
    }

    /**
     * Events 181 to 186 are tutorial steps, and all but 184 wait for a confirm. The leftCommand
     * argument is not used; 3 is always passed on.
     */
    final void showEvent(int event, int rightCommand, int leftCommand) {
        if (event >= 181 && event <= 186) {
            if (event == 184) {
                this.tutorialPending = false;
            } else {
                this.tutorialPending = true;
            }
        }

        // Recorded so that the confirm or back handling in onMenuSelect knows which message it is
        // answering.
        this.lastEvent = event;
        this.showMessage(this.canvas.strings[event], rightCommand, 3);
    }

    /**
     * Reloads one group of part images per call, in the order right legs, right arms, tail, mouth,
     * scales, ears and torso, each from its style's file with palette base plus variant. Failures
     * keep the old image; after step 6 the counter returns to -1 and busy is cleared.
     */
    final void updateSlotImages() {
        Image image;
        int slot;
        switch(this.loadStep) {
            case 0:
                // All three leg slots and their alternate sprites share one loaded image, named
                // from the leg category's style (partStyles[8]).
                if (this.player.rightLegs[0] != null) {
                    for(slot = 0; slot < 3; ++slot) {
                        try {
                            image = GameCanvas2.loadPaletteImage("player_" + Integer.toString(this.player.partStyles[8]) + "_r_leg", this.canvas.loadPalette(27 + this.player.variant));
                            this.player.rightLegs[slot].sheet.image = image;
                            this.player.rightLegsAlt[slot].sheet.image = image;
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            case 1:
                if (this.player.rightArms[0] != null) {
                    for(slot = 0; slot < 3; ++slot) {
                        try {
                            image = GameCanvas2.loadPaletteImage("player_" + Integer.toString(this.player.partStyles[6]) + "_r_arm", this.canvas.loadPalette(32 + this.player.variant));
                            this.player.rightArms[slot].sheet.image = image;
                            this.player.rightArmsAlt[slot].sheet.image = image;
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            case 2:
                if (this.player.tailSprite != null) {
                    try {
                        image = GameCanvas2.loadPaletteImage("player_" + Integer.toString(this.player.partStyles[9]) + "_tail", this.canvas.loadPalette(37 + this.player.variant));
                        this.player.tailSprite.sheet.image = image;
                    } catch (Exception e) {
                    }
                }
                break;
            case 3:
                if (this.canvas.altSprite != null) {
                    try {
                        image = GameCanvas2.loadPaletteImage("player_" + Integer.toString(this.player.partStyles[3]) + "_mouth", this.canvas.loadPalette(52 + this.player.variant));
                        this.canvas.altSprite.sheet.image = image;
                    } catch (Exception e) {
                    }
                }
                break;
            case 4:
                // Scales need two images from the same palette: the r sheet for nextArrow and the
                // c sheet for markerSprite.
                if (this.canvas.nextArrow != null) {
                    try {
                        image = GameCanvas2.loadPaletteImage("player_" + Integer.toString(this.player.partStyles[5]) + "_r_scale", this.canvas.loadPalette(42 + this.player.variant));
                        this.canvas.nextArrow.sheet.image = image;
                        image = GameCanvas2.loadPaletteImage("player_" + Integer.toString(this.player.partStyles[5]) + "_c_scale", this.canvas.loadPalette(42 + this.player.variant));
                        this.canvas.markerSprite.sheet.image = image;
                    } catch (Exception e) {
                    }
                }
                break;
            case 5:
                if (this.canvas.miscSprite != null) {
                    try {
                        image = GameCanvas2.loadPaletteImage("player_" + Integer.toString(this.player.partStyles[2]) + "_r_ear", this.canvas.loadPalette(47 + this.player.variant));
                        this.canvas.miscSprite.sheet.image = image;
                    } catch (Exception e) {
                    }
                }
                break;
            case 6:
                // Unlike the part steps, the torso step has no null test and is named from
                // torsoIndex rather than a style.
                try {
                    image = GameCanvas2.loadPaletteImage("player_" + Integer.toString(this.player.torsoIndex) + "_torso", this.canvas.loadPalette(57 + this.player.variant));
                    this.canvas.playerAnimation.sheet.image = image;
                } catch (Exception e) {
                }
        }

        ++this.loadStep;
        if (this.loadStep > 6) {
            this.loadStep = -1;
            this.busy = false;
        }

    }

    /**
     * Marks in the current menu the entry of the style already on the creature (style + 1, since
     * entry 0 is remove), or -1 when the category has no part.
     */
    private void updateSelectionIndex() {
        if ((this.player.partMask & 1 << this.selectedCategory) != 0) {
            int first = this.player.indexOfSlotType(1 << this.selectedCategory);
            AnimationData part = (AnimationData)this.player.slots.elementAt(first);
            this.currentMenu.placedEntry = part.partStyle + 1;
        } else {
            this.currentMenu.placedEntry = -1;
        }

    }

    /**
     * Applies the picked style: existing parts of the category are restyled in place, and a new
     * part is added at the first free entry. The new part is highlighted with placing set, so
     * confirm keeps it and cancel undoes it.
     */
    private void placeSelectedPart() {
        this.candidateIndex = 0;
        if ((this.player.partMask & 1 << this.selectedCategory) != 0) {
            // Leaving a stance style for another style of the same category ends that stance
            // before setStance below sets the new one.
            if (this.selectedCategory == 8 && this.player.partStance == 2 || this.selectedCategory == 5 && this.player.partStance == 0 || this.selectedCategory == 1 && this.player.partStance == 3 || this.selectedCategory == 7 && this.player.partStance == 1) {
                this.player.partStance = -1;
            }

            for(int slot = 0; slot < this.player.slots.size(); ++slot) {
                AnimationData part;
                if ((part = (AnimationData)this.player.slots.elementAt(slot)).partType == 1 << this.selectedCategory) {
                    // Only type 2 keeps the earlier style and eye colour, which is what the undo
                    // path restores instead of removing the part.
                    if (1 << this.selectedCategory == 2) {
                        this.savedPartStyle = part.partStyle;
                        this.savedPartColor = this.player.eyeColor;
                    }

                    // Every existing part of the category takes the highlighted entry's style,
                    // entry minus one, so all copies stay matched.
                    part.partStyle = this.currentMenu.firstPart + this.currentMenu.highlightIndex - 1;
                    this.player.setPlayerSprite(part.partType, part.partStyle);
                    this.setPartSlot(part.partType, part.partStyle);
                    this.player.setStance(part.partType, part.partStyle);
                    this.player.recalcStats();
                }
            }
        }

        this.placing = true;
        this.selectionStyle.restart();
        // Category 1 holds a single part: if one is already there it is selected for keep or undo
        // and no new slot is added.
        if (this.selectedCategory == 1 && (this.player.partMask & 2) != 0) {
            for(int slot = 0; slot < this.player.slots.size(); ++slot) {
                AnimationData part;
                if ((part = (AnimationData)this.player.slots.elementAt(slot)).partType == 2) {
                    this.selectedPartEntry = part;
                    this.player.highlightUntil = this.canvas.gameTime + 250L;
                    this.player.selectedIndex = this.player.indexOfSlotType(1 << this.selectedCategory);
                    this.updateSelectionIndex();
                    return;
                }
            }
        }

        if (this.selectedCategory == 1) {
            this.candidateIndex = 0;
        } else {
            this.candidateIndex = this.findFreeSlot(true);
            // No free entry cancels placing, and the else branch below only refreshes the sprite
            // and marker.
            if (this.candidateIndex == -1) {
                this.placing = false;
            }
        }

        if (this.candidateIndex >= 0) {
            // A leg that already has a placed leg shows animation 4 on the candidate slot while it
            // waits to be kept.
            if ((this.player.partMask & 256) != 0 && this.selectedCategory == 8) {
                this.player.rightLegsAlt[this.candidateIndex].currentAnimation = this.player.rightLegsAlt[this.candidateIndex].animations[4];
                this.player.rightLegs[this.candidateIndex].currentAnimation = this.player.rightLegs[this.candidateIndex].animations[4];
            }

            this.player.setPlayerSprite(1 << this.selectedCategory, this.selectedStyle);
            this.player.addSlot(1 << this.selectedCategory, this.selectedStyle, this.candidateIndex);
            this.player.sortSlots();
            // Sorting can move slots, so the new part is found again as the last slot of its
            // category's block.
            int first = this.player.indexOfSlotType(1 << this.selectedCategory);
            int last = first + (this.player.countSlotType(1 << this.selectedCategory) - 1);
            this.selectedPartEntry = (AnimationData)this.player.slots.elementAt(last);
            this.setPartSlot(1 << this.selectedCategory, this.selectedStyle);
            this.updateSelectionIndex();
            if (this.tutorialStep >= 0) {
                this.showEvent(181 + this.tutorialStep, 9, 3);
            }

            this.player.highlightUntil = this.canvas.gameTime + 250L;
            if (last >= 0) {
                this.player.selectedIndex = last;
            } else {
                this.player.selectedIndex = this.player.slots.size() - 1;
            }

        } else {
            this.player.setPlayerSprite(1 << this.selectedCategory, this.selectedStyle);
            this.updateSelectionIndex();
        }
    }

    /**
     * Builds the five menu keys for a part menu: 178 for remove, one key per style, 177 for back.
     * For example firstKey 61 with style 2 locked gives 178, 61, 251, 63, 177.
     */
    private int[] makeKeyRow(int firstKey, int category) {
        int[] keys = new int[5];
        keys[0] = 178;
        keys[4] = 177;

        for(int style = 1; style < 4; ++style) {
            if (this.canvas.gameState.levelProgress[category][style] == 0) {
                keys[style] = 251;
            } else {
                keys[style] = firstKey + style - 1;
            }
        }

        return keys;
    }

    /**
     * Same layout for labels, with 0 at both ends so updateAttributeBar shows no label on remove
     * or back, and 252 for a locked style.
     */
    private int[] makeLockedKeyRow(int firstKey, int category) {
        int[] keys = new int[5];
        keys[0] = 0;
        keys[4] = 0;

        for(int style = 1; style < 4; ++style) {
            if (this.canvas.gameState.levelProgress[category][style] == 0) {
                keys[style] = 252;
            } else {
                keys[style] = firstKey + style - 1;
            }
        }

        return keys;
    }

    /**
     * Showing moves the creature left over 250 time units to 6 + half the platform width (66 for a
     * 120-pixel platform) and slides the panel from the right edge to sidePanelX. Hiding slides
     * the panel off to the right at its current height.
     */
    final void slideAttributeBar(boolean show) {
        if (show) {
            this.player.position.startTimedMove(6 + (this.platformImage.getWidth() >> 1), 180, 250L, this.canvas.gameTime);
            this.sidePoint = new Point(GameCanvas2.screenWidth, this.sidePanelY);
            this.sidePoint.startTimedMove(this.sidePanelX, this.sidePanelY, 250L, this.canvas.gameTime);
        } else {
            this.sidePoint.startTimedMove(GameCanvas2.screenWidth, this.sidePoint.y >> 8, 250L, this.canvas.gameTime);
        }

    }
}
