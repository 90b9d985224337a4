import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Full-screen game canvas. This part paints one frame: each bit of the paint flags switches on
// one layer (tiled map, part editor, units and markers, floating texts, menus, prompts and the
// soft-key bar).
public final class GameCanvas2 extends RegionCanvas
        implements Runnable, Constants {
    private static int[] tileTable;
    MIDlet midlet;
    private Graphics graphics;
    boolean needsRedraw;
    SaveManager gameState;
    MenuController menu;
    SpriteState currentMap;
    private boolean fireHeld;
    private boolean gameOver;
    boolean finished;
    boolean autoPlay;
    boolean dialogOpen;
    int state;
    int lastScreen;
    int cameraX;
    int phase;
    private int lastKey;
    int frameCounter;
    int mode;
    int dropCount;
    private int textWidth;
    private int dialogTop;
    private int messageType;
    int blinkCount2;
    private int cursorX;
    int colorIndex;
    long startTime;
    long deadline;
    private boolean flashing;
    private boolean active;
    private int pendingCount;
    private String messageText;
    private String loadingText;
    private String footerText;
    private String helpText;
    private String helpText2;
    private boolean alive;
    boolean hasSavedGame;
    long gameTime;
    private long lastTime;
    private long deadline2;
    private long nextDotTime;
    private long startTick;
    private long frameStart;
    private long blinkEnd;
    private long dialogEndTime;
    long hasTarget;
    int frameDelta;
    private int blinkCount;
    private int animTick;
    private int hideHud;
    String[] strings;
    byte[][] flags;
    BitmapFont cursor;
    BitmapFont textRenderer;
    BitmapFont menuFont;
    BitmapFont boldFont;
    private BitmapFont hudFont;
    Random random;
    SpriteSheet cursorAnim;
    SpriteSheet fruitSprite;
    private SpriteSheet blinkAnim;
    SpriteSheet barLayout;
    AnimatedSprite titleSprite;
    AnimatedSprite cursorView;
    AnimatedSprite nextArrow;
    AnimatedSprite markerSprite;
    AnimatedSprite pieceSprite;
    AnimatedSprite effectSprite;
    private AnimatedSprite bonusSprite;
    AnimatedSprite dodgeItem;
    Vector[][] laneQueues;
    Vector[][] cellGrid;
    private int enemyCount;
    private int mapOffsetY;
    private int columnCount;
    private int mapCols;
    private int mapRows;
    private int tileSizeFixed;
    private int bossIndex;
    private int bossPhase;
    private int bossTimer;
    private int clipY;
    private int endX;
    private int endY;
    private Image bgImage;
    private Image backgroundImage2;
    private Image alertImage;
    private Image attackImage;
    private Image ideasBox;
    Image arcticImage;
    Image arctic45Image;
    Image backgroundImage;
    private short[][] tileMap;
    Point cameraPos;
    PlayerCreature player;
    private Unit arena;
    Vector actors2;
    EditorScreen battle;
    private SpriteSheet commandAnim;
    Image bottomBarImage;
    private Image barImage;
    private Image barFillImage;
    private Image barHighlightImage;
    SpriteSheet lockArrows;
    private Point cameraPoint;
    boolean flashRed;
    private SpriteSheet attackAnim;
    private SpriteSheet bubbleBox;
    AnimatedSprite animator2;
    private AnimatedSprite angryAlert;
    private AnimatedSprite bottomBar;
    AnimatedSprite labelSprite;
    private SpriteSheet[] labelAnims;
    int attackType;
    int lives;
    int levelIndex;
    boolean loaded;
    int countdown;
    private int powerTarget;
    int eventCode;
    SpriteState bossRef;
    private int sparkTimer;
    String message;
    private Animator foodCreature;
    private Animator rightButton;
    Animator activeCreature;
    private Vector floatingTexts;
    private int idleTicks;
    long fadeStart;
    Unit bossUnit;
    private AnimatedBox dialog;
    private String bannerText;
    int playerIndex;
    int labelIndex;
    Vector hitboxes;
    private Animator cameraFx;
    private int aiState;
    private int pathIndex;
    static int screenWidth;
    static int screenHeight;
    int gameMode;
    int nextSubStage;
    boolean dirty;

    /**
     * Paints one frame. Each bit of widgetFlags enables one layer, and later blocks draw over
     * earlier ones. Several blocks also change state (the floating-text list, blink counters,
     * dialog flags, level reload), so a second call for the same frame is not neutral.
     */
    private void paintCallback(Graphics graphics, int widgetFlags) {
        int startX;
        int startY;
        // The loading screen (2048) is drawn alone and returns at once; no other flag is honoured
        // while it is set.
        if ((widgetFlags & 2048) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.textRenderer.drawText(graphics, this.loadingText, screenWidth / 4, (3 * screenHeight) / 8, 6);
            this.foodCreature.draw(graphics, (5 * screenWidth) / 8,
                    (5 * screenHeight) / 8, this.foodCreature.frameCount, 0, 3);
            this.rightButton.draw(graphics, (3 * screenWidth) / 8,
                    (5 * screenHeight) / 8, this.rightButton.frameCount, 0, 3);
            return;
        } else if (this.dirty) {
            return;
        } else {
            if ((widgetFlags & 2097152) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            // The map (2) and the part editor (64) exclude each other: with both bits set, only
            // the map is drawn.
            if ((widgetFlags & 2) != 0) {
                int startX2 = this.cameraPos.x;
                int startY2 = this.cameraPos.y;
                // A negative camera coordinate is moved up by one period (bossIndex across,
                // bossPhase down) so the tile division below never sees a negative value. Row and
                // column indices are wrapped again by the map size further down.
                if (startX2 < 0) {
                    startX = this.bossIndex + mod(startX2, this.bossIndex);
                } else {
                    startX = startX2;
                }
                if (startY2 < 0) {
                    startY = this.bossPhase + mod(startY2, this.bossPhase);
                } else {
                    startY = startY2;
                }
                // startX3/startY3 are the first tile column and row. bossTimer/clipY are the pixel
                // offsets (zero or negative) of that partly hidden first tile. With 16-pixel tiles
                // and the camera at 40 pixels, drawing starts at column 2, 8 pixels left of the
                // screen.
                int startX3 = fromFixed(divFixed(startX, this.tileSizeFixed));
                int startY3 = fromFixed(divFixed(startY, this.tileSizeFixed));
                this.bossTimer = fromFixed(-mod(startX, this.tileSizeFixed));
                this.clipY = fromFixed(-mod(startY, this.tileSizeFixed));
                this.endX = this.enemyCount + startX3;
                this.endY = this.mapOffsetY + startY3;
                // A partly hidden first tile shifts the whole grid, so one extra column or row is
                // needed to cover the far edge.
                if (this.bossTimer != 0) {
                    this.endX++;
                }
                if (this.clipY != 0) {
                    this.endY++;
                }
                int currentX2 = this.bossTimer;
                int currentY2 = this.clipY;
                int colStart2 = startX3;
                int currentY3 = currentY2;
                int currentX3 = currentX2;
                for (int row = startY3; row < this.endY; row++) {
                    for (int col = colStart2; col < this.endX; col++) {
                        // Indices wrap by mapCols/mapRows, so the map repeats in both directions.
                        // tileMap is indexed column first.
                        int tileRow = row % this.mapRows;
                        int tileCol = col % this.mapCols;
                        // low 13 bits pick the tile, top 3 bits its transform
                        int tileIndex2 = this.tileMap[tileCol][tileRow] & 8191;
                        int transform = (this.tileMap[tileCol][tileRow] & 57344) >> 13;
                        // Tiles come from one vertical strip in backgroundImage2 at y = tileIndex
                        // * columnCount. The clip bounds each draw to its own cell.
                        graphics.setClip(currentX3, currentY3, this.columnCount, this.columnCount);
                        drawRegion(graphics, this.backgroundImage2, 0, tileIndex2 * this.columnCount, this.columnCount, this.columnCount, transform, currentX3, currentY3, 20);
                        currentX3 += this.columnCount;
                    }
                    // Every row restarts at the same partial offset as the first.
                    currentX3 = this.bossTimer;
                    currentY3 += this.columnCount;
                }
                // The clip must be reset before the sprites, or they would be cut to the last tile
                // cell.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                paintSprites(graphics, false);
            } else if ((widgetFlags & 64) != 0) {
                EditorScreen editorScreen = this.battle;
                Graphics graphics2 = graphics;
                EditorScreen editorScreen2 = editorScreen;
                // The selected entry is the first visible index plus the cursor slot in the
                // visible window. The same sum indexes optionIds, markers and subOptions below.
                int selection = editorScreen.currentMenu.firstVisible + editorScreen2.currentMenu.kind;
                drawTitle(graphics2, editorScreen2.canvas.backgroundImage);
                graphics2.setColor(3830675);
                graphics2.fillRect(0, 0, screenWidth, 4);
                graphics2.fillRect(0, screenHeight - 4, screenWidth, 4);
                int headerTextWidth = editorScreen2.canvas.textRenderer.measureWidth(editorScreen2.currentMenu.headerText.toCharArray(), 0);
                // Ceiling division: a header 130 pixels wide in 60-pixel columns needs 3 lines.
                // The loop draws one row more than that, and only the last row uses variant 1.
                int headerLines = headerTextWidth / editorScreen2.textTopLeft.columnWidths[0];
                if (headerTextWidth % editorScreen2.textTopLeft.columnWidths[0] != 0) {
                    headerLines++;
                }
                for (int i7 = 0; i7 <= headerLines; i7++) {
                    editorScreen2.textTopLeft.drawRow(graphics2, 4 + (editorScreen2.textTopLeft.columnWidths[1] * i7), fromFixed(editorScreen2.hintPoint.y), i7 == headerLines ? 1 : 0, 20);
                }
                // One tray is stacked 6 pixels apart per menuType level, drawn at the right edge
                // and mirrored (transform 2) at the left. The last tray uses the select image
                // unless placing or removing. Everything below shifts down by the same 6 *
                // (menuType - 1).
                for (int i8 = 0; i8 < editorScreen2.menuType; i8++) {
                    if (i8 != editorScreen2.menuType - 1 || editorScreen2.placing || editorScreen2.removing) {
                        graphics2.drawImage(editorScreen2.trayImage, screenWidth, (editorScreen2.textTopLeft.rowY[0] - 8) + 2 + (i8 * 6), 24);
                        drawRegion(graphics2, editorScreen2.trayImage, 0, 0, editorScreen2.trayImage.getWidth(), editorScreen2.trayImage.getHeight(), 2, 0, (editorScreen2.textTopLeft.rowY[0] - 8) + 2 + (i8 * 6), 20);
                    } else {
                        graphics2.drawImage(editorScreen2.traySelectImage, screenWidth, (editorScreen2.textTopLeft.rowY[0] - 8) + 2 + (i8 * 6), 24);
                        drawRegion(graphics2, editorScreen2.traySelectImage, 0, 0, editorScreen2.traySelectImage.getWidth(), editorScreen2.traySelectImage.getHeight(), 2, 0, (editorScreen2.textTopLeft.rowY[0] - 8) + 2 + (i8 * 6), 20);
                    }
                }
                int optionTextWidth = editorScreen2.canvas.textRenderer.measureWidth(editorScreen2.currentMenu.optionIds[selection].toCharArray(), 0) + editorScreen2.titleStyle.padding;
                int optionTextHeight = editorScreen2.canvas.textRenderer.maxWidth + 4;
                int optionX = (screenWidth - 4) - 2;
                // The option box is centred half its width left of a point 6 pixels in from the
                // right edge, so it stays right-aligned whatever the text width.
                int optionText = optionX - (optionTextWidth >> 1);
                int currentY4 = 6 + (optionTextHeight >> 1);
                // The colour and torso menus get no option caption.
                if (!editorScreen2.currentMenu.equals(editorScreen2.colorMenu) && !editorScreen2.currentMenu.equals(editorScreen2.torsoMenu)) {
                    editorScreen2.titleStyle.drawBox(graphics2, optionText, currentY4, optionTextWidth, optionTextHeight);
                    editorScreen2.canvas.textRenderer.drawText(graphics2, editorScreen2.currentMenu.optionIds[selection], optionText, currentY4, 3);
                }
                if (editorScreen2.placing || editorScreen2.removing) {
                    graphics2.drawImage(editorScreen2.platformBarImage, (fromFixed(((Unit) editorScreen2.player).position.x) - 3), (fromFixed(((Unit) editorScreen2.player).position.y) + 4), 3);
                    drawRegion(graphics2, editorScreen2.platformBarImage, 0, 0, editorScreen2.platformBarImage.getWidth(), editorScreen2.platformBarImage.getHeight(), 7, fromFixed(((Unit) editorScreen2.player).position.x) - 3, fromFixed(((Unit) editorScreen2.player).position.y) + 4, 3);
                } else {
                    graphics2.drawImage(editorScreen2.platformImage, (fromFixed(((Unit) editorScreen2.player).position.x) - 3), (fromFixed(((Unit) editorScreen2.player).position.y) + 4), 3);
                    drawRegion(graphics2, editorScreen2.platformImage, 0, 0, editorScreen2.platformImage.getWidth(), editorScreen2.platformImage.getHeight(), 7, fromFixed(((Unit) editorScreen2.player).position.x) - 3, fromFixed(((Unit) editorScreen2.player).position.y) + 4, 3);
                }
                editorScreen2.canvas.textRenderer.drawText(graphics2, editorScreen2.currentMenu.headerText, 4, 2, 20);
                // Scroll arrows appear only with more than four entries. The left arrow shows when
                // anything precedes the selection; the right one shows while the cursor slot is at
                // most 3 and the selection is not the last entry.
                if (editorScreen2.currentMenu.enabled.length > 4) {
                    if (selection > 0) {
                        graphics2.drawImage(editorScreen2.arrowLeftImage, 0, 100 + (6 * (editorScreen2.menuType - 1)), 20);
                    }
                    if (editorScreen2.currentMenu.kind <= 3 && selection < editorScreen2.currentMenu.enabled.length - 1) {
                        drawRegion(graphics2, editorScreen2.arrowLeftImage, 0, 0, editorScreen2.arrowLeftImage.getWidth(), editorScreen2.arrowLeftImage.getHeight(), 2, screenWidth, 100 + (6 * (editorScreen2.menuType - 1)), 24);
                    }
                }
                // firstVisible + partPoints.length must not exceed the length of enabled, selected
                // and subOptions, which are all indexed by the visible entry.
                for (int i9 = 0; i9 < editorScreen2.partPoints.length; i9++) {
                    int currentImage = editorScreen2.currentMenu.firstVisible + i9;
                    if (editorScreen2.undoing && editorScreen2.currentMenu.selected[currentImage]) {
                        graphics2.drawImage(editorScreen2.partGlowImage, fromFixed(editorScreen2.partPoints[i9].x), fromFixed(editorScreen2.partPoints[i9].y) + (6 * (editorScreen2.menuType - 1)), 3);
                    }
                    // Entries from rangeFirst to rangeLast come from the label sprite, with the
                    // frame counted from rangeFirst; all others are images from enabled. Glow,
                    // placed and lockout marks are then laid over the slot.
                    if (currentImage < editorScreen2.currentMenu.rangeFirst || currentImage > editorScreen2.currentMenu.rangeLast) {
                        graphics2.drawImage(editorScreen2.currentMenu.enabled[currentImage], fromFixed(editorScreen2.partPoints[i9].x), fromFixed(editorScreen2.partPoints[i9].y) + (6 * (editorScreen2.menuType - 1)), 3);
                    } else {
                        editorScreen2.currentMenu.label.draw(graphics2, fromFixed(editorScreen2.partPoints[i9].x), fromFixed(editorScreen2.partPoints[i9].y) + (6 * (editorScreen2.menuType - 1)), (editorScreen2.currentMenu.firstVisible + i9) - editorScreen2.currentMenu.rangeFirst, 3);
                    }
                    if (editorScreen2.currentMenu.optionValues >= 0 && editorScreen2.currentMenu.optionValues == currentImage) {
                        graphics2.drawImage(editorScreen2.placedImage, fromFixed(editorScreen2.partPoints[i9].x), fromFixed(editorScreen2.partPoints[i9].y) + (6 * (editorScreen2.menuType - 1)), 3);
                    }
                    if (editorScreen2.currentMenu.subOptions[currentImage]) {
                        graphics2.drawImage(editorScreen2.lockoutImage, fromFixed(editorScreen2.partPoints[i9].x), fromFixed(editorScreen2.partPoints[i9].y) + (6 * (editorScreen2.menuType - 1)), 3);
                    }
                    if (i9 == editorScreen2.currentMenu.kind && !editorScreen2.removing && !editorScreen2.placing) {
                        // For these four category and entry pairs, when options is 1, the cursor
                        // uses partFrame instead of selectionImage.
                        if (editorScreen2.currentMenu.options == 1 && ((editorScreen2.selectedCategory == 8 && editorScreen2.currentMenu.kind + editorScreen2.currentMenu.firstVisible == 3) || ((editorScreen2.selectedCategory == 5 && editorScreen2.currentMenu.kind + editorScreen2.currentMenu.firstVisible == 1) || ((editorScreen2.selectedCategory == 1 && editorScreen2.currentMenu.kind + editorScreen2.currentMenu.firstVisible == 3) || (editorScreen2.selectedCategory == 7 && editorScreen2.currentMenu.kind + editorScreen2.currentMenu.firstVisible == 2))))) {
                            graphics2.drawImage(editorScreen2.partFrame, fromFixed(editorScreen2.partPoints[i9].x), fromFixed(editorScreen2.partPoints[i9].y) + (6 * (editorScreen2.menuType - 1)), 3);
                        } else {
                            graphics2.drawImage(editorScreen2.selectionImage, fromFixed(editorScreen2.partPoints[i9].x), fromFixed(editorScreen2.partPoints[i9].y) + (6 * (editorScreen2.menuType - 1)), 3);
                        }
                    }
                }
                if (editorScreen2.currentMenu.markers[editorScreen2.currentMenu.kind + editorScreen2.currentMenu.firstVisible] != 0) {
                    int currentImage2 = editorScreen2.currentMenu.kind + editorScreen2.currentMenu.firstVisible;
                    BitmapFont textRegion7 = editorScreen2.canvas.textRenderer;
                    // These four menu and entry pairs use smallFont for their description.
                    if ((editorScreen2.currentMenu.equals(editorScreen2.legMenu) && currentImage2 == 3) || ((editorScreen2.currentMenu.equals(editorScreen2.hornMenu) && currentImage2 == 1) || ((editorScreen2.currentMenu.equals(editorScreen2.eyeMenu) && currentImage2 == 3) || (editorScreen2.currentMenu.equals(editorScreen2.shellMenu) && currentImage2 == 2)))) {
                        textRegion7 = editorScreen2.smallFont;
                    }
                    // The description is clipped to 30-pixel margins on each side, and the clip is
                    // reset right after.
                    graphics2.setClip(30, 0, screenWidth - 60, screenHeight);
                    textRegion7.drawText(graphics2, editorScreen2.canvas.strings[editorScreen2.currentMenu.markers[editorScreen2.currentMenu.kind + editorScreen2.currentMenu.firstVisible]], fromFixed(editorScreen2.attributePoint.x), fromFixed(editorScreen2.attributePoint.y), 20);
                    graphics2.setClip(0, 0, screenWidth, screenHeight);
                }
                // The attribute panel is drawn only while its sliding point is left of the right
                // screen edge.
                if (fromFixed(editorScreen2.sidePoint.x) < screenWidth) {
                    int startX4 = fromFixed(editorScreen2.sidePoint.x) + 6;
                    int startY4 = fromFixed(editorScreen2.sidePoint.y) + 6 + (editorScreen2.canvas.barLayout.frameW[0] >> 1);
                    int barWidth = editorScreen2.attributeBarX - 4;
                    int i10 = editorScreen2.canvas.barLayout.frameSrc[0];
                    int barWidth2 = (barWidth - i10) - 6;
                    // The bar length is rounded down to a multiple of 6 so each of the 6 levels
                    // gets whole pixels: 80 - 4 - 20 - 6 = 50 becomes 48, which is 8 per level.
                    if (barWidth2 % 6 != 0) {
                        barWidth2 -= barWidth2 % 6;
                    }
                    editorScreen2.canvas.drawPanel(graphics2, startX4, barWidth2, startY4, fromFixed(editorScreen2.sidePoint.x), fromFixed(editorScreen2.sidePoint.y), editorScreen2.attributeBarX, editorScreen2.slotSize);
                    int step = barWidth2;
                    // A locked entry gets no preview.
                    if (!editorScreen2.currentMenu.subOptions[editorScreen2.currentMenu.kind + editorScreen2.currentMenu.firstVisible]) {
                        int step2 = step / 6;
                        int startY5 = startY4;
                        for (int stat = 0; stat < editorScreen2.canvas.barLayout.frameTotal; stat++) {
                            int amount = editorScreen2.player.statusLevels[stat + 0] * step2;
                            int startX5 = startX4 + editorScreen2.canvas.barLayout.frameSrc[stat] + 2 + amount;
                            int flag = PlayerCreature.flagSlotOffset(editorScreen2.selectedCategory);
                            // Previews the hovered part against the placed one; attributeTable
                            // rows are addressed as flag + value - 1. A gain draws one level of B
                            // images after the current fill while the level is under 6. A loss
                            // draws C images starting one level back.
                            if (editorScreen2.expandFlag != editorScreen2.currentMenu.optionValues) {
                                if (editorScreen2.currentMenu.optionValues >= 0) {
                                    if (editorScreen2.player.attributeTable[(flag + editorScreen2.expandFlag) - 1][stat] > editorScreen2.player.attributeTable[flag + (editorScreen2.currentMenu.optionValues - 1)][stat] && editorScreen2.player.statusLevels[stat + 0] < 6) {
                                        for (int k = 0; k < step2; k++) {
                                            graphics2.drawImage(editorScreen2.attributeBarBImage, startX5, startY5, 6);
                                            startX5 += editorScreen2.attributeBarBImage.getWidth();
                                        }
                                    } else if (editorScreen2.player.attributeTable[(flag + editorScreen2.expandFlag) - 1][stat] < editorScreen2.player.attributeTable[flag + (editorScreen2.currentMenu.optionValues - 1)][stat] && (editorScreen2.player.statusLevels[stat + 0] - Math.abs(editorScreen2.player.attributeTable[flag + (editorScreen2.currentMenu.optionValues - 1)][stat])) - editorScreen2.player.attributeTable[(flag + editorScreen2.expandFlag) - 1][stat] <= 6) {
                                        for (int k2 = 0; k2 < step2; k2++) {
                                            graphics2.drawImage(editorScreen2.attributeBarCImage, startX5 - step2, startY5, 6);
                                            startX5 += editorScreen2.attributeBarCImage.getWidth();
                                        }
                                    }
                                } else if (editorScreen2.player.attributeTable[(flag + editorScreen2.expandFlag) - 1][stat] > 0 && editorScreen2.player.statusLevels[stat + 0] + editorScreen2.player.attributeTable[(flag + editorScreen2.expandFlag) - 1][stat] >= 0 && editorScreen2.player.statusLevels[stat + 0] + editorScreen2.player.attributeTable[(flag + editorScreen2.expandFlag) - 1][stat] <= 6) {
                                    for (int k3 = 0; k3 < editorScreen2.player.attributeTable[(flag + editorScreen2.expandFlag) - 1][stat] * step2; k3++) {
                                        graphics2.drawImage(editorScreen2.attributeBarBImage, startX5, startY5, 6);
                                        startX5 += editorScreen2.attributeBarBImage.getWidth();
                                    }
                                }
                            }
                            startY5 += editorScreen2.canvas.barLayout.frameW[0];
                        }
                    }
                }
                editorScreen2.player.draw(graphics2, editorScreen2.origin);
                if (editorScreen2.editing) {
                    editorScreen2.cloudBackdrop.drawRot(graphics2, fromFixed(((Unit) editorScreen2.player).position.x), fromFixed(((Unit) editorScreen2.player).position.y), editorScreen2.cloudBackdrop.frameTotal, 0, 3);
                }
                if (editorScreen2.placing || editorScreen2.removing) {
                    editorScreen2.addRemoveSprite.draw(graphics2, screenWidth >> 1, (screenHeight - editorScreen2.canvas.bottomBarImage.getHeight()) + editorScreen2.barOffset, editorScreen2.removing ? 1 : 0, 33);
                }
                if (editorScreen2.confirming) {
                    editorScreen2.hintStyle.drawHint(graphics2, screenWidth >> 1, screenHeight >> 1, screenWidth - 8 - 10, editorScreen2.textHeight);
                    if (editorScreen2.hintStyle.showing) {
                        // With no scroll range the status text is simply centred. Otherwise only
                        // textScrollStart lines show through a clip, with a scroll bar beside
                        // them.
                        if (editorScreen2.textScrollRange == 0) {
                            editorScreen2.canvas.textRenderer.drawText(graphics2, editorScreen2.statusText, screenWidth >> 1, screenHeight >> 1, 3);
                        } else {
                            int textY = (screenHeight >> 1) - ((editorScreen2.textScrollStart * editorScreen2.canvas.textRenderer.lineHeight) >> 1);
                            graphics2.setClip(0, textY, screenWidth, editorScreen2.textScrollStart * editorScreen2.canvas.textRenderer.lineHeight);
                            editorScreen2.canvas.textRenderer.drawText(graphics2, editorScreen2.statusText, (screenWidth >> 1) - 3, textY - (editorScreen2.textScrollOffset * editorScreen2.canvas.textRenderer.lineHeight), 17);
                            graphics2.setClip(0, 0, screenWidth, screenHeight);
                            graphics2.setColor(16777215);
                            graphics2.drawRect((screenWidth - 4) - 5 - 4 - 2, textY, 2, editorScreen2.textScrollStart * editorScreen2.canvas.textRenderer.lineHeight);
                            // The thumb height is the visible height split into textScrollRange +
                            // 1 positions. Integer division can leave a gap: 4 lines of 10 pixels
                            // with range 2 give a 13-pixel thumb, which at offset 2 would end at
                            // 39 of 40. The last position is therefore pinned to the bottom edge.
                            int scrollWidth = (editorScreen2.textScrollStart * editorScreen2.canvas.textRenderer.lineHeight) / (editorScreen2.textScrollRange + 1);
                            int scrollOffset = textY + (editorScreen2.textScrollOffset * scrollWidth);
                            if (editorScreen2.textScrollOffset == editorScreen2.textScrollRange) {
                                graphics2.fillRect((screenWidth - 4) - 5 - 4 - 2, (textY + (editorScreen2.textScrollStart * editorScreen2.canvas.textRenderer.lineHeight)) - scrollWidth, 2, scrollWidth);
                            } else {
                                graphics2.fillRect((screenWidth - 4) - 5 - 4 - 2, scrollOffset, 2, scrollWidth);
                            }
                        }
                    }
                }
            }
            if ((widgetFlags & 16) != 0) {
                if (this.player != null && ((Unit) this.player).target != null) {
                    Unit actor = ((Unit) this.player).target;
                    int x = actor.position.x - this.cameraPos.x;
                    int y = actor.position.y - this.cameraPos.y;
                    // Within this method visible is set only where lock arrows are drawn, and it
                    // is cleared here after the badge. So the badge appears only for a target that
                    // was locked on in the previous paint.
                    if (actor.visible && actor.dying <= 0 && this.mode == 0) {
                        if (this.attackType != 0) {
                            // Attack type 2 uses the angry alert and any other non-zero type uses
                            // the other badge. Animation 1 is restarted whenever it has stopped,
                            // so it keeps looping.
                            AnimatedSprite badge = this.attackType == 2 ? this.angryAlert : this.bottomBar;
                            if (this.attackType == 2) {
                                if (!this.angryAlert.currentAnimation.running) {
                                    this.angryAlert.currentAnimation = this.angryAlert.animations[1];
                                    this.angryAlert.currentAnimation.start();
                                }
                            } else if (!this.bottomBar.currentAnimation.running) {
                                this.bottomBar.currentAnimation = this.bottomBar.animations[1];
                                this.bottomBar.currentAnimation.start();
                            }
                            badge.position.x = x;
                            badge.position.y = (y - toFixed(actor.radius)) - 20;
                            badge.draw(graphics, 33);
                        }
                        actor.visible = false;
                    }
                }
                // Units are hidden while activeCreature has pending frames. The list is drawn from
                // the last element to the first, so earlier elements end up on top.
                if (this.activeCreature == null || this.activeCreature.pendingFrames == 0) {
                    for (int i = this.actors2.size() - 1; i >= 0; i--) {
                        Unit actor2 = (Unit) this.actors2.elementAt(i);
                        if (!actor2.attacked && !actor2.active) {
                            actor2.draw(graphics, this.cameraPos);
                            // This reduces to: any mode other than 0, or no bossRef.
                            if ((this.mode == 0 && this.bossRef == null) || this.mode != 0) {
                                if (this.player != null && ((Unit) this.player).target != null && ((Unit) this.player).target == actor2 && actor2.dying != 2 && !actor2.hidden && actor2.role != 3) {
                                    int steps = directionBetween(((Unit) this.player).position, ((Unit) ((Unit) this.player).target).position);
                                    // Directions use 256 steps per turn. In mode 0, lock arrows
                                    // show only when the target lies within a quarter turn of the
                                    // facing (below 64 or above 192). Facing 10 and direction 240
                                    // give 26, so the arrows show.
                                    int angle = 255 & (this.player.facing - steps);
                                    if (angle < 64 || angle > 192 || this.mode != 0) {
                                        drawOrbit(graphics, this.lockArrows, actor2.radius, fromFixed(actor2.position.x - this.cameraPos.x), fromFixed(actor2.position.y - this.cameraPos.y));
                                        actor2.visible = true;
                                    }
                                }
                            }
                        }
                    }
                }
                if (this.hitboxes.size() > 0 && this.aiState != 0) {
                    // pathIndex must be a valid index into hitboxes whenever aiState is non-zero.
                    Point hitbox = (Point) this.hitboxes.elementAt(this.pathIndex);
                    this.cameraFx.draw(graphics, fromFixed(hitbox.x - this.cameraPos.x), fromFixed(hitbox.y - this.cameraPos.y), this.cameraFx.frameCount, 0, 33);
                }
                paintSprites(graphics, true);
                if (this.player != null) {
                    this.animator2.setAnimation(this.frameDelta);
                    if (this.animator2.currentAnimation.running) {
                        this.animator2.position.x = ((Unit) this.player).position.x - this.cameraPos.x;
                        this.animator2.position.y = (((Unit) this.player).position.y - this.cameraPos.y) - toFixed(((Unit) this.player).radius) - 8;
                        this.animator2.draw(graphics, 33);
                        // The message pill is drawn only while animator2's animation is running.
                        int length = this.textRenderer.measureWidth(this.message.toCharArray(), 0) + 8;
                        int x2 = (screenWidth >> 1) - (length >> 1);
                        int y2 = ((this.menu.headerImage.getHeight() >> 1) + 2) + (this.textRenderer.maxWidth >> 1);
                        graphics.setColor(3764628);
                        graphics.fillRoundRect(x2, y2, length, this.textRenderer.maxWidth, 10, 10);
                        this.textRenderer.drawText(graphics, this.message, screenWidth >> 1, y2, 17);
                    }
                    if (this.mode == 1) {
                        int x3 = fromFixed(((Unit) this.player).target.position.x - this.cameraPos.x);
                        int y3 = fromFixed(((Unit) this.player).target.position.y - this.cameraPos.y);
                        this.labelSprite.setAnimation(this.frameDelta);
                        this.labelSprite.sheet = this.labelAnims[this.labelIndex];
                        // scriptOp 1 to 4 place the label 25 pixels above, right of, below or left
                        // of the target, and 5 places it on the target. Any other value draws no
                        // label, but the bar below is still drawn.
                        switch (((Unit) this.player).target.scriptOp) {
                            case 1:
                                this.labelSprite.position.x = toFixed(x3);
                                this.labelSprite.position.y = toFixed(y3 - 25);
                                this.labelSprite.drawFrame(graphics, 33, 6);
                                break;
                            case 2:
                                this.labelSprite.position.x = toFixed(x3 + 25);
                                this.labelSprite.position.y = toFixed(y3);
                                this.labelSprite.draw(graphics, 6);
                                break;
                            case 3:
                                this.labelSprite.position.x = toFixed(x3);
                                this.labelSprite.position.y = toFixed(y3 + 25);
                                this.labelSprite.drawFrame(graphics, 17, 5);
                                break;
                            case 4:
                                this.labelSprite.position.x = toFixed(x3 - 25);
                                this.labelSprite.position.y = toFixed(y3);
                                this.labelSprite.drawFrame(graphics, 10, 3);
                                break;
                            case 5:
                                this.labelSprite.position.x = toFixed(x3);
                                this.labelSprite.position.y = toFixed(y3);
                                this.labelSprite.draw(graphics, 3);
                                break;
                        }
                        int x4 = x3 + 50;
                        if (this.labelIndex == 2) {
                            this.bonusSprite.position.x = toFixed(x4);
                            this.bonusSprite.position.y = toFixed((y3 - 12) - this.labelSprite.sheet.frameW[0]);
                            this.bonusSprite.draw(graphics, 3);
                        }
                        graphics.drawImage(this.barImage, x4, (y3 - 12) - this.labelSprite.sheet.frameW[0], 3);
                        // The fill is clipped to countdown percent of the bar width less 14,
                        // capped at the whole width: a 64-pixel bar at 50 shows 25 pixels.
                        graphics.setClip(x4 - (this.barImage.getWidth() >> 1), 0, Math.min((this.countdown * (this.barImage.getWidth() - 14)) / 100, this.barImage.getWidth()), screenHeight);
                        graphics.drawImage(this.barFillImage, x4, (y3 - 12) - this.labelSprite.sheet.frameW[0], 3);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // In stance2 3, a highlight shows powerTarget percent, never wider than
                        // the countdown share.
                        if (this.player.stance2 == 3) {
                            graphics.setClip(x4 - (this.barImage.getWidth() >> 1), 0, Math.min((this.powerTarget * (this.barImage.getWidth() - 14)) / 100, (this.countdown * this.barImage.getWidth()) / 100), screenHeight);
                            graphics.drawImage(this.barHighlightImage, x4, (y3 - 12) - this.labelSprite.sheet.frameW[0], 3);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                    // A health bar shows only while timers[0] is still ahead of gameTime, so it
                    // disappears on its own.
                    if (((Unit) this.player).target != null && !(((Unit) this.player).target.maxHealth <= 0 || ((Unit) this.player).target.dying != 0 || ((Unit) this.player).target.timers[0] <= this.gameTime)) {
                        ((Unit) this.player).target.drawHealthBar(graphics, this.cameraPos);
                    }
                    if (!(this.bossUnit == null || this.bossUnit.dying != 0 || this.bossUnit.timers[0] <= this.gameTime || this.bossUnit.attacked)) {
                        this.bossUnit.drawHealthBar(graphics, this.cameraPos);
                    }
                    if (this.mode == 1) {
                        drawTitle(graphics, this.alertImage);
                    } else if (this.mode >= 2) {
                        drawTitle(graphics, this.attackImage);
                    }
                    if (this.levelIndex == 0 && this.activeCreature != null && this.activeCreature.pendingFrames != 0) {
                        // This creature sits at fixed map pixel 170, 302, offset by the camera.
                        this.activeCreature.draw(graphics, 170 - fromFixed(this.cameraPos.x), 302 - fromFixed(this.cameraPos.y), this.activeCreature.frameCount, 0, 20, 4);
                    }
                    // The bubble shows until timers2[8]; on frame 7 the ideas box is laid over it.
                    if (this.gameTime < this.player.timers2[8]) {
                        this.bubbleBox.draw(graphics, fromFixed(((Unit) this.player).position.x - this.cameraPos.x) + this.bubbleBox.frameX[7], fromFixed(((Unit) this.player).position.y - this.cameraPos.y) - this.bubbleBox.frameY[7], this.blinkCount2, 3);
                        if (this.blinkCount2 == 7) {
                            graphics.drawImage(this.ideasBox, fromFixed(((Unit) this.player).position.x - this.cameraPos.x) + this.bubbleBox.frameX[7], fromFixed(((Unit) this.player).position.y - this.cameraPos.y) - this.bubbleBox.frameY[7], 3);
                        }
                    }
                }
            }
            if ((widgetFlags & 65536) != 0) {
                for (int i2 = 0; i2 < this.floatingTexts.size(); i2++) {
                    // Each entry is an Object[]: kind Integer, text, Point, font, effect Integer,
                    // amount Integer.
                    Object[] floatingText = (Object[]) this.floatingTexts.elementAt(i2);
                    int counterNum = ((Integer) floatingText[0]).intValue();
                    String string = (String) floatingText[1];
                    Point textPoint = (Point) floatingText[2];
                    BitmapFont textRegion8 = (BitmapFont) floatingText[3];
                    if (textPoint.status == 1) {
                        // An entry whose point has reached status 1 is removed, and stepping the
                        // index back keeps the next entry from being skipped. Effect 1 adds its
                        // amount to idleTicks, capped at 100.
                        this.floatingTexts.removeElementAt(i2);
                        i2--;
                        int effect = ((Integer) floatingText[4]).intValue();
                        int amount2 = ((Integer) floatingText[5]).intValue();
                        switch (effect) {
                            case 1:
                                this.idleTicks = Math.min(this.idleTicks + amount2, 100);
                                break;
                        }
                    } else {
                        int flags2 = 3;
                        // Kind 0 is a score shown with a "+" and anchored bottom-left. Only the
                        // newest entry's text is parsed, so it must be an integer or parseInt
                        // throws; it gets strings[180], plus "!!" from 15 up. For example, "20"
                        // becomes "+20 " + strings[180] + "!!".
                        if (counterNum == 0) {
                            if (i2 == this.floatingTexts.size() - 1) {
                                String suffix = "";
                                if (Integer.parseInt(string) >= 15) {
                                    suffix = "!!";
                                }
                                string = string + " " + this.strings[180] + suffix;
                            }
                            string = "+" + string;
                            flags2 = 36;
                        }
                        // Kind 1 is placed in screen coordinates; all other kinds use world
                        // coordinates and move with the camera.
                        if (counterNum == 1) {
                            textRegion8.drawText(graphics, string, fromFixed(textPoint.x), fromFixed(textPoint.y), flags2);
                        } else {
                            textRegion8.drawText(graphics, string, fromFixed(textPoint.x - this.cameraPos.x), fromFixed(textPoint.y - this.cameraPos.y), flags2);
                        }
                        textPoint.stepFrames();
                    }
                }
            }
            // While timers2[0] is ahead, 15 random frames are scattered on each paint. Offsetting
            // by half a frame keeps every frame fully on screen under centre anchoring.
            if (this.state == 3 && this.player.timers2[0] > this.gameTime && !this.gameOver && !this.autoPlay) {
                this.sparkTimer += 32;
                for (int i3 = 0; i3 < 15; i3++) {
                    this.effectSprite.sheet.draw(graphics, randomInt(screenWidth - this.effectSprite.sheet.frameSrc[0]) + (this.effectSprite.sheet.frameSrc[0] >> 1), randomInt(screenHeight - this.effectSprite.sheet.frameW[0]) + (this.effectSprite.sheet.frameW[0] >> 1), i3 % this.effectSprite.sheet.frameTotal, 3);
                }
            }
            if ((widgetFlags & 32) != 0) {
                // Advances one frame each time more than 50 ms have passed and stops advancing
                // after two cycles, resting on frame 0. After each cycle blinkEnd is set 600 ms
                // ahead and checked 600 ms past, so the pause lasts over 1200 ms. Timing comes
                // from gameTime, not from the number of paints.
                if (this.gameTime - this.blinkEnd > 600) {
                    if (this.gameTime - this.frameStart > 50 && this.blinkCount < 2) {
                        this.animTick++;
                        this.frameStart = this.gameTime;
                    }
                    if (this.animTick >= this.blinkAnim.frameTotal) {
                        this.animTick = 0;
                        this.blinkEnd = this.gameTime + 600;
                        this.blinkCount++;
                    }
                }
                graphics.drawImage(this.bgImage, screenWidth >> 1, screenHeight >> 1, 3);
                this.blinkAnim.draw(graphics, (screenWidth >> 1) + 54, (screenHeight >> 1) - 51, this.animTick, 3);
            }
            if ((widgetFlags & 32768) != 0) {
                graphics.drawImage(null, 0, 0, 20);
            }
            if (this.alive && !this.dialogOpen) {
                this.dialog.draw(graphics, screenWidth >> 1, this.messageType, this.dialogTop, this.textWidth);
                // The text is drawn only once the box reports finished.
                if (this.dialog.finished) {
                    this.textRenderer.drawText(graphics, this.messageText, screenWidth >> 1, this.messageType, 3);
                }
            }
            // Paint also closes the dialog. Once dashUntil has passed in state 3, dialogOpen is
            // cleared and dialogEndTime is set 2000 ms ahead.
            if (!(!this.alive || this.state != 3 || !this.dialogOpen || this.gameTime <= this.player.dashUntil)) {
                this.dialogEndTime = this.gameTime + 2000;
                this.dialogOpen = false;
            }
            if ((widgetFlags & 1024) != 0) {
                this.menu.paint(graphics);
            }
            if ((widgetFlags & 8192) != 0) {
                int x5 = fromFixed(this.cameraPoint.x);
                int y4 = fromFixed(this.cameraPoint.y);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                String wrapped = new String(this.textRenderer.wrapText(this.strings[1], screenWidth - 4));
                this.textRenderer.stringWidth(wrapped);
                this.textRenderer.drawText(graphics, wrapped, x5, y4, 3);
            }
            // The red fill lasts a single paint because the flag is cleared here.
            if (this.flashRed) {
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.flashRed = false;
            }
            // The level reload runs during paint, between startLoading and stopLoading. loaded is
            // cleared first so the reload runs once.
            if (this.loaded) {
                startLoading();
                this.loaded = false;
                // The map id is 61 plus lives - 1, floored at 0: lives 0 gives 61, lives 3 gives
                // 63. The player is then moved down by 50 + radius + 2 and faced 64, a quarter of
                // the 256-step turn. Afterwards lives becomes 1, the new levelIndex.
                if (this.lives != 1) {
                    this.levelIndex = 1;
                    loadLevel(this.levelIndex, 61 + Math.max(this.lives - 1, 0), 0, 0);
                    ((Unit) this.player).position.y += toFixed(50 + ((Unit) this.player).radius + 2);
                    ((Unit) this.player).facing = ((Unit) this.player).heading = 64;
                    if (this.lives == 0) {
                        // With no lives left, message 131 appears at the centre of the screen.
                        showMessageAt(131, fromFixed(this.cameraPos.x) + (screenWidth >> 1), fromFixed(this.cameraPos.y) + (screenHeight >> 1), 1);
                    }
                    this.lives = this.levelIndex;
                } else {
                    loadLevel(this.levelIndex, 61 + Math.max(this.levelIndex - 1, 0), 0, 0);
                    ((Unit) this.player).position.y += toFixed(50 + ((Unit) this.player).radius + 2);
                    ((Unit) this.player).facing = ((Unit) this.player).heading = 64;
                }
                stopLoading();
            }
            if ((widgetFlags & 8) != 0 && !this.gameOver) {
                // The HUD shows on any level but 0, or in mode 3.
                if (this.levelIndex != 0 || this.mode == 3) {
                    paintHud(graphics);
                }
                // The banner shows only while the screen is unchanged since it was set and
                // fadeStart is still ahead.
                if (this.lastScreen == this.state && this.fadeStart > this.gameTime) {
                    graphics.setColor(3169400);
                    graphics.fillRoundRect(2, 2, screenWidth - 4, this.textRenderer.maxWidth * 3, 10, 10);
                    graphics.setColor(3764628);
                    graphics.fillRoundRect(3, 3, (screenWidth - 4) - 2, (this.textRenderer.maxWidth * 3) - 2, 10, 10);
                    this.textRenderer.drawText(graphics, this.bannerText, screenWidth >> 1, 2 + ((this.textRenderer.maxWidth * 3) >> 1), 3);
                }
            }
            if (this.phase == 1 && this.state == 3) {
                this.bubbleBox.draw(graphics, fromFixed(((Unit) this.player).position.x - this.cameraPos.x) + ((this.bubbleBox.frameSrc[0] * 3) / 4), fromFixed(((Unit) this.player).position.y - this.cameraPos.y) - ((this.bubbleBox.frameW[0] * 3) / 4), this.blinkCount2, 3);
                // On bubble frame 3, attack frame cursorX is laid over the bubble.
                if (this.blinkCount2 == 3) {
                    this.attackAnim.draw(graphics, fromFixed(((Unit) this.player).position.x - this.cameraPos.x) + ((this.bubbleBox.frameSrc[0] * 3) / 4), fromFixed(((Unit) this.player).position.y - this.cameraPos.y) - ((this.bubbleBox.frameW[0] * 3) / 4), this.cursorX, 3);
                }
            }
            if ((widgetFlags & 512) != 0) {
                int x6 = fromFixed(this.cameraPoint.x);
                int y5 = fromFixed(this.cameraPoint.y);
                char[] text = this.strings[174].toCharArray();
                int w = this.textRenderer.textWidth(text);
                graphics.setColor(0);
                graphics.setColor(0);
                graphics.fillRect(0, (screenHeight >> 1) - ((w >> 1) + 6), screenWidth, w + 6 + 3);
                this.textRenderer.drawText(graphics, this.strings[174], x6 + ((screenWidth - this.textRenderer.stringWidth(this.strings[174])) >> 1), y5, 6);
            }
            if ((widgetFlags & 4096) != 0) {
                // The header is drawn at the right edge and mirrored at the left, like the trays.
                graphics.drawImage(this.menu.headerImage, screenWidth, fromFixed(this.menu.headerPos.y), 24);
                drawRegion(graphics, this.menu.headerImage, 0, 0, this.menu.headerImage.getWidth(), this.menu.headerImage.getHeight(), 2, 0, fromFixed(this.menu.headerPos.y), 20);
                this.cursor.drawText(graphics, this.helpText, screenWidth >> 1, (fromFixed(this.menu.headerPos.y) + ((this.menu.headerImage.getHeight() * 3) / 4)) - 10, 3);
                // The footer text is boxed at screen centre for event 154 or when hideHud is
                // non-zero; otherwise it sits 8 pixels above the bottom bar.
                if (this.eventCode == 154 || this.hideHud != 0) {
                    graphics.setColor(3830675);
                    graphics.fillRoundRect(((screenWidth - this.textRenderer.measureWidth(this.footerText.toCharArray(), 0)) >> 1) - 4, ((screenHeight - this.textRenderer.textWidth(this.footerText.toCharArray())) >> 1) - 4, this.textRenderer.measureWidth(this.footerText.toCharArray(), 0) + 8, this.textRenderer.textWidth(this.footerText.toCharArray()) + 8, 4, 4);
                    this.textRenderer.drawText(graphics, this.footerText, screenWidth >> 1, screenHeight >> 1, 3);
                } else {
                    graphics.setColor(3830675);
                    graphics.fillRoundRect(((screenWidth - this.textRenderer.measureWidth(this.footerText.toCharArray(), 0)) >> 1) - 4, (screenHeight - this.bottomBarImage.getHeight()) - 8 - this.textRenderer.textWidth(this.footerText.toCharArray()), this.textRenderer.measureWidth(this.footerText.toCharArray(), 0) + 8, this.textRenderer.textWidth(this.footerText.toCharArray()) + 8, 4, 4);
                    this.textRenderer.drawText(graphics, this.footerText, screenWidth >> 1, ((screenHeight - this.bottomBarImage.getHeight()) - 8) + 5, 33);
                }
            }
            if ((widgetFlags & 128) != 0) {
                int leftCommand = this.gameMode;
                int rightCommand = this.nextSubStage;
                // A menu item of kind 2 overrides the left command: 3 with more than one menu
                // item, otherwise 9. Command 9 draws nothing on its side.
                if (this.menu.currentItem.kind == 2) {
                    if (this.menu.menuItems.size() > 1) {
                        leftCommand = 3;
                    } else {
                        leftCommand = 9;
                    }
                }
                // In state 3 the bar backgrounds are left out, but the command labels are still
                // drawn.
                if (this.state != 3) {
                    if (leftCommand != 9) {
                        drawRegion(graphics, this.bottomBarImage, 0, 0, this.bottomBarImage.getWidth(), this.bottomBarImage.getHeight(), 2, 0, fromFixed(this.menu.footerPos.y), 20);
                    }
                    if (rightCommand != 9) {
                        graphics.drawImage(this.bottomBarImage, screenWidth, fromFixed(this.menu.footerPos.y), 24);
                    }
                }
                if (leftCommand != 9) {
                    this.commandAnim.draw(graphics, 2, (fromFixed(this.menu.footerPos.y) + (this.bottomBarImage.getHeight() - 8)) - 2, leftCommand, 36);
                }
                if (rightCommand != 9) {
                    this.commandAnim.draw(graphics, screenWidth - 2, (fromFixed(this.menu.footerPos.y) + (this.bottomBarImage.getHeight() - 8)) - 2, rightCommand, 40);
                }
                // State 2 adds 4-pixel borders on both sides.
                if (this.state == 2) {
                    graphics.setColor(3830675);
                    graphics.fillRect(0, 0, 4, screenHeight);
                    graphics.fillRect(screenWidth - 4, 0, 4, screenHeight);
                }
            }
        }
    }

}
