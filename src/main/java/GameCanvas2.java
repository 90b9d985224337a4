/*
 * Runs the whole game from one canvas. run() is the only loop: each pass takes the touch left by
 * the pointer callbacks and the key bits set by keyPressed, calls update() to advance whichever of
 * the eight screen states (0 to 7) is current, then calls paintCallback with a layer mask chosen
 * for that state. A screen change shows up in run() as state differing from lastState; run() then
 * records returnState, applies any queued handleAction, does exit work for the old screen and
 * calls changeState to set up the new one. Units and the camera use 24.8 fixed-point positions,
 * while level objects keep whole pixels in their timers arrays, so code that mixes the two shifts
 * by 8. loadLevel builds a level from a tile map, an object file and the saved population table;
 * spawnEnemies and placeSprite then put units in place, and updateUnits moves them, resolves their
 * collisions and starts encounters.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that also holds resource loaders and 24.8 fixed-point helpers, with angles in 256
 * steps per turn.
 * <p>
 * It owns the single game thread: run() first loads resources over six passes while keeping the
 * loading screen animated, then steps, draws and plays queued sounds about once per 40 ms until
 * needsRedraw is cleared. It reads input into keyState bits, loads tile maps and level objects,
 * handles pausing when hidden, spawns and places units, loads part placements and drives
 * on-screen messages. Painting a frame: each bit of the paint flags switches on one layer (tiled
 * map, part editor, units and markers, floating texts, menus, prompts and the soft-key bar).
 */
public final class GameCanvas2 extends RegionCanvas
  implements Runnable, Constants
{
    /**
     * CRC-32 lookup table for loadPaletteImage. It is built on the first call and shared by every
     * later one, so the 256 entries are computed at most once per run.
     */
    private static int[] crcTable;
    MIDlet midlet;
    private Graphics graphics;
    /**
     * Keeps run()'s main loop going. When it is false right after update(), run() leaves the loop
     * before painting, saves preferences, hands any exit URL to the platform, stops music and
     * calls notifyDestroyed.
     */
    boolean needsRedraw;
    /**
     * True from hideNotify until showNotify. While it is set, run() only sleeps 40 ms per pass,
     * playSound drops requests, and stopLoading pauses music if loading ends while the canvas is
     * hidden.
     */
    private boolean suspended;
    SaveManager gameState;
    MenuController menu;
    /**
     * Object whose poof paintSprites draws; it is drawn even when off screen. When the poof ends,
     * the object is hidden, logged in history if it is type 111 or 122, and this field is cleared.
     */
    SpriteState pickupObject;
    /**
     * Starts true in the constructor. changeState(1), the menu branch of update() and run()'s menu
     * paint choice all read it; when it is false the menu is painted with mask 1152, which is the
     * menu and soft keys over nothing.
     */
    private boolean fireHeld;
    /**
     * True between startLoading and stopLoading. While it is set, animateLoading repaints the
     * loading screen, touches only stop the player, the HUD is not painted and the screen sparkle
     * effect is skipped.
     */
    private boolean loadingScreen;
  
    boolean finished;
    /**
     * Set whenever a menu opens over a running level. In state 1 it makes update() call
     * advanceTimers, so effect and unit timers do not run out behind the menu. loadLevel treats it
     * like play when deciding whether to add the player to units.
     */
    boolean autoPlay;
    /**
     * While true, the box opened by showMessage is neither drawn nor allowed to block input in
     * update(). paintCallback clears it in play once gameTime passes player.dashUntil, and gives
     * the box a fresh 2000 ms.
     */
    boolean dialogOpen;
    private boolean hasUnlock;
    /**
     * Current screen: 0 logo, 1 menu, 2 part editor, 3 play, 4 and 6 sliding banners, 5 tip
     * prompt, 7 a wait for a confirm key. update() switches on it, and run() picks the paint mask
     * from it.
     */
    int state;
    /**
     * State seen at the end of the previous run() pass. A difference from state triggers the exit
     * work and changeState, and changeState reads it to know which screen is being left.
     */
    int lastState;
    /**
     * Where a tip prompt (state 5) goes when it is confirmed. run() sets it to the state being
     * left on every change, and tip code overrides it with 3 so that play resumes.
     */
    int returnState;
    /**
     * -1 when no tier-up is running. addCredit sets 0 when the score reaches maxScore below 8000,
     * and update() steps it from 0 to 3 and then back to -1. While it is 0 or more, play input and
     * units are frozen and paintHud uses the alternate score font and the fill bar.
     */
    int tierUpPhase;
  
    /**
     * Raw code of the last key press, cleared after each paint. Cheat entry on the main menu and
     * the '0' (48) cheat actions in play read it.
     */
    private int lastKey;
    /**
     * Game action of the last press, or the raw code when there is none. It is cleared after each
     * paint, so update() sees a press for one pass only.
     */
    int currentKey;
    private int dotCounter;
    /**
     * Encounter mode in play: 0 none; 1 the timed meter started by confirming in the wider range;
     * 2 the one started in the close range; 3 being within grab range of a stance 2 unit. paintHud
     * and paintCallback choose overlays from it.
     */
    int mode;
    /**
     * Mode queued for after the frame; -1 means nothing is queued. run() applies it by first
     * calling handleAction with the old mode, both after painting and on a state change.
     */
    int pendingMode;
  
    private int messageBoxHeight;
    private int messageBoxWidth;
    private int messageY;
    private int newCellFrame;
    private int flashFrame;
    int bubbleFrame;
    private int bubbleTier;
    private int hitCount;
    int healthCells;
    long touchActiveUntil;
    long pressTime;
    private boolean touchDown;
    private boolean active;
    /**
     * -1 means no touch is waiting. run() consumes it once per pass, so when several pointer
     * events arrive between passes only the last one is seen.
     */
    private int pendingTouchPhase;
    private int pendingTouchX;
    int pendingTouchY;
    int pressX;
    int pressY;
    private int dragX;
    private int dragY;
    private String messageText;
    private String loadingText;
    private String footerText;
    private String helpText;
    private String landscapeText;
    private boolean messageShown;
    boolean hasSavedGame;
    /**
     * Game clock in milliseconds. run() advances it only by frameDelta, so time spent hidden is
     * not counted, and the timers compared against it stay in step.
     */
    long gameTime;
    /**
     * Wall-clock start of the previous pass, or -1 from hideNotify until showNotify copies
     * gameTime back into it.
     */
    private long lastTime;
    private long bannerHoldEnd;
    private long nextDotTime;
    private long startTick;
    private long bannerExitTime;
    private long frameStart;
    private long blinkEnd;
    private long dialogEndTime;
    private long nextCellTime;
    long nextFlashTime;
    private long nextStep;
    private long elapsedTime;
    /**
     * Milliseconds between passes as computed in run(). It is also the step for sprite animation
     * and the amount advanceTimers pushes timers forward by.
     */
    int frameDelta;
    private int blinkCount;
    private int animTick;
    /**
     * Next score threshold from updateThreshold (850, 3200, 5575, 7950, then 8000). It is shown
     * after the score in the HUD, and addCredit compares the score against it to start a tier-up.
     */
    int maxScore;
  
    /**
     * Duration argument of the last tip. A non-zero value draws the tip text centred on screen
     * instead of in a pill above the soft-key bar.
     */
    private int hideHud;
  
    /**
     * Localised texts indexed by fixed ids, 294 of them from loadStrings. Tip ids double as
     * tipsSeen indexes after subtracting 125.
     */
    String[] strings;
    /**
     * Per-stage bytes: column 0 marks a stage as touched and column item + 1 marks an item as
     * owned. recordHit and unlockStage write it alongside gameState.levelProgress.
     */
    byte[][] flags;
    BitmapFont titleFont;
    BitmapFont textRenderer;
    BitmapFont menuFont;
    BitmapFont smallFontAlt;
    BitmapFont boldFont;
    BitmapFont fontTiny;
    BitmapFont hudFont;
    BitmapFont fontCreature;
    Random random;
    SpriteSheet cursorAnim;
    SpriteSheet fruitSprite;
    SpriteSheet fruitSprite2;
    private SpriteSheet blinkAnim;
    SpriteSheet barLayout;
    SpriteSheet heartSprite;
    AnimatedSprite titleSprite;
    AnimatedSprite cursorView;
    AnimatedSprite miscSprite;
    AnimatedSprite altSprite;
    AnimatedSprite carrierSprite;
    AnimatedSprite nextArrow;
    AnimatedSprite markerSprite;
    AnimatedSprite playerAnimation;
    AnimatedSprite pieceSprite;
    AnimatedSprite extraSprite;
    AnimatedSprite effectSprite;
    private AnimatedSprite bonusSprite;
    AnimatedSprite dodgeItem;
    AnimatedSprite plusSprite;
    AnimatedSprite minusSprite;
    AnimatedSprite slashSprite;
    /**
     * Placement table from part_placements_0, indexed [torso][slot]. Each entry is a Vector of
     * 20-byte arrays built by buildPlacementData.
     */
    Vector[][] laneQueues;
    /**
     * Second placement table, read the same way from part_placements_45.
     */
    Vector[][] cellGrid;
  
    /**
     * Tiles needed to cover the screen width, rounded up. paintCallback adds one more when the
     * first column is partly scrolled off.
     */
    private int screenTileCols;
    private int screenTileRows;
    private int tileSize;
    private int mapCols;
  
    private int mapRows;
    /**
     * tileSize in 24.8 fixed point. It is used to divide fixed-point camera coordinates and take
     * their remainders without converting them first.
     */
    private int tileSizeFixed;
  
    /**
     * Tile map width in fixed point. It is the period by which a negative camera x is wrapped
     * before tiles are chosen.
     */
    private int mapWidthFixed;
    private int mapHeightFixed;
    private int tileOffsetX;
    private int tileOffsetY;
    private int endX;
    private int endY;
    /**
     * Extent of the object layer in whole pixels. loadLevel(String) grows it to the far edge of
     * the widest object bounds; placeSprite and random camera placement keep within it.
     */
    private int mapWidth;
    private int mapHeight;
    private Image logoImage;
    private Image tilesetImage;
    private Image alertImage;
    private Image attackImage;
    private Image ideasBox;
    Image arcticImage;
    Image arctic45Image;
    Image backgroundImage;
    private Image attributeBar;
    private Image hudFillFull;
    private Image hudFillHalf;
    /**
     * Tile codes indexed [column][row]. Each short packs a tile index in its low 13 bits and a
     * drawRegion transform in its top 3.
     */
    private short[][] tileMap;
    /**
     * Top-left of the view in 24.8 fixed point. easeTo sets its easing target, and stepEase or
     * stepTowardTarget move it toward that target in update(), updateUnits and the prompt state.
     */
    Point cameraPos;
    PlayerCreature player;
    Unit cameraTarget;
    private Image[][] tileImages;
    /**
     * Every object read from the level's .plc file, in file order. In each SpriteState, timers
     * holds position, definition, type, bounds and more, all in whole pixels.
     */
    SpriteState[] actors;
    /**
     * Objects that take part in play: those with neither flags[1] nor flags[4] set, plus every
     * type 30 object.
     */
    Vector entities;
    /**
     * Objects with flags[0] set. paintSprites(false) draws them right after the tile map, so units
     * drawn later cover them.
     */
    private Vector activeSprites;
    /**
     * Objects without flags[0]. paintSprites(true) draws them after the units, so they cover
     * units.
     */
    private Vector backObjects;
    /**
     * Live units. updateUnits prunes removed ones, and drawing runs from the last entry back so
     * earlier entries end on top. Shots are inserted at index 0.
     */
    Vector units;
    /**
     * Thirty buckets of level objects that serve as spawn anchors. placeSprite picks from
     * objectsByType[unit.type].
     */
    Vector[] objectsByType;
    /**
     * Eight values for each of 23 creature types from creatures.ai: an int, two unsigned bytes,
     * three unsigned shorts and two unsigned bytes. Each row has room for ten.
     */
    int[][] creatureData;
    /**
     * Counts passes spent in state 3. drawOrbit takes it modulo 4 to rotate the lock arrows.
     */
    private int spinPhase;
    EditorScreen partEditor;
    private SpriteSheet softKeyIcons;
    Image hudImage;
    Image bottomBarImage;
    private Image barImage;
    private Image barFillImage;
    private Image barHighlightImage;
    Image enemyBar1;
    Image enemyBar2;
    Image epicBar1;
    Image epicBar2;
    Image epicIcon;
    SpriteSheet lockArrows;
    SpriteSheet lockArrowsAlt;
    private SpriteSheet socialHud;
    private SpriteSheet energyFill;
    private SpriteSheet energyEmpty;
    Point hudPos;
    private Point cameraPoint;
    /**
     * Per-level rows of image ids for layered objects. The row index is an object type from 1 to
     * 6, and entry 0 of a row is the base image drawn first.
     */
    private short[][] frameTable;
    /**
     * Spawn counts for each of 23 creature types (rows) and 19 levels (columns), as read from
     * population.bin.
     */
    byte[][] populationBytes;
    int pulseCount;
    boolean debugFlag;
    boolean flashRed;
    SpriteSheet wormSpitSheet;
    SpriteSheet slugSlime;
    SpriteSheet eggSheet;
    private SpriteSheet brainBox;
    private SpriteSheet bubbleBox;
    SpriteSheet fireballSprite;
    SpriteSheet moundSprite;
    SpriteSheet spikeSprite;
    SpriteSheet carcassItem;
    SpriteSheet poisonSheet;
    Animator slugAnim;
    Animator spiderEnemy;
    Animator explonestSheet;
    Animator exploderSheet;
    Animator spikeCreature;
    private Animator chompEnemy;
    private Animator chargerEnemy;
    private Animator iceWormAnim;
    Animator ambushSheet;
    private Animator rockTentacleEnemy;
    private Animator chargerSheet;
    private Animator sallyEnemy;
    private SpriteSheet2 tentacleSheet;
    private AnimatedSprite bones;
    AnimatedSprite shieldSprite;
    private AnimatedSprite angryAlert;
    private AnimatedSprite friendlyAlert;
    AnimatedSprite headSpinAnim;
    AnimatedSprite boomItem;
    AnimatedSprite poofSprite;
    AnimatedSprite labelSprite;
    AnimatedSprite boomAnim;
    /**
     * Three versions of one ring sheet: the plain one and two whose image is recoloured by
     * loadLevel. labelIndex picks which one labelSprite draws, and index 2 also adds the glow
     * sprite beside the meter.
     */
    private SpriteSheet[] labelAnims;
    int attackType;
    long hintUntil;
    /**
     * paintCallback reads and rewrites this when loaded is set. Any value other than 1 reloads
     * level 1, shows tip 131 if the value was 0, and leaves it at 1.
     */
    int lives;
    int levelIndex;
    /**
     * Requests a level reload. paintCallback performs it on the next paint and clears it, and
     * while it is set update() skips player input and unit logic in play.
     */
    boolean loaded;
    /**
     * Meter value for a mode 1 encounter. It starts at 30, or 50 in partStance 3, and update()
     * lowers it by one per second; reaching 0 or 100 settles the encounter. handleAction counts
     * 100 or more as a success.
     */
    int countdown;
    /**
     * Percent width of the highlight drawn over the meter in partStance 3. It is set to 20 there,
     * and the highlight is never wider than the countdown share.
     */
    private int powerTarget;
    private long countdownTime;
    boolean skipIntro;
    /**
     * Id of the tip last opened by showMessageInternal. Leaving state 5 marks tipsSeen[eventCode -
     * 125] and chains any follow-up tip from it.
     */
    int eventCode;
    /**
     * Object around which paintSprites draws lock arrows. Every level load clears it.
     */
    SpriteState bossRef;
  
    private int animTick2;
    String message;
    private Animator loadingFoodAnim;
    private Animator loadingSpikeAnim;
    Animator fruitCreature;
    Animator splashAnim;
    Animator[] creatures;
    /**
     * Floating texts as six-slot Object arrays from queueMessage. paintCallback draws them and
     * retires each one when its point is about to finish sliding.
     */
    private Vector floatingTexts;
    int rewardCount;
    int guardCount;
    /**
     * Capped at 100. A finishing floating text with effect 1 adds its amount, and resetGame sets
     * it back to 0.
     */
    private int idleTicks;
    long bannerUntil;
    int worldIndex;
    /**
     * Unit whose health bar is drawn beside the target's. spawnEnemies sets it for the stance 2
     * boss types.
     */
    Unit bossUnit;
    private AnimatedBox dialog;
    private String bannerText;
  
    boolean loading;
  
    /**
     * With 0, the box from showMessage closes on its own after dialogEndTime. With 1, it stays
     * until FIRE or '5' and blocks the rest of update().
     */
    private int messageMode;
    int cueIndex;
    int labelIndex;
    /**
     * Two-int points from LevelTables.socialCues with non-zero x. The vector is rebuilt each time
     * a mode 1 encounter starts, with cueIndex reset to 0.
     */
    Vector cues;
    long nextStageTime;
    Image rockTossImage;
    boolean rockLoaded;
    long gameEndTime;
    /**
     * Goals per level (19 rows) in six columns, built in the constructor from population.bin.
     * Column 0 counts friend creatures; 1 counts types 3 and 16 plus three per type 17; 2 counts
     * type 2; 3 counts the kinds of goal present; 4 counts types 5, 8, 11 and 14. Column 5 stays
     * 0.
     */
    short[][] goalCounts;
    private long actionStart;
    private Turret2 sniperShot;
    Vector sniperSpots;
    private Animator sniperAnim;
    /**
     * 0 waiting, 1 aiming, 2 firing, for the single sniper on levels that have sniper spots.
     */
    private int sniperState;
    private int sniperSpot;
    private int sniperOrderIndex;
  
    private int sniperAim;
  
    private int sniperMargin;
    private long nextActionTime;
    private Point shotOrigin;
    boolean wasFiring;
    private boolean shotFired;
    /**
     * Queue of {Integer track, Boolean loop} pairs. run() plays the head of the queue only while
     * nothing is playing.
     */
    Vector pendingSounds;
    boolean cheatsEnabled;
    /**
     * How many keys of Constants.CHEAT_KEYS have been matched so far. comboDeadline allows 2000 ms
     * for the next key.
     */
    private int comboStep;
    private long comboDeadline;
    /**
     * Canvas size captured in load step 0. It is static so that static helpers such as drawTitle
     * can use it.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Look-ahead distance, 20% of the screen width (36 for a 180 px screen). updateUnits tests
     * whether the point this far ahead of a unit lies inside another unit.
     */
    static int margin;
    int leftSoftKey;
    int rightSoftKey;
    int productCount;
    boolean staticImpl;
    boolean wapImpl;
    /**
     * For each accepted product id: its buy URI, its catalogue URI (either one null when blank)
     * and the id itself, all taken from MG_ application properties.
     */
    String[][] products;
    String bundleName;
  
    private String locale;
  
    MidiPlayer musicPlayer;
  
    /**
     * Shared stream that openRecord sets up and closeRecord closes, so only one record can be open
     * at a time.
     */
    static DataInputStream recordStream;
    boolean cameraLocked;
    /**
     * Milliseconds added when tip 142 closes: the time since actionStart, which was recorded when
     * the prompt was entered from play.
     */
    long playTime;
    /**
     * While true, paintCallback draws nothing but the loading screen. changeState clears it.
     */
    boolean dirty;
    /**
     * Pool of 16 TimedEffect units, created on levels 11 to 13 when a player exists; pillarIndex
     * is reset to 0 at the same time.
     */
    TimedEffect[] pillars;
  
    int pillarIndex;
  
    /**
     * Two Turret2 units created for levels 2 to 4.
     */
    Turret2[] shots;
    /**
     * Load step counter for run(). Values 0 to 5 each do one slice of loading, and 6 or more means
     * the game runs.
     */
    private int loadPhase;
  
    TileGrid tileGrid;
  
    /**
     * Recomputed from the canvas size on each pass. While it is true, paint shows only the
     * landscape message and key events are ignored.
     */
    private boolean landscape = false;

    // 24.8 fixed-point helpers
    static int toFixed(int value) {
        // Multiplies by 256, so 3 becomes 768. Inputs beyond about 8 million no longer fit in an
        // int.
        return value << 8;
    }

    /**
     * Drops the 8 fraction bits with an arithmetic shift, which rounds toward negative infinity:
     * 640 gives 2 and -640 gives -3.
     */
    static int fromFixed(int value) {
        return value >> 8;
    }

    /**
     * Rounds half away from zero: 384 (1.5) gives (384 + 128) / 256 = 2, and -384 gives -512 / 256
     * = -2.
     */
    static int roundFixed(int value) {
        return (value + (value >= 0? 128: -128)) / 256;
    }

    /**
     * Fixed-point quotient. Shifting a up first keeps 8 fraction bits in the result: a = 2560 and
     * b = 4096 give 655360 / 4096 = 160, which is 0.625. b must not be 0.
     */
    static int divFixed(int a, int b) {
        return (a << 8) / b;
    }

    /**
     * Truncating remainder with the sign of value, so mod(-5, 3) is -2. Callers that need a
     * non-negative result add the divisor themselves, as the tile painting does.
     */
    private static int mod(int value, int divisor) {
        return value - divisor * (value / divisor);
    }

    // Square root by eight Newton iterations
    private static int sqrtFixed(int value) {
        long square;
        // Treats value as a whole number and converges on sqrt(value << 16), which is sqrt(value)
        // in 24.8. For 16, the square is 4096 and the first guess is (4096 + 256) / 2 = 2176; the
        // passes give 1328, 1058 and then 1024 (4.0). With 0 the guess only halves, from 128 down
        // to 0.
        long guess = (square = (long)value << 8) + 256L >> 1;
        for(int iter = 0; iter < 8; iter++) {
            long prevGuess = guess;
            guess = guess + (square << 8) / prevGuess >> 1;
        }

        return (int)guess;
    }

    /**
     * Takes a slope |dy/dx| in 8.8 fixed point and walks Constants.tanTable from index 0. It stops
     * at the first entry that is no closer than the one before and returns the previous index, a
     * quarter-turn angle from 0 to 63. This finds the nearest entry only while the table values
     * rise; the sign of the input is ignored.
     */
    private static int nearestAngleIndex(int angle) {
        int best = 0;
        int bestDiff = 0x7fffffff;
        int absAngle = Math.abs(angle);
        for( int idx = 0; idx < 64; idx++) {
          int diff = Math.abs(absAngle - Constants.tanTable[idx]);
          // A tie also ends the walk, so the lower index wins.
          if( diff >= bestDiff ) return best;
          bestDiff = diff;
          best = idx;;
        }        return best;
    }

    /**
     * Angles wrap at 256 steps per turn, so -1 and 255 read the same entry.
     */
    static int sinLookup(int angle) {
        return Constants.sinTable[0xff & angle];
    }

    /**
     * Cosine as the sine of a quarter turn (64) minus the angle, masked into 0 to 255: angle 0
     * reads entry 64, and angle 64 reads entry 0.
     */
    static int cosLookup(int angle) {
        return Constants.sinTable[0xff & 0x40 - angle];
    }

    /**
     * Accepts only the five listed language codes and "menu", the marker the Force-Locale property
     * may carry. Any other string, or null, gives false.
     */
    private static boolean isSupportedLanguage(String language) {
        if( language == null ) return false;
        if( language.equals("en")){
		} else if( language.equals("fr") ){
        } else if( language.equals("it") ){
        } else if( language.equals("de") ){
        } else if( language.equals("es") ){
        } else if( language.equals("menu") ) {
        } else
          return false;
        return true;
    }

    /**
     * Loads /<index>.png. A failed load is logged and returns null, so callers must check the
     * result. A collection is requested before the decode and again after a failure.
     */
    private static Image loadImage(int index) {
        System.gc();
        Image image = null;
        try {
            image = Image.createImage("/" + index + ".png");
        }
        catch(Exception ex) {
            System.gc();
            System.out.println("createImage " + index + ": " + ex);
        }
        return image;
    }

    /**
     * Reads a PNG resource into a byte array. Resource streams give no length, so the first pass
     * only counts bytes and a second stream reads exactly that many. An exception is printed and
     * gives null, and so does running out of memory.
     */
    private static byte[] readResourceBytes(String name) {
        try {
            InputStream resourceAsStream = Spore2.game.midlet.getClass().getResourceAsStream("/" + name + ".png");
            int count = 0;
            while( resourceAsStream.read() != -1)
                count++;
            resourceAsStream.close();
            InputStream secondStream = Spore2.game.midlet.getClass().getResourceAsStream("/" + name + ".png");
            byte[] bytes = new byte[count];
            new DataInputStream(secondStream).readFully(bytes, 0, count);
            secondStream.close();
            return bytes;
        }
        catch(Exception ex) {
            System.out.println(ex);
        }
        catch(OutOfMemoryError outofmemoryerror) {
            return null;
        }
        return null;
    }

    // Replaces the PNG's PLTE entries with the given palette and rewrites the chunk CRC
    static Image loadPaletteImage(String name, int[] palette) {
        System.gc();
        byte[] bytes = readResourceBytes(name);
        int pltePos = 0;
        // Looks for the ASCII chunk type PLTE (bytes 80, 76, 84, 69). A PNG chunk starts 4 bytes
        // earlier with its length, so pltePos points at that length.
        for( int k = 0; k < bytes.length - 4; k++)
            if( bytes[k] == 80 && bytes[k + 1] == 76 &&
                bytes[k + 2] == 84 && bytes[k + 3] == 69 )
            {
                pltePos = k - 4;
                break;
            }

        // Reads the chunk's big-endian 4-byte length. A palette of n colours has length 3n.
        int chunkLen = (bytes[pltePos] << 24) +
          ((bytes[pltePos + 1] & 0xff) << 16) +
          ((bytes[pltePos + 2] & 0xff) << 8) +
          (bytes[pltePos + 3] & 0xff);
        int dataStart;
        // Data begins 8 bytes into the chunk, after the length and type, and the CRC follows the
        // data. With the length at offset 33 and 16 colours, data starts at 41 and the CRC at 41 +
        // 48 = 89.
        int crcPos = (dataStart = pltePos + 8) + chunkLen;
        // Overwrites the file's palette entries in order as R, G, B bytes taken from 0xRRGGBB
        // ints. A shorter palette leaves the remaining entries as they were; the new one must not
        // hold more colours than the chunk.
        for( int j = 0; j < palette.length; j++) {
            int paletteOff = dataStart + j * 3;
            int color = palette[j];
            bytes[paletteOff++] = (byte)(color >> 16);
            bytes[paletteOff++] = (byte)(color >> 8);
            bytes[paletteOff] = (byte)color;
        }

        // PNG CRCs cover the chunk type and data but not the length, hence 4 bytes more than the
        // data, starting at the type.
        int crcLength = chunkLen + 4;
        int crcStart = dataStart - 4;
        int crcIdx = crcStart;
        int crc = -1;
        // Standard reflected CRC-32 table for polynomial 0xedb88320, the one PNG uses.
        if( crcTable == null ) {
            crcTable = new int[256];
            for( int n = 0; n < 256; n++) {
                int c = n;
                for( int bit = 8; bit > 0; bit--)
                    if( (c & 1) == 1)
                        c = c >>> 1 ^ 0xedb88320;
                    else
                        c >>>= 1;

                crcTable[n] = c;
            }

        }
        // The register starts at all ones and is inverted at the end, as the PNG CRC requires. The
        // result is written big-endian after the data, so the decoder accepts the altered palette.
        while( crcLength-- != 0)
            crc = crcTable[(crc ^ bytes[crcIdx++]) & 0xff] ^ crc >>> 8;
        int finalCrc = ~crc;
        bytes[crcPos] = (byte)(finalCrc >> 24);
        bytes[crcPos + 1] = (byte)(finalCrc >> 16);
        bytes[crcPos + 2] = (byte)(finalCrc >> 8);
        bytes[crcPos + 3] = (byte)finalCrc;
        Image image;
        // A decode failure is logged and the null result is returned.
        if((image = createImageFromBytes(bytes)) == null) {
            System.gc();
            System.out.println("error: " + name);
        }
        return image;
    }

    /**
     * Decodes PNG bytes, returning null instead of throwing when the platform rejects the data.
     */
    private static Image createImageFromBytes(byte[] bytes) {
        try {
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch(Exception exception) { }
        return null;
    }

    /**
     * Angle from one point to another in 256 steps per turn, with y growing downward: 0 points
     * along +x and 64 along +y. Points in the same column give 64 when the target is below, 192
     * when it is above and 0 when they coincide. Otherwise the quarter-turn angle s of |dy|/|dx|
     * is moved into its quadrant: s below-right, 256 - s above-right, s + 128 above-left and 128 -
     * s below-left. With s = 32 that gives 32, 224, 160 or 96.
     */
    static int directionBetween(Point from, Point to) {
        int x1 = from.x;
        int y1 = from.y;
        int x2 = to.x;
        int y2 = to.y;
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        if( dx == 0 ) {
            if( y2 > y1 )
                return 64;
            return y2 >= y1 ? 0 : 192;
        }
        // The ratio keeps 8 fraction bits: dy 10 over dx 20 gives 128, half of 256.
        int slope = 0xff & nearestAngleIndex((dy << 8) / dx);
        if( x2 >= x1 && y2 <= y1 )
            slope = 0xff & 256 - slope;
        else if( x2 < x1 && y2 <= y1 )
            slope = 0xff & slope + 128;
        else if( x2 < x1 && y2 > y1 )
            slope = 0xff & 128 - slope;
        return slope;
    }

    /**
     * Length of (dx, dy) given in 24.8. Fractions are dropped before squaring and the root comes
     * back in 24.8, so (768, 1024), which is 3 by 4, gives sqrtFixed(25) = 1280 (5.0).
     */
    private static int hypotFixed(int dx, int dy) {
        int sumSq = (dx >> 8) * (dx >> 8);
        return sqrtFixed(sumSq + (dy >> 8) * (dy >> 8));
    }

    /**
     * Heading of a vector in 256 steps, using the same quadrant scheme as directionBetween but on
     * one signed vector. nearestAngleIndex drops the sign of y/x and the quadrant branches restore
     * it. With x = 0 the result is 192 for negative y and 64 otherwise, including the zero vector.
     */
    private static int atan2Fixed(int x, int y) {
        if( x != 0 ) {
            int angle = 0xff & nearestAngleIndex((y << 8) / x);
            if( x > 0 && y <= 0 )
                angle = 0xff & 256 - angle;
            else if( x < 0 && y <= 0 )
                angle = 0xff & angle + 128;
            else if( x < 0 && y > 0 )
                angle = 0xff & 128 - angle;
            return angle;
        }
        if( y < 0 )
            return 192;
        return 64;
    }

    // Octagonal distance approximation using shifts only
    static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int min;
        int max;
        if(dx < dy){
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        // The shifts multiply max by 256 + 8 - 16 - 2 = 246 and min by 128 - 32 + 8 - 2 = 102,
        // giving about 0.96 max + 0.40 min. For dx 30 and dy 40 that is (9840 + 3060) >> 8 = 50,
        // the true distance. At other angles the result is off by a few percent.
        return (((max << 8) + (max << 3) - (max << 4) - (max << 1)) + ((min << 7) - (min << 5) + (min << 3) - (min << 1))) >> 8;
    }

    /**
     * Takes fixed-point points and returns the approximate distance in whole pixels.
     */
    static int pointDistance(Point a, Point b) {
        return approxDistance(a.x >> 8, a.y >> 8,
                              b.x >> 8, b.y >> 8);
    }

    /**
     * Puts value in place of the first '%' only: "Lv %" with "3" gives "Lv 3". Without a '%' the
     * format comes back unchanged and value is dropped.
     */
    static String formatString(String format, String value) {
        int pos;
        if((pos = format.indexOf('%')) >= 0)
            return
              format.substring(0, pos) +
              value +
              format.substring(pos + 1);
        return format;
    }

    // Reads a little-endian base-128 variable-length integer
    static int readVarInt(DataInputStream stream) {
        int result = 0;
        int shift = 0;
        byte b1 = 0;
        try {
            // Each byte carries 7 bits, lowest group first, and a set top bit means more bytes
            // follow: 0x96 then 0x01 gives 22 | (1 << 7) = 150. A read error is swallowed and ends
            // the loop.
            while(((b1 = stream.readByte()) & 0x80) != 0) {
                result |= (b1 & 0x7f) << shift;
                shift += 7;
            }
        }
        catch(Exception exception) { }
        return result |= b1 << shift;
    }

    // Opens the resource and positions the stream at the start of the given record
    static void openRecord(String resource, int index) {
        try {
            InputStream resourceAsStream = Spore2.game.getClass().getResourceAsStream(resource);
            recordStream = new DataInputStream(resourceAsStream);
            // The header starts with an unsigned short, followed by a table of 3-byte big-endian
            // offsets. Entry index is reached by skipping index * 3 bytes.
            recordStream.readUnsignedShort();
            recordStream.skipBytes(index * 3);
            int chunkSize = recordStream.readUnsignedShort() << 8 | recordStream.readUnsignedByte();
            // The next 3-byte entry is read and discarded, which brings the bytes consumed to 2 +
            // 3 * index + 6 = 8 + 3 * index.
            recordStream.readUnsignedShort();
            recordStream.readUnsignedByte();
            // Skipping the rest lands exactly on the record: index 2 with offset 500 has used 14
            // bytes, so 486 more are skipped. An IOException leaves recordStream wherever reading
            // stopped.
            recordStream.skipBytes(chunkSize - (8 + index * 3));
            System.gc();
        }
        catch(IOException ioexception) { }
    }

    /**
     * Closes the shared record stream and forgets it. Errors, including nothing being open, are
     * swallowed.
     */
    static void closeRecord() {
        try {
            recordStream.close();
            recordStream = null;
        }
        catch(Exception exception) { }
    }

    /**
     * Loads the population table, reads or initialises the saved data, and sets up clocks, queues
     * and message state. Fonts, images and menus are created later by run()'s load steps.
     */
    GameCanvas2(MIDlet midlet) {
        this.midlet = midlet;
        Display.getDisplay(this.midlet);
        needsRedraw = true;
        this.musicPlayer = new MidiPlayer(this);
        InputStream resourceAsStream;
        DataInputStream stream;
        try {
        	resourceAsStream = this.midlet.getClass().getResourceAsStream("/population.bin");
            stream = new DataInputStream(resourceAsStream);
            // 19 levels by 6 goal columns. Java zero-fills new arrays, so every count below starts
            // at 0.
            this.goalCounts = new short[19][];
            for( int i1 = 0; i1 < this.goalCounts.length; i1++)
                this.goalCounts[i1] = new short[6];

            // population.bin holds 23 rows of 19 signed bytes, one count per creature type and
            // level, read row by row.
            this.populationBytes = new byte[23][];
            for( int i1 = 0; i1 < 23; i1++) {
                this.populationBytes[i1] = new byte[19];
                // Decides whether this creature type counts toward goal column 0, using
                // LevelTables.friendTypes.
                boolean isFriend = isFriendType(i1);
                for( int i2 = 0; i2 < 19; i2++) {
                    // Column 3 starts at 1 for every level below 14 except level 1. The test finds
                    // 0 only on the first pass over each level, because later passes see it
                    // already set or raised.
                    if( this.goalCounts[i2][3] == 0 && i2 != 1 && i2 < 14)
                        this.goalCounts[i2][3] = 1;
                    this.populationBytes[i1][i2] = stream.readByte();
                    // Zero and negative counts add nothing. Column 3 gains one for each friend or
                    // column-4 type present, so it counts the kinds of goal creature a level
                    // holds.
                    if( this.populationBytes[i1][i2] > 0 ) {
                        if( isFriend ) {
                            this.goalCounts[i2][0] +=
                              this.populationBytes[i1][i2];
                            this.goalCounts[i2][3]++;
                        }
                        if( i1 == 3 || i1 == 16 )
                            this.goalCounts[i2][1] +=
                              this.populationBytes[i1][i2];
                        // Type 17 counts three times toward column 1, so a count of 2 adds 6.
                        if( i1 == 17 )
                            this.goalCounts[i2][1] +=
                              this.populationBytes[i1][i2] * 3;
                        if( i1 == 5 || i1 == 8 || i1 == 11 || i1 == 14 ) {
                            this.goalCounts[i2][4] +=
                              this.populationBytes[i1][i2];
                            this.goalCounts[i2][3]++;
                        }
                        if( i1 == 2 )
                            this.goalCounts[i2][2] +=
                              this.populationBytes[i1][i2];
                    }
                }

            }
            // A read error stops at the catch below and keeps whatever counts were read before it.
            stream.close();

        }
        catch(Exception e) {
        }
        // Loads preferences, and initialize runs only when no save exists. A save marked active
        // sets hasSavedGame and raises entries 0 and 1 of flags[8]. savePrefs then writes the
        // result back.
        this.gameState = new SaveManager(this);
        this.gameState.loadPrefs();
        if(!this.gameState.hasSave)
            this.gameState.initialize();
        if(this.gameState.active) {
            hasSavedGame = true;
            this.flags[8][0] = 1;
            this.flags[8][1] = 1;
        }
        this.gameState.savePrefs();
        this.random = new Random();
        needsRedraw = true;
        gameTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
        new Point(0, 0);
        this.shotOrigin = new Point(0, 0);
        this.floatingTexts = new Vector();
        this.entities = new Vector();
        this.activeSprites = new Vector();
        this.backObjects = new Vector();
        this.message = "";
        this.pendingSounds = new Vector();
        // Starts true, so the first entry to the menu takes the normal path in changeState(1).
        fireHeld = true;
        // -1 means no touch is waiting for run().
        pendingTouchPhase = -1;
        this.elapsedTime = 0L;
    }

    /**
     * Reads exactly 294 UTF strings from /<bundleName>.bin. Entry 18 gets the MIDlet-Version
     * property in place of its '%', and entry 293 becomes the landscape message. A read failure
     * stops silently with the strings read so far, and bundleName is still recorded.
     */
    final void loadStrings(String bundleName) {
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/" + bundleName + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            strings = new String[294];
            for( int i1 = 0; i1 < 294; i1++)
                strings[i1] = stream.readUTF();
            strings[18] = formatString(strings[18], midlet.getAppProperty("MIDlet-Version"));
            landscapeText = strings[293];
            stream.close();
        }
        catch(Exception exception) { }
        this.bundleName = bundleName;
    }

    /**
     * Palettes come from /pals.bin by index; readPalette describes the layout.
     */
    final int[] loadPalette(int index) {
        return readPalette("/pals.bin", index);
    }

    /**
     * The resource is a run of palettes, each an unsigned count byte followed by that many RGB
     * triples. Earlier palettes are skipped by their size, so a first palette of 16 colours takes
     * 48 bytes plus its count. The chosen palette comes back as 0xRRGGBB ints. Any failure logs
     * and returns null, and loadLevel then falls back to the plain image.
     */
    private int[] readPalette(String bundleName, int index) {
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream(bundleName);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            for(int i1 = 0; i1 < index; i1++)
                stream.skipBytes(stream.readUnsignedByte() * 3);
            int count;
            int[] palette = new int[count = stream.readUnsignedByte()];
            for(int i1 = 0; i1 < count; i1++)
                palette[i1] = stream.readUnsignedByte() << 16 |
                  stream.readUnsignedByte() << 8 |
                  stream.readUnsignedByte();
            stream.close();
            return palette;
        }
        catch(Exception ex) {
            System.out.println("palette error: " + index + " " + ex);
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against Constants.productCodes.
     */
    private static boolean isInList(String value) {
        for( int i1 = 0; i1 < productCodes.length; i1++)
            if( value.equals(productCodes[i1]) )
                return true;
        return false;
    }

    /**
     * Sets up the screen for newState. run() calls it after a state change, and it also calls
     * itself when setup opens a tip prompt (state 5). The loading screen shows while it works, the
     * key bits are cleared so no press carries over, and the soft keys for the new screen are
     * chosen. In states 1 and 3, lastState (the screen being left) decides which branch runs.
     */
    private void changeState(int newState) {
        // Clearing dirty lets paintCallback draw again.
        this.dirty = false;
        this.startLoading();
        super.keyState = 0;
        switch(newState) {
            case 0:
                // The logo screen shows level 13 behind it. update() compares wall-clock time, not
                // gameTime, against startTick, so the menu follows 3000 ms from now.
                this.loadLevel(13, 0, 0, 0);
                this.startTick = System.currentTimeMillis() + 3000L;
                break;
            case 1:
                // Coming back from the editor keeps the current level behind the menu unchanged.
                if (this.lastState != 2 && this.fireHeld) {
                    // Track 26 loops under every menu except the exit menu.
                    if (this.autoPlay && !this.menu.currentMenu.equals(this.menu.exitMenu)) {
                        this.playSound(26, true);
                    }

                    // A menu entered fresh, from anywhere but the logo screen, loads a random
                    // backdrop level: 2 + randomInt(11) is 2 to 12.
                    if (!this.autoPlay && this.lastState != 0) {
                        int level = 2 + this.randomInt(11);
                        if (this.lastState == 0) {
                            level = 13;
                        }

                        this.loadLevel(level, 0, 0, 0);
                    }
                }

                break;
            case 2:
                // The editor is built on first entry only, after freeing the tileset image and
                // stopping music; run() reloads the tile map when the editor is left for anything
                // but the menu. Later entries, such as back from the menu, only reset the soft
                // keys.
                if (this.partEditor == null) {
                    this.musicPlayer.stop();
                    this.tilesetImage = null;
                    this.partEditor = new EditorScreen(this);
                    this.playSound(14, true);
                } else {
                    this.leftSoftKey = 8;
                    this.rightSoftKey = 1;
                }

                break;
            case 3:
                // Only the menu and editor tracks are stopped; any level tune is left playing.
                if (this.musicPlayer.currentTrack != -1 && (this.musicPlayer.currentTrack == 26 || this.musicPlayer.currentTrack == 14)) {
                    this.musicPlayer.stop();
                }

                // Play assets are loaded once, the first time play starts, and menuFont being null
                // marks them as missing. animateLoading between groups keeps the loading screen
                // moving.
                if (this.menuFont == null) {
                    this.startLoading();

                    try {
                        this.animateLoading();
                        this.menuFont = new BitmapFont(this.textRenderer.sprite, "font_sm", "!\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef", 1, this.loadPalette(71));
                        this.smallFontAlt = new BitmapFont(this.textRenderer.sprite, "font_sm", "!\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef", 1, this.loadPalette(85));
                        this.animateLoading();
                        this.poisonSheet = new SpriteSheet("poison", 98);
                        this.poofSprite = new AnimatedSprite(new SpriteSheet("poof", 99), 68);
                        this.brainBox = new SpriteSheet(Image.createImage("/box_brain.png"), 7);
                        this.bubbleBox = new SpriteSheet(Image.createImage("/box_bubble.png"), 8);
                        this.ideasBox = Image.createImage("/box_ideas.png");
                        this.animateLoading();
                        this.fontTiny = new BitmapFont("percentage_font", 54, "0123456789/", 1);
                        this.hudFont = new BitmapFont(this.fontTiny.sprite, "percentage_font", "0123456789/", 1, this.loadPalette(66));
                        this.heartSprite = new SpriteSheet("hud_bar", 31);
                        this.hudFillFull = loadPaletteImage("hud_fill", this.loadPalette(81));
                        this.hudFillHalf = loadPaletteImage("hud_fill", this.loadPalette(82));
                        this.hudPos = new Point(0, -this.heartSprite.fullHeight[0]);
                        this.animateLoading();
                        // Both placement tables are loaded before the player is created.
                        this.laneQueues = this.loadPartPlacements(0);
                        this.cellGrid = this.loadPartPlacements(45);
                        // The player is created at the screen centre, then given its saved parts
                        // through loadProgress.
                        this.player = new PlayerCreature(this, screenWidth >> 1, screenHeight >> 1, true);
                        this.gameState.loadProgress(this.player);
                        // With no parts saved, or a save flagged for a fresh start, the player is
                        // reset, stored back, and the level data reset.
                        if (this.player.slots.size() == 0 || this.hasSavedGame) {
                            this.player.resetState(false);
                            this.gameState.saveProgress(this.player);
                            this.gameState.resetData();
                        }

                        this.player.initSprites();
                        this.effectSprite = new AnimatedSprite(this.poisonSheet, 67);
                        this.dodgeItem = new AnimatedSprite(new SpriteSheet("dodge", 14), 10);
                        this.hudImage = Image.createImage("/hud.png");
                        this.animateLoading();
                        Image pelletImage = loadPaletteImage("health_pellet", this.loadPalette(72));
                        this.energyFill = new SpriteSheet(pelletImage, 30);
                        pelletImage = loadPaletteImage("health_pellet", this.loadPalette(73));
                        this.energyEmpty = new SpriteSheet(pelletImage, 30);
                        this.angryAlert = new AnimatedSprite(new SpriteSheet("alert_angry", 0), 0);
                        this.friendlyAlert = new AnimatedSprite(new SpriteSheet("alert_friendly", 1), 1);
                        this.animateLoading();
                        // The shield image is recoloured with palette 68 and swapped into the
                        // sheet after it is built. Its animation is stopped until a tip or a level
                        // reward starts it.
                        Image shieldImage = loadPaletteImage("bone_shield", this.loadPalette(68));
                        this.shieldSprite = new AnimatedSprite(new SpriteSheet("bone_shield", 5), 5);
                        this.shieldSprite.sheet.image = shieldImage;
                        this.shieldSprite.currentAnimation.stop();
                        this.boomItem = new AnimatedSprite(new SpriteSheet("boom", 6), 6);
                        this.animateLoading();
                        this.slugSlime = new SpriteSheet("slug_slime", 107);
                        this.attributeBar = Image.createImage("/editor_attribute_bar_a.png");
                        this.barLayout = new SpriteSheet("editor_attribute_icons", 16);
                        this.carcassItem = new SpriteSheet("carcass", 9);
                        this.animateLoading();
                    } catch (Exception ignored) {
                        ;
                    }
                }

                // A fresh entry, not back from the editor, a prompt or the banner, starts a new
                // game on level 0 at (195, 312) when the save is active. Otherwise level 1 loads
                // with the player at the type 61 object.
                if (!this.finished && this.lastState != 2 && this.lastState != 5 && this.lastState != 4) {
                    if (this.gameState.active) {
                        this.player.resetState(false);
                        this.lives = 0;
                        this.loadLevel(0, 0, 195, 312);
                        // positions are fixed point with 8 fractional bits
                        this.cameraPos.x = (170 + (this.splashAnim.width >> 1) - (screenWidth >> 1) << 8);
                        this.cameraPos.y = (302 + this.splashAnim.height / 3 - (screenHeight >> 1) << 8);
                        // 192 faces up the screen.
                        this.player.facing = this.player.heading = 192;
                        this.returnState = 3;
                        // Tip 125 appears on the first new game. Its prompt comes from the nested
                        // changeState(5), and run() then sees state and lastState already agree.
                        if (!this.gameState.tipsSeen[0]) {
                            this.showMessageAt(125, 170 + (this.splashAnim.width >> 1), 302 + this.splashAnim.height / 3, 0);
                            this.changeState(5);
                        }
                    } else {
                        // 61 + Math.max(-1, 0) is 61. Level 1 starts at the type 61 object, then
                        // the player moves 52 pixels plus its radius below it and faces down (64).
                        this.loadLevel(1, 61 + Math.max(-1, 0), 0, 0);
                        this.player.position.y += (50 + this.player.radius + 2 << 8);
                        this.player.facing = this.player.heading = 64;
                    }
                } else {
                    // Back from a prompt, or after finished was set: only collisions are checked
                    // again, in place.
                    if (this.lastState != 2 && this.lastState != 4) {
                        this.player.checkCollisions(0);
                    } else if (this.levelIndex != 1) {
                        // Back from the editor or the banner on a level other than 1: the player
                        // is moved to the centre of the first type 30 object, and only that object
                        // is looked at.
                        for(int actorIndex = 0; actorIndex < this.actors.length; ++actorIndex) {
                            SpriteState actor;
                            if ((actor = this.actors[actorIndex]).timers[10] == 30) {
                                int centerX = actor.timers[5] + (actor.sprite.getWidth() >> 1);
                                this.player.position.x = (centerX << 8);
                                int centerY = actor.timers[6] + (actor.sprite.getHeight() >> 1);
                                this.player.position.y = (centerY << 8);
                                // A pending saved-game result on level 0 is shown once, as a
                                // prompt that returns to play.
                                if (this.hasSavedGame && this.levelIndex == 0) {
                                    this.hasSavedGame = false;
                                    this.showResult();
                                    this.returnState = 3;
                                    this.changeState(5);
                                    break;
                                }

                                // When an ability is unlocked, the first status at level 6 gets a
                                // three-part message from strings 275 to 277, filled with that
                                // status's texts at offsets 46, 159 and 278.
                                if (this.player.abilityUnlocked) {
                                    for(int slot = 0; slot < 10; ++slot) {
                                        if (this.player.statusLevels[slot] == 6) {
                                            String message = formatString(this.strings[275], this.strings[slot + 46]);
                                            message = new StringBuffer().append(message).append(formatString(this.strings[276], this.strings[slot + 159])).toString();
                                            message = new StringBuffer().append(message).append(formatString(this.strings[277], this.strings[slot + 278])).toString();
                                            this.showCenteredText(slot + 159, message, 1);
                                            // tipsSeen is indexed by message id minus 125, the
                                            // same base used by showMessageAt(125) and tipsSeen[0]
                                            // above. Messages 159 to 168 therefore map to flags 34
                                            // to 43.
                                            boolean seen = this.gameState.tipsSeen[slot + 159 - 125];
                                            if (!seen) {
                                                this.returnState = 3;
                                                this.changeState(5);
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        this.loadLevel(1, 61 + Math.max(-1, 0), 0, 0);
                        this.player.position.y += (50 + this.player.radius + 2 << 8);
                        this.player.facing = this.player.heading = 64;
                    }

                    // finished is consumed here, so the next entry takes the fresh path again
                    // unless it comes from the editor, a prompt or the banner.
                    this.finished = false;
                }

                // Refreshes the player's sprites on every entry to play.
                this.player.refreshSprites();
                // The stage is queued unless the state is 5, or a message is shown with messageMode
                // at 1.
                if (this.state != 5 && (!this.messageShown || this.messageMode != 1)) {
                    this.leftSoftKey = 9;
                    this.rightSoftKey = 1;
                }
                break;
            case 4:
                // Banner state: any encounter and target are dropped, and the banner point starts
                // one screen width off the left edge, easing to the centre with factor 6. update()
                // holds it there and then sends it off to the right.
                this.mode = 0;
                this.player.lastTarget = null;
                this.player.target = null;
                this.cameraPoint = new Point(-screenWidth, screenHeight >> 1);
                this.cameraPoint.easeTo(screenWidth >> 1, screenHeight >> 1, 6);
                // -1 arms the hold check in update().
                this.bannerHoldEnd = -1L;
                this.leftSoftKey = 3;
                this.rightSoftKey = 9;
                break;
            case 5:
                // Entering a prompt from play records the start time that tip 142 adds to playTime
                // when it closes.
                if (this.lastState == 3) {
                    this.actionStart = this.gameTime;
                }

                this.player.autoTarget = false;
                this.leftSoftKey = 3;
                this.rightSoftKey = 9;
                break;
            case 6:
                this.player.lastTarget = null;
                this.player.target = null;
                this.cameraPoint = new Point(-screenWidth, screenHeight >> 1);
                this.cameraPoint.easeTo(screenWidth >> 1, screenHeight >> 1, 6);
                // bannerExitTime is set four seconds from the current game time.
                this.bannerExitTime = this.gameTime + 4000L;
                break;
            default:
                break;
        }
        // Hides the loading screen and drops any touch that arrived during setup.
        this.stopLoading();
    }

    /**
     * Ends the current encounter. run() calls it with the old mode just before a queued
     * pendingMode replaces it. Action 1 settles the mode 1 meter: 100 or more is a success that
     * credits the target's type and hides it, and anything less pushes spawnTime 30 s ahead, which
     * updateUnits checks before offering the wider range again. Action 2 returns an attacked
     * target to idle. Every call clears attackType and autoTarget.
     */
    final void handleAction(int action) {
        this.player.reversed = false;
        this.player.pathIndex = 0;
        switch (action) {
            case 0:
                this.pendingMode = -1;
                break;
            case 1:
                // A success raises goal columns 0 and 5 for this level and lowers the saved
                // population of the target's type, so the next load of this level spawns one
                // fewer.
                if (this.countdown >= 100) {
                    this.gameState.levelStars[this.levelIndex][0]++;
                    this.gameState.levelStars[this.levelIndex][5]++;
                    this.gameState.population[this.player.target.type][this.levelIndex]--;
                    // Type 1 targets are worth 70 credits, others 225.
                    this.addCredit(this.player.target.type == 1 ? 70 : 225);
                    this.player.target.targetIndex = 0;
                    this.player.target.timers[1] = this.gameTime + 4000L;
                    // The third success on a level grants startLevel's reward and shows the column
                    // 3 progress line.
                    if (this.gameState.levelStars[this.levelIndex][0] == 3) {
                        this.startLevel();
                        this.showStatLine(3, 168, screenHeight * 3 / 4);
                        this.shieldSprite.currentAnimation.start();
                        this.hintUntil = this.gameTime + 2000L;
                    }

                    this.player.target.hidden = true;
                    // Shows column 0 progress three quarters of the way down: y = 156 on a 208 px
                    // screen.
                    this.showStatLine(0, 165, screenHeight * 3 / 4);
                    this.playSound(25, false);
                } else {
                    // After a failure the target cannot be engaged again for 30000 ms.
                    this.player.target.spawnTime = this.gameTime + 30000L;
                    this.player.target.targetIndex = 1;
                    this.player.target.timers[1] = this.gameTime + 4000L;
                }

                // Releases both sides from the pause set when the encounter began.
                this.player.paused = false;
                this.player.target.paused = false;
                this.mode = 0;
                this.player.target.enterIdle();
                break;
            case 2:
                this.player.pathIndex = 0;
                if (this.player.target != null) {
                    this.player.target.enterIdle();
                    Unit target = this.player.target;
                    this.player.target.stepCount = 0;
                    target.moveMode = 0;
                }
                break;
            default:
                break;
        }

        this.attackType = 0;
        this.player.autoTarget = false;
    }

    /**
     * Advances one frame of the current state. key is currentKey (a game action or a raw code),
     * time is wall-clock milliseconds and delta is frameDelta. A confirm-only message box swallows
     * the frame until it is confirmed. Otherwise each state handles its input and animation, and
     * the states that use a plain break then reach the logo timeout and updateUnits.
     */
    private void update(int key, long time, int delta) {
        if (messageShown && !dialogOpen) {
            if (messageMode == 1) {
                // Key 8 is the FIRE game action and 53 is '5'. These are the two confirm keys used
                // throughout.
                if (key == 8 || key == 53) {
                    rightSoftKey = 1;
                    messageShown = false;
                }
                return;
            }
            // A mode 0 box closes once time passes dialogEndTime, and the frame that closes it
            // does nothing else.
            if (messageMode == 0 && time > dialogEndTime) {
                messageShown = false;
                return;
            }
        }
        // A plain break leaves the switch to the splash check and updateUnits(). break frame
        // skips both but still reaches the pressedKey reset. Only cases 0 and 1 use the plain
        // break.
        frame: {
            switch (state) {
                case 0:
                    break;
                case 1:
                    {
                        // Menu keys go to the menu first, then the header and footer shakes
                        // advance with wall-clock time.
                        this.menu.handleKey(key);
                        MenuController menuSystem = this.menu;
                        menuSystem.headerPos.updateShake(time);
                        menuSystem.footerPos.updateShake(time);
                        // On the select menu the text slides toward its target, and once it stops
                        // the footer shows the first option.
                        if (menuSystem.currentMenu.equals(menuSystem.selectMenu)) {
                            menuSystem.textPos.stepTowardTarget();
                            if (!menuSystem.textPos.moving) {
                                menuSystem.setFooterText(menuSystem.selectMenu.options[0]);
                            }
                            // Show the pause hint once, after its delay has passed
                            if (!menuSystem.game.gameState.mapIntroSeen && menuSystem.blockUntil > 0L
                                    && menuSystem.game.gameTime > menuSystem.blockUntil) {
                                menuSystem.blockUntil = 0L;
                                // Wraps string 222 to the box width, the screen less 22 px, and
                                // sizes the box from the wrapped height plus 8.
                                char[] lines = menuSystem.game.textRenderer.wrapText(menuSystem.game.strings[222], screenWidth - 14 - 8);
                                menuSystem.hintText = new String(lines);
                                menuSystem.hintBoxHeight = menuSystem.game.textRenderer.textHeight(lines) + 8;
                                menuSystem.scrollRange = 0;
                                menuSystem.scrollOffset = 0;
                                if (menuSystem.hintBoxHeight > screenHeight - (menuSystem.game.bottomBarImage.getHeight() << 1) - 4
                                        - menuSystem.textReveal.cornerRadius) {
                                    // Too tall: rewrap narrower to leave room for a scroll bar
                                    menuSystem.scrollingHintBoxHeight = screenHeight - (menuSystem.game.bottomBarImage.getHeight() << 1) - 4;
                                    // visibleRows lines fit in the box. scrollRange is how far the
                                    // text can move, so 12 lines with 8 visible give 4.
                                    menuSystem.visibleRows = (menuSystem.scrollingHintBoxHeight - menuSystem.textReveal.cornerRadius)
                                            / menuSystem.game.textRenderer.lineHeight;
                                    char[] narrowLines = menuSystem.game.textRenderer.wrapText(menuSystem.game.strings[222],
                                            screenWidth - 14 - 8 - 4 - 2);
                                    menuSystem.hintText = new String(narrowLines);
                                    menuSystem.totalRows = menuSystem.game.textRenderer.textHeight(narrowLines)
                                            / menuSystem.game.textRenderer.lineHeight;
                                    menuSystem.scrollRange = menuSystem.totalRows - menuSystem.visibleRows;
                                }
                                menuSystem.textReveal.restart();
                                menuSystem.game.leftSoftKey = 3;
                                menuSystem.game.rightSoftKey = 9;
                            }
                        }
                        // Cheat code entry on the main menu
                        if (this.menu.currentMenu.equals(this.menu.mainMenu)) {
                            // Outside the 2000 ms window and not on '4' (52), or once the combo is
                            // complete, it only resets after the deadline passes. Inside the
                            // window a matching key advances it and opens a new window; a wrong
                            // key is ignored.
                            if (time >= comboDeadline && lastKey != 52 || comboStep >= Constants.CHEAT_KEYS.length) {
                                if (time > comboDeadline && comboStep != 0) {
                                    comboStep = 0;
                                }
                            } else if (Constants.CHEAT_KEYS[comboStep] == lastKey) {
                                comboDeadline = time + 2000L;
                                comboStep++;
                                if (comboStep == Constants.CHEAT_KEYS.length) {
                                    cheatsEnabled = true;
                                }
                            }
                        }
                        // With a level paused behind the menu its timers are pushed forward. On
                        // level 14 gameEndTime moves too, so the end check in play does not fire
                        // because of time spent in the menu.
                        if (autoPlay) {
                            advanceTimers();
                            if (levelIndex == 14) {
                                gameEndTime += delta;
                            }
                        }
                        // The plain break leads to the logo timeout and updateUnits, so units keep
                        // moving behind a menu that has no paused level and was not opened from
                        // the editor. Every other case leaves through break frame.
                        if (state != 3 && !autoPlay && returnState != 2 && fireHeld) {
                            break;
                        }
                        break frame;
                    }
                case 2:
                    {
                        // All fields used below belong to partEditor, which changeState(2) created
                        // on the first entry to the editor.
                        EditorScreen screen = this.partEditor;
                        // Battle input is ignored while an unfinished dialog or an effect is
                        // playing, and in tutorialStep 3 until hintEndTime.
                        if ((!screen.confirming || screen.hintStyle.finished) && !screen.busy
                                && (screen.tutorialStep != 3 || screen.canvas.gameTime >= screen.hintEndTime)) {
                            // Soft keys map to onMenuSelect() codes: -6 gives -1 and -7 gives
                            // -2. -8 gives -1 when rightSoftKey is 9 and -3 otherwise.
                            if (key == -6) {
                                screen.onMenuSelect(screen.currentMenu, -1);
                            } else if (key == -7) {
                                screen.onMenuSelect(screen.currentMenu, -2);
                            } else if (key == -8) {
                                if (screen.canvas.rightSoftKey == 9) {
                                    screen.onMenuSelect(screen.currentMenu, -1);
                                } else {
                                    screen.onMenuSelect(screen.currentMenu, -3);
                                }
                            } else if (screen.confirming && (key == 8 || key == 53)) {
                                screen.onMenuSelect(screen.currentMenu, -4);
                            } else if (screen.confirming) {
                                // textScrollOffset stays in 0..textScrollRange. 6 or 56 raises it
                                // and 1 or 50 lowers it.
                                if (key != 6 && key != 56) {
                                    if ((key == 1 || key == 50) && screen.textScrollOffset > 0) {
                                        screen.textScrollOffset--;
                                    }
                                } else if (screen.textScrollOffset < screen.textScrollRange) {
                                    screen.textScrollOffset++;
                                }
                            } else {
                                if (screen.removing && (key == 6 || key == 5 || key == 1 || key == 2 || key == 56 || key == 54
                                        || key == 50 || key == 52)) {
                                    // A slot's items are picked by bit 1 << slot (slot 3 is mask
                                    // 8) and occupy first..end-1 in player.slots. The index wraps
                                    // at both ends.
                                    int first = screen.player.indexOfSlotType(1 << screen.selectedCategory);
                                    int end = first + screen.player.countSlotType(1 << screen.selectedCategory);
                                    // For slots 6 and 8 the list moves forward on DOWN or '8' and
                                    // back on UP or '2'. All other slots use RIGHT or '6' forward
                                    // and LEFT or '4' back.
                                    if ((screen.selectedCategory != 6 && screen.selectedCategory != 8 || key != 6 && key != 56)
                                            && (screen.selectedCategory == 6 || screen.selectedCategory == 8 || key != 5 && key != 54)) {
                                        if (((screen.selectedCategory == 6 || screen.selectedCategory == 8) && (key == 1 || key == 50)
                                                || screen.selectedCategory != 6 && screen.selectedCategory != 8 && (key == 2 || key == 52))
                                                && --screen.selectedPartIndex < first) {
                                            screen.selectedPartIndex = end - 1;
                                        }
                                    } else if (++screen.selectedPartIndex >= end) {
                                        screen.selectedPartIndex = first;
                                    }
                                    // The chosen entry is mirrored into the player's selectedIndex
                                    // and cached as selectedPartEntry.
                                    screen.player.selectedIndex = screen.selectedPartIndex;
                                    screen.selectedPartEntry = (AnimationData) screen.player.slots.elementAt(screen.selectedPartIndex);
                                }
                                if (screen.placing) {
                                    // For slots 1, 5 and 7 both tests always pass, so only the
                                    // colour cycle can act. For other slots, the forward key
                                    // equips through findFreeSlot(true) and the back key through
                                    // findFreeSlot(false).
                                    if ((screen.selectedCategory != 6 && screen.selectedCategory != 8 || key != 6 && key != 56)
                                            && (screen.selectedCategory == 6 || screen.selectedCategory == 8 || key != 5 && key != 54) || screen.selectedCategory == 5
                                            || screen.selectedCategory == 7 || screen.selectedCategory == 1) {
                                        if ((screen.selectedCategory != 6 && screen.selectedCategory != 8 || key != 1 && key != 50)
                                                && (screen.selectedCategory == 6 || screen.selectedCategory == 8 || key != 2 && key != 52)
                                                || screen.selectedCategory == 5 || screen.selectedCategory == 7 || screen.selectedCategory == 1) {
                                            if (screen.selectedCategory == 1) {
                                                // Cycle the colour through 0..6
                                                if (key != 1 && key != 50 && key != 5 && key != 54) {
                                                    // DOWN, '8', LEFT or '4' step the colour back,
                                                    // wrapping from 0 to 6. UP, '2', RIGHT or '6' step
                                                    // it forward, wrapping from 6 to 0. Either way eye
                                                    // sprite 2 is rebuilt in the new colour.
                                                    if (key == 6 || key == 56 || key == 2 || key == 52) {
                                                        if (screen.selectedPartEntry.partColor > 0) {
                                                            screen.selectedPartEntry.partColor--;
                                                            screen.player.eyeColor = screen.selectedPartEntry.partColor;
                                                        } else {
                                                            screen.selectedPartEntry.partColor = 6;
                                                            screen.player.eyeColor = screen.selectedPartEntry.partColor;
                                                        }
                                                        screen.player.setPlayerSprite(2, screen.player.partStyles[1]);
                                                    }
                                                } else {
                                                    if (screen.selectedPartEntry.partColor < 6) {
                                                        screen.selectedPartEntry.partColor++;
                                                        screen.player.eyeColor = screen.selectedPartEntry.partColor;
                                                    } else {
                                                        screen.selectedPartEntry.partColor = 0;
                                                        screen.player.eyeColor = screen.selectedPartEntry.partColor;
                                                    }
                                                    screen.player.setPlayerSprite(2, screen.player.partStyles[1]);
                                                }
                                            }
                                        } else {
                                            // When no slot is free, event 223 is shown instead.
                                            screen.candidateIndex = screen.findFreeSlot(false);
                                            if (screen.candidateIndex >= 0) {
                                                screen.player.configureSlot(screen.selectedPartEntry, screen.selectedPartEntry.partType, screen.candidateIndex);
                                            } else {
                                                screen.showEvent(223, 9, 3);
                                            }
                                        }
                                    } else {
                                        int category = PlayerCreature.typeToLane(screen.selectedPartEntry.partType);
                                        screen.canvas.laneQueues[screen.player.torsoIndex][category].size();
                                        screen.candidateIndex = screen.findFreeSlot(true);
                                        if (screen.candidateIndex >= 0) {
                                            screen.player.configureSlot(screen.selectedPartEntry, screen.selectedPartEntry.partType, screen.candidateIndex);
                                        } else {
                                            screen.showEvent(223, 9, 3);
                                        }
                                    }
                                }
                                // Outside removing and placing, 5 or 54 moves the menu forward and
                                // 2 or 52 moves it back. highlightIndex is the visible row and firstPart
                                // the scroll, so highlightIndex + firstPart is the entry index.
                                if (key != 5 && key != 54 || screen.removing || screen.placing) {
                                    if ((key == 2 || key == 52) && !screen.removing && !screen.placing) {
                                        if (screen.currentMenu.highlightIndex > 0) {
                                            screen.currentMenu.highlightIndex--;
                                            if (screen.currentMenu.menuKind == 1) {
                                                // frameCount 1 menus call
                                                // slideAttributeBar(true) only for an unlocked
                                                // entry inside startIndex..endIndex, and only while
                                                // the panel's pixel x is at or past sidePanelX. Any
                                                // other entry gets slideAttributeBar(false).
                                                if (screen.currentMenu.highlightIndex + screen.currentMenu.firstPart >= screen.currentMenu.startIndex
                                                        && screen.currentMenu.highlightIndex + screen.currentMenu.firstPart <= screen.currentMenu.endIndex
                                                        && !screen.currentMenu.partLocked[screen.currentMenu.highlightIndex + screen.currentMenu.firstPart]) {
                                                    if (screen.sidePoint.x >> 8 >= screen.sidePanelX) {
                                                        screen.slideAttributeBar(true);
                                                    }
                                                } else {
                                                    screen.slideAttributeBar(false);
                                                }
                                            }
                                        } else {
                                            if (screen.currentMenu.firstPart + screen.currentMenu.highlightIndex > 0) {
                                                screen.currentMenu.firstPart--;
                                            }
                                            if (screen.currentMenu.menuKind == 1) {
                                                screen.slideAttributeBar(false);
                                            }
                                        }
                                        if (screen.currentMenu.menuKind == 1) {
                                            // Moving back clamps previewEntry to 1..3: entry 5
                                            // gives 3 and entry 0 gives 1.
                                            screen.previewEntry = Math.max(1, screen.currentMenu.highlightIndex + screen.currentMenu.firstPart);
                                            screen.previewEntry = Math.min(screen.previewEntry, 3);
                                        }
                                        screen.updateAttributeBar();
                                    }
                                } else {
                                    // Forward moves the highlight until the last visible slot,
                                    // then scrolls firstPart until the last entry is showing.
                                    if (screen.currentMenu.highlightIndex < screen.partPoints.length - 1) {
                                        screen.currentMenu.highlightIndex++;
                                        if (screen.currentMenu.menuKind == 1) {
                                            if (screen.currentMenu.highlightIndex + screen.currentMenu.firstPart >= screen.currentMenu.startIndex
                                                    && screen.currentMenu.highlightIndex + screen.currentMenu.firstPart <= screen.currentMenu.endIndex
                                                    && !screen.currentMenu.partLocked[screen.currentMenu.highlightIndex + screen.currentMenu.firstPart]) {
                                                if (screen.sidePoint.x >> 8 >= screen.sidePanelX) {
                                                    screen.slideAttributeBar(true);
                                                }
                                            } else {
                                                screen.slideAttributeBar(false);
                                            }
                                        }
                                    } else {
                                        if (screen.currentMenu.firstPart + screen.currentMenu.highlightIndex < screen.currentMenu.partImages.length - 1) {
                                            screen.currentMenu.firstPart++;
                                        }
                                        if (screen.currentMenu.menuKind == 1) {
                                            screen.slideAttributeBar(false);
                                        }
                                    }
                                    if (screen.currentMenu.menuKind == 1) {
                                        // Moving forward clamps previewEntry to 0..3.
                                        screen.previewEntry = Math.max(0, screen.currentMenu.highlightIndex + screen.currentMenu.firstPart);
                                        screen.previewEntry = Math.min(screen.previewEntry, 3);
                                    }
                                    screen.updateAttributeBar();
                                }
                                // Confirm picks the entry index, or -4 while removing or
                                // placing.
                                if ((screen.currentMenu.menuKind == 0 || screen.currentMenu.menuKind == 1 || screen.currentMenu.menuKind == 2)
                                        && (key == 8 || key == 53)) {
                                    if (!screen.removing && !screen.placing) {
                                        screen.onMenuSelect(screen.currentMenu, screen.currentMenu.firstPart + screen.currentMenu.highlightIndex);
                                    } else {
                                        screen.onMenuSelect(screen.currentMenu, -4);
                                    }
                                }
                            }
                        }
                        // The stage hint fires once, after hintEndTime, when the player stands in
                        // the left half of the screen and has reached its target x.
                        if (screen.tutorialStep == 3 && !screen.tutorialPending && screen.canvas.gameTime > screen.hintEndTime
                                && screen.player.position.x >> 8 < screenWidth >> 1
                                && screen.player.position.x == screen.player.position.targetX) {
                            screen.showEvent(181 + screen.tutorialStep, 9, 3);
                            screen.tutorialPending = true;
                        }
                        // An open dialog freezes the battle scene, including the player's update
                        // and the blink timer.
                        if (!screen.confirming) {
                            // A closing menu is popped once the side panel has slid fully past the
                            // right edge.
                            if (screen.menuClosing && screen.sidePoint.x >> 8 >= screenWidth) {
                                screen.menuClosing = false;
                                screen.popMenu();
                            }
                            screen.titleOffset.updateShake(screen.canvas.gameTime);
                            screen.sidePoint.updateTimed(screen.canvas.gameTime);
                            screen.player.update(delta);
                            if (screen.busy) {
                                screen.cloudBackdrop.update(screen.canvas.gameTime, false);
                            }
                            // blinkOn flips every 250 ms of gameTime. paintCallback draws the glow
                            // on new parts only while it is on.
                            if (screen.canvas.gameTime > screen.animEndTime) {
                                screen.blinkOn = !screen.blinkOn;
                                screen.animEndTime = screen.canvas.gameTime + 250L;
                            }
                            if (screen.currentMenu.labelKeys[screen.currentMenu.highlightIndex + screen.currentMenu.firstPart] != 0) {
                                screen.nameLabel.stepTowardTarget();
                                if (!screen.nameLabel.moving) {
                                    screen.updateAttributeBar();
                                }
                            }
                            screen.player.position.updateTimed(screen.canvas.gameTime);
                            if (screen.stepIndex >= 0) {
                                screen.autoPlaceParts();
                            }
                            if (screen.sequenceStep >= 0) {
                                screen.advanceSequence();
                            }
                            if (screen.loadStep >= 0) {
                                screen.updateSlotImages();
                            }
                        }
                        break frame;
                    }
                case 3:
                    if (cheatsEnabled) {
                        // Cheat key '0' (48): in mode 2 it kills the target; in mode 1 it fills
                        // the meter and settles the encounter as a success at once; otherwise it
                        // kills the boss unit.
                        if (mode == 2 && lastKey == 48) {
                            this.player.target.health = 0;
                            this.player.target.takeHit(this.player);
                        } else if (mode == 1 && lastKey == 48) {
                            countdown = 100;
                            handleAction(mode);
                            mode = 0;
                        } else if (bossUnit != null && lastKey == 48) {
                            bossUnit.health = 0;
                            bossUnit.takeHit(bossUnit);
                        }
                    }
                    // When rockLoaded is set and wall-clock time passes gameEndTime, play hands
                    // over to the exit menu with the level paused behind it.
                    if (rockLoaded && time > gameEndTime) {
                        this.menu.showMenu(this.menu.exitMenu);
                        leftSoftKey = 3;
                        rightSoftKey = 9;
                        autoPlay = true;
                        state = 1;
                    }
                    // The flash advances one frame per 150 ms. After its last frame, a nextFlashTime
                    // of -1 keeps the first branch from running again.
                    if (nextFlashTime > -1L && time > nextFlashTime && energyFill != null && flashFrame < energyFill.fullWidth.length - 1) {
                        flashFrame++;
                        nextFlashTime = time + 150L;
                    } else if (time > nextFlashTime && energyFill != null && flashFrame == energyFill.fullWidth.length - 1) {
                        flashFrame = 7;
                        nextFlashTime = -1L;
                    }
                    // Brain tier-up sequence (addCredit starts it at phase 0)
                    if (tierUpPhase >= 0) {
                        switch (tierUpPhase) {
                            case 0:
                                hudPos.updateShake(time);
                                // Phase 0 waits for the HUD shake started by addCredit, checking
                                // until hudPos.phase reads -1.
                                if (hudPos.phase == -1) {
                                    nextStep = time + 150L;
                                    bubbleFrame = 0;
                                    tierUpPhase++;
                                }
                                break;
                            case 1:
                                // Three ticks run 150 ms apart. Then bubbleTier starts one below
                                // getTier() and is held for 750 ms.
                                if (time > nextStep && bubbleFrame < 3) {
                                    bubbleFrame++;
                                    if (bubbleFrame == 3) {
                                        nextStep = time + 750L;
                                        bubbleTier = getTier() - 1;
                                        break;
                                    }
                                    nextStep = time + 150L;
                                    break;
                                }
                                // If that value equals the rank step of maxScore, it counts up
                                // once more. For example, 450 points gives (450 - 200) / 100 = 2.
                                if (time > nextStep && bubbleFrame == 3 && bubbleTier == (maxScore - 200) / 100) {
                                    bubbleTier++;
                                    nextStep = time + 750L;
                                    break;
                                }
                                if (time > nextStep) {
                                    // Phase 1 ends by sliding the HUD bar back up out of view over
                                    // 350 ms.
                                    hudPos.startTimedMove(0, -heartSprite.fullHeight[0], 350L, time);
                                    nextStep = time + 350L;
                                    tierUpPhase++;
                                }
                                break;
                            case 2:
                                hudPos.updateTimed(time);
                                if (time > nextStep) {
                                    nextCellTime = time + 150L;
                                    tierUpPhase++;
                                }
                                break;
                            case 3:
                                // Step 3 plays only the first half of energyFill's frames, 150 ms
                                // apart (16 frames play 0..7). It needs energyFill to be set.
                                if (time > nextCellTime && newCellFrame < (energyFill.fullWidth.length >> 1) - 1) {
                                    newCellFrame++;
                                    nextCellTime = time + 150L;
                                    break;
                                }
                                if (time > nextCellTime && newCellFrame == (energyFill.fullWidth.length >> 1) - 1) {
                                    newCellFrame = 0;
                                    // The player's energyBase grows by 10 (10 << 8 in fixed point)
                                    // before the tier message shows. A tierUpPhase of -1 ends the
                                    // sequence.
                                    this.player.energyBase = this.player.energyBase + (10 << 8);
                                    tierUpPhase = -1;
                                    showResult();
                                }
                                break;
                            default:
                                break;
                        }
                        // During the sequence nothing else in play runs; the right soft key (-7)
                        // still leaves through returnToMenu.
                        if (key == -7) {
                            returnToMenu();
                            return;
                        }
                        return;
                    }
                    // With every goal met at 8000 points, the confirm menu opens.
                    // gameState.cleared keeps it from opening again.
                    if (!gameState.cleared && isGoalMet() && tierUpPhase == -1 && state != 5) {
                        gameState.cleared = true;
                        this.menu.showMenu(this.menu.confirmMenu);
                        leftSoftKey = 3;
                        rightSoftKey = 9;
                        autoPlay = true;
                        state = 1;
                        return;
                    }
                    advanceBubble();
                    // In mode 1 the glow advances, countdown drops once per 1000 ms of wall-clock
                    // time, and at 0 or at 100 handleAction settles the encounter.
                    if (mode == 1) {
                        bonusSprite.advance(frameDelta);
                        if (time > countdownTime) {
                            countdown--;
                            countdownTime = time + 1000L;
                        }
                        if (countdown <= 0 || countdown >= 100) {
                            handleAction(mode);
                            mode = 0;
                        }
                    }
                    // Skipped while a reload is pending. The state test fails when code earlier in
                    // this frame switched to the menu.
                    if (!loaded && this.player != null) {
                        if (state > 1 && state != 2) {
                            if (key == -7 || key == -8) {
                                returnToMenu();
                                return;
                            }
                            // The player reads held keys from keyState and the latest press from
                            // pressedKey.
                            this.player.processInput(super.pressedKey, super.keyState, time);
                        }
                        angryAlert.advance(delta);
                        friendlyAlert.advance(delta);
                        updateUnits();
                        // Sniper: pick a spot, aim, then fire a shot at the player
                        if (sniperSpots.size() > 0) {
                            switch (sniperState) {
                                case 0:
                                    // Level 18 takes spots in LevelTables.sniperOrder sequence with
                                    // a 2000 ms aim; other levels pick at random with a 500 ms
                                    // aim. The order index advances even when the shot is then
                                    // called off.
                                    if (gameTime > nextActionTime) {
                                        sniperState = 1;
                                        if (levelIndex == 18) {
                                            nextActionTime = gameTime + 2000L;
                                            sniperOrderIndex = (sniperOrderIndex + 1) % LevelTables.sniperOrder.length;
                                            sniperSpot = LevelTables.sniperOrder[sniperOrderIndex];
                                        } else {
                                            nextActionTime = gameTime + 500L;
                                            sniperSpot = randomInt(sniperSpots.size());
                                        }
                                        Point spot = (Point) sniperSpots.elementAt(sniperSpot);
                                        shotOrigin.x = spot.x;
                                        // The shot starts half the sniper's height above the spot,
                                        // in fixed point.
                                        shotOrigin.y = spot.y - ((sniperAnim.height >> 1) << 8);
                                        int screenX = (spot.x - cameraPos.x) >> 8;
                                        int screenY = (spot.y - cameraPos.y) >> 8;
                                        // The shot is called off and retried in 500 ms in three
                                        // cases: the spot lies more than sniperMargin pixels
                                        // outside the screen, the player's statusLevels[3] is 6
                                        // before effectTimers[7] runs out, or the timed bonus is active.
                                        if (screenX < -sniperMargin || screenX > screenWidth + sniperMargin
                                                || screenY < -sniperMargin || screenY > screenHeight + sniperMargin
                                                || player.statusLevels[3] == 6 && gameTime < player.effectTimers[7] || mode == 1) {
                                            sniperState = 0;
                                            nextActionTime = gameTime + 500L;
                                        }
                                        if (sniperState != 0) {
                                            // sniperAim is taken when the aim begins, so a player
                                            // who keeps moving can leave the line of fire.
                                            sniperAnim.play(1, 2, 100);
                                            sniperAim = directionBetween(
                                                    new Point(spot.x >> 8, (spot.y >> 8) - (sniperAnim.height >> 2)),
                                                    player.position);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (sniperAnim.frame > 0) {
                                        sniperAnim.loopFrame = 1;
                                    }
                                    // After the aim time the fire animation plays, and shotFired
                                    // is reset so the shot can leave during it.
                                    if (gameTime > nextActionTime) {
                                        sniperState = 2;
                                        sniperAnim.play(0, 1);
                                        shotFired = false;
                                    }
                                    break;
                                case 2:
                                    // When the fire animation ends, the sniper rests 3000 ms
                                    // before choosing a spot again.
                                    if (sniperAnim.frame == sniperAnim.endFrame) {
                                        sniperState = 0;
                                        sniperAnim.play(2, 2);
                                        nextActionTime = gameTime + 3000L;
                                    }
                                    // shotFired lets the shot leave once per cycle, at frame 3
                                    // or later. The same Turret2 is relaunched each time and put at
                                    // the front of units.
                                    if (sniperAnim.frame >= 3 && !shotFired) {
                                        shotFired = true;
                                        if (state == 3) {
                                            // The shot sound plays only while actually in play.
                                            playSound(10, false);
                                        }
                                        sniperShot.launch(shotOrigin.x >> 8, shotOrigin.y >> 8, 3, 0);
                                        sniperShot.facing = sniperShot.heading = sniperAim;
                                        units.insertElementAt(sniperShot, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            sniperAnim.update(gameTime, false);
                        }
                        // While effectTimers[11] is running, a shot falls every 350 ms from half a
                        // screen above the player.
                        if (time < this.player.effectTimers[11] && time > this.player.effectTimers[12]) {
                            this.player.effectTimers[12] = time + 350L;
                            // random.nextInt() % half the width can be negative, so shots fall up
                            // to half a screen to either side of the player.
                            int spread = random.nextInt() % (screenWidth >> 1);
                            Turret2 shot = new Turret2(this, (this.player.position.x >> 8) + spread,
                                    (this.player.position.y >> 8) - (screenHeight >> 1), 3,
                                    PlayerCreature.alignDirection(this.player.facing));
                            units.insertElementAt(shot, 0);
                            // Track 10 is restarted only when it is not already playing.
                            if (!musicPlayer.isPlaying() || musicPlayer.currentTrack != 10) {
                                playSound(10, false);
                            }
                        }
                    }
                    // This pause is unavailable on level 14 and while gameState.active is set.
                    // The first-time hint is scheduled 200 ms ahead.
                    if ((super.keyState & 0x100000) != 0 && state == 3 && levelIndex != 14 && !gameState.active) {
                        state = 1;
                        this.menu.showMenu(this.menu.selectMenu);
                        autoPlay = true;
                        this.menu.setFooterText(this.menu.currentMenu.options[0]);
                        if (!gameState.mapIntroSeen) {
                            this.menu.blockUntil = time + 200L;
                        }
                    }
                    // '*' (keyState bit 524288) opens the stats menu with the level paused.
                    if ((super.keyState & 0x80000) != 0 && state == 3) {
                        state = 1;
                        this.menu.showMenu(this.menu.statsMenu);
                        autoPlay = true;
                    }
                    // Checking playMode before update() means the effect spawns only on the frame
                    // the play stops (playMode 0).
                    if (levelIndex == 0 && this.splashAnim != null && this.splashAnim.playMode != 0) {
                        this.splashAnim.update(time, false);
                        if (this.splashAnim.playMode == 0 && state != 5) {
                            showMessageAt(126, this.player.position.x >> 8,
                                    this.player.position.y >> 8, 0);
                        }
                    }
                    // State 4 is seen here only when something earlier in this frame switched to
                    // it. Living (dying 0) actors of role 2 or 3 are healed to full before the
                    // level ends.
                    if (state == 4) {
                        cameraLocked = true;
                        if (mode >= 0) {
                            pendingMode = 0;
                        }
                        for (int index = 0; index < units.size(); index++) {
                            Unit actor = (Unit) units.elementAt(index);
                            // On level 16, type 19 units are moved to a fresh spawn point.
                            if (actor.type == 19 && levelIndex == 16) {
                                placeSprite(actor, null);
                            } else if ((actor.role == 2 || actor.role == 3) && actor.dying == 0) {
                                actor.health = actor.maxHealth;
                                if (actor.stance != 2 && (actor.state == 4 || actor.state == 5)) {
                                    actor.enterIdle();
                                }
                            }
                        }
                        // On level 17, flag 4 is cleared on objects whose timers[10] is 120.
                        if (levelIndex == 17) {
                            for (int index = 0; index < actors.length; index++) {
                                SpriteState object = actors[index];
                                if (object.timers[10] == 120) {
                                    object.flags[4] = false;
                                }
                            }
                        }
                    }
                    break frame;
                case 4:
                    {
                        cameraPoint.stepEase();
                        // The banner holds for 1500 ms once it is exactly centred. bannerHoldEnd must
                        // be -1 on entry for the hold to be set.
                        if (cameraPoint.x >> 8 == screenWidth >> 1 && bannerHoldEnd == -1L) {
                            bannerHoldEnd = time + 1500L;
                        }
                        if (bannerHoldEnd > -1L && time > bannerHoldEnd) {
                            cameraPoint.easeTo(screenWidth << 1, screenHeight >> 1, 4);
                        }
                        // The banner exits to twice the screen width, and only then does the level
                        // resume in state 3 with the player reset by resetRound(true).
                        if (cameraPoint.x >> 8 == screenWidth << 1) {
                            this.player.resetRound(true);
                            this.player.heading = 64;
                            this.player.facing = 64;
                            state = 3;
                        }
                        break frame;
                    }
                case 5:
                    angryAlert.advance(delta);
                    friendlyAlert.advance(delta);
                    advanceBubble();
                    cameraPos.stepEase();
                    // Only FIRE, '5', -6 or -3 close the prompt. Until then the camera keeps
                    // easing and the alerts keep animating.
                    if (key != 53 && key != 8 && key != -6 && key != -3) {
                        break frame;
                    }
                    // A pending unlock from showResult adds message 246 as a confirm-only box over
                    // the screen the prompt returns to.
                    if (hasUnlock) {
                        showMessage(strings[246], screenHeight >> 1, 1);
                        rightSoftKey = 9;
                        leftSoftKey = 9;
                        state = returnState;
                        hasUnlock = false;
                    } else {
                        state = returnState;
                    }
                    // On levels 15 to 18, the stage effect restarts and hintUntil is set
                    // 2000 ms ahead.
                    if (levelIndex >= 15 && levelIndex <= 18) {
                        shieldSprite.currentAnimation.start();
                        hintUntil = time + 2000L;
                    }
                    // Closing tip 148 applies a hit to the player from its target.
                    if (eventCode == 148) {
                        this.player.takeHit(this.player.target);
                    }
                    // Both key stores are cleared so the closing press does not act again in the
                    // next state.
                    super.pressedKey = 0;
                    super.keyState = 0;
                    break frame;
                case 6:
                    {
                        cameraPoint.stepEase();
                        // After bannerExitTime the banner heads toward twice the screen width. The state
                        // changes as it passes x = screenWidth.
                        if (time > bannerExitTime) {
                            cameraPoint.easeTo(screenWidth << 1, screenHeight >> 1, 4);
                        }
                        if (cameraPoint.x >> 8 == screenWidth) {
                            this.menu.showMenu(this.menu.exitMenu);
                            this.menu.showMenu(this.menu.statsMenu);
                            leftSoftKey = 3;
                            rightSoftKey = 9;
                            autoPlay = true;
                            state = 1;
                        }
                        break frame;
                    }
                case 7:
                    // Waits for FIRE (8) or -8, then opens the exit menu with the level paused
                    // behind it.
                    if (key != 8 && key != -8) {
                        break frame;
                    }
                    this.menu.showMenu(this.menu.exitMenu);
                    leftSoftKey = 3;
                    rightSoftKey = 9;
                    autoPlay = true;
                    state = 1;
                    break frame;
                default:
                    break frame;
            }
            // Leave the splash screen once its time is up
            if (time > startTick && state == 0) {
                state = 1;
                // This return skips updateUnits() and the pressedKey reset for this frame.
                return;
            }
            updateUnits();
        }
        // Clears the press latch once per frame. The early returns above skip this, so the press
        // survives into the next frame.
        super.pressedKey = 0;
    }

    /**
     * Draws one frame from the layer bits in widgetFlags, tested in a fixed order so later layers
     * cover earlier ones. The order is: 2048 loading screen (drawn alone), 2097152 black clear, 2
     * tiles with the flags[0] objects or 64 the editor, 16 units, overlays and the other objects,
     * 65536 floating texts, 32 logo, 1024 menu, 8192 banner, 8 HUD, 512 end banner, 4096 tip
     * prompt and 128 soft keys. The message box, the red flash and a pending reload are handled on
     * every call.
     */
    private void paintCallback(Graphics graphics, int widgetFlags) {
        int startX;
        int startY;
        if ((widgetFlags & 2048) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The loading text sits a quarter of the way across and three eighths down. The two
            // creatures are drawn five eighths down, at five and three eighths across.
            this.textRenderer.drawText(graphics, this.loadingText, screenWidth / 4, (3 * screenHeight) / 8, 6);
            this.loadingFoodAnim.draw(graphics, (5 * screenWidth) / 8,
                    (5 * screenHeight) / 8, this.loadingFoodAnim.frame, 0, 3);
            this.loadingSpikeAnim.draw(graphics, (3 * screenWidth) / 8,
                    (5 * screenHeight) / 8, this.loadingSpikeAnim.frame, 0, 3);
            return;
        } else if (this.dirty) {
            return;
        } else {
            if ((widgetFlags & 2097152) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if ((widgetFlags & 2) != 0) {
                int viewX = this.cameraPos.x;
                int viewY = this.cameraPos.y;
                // A negative camera coordinate is moved up by one period (mapWidthFixed across,
                // mapHeightFixed down) so the tile division below never sees a negative value. Row and
                // column indices are wrapped again by the map size further down.
                if (viewX < 0) {
                    startX = this.mapWidthFixed + mod(viewX, this.mapWidthFixed);
                } else {
                    startX = viewX;
                }
                if (viewY < 0) {
                    startY = this.mapHeightFixed + mod(viewY, this.mapHeightFixed);
                } else {
                    startY = viewY;
                }
                // firstCol/firstRow are the first tile column and row. tileOffsetX/tileOffsetY are the pixel
                // offsets (zero or negative) of that partly hidden first tile. With 16-pixel tiles
                // and the camera at 40 pixels, drawing starts at column 2, 8 pixels left of the
                // screen.
                int firstCol = fromFixed(divFixed(startX, this.tileSizeFixed));
                int firstRow = fromFixed(divFixed(startY, this.tileSizeFixed));
                this.tileOffsetX = fromFixed(-mod(startX, this.tileSizeFixed));
                this.tileOffsetY = fromFixed(-mod(startY, this.tileSizeFixed));
                // One extra column and row are drawn when the first tile is partly off screen, so
                // the far edge stays covered: 180 px with 16 px tiles needs 12 columns, or 13 when
                // offset.
                this.endX = this.screenTileCols + firstCol;
                this.endY = this.screenTileRows + firstRow;
                if (this.tileOffsetX != 0) {
                    this.endX++;
                }
                if (this.tileOffsetY != 0) {
                    this.endY++;
                }
                int drawX = this.tileOffsetX;
                int drawY = this.tileOffsetY;
                for (int row = firstRow; row < this.endY; row++) {
                    for (int col = firstCol; col < this.endX; col++) {
                        // The map repeats: with 40 columns, column 43 draws column 3.
                        int tileRow = row % this.mapRows;
                        int tileCol = col % this.mapCols;
                        // low 13 bits pick the tile, top 3 bits its transform
                        int tileIndex = this.tileMap[tileCol][tileRow] & 8191;
                        // 57344 is 0xE000, the top 3 bits, and shifting by 13 gives a transform
                        // from 0 to 7. A code of 0x2005 draws tile 5 with transform 1.
                        int transform = (this.tileMap[tileCol][tileRow] & 57344) >> 13;
                        // Tiles come from one vertical strip in tilesetImage at y = tileIndex
                        // * tileSize. The clip bounds each draw to its own cell.
                        graphics.setClip(drawX, drawY, this.tileSize, this.tileSize);
                        drawRegion(graphics, this.tilesetImage, 0, tileIndex * this.tileSize, this.tileSize, this.tileSize, transform, drawX, drawY, 20);
                        drawX += this.tileSize;
                    }
                    drawX = this.tileOffsetX;
                    drawY += this.tileSize;
                }
                // The clip is restored before objects are drawn over the tiles.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                paintSprites(graphics, false);
            } else if ((widgetFlags & 64) != 0) {
                EditorScreen editorScreen = this.partEditor;
                // The selected entry is the first visible index plus the cursor slot in the
                // visible window. The same sum indexes partNames, labelKeys and partLocked below.
                int selection = editorScreen.currentMenu.firstPart + editorScreen.currentMenu.highlightIndex;
                drawTitle(graphics, editorScreen.canvas.backgroundImage);
                // Bars 4 px high frame the top and bottom of the editor.
                graphics.setColor(3830675);
                graphics.fillRect(0, 0, screenWidth, 4);
                graphics.fillRect(0, screenHeight - 4, screenWidth, 4);
                // The header tab is tiled. headerLines is the number of pieces the text spans,
                // rounded up, and pieces 0 to headerLines - 1 use frame 0 while the extra last
                // piece uses frame 1. So 50 px of text over 24 px frames gives headerLines 3 and
                // four pieces.
                int headerTextWidth = editorScreen.canvas.textRenderer.measureWidth(editorScreen.currentMenu.baseName.toCharArray(), 0);
                int headerLines = headerTextWidth / editorScreen.textTopLeft.fullWidth[0];
                if (headerTextWidth % editorScreen.textTopLeft.fullWidth[0] != 0) {
                    headerLines++;
                }
                for (int line = 0; line <= headerLines; line++) {
                    editorScreen.textTopLeft.draw(graphics, 4 + (editorScreen.textTopLeft.fullWidth[1] * line), fromFixed(editorScreen.titleOffset.y), line == headerLines ? 1 : 0, 20);
                }
                // One tray strip is drawn per menu depth, 6 px apart, at the right edge and
                // mirrored at the left. The deepest strip uses the selected image unless placing
                // or removing.
                for (int tray = 0; tray < editorScreen.menuType; tray++) {
                    if (tray != editorScreen.menuType - 1 || editorScreen.placing || editorScreen.removing) {
                        graphics.drawImage(editorScreen.trayImage, screenWidth, (editorScreen.textTopLeft.fullHeight[0] - 8) + 2 + (tray * 6), 24);
                        drawRegion(graphics, editorScreen.trayImage, 0, 0, editorScreen.trayImage.getWidth(), editorScreen.trayImage.getHeight(), Sprite.TRANS_MIRROR, 0, (editorScreen.textTopLeft.fullHeight[0] - 8) + 2 + (tray * 6), 20);
                    } else {
                        graphics.drawImage(editorScreen.traySelectImage, screenWidth, (editorScreen.textTopLeft.fullHeight[0] - 8) + 2 + (tray * 6), 24);
                        drawRegion(graphics, editorScreen.traySelectImage, 0, 0, editorScreen.traySelectImage.getWidth(), editorScreen.traySelectImage.getHeight(), Sprite.TRANS_MIRROR, 0, (editorScreen.textTopLeft.fullHeight[0] - 8) + 2 + (tray * 6), 20);
                    }
                }
                int optionTextWidth = editorScreen.canvas.textRenderer.measureWidth(editorScreen.currentMenu.partNames[selection].toCharArray(), 0) + editorScreen.titleStyle.cornerRadius;
                int optionTextHeight = editorScreen.canvas.textRenderer.glyphHeight + 4;
                int optionX = (screenWidth - 4) - 2;
                int optionCenterX = optionX - (optionTextWidth >> 1);
                int optionCenterY = 6 + (optionTextHeight >> 1);
                // The name pill is hidden for the colour and torso menus.
                if (!editorScreen.currentMenu.equals(editorScreen.colorMenu) && !editorScreen.currentMenu.equals(editorScreen.torsoMenu)) {
                    editorScreen.titleStyle.draw(graphics, optionCenterX, optionCenterY, optionTextWidth, optionTextHeight);
                    editorScreen.canvas.textRenderer.drawText(graphics, editorScreen.currentMenu.partNames[selection], optionCenterX, optionCenterY, 3);
                }
                // The platform under the creature is drawn twice at the same centred point, plain
                // and with transform 7.
                if (editorScreen.placing || editorScreen.removing) {
                    graphics.drawImage(editorScreen.platformBarImage, (fromFixed(editorScreen.player.position.x) - 3), (fromFixed(editorScreen.player.position.y) + 4), 3);
                    drawRegion(graphics, editorScreen.platformBarImage, 0, 0, editorScreen.platformBarImage.getWidth(), editorScreen.platformBarImage.getHeight(), 7, fromFixed(editorScreen.player.position.x) - 3, fromFixed(editorScreen.player.position.y) + 4, 3);
                } else {
                    graphics.drawImage(editorScreen.platformImage, (fromFixed(editorScreen.player.position.x) - 3), (fromFixed(editorScreen.player.position.y) + 4), 3);
                    drawRegion(graphics, editorScreen.platformImage, 0, 0, editorScreen.platformImage.getWidth(), editorScreen.platformImage.getHeight(), 7, fromFixed(editorScreen.player.position.x) - 3, fromFixed(editorScreen.player.position.y) + 4, 3);
                }
                editorScreen.canvas.textRenderer.drawText(graphics, editorScreen.currentMenu.baseName, 4, 2, 20);
                // Scroll arrows appear only with more than four entries: the left one while the
                // selection is past entry 0, and the mirrored right one while the last entry is
                // not selected.
                if (editorScreen.currentMenu.partImages.length > 4) {
                    if (selection > 0) {
                        graphics.drawImage(editorScreen.arrowLeftImage, 0, 100 + (6 * (editorScreen.menuType - 1)), 20);
                    }
                    if (editorScreen.currentMenu.highlightIndex <= 3 && selection < editorScreen.currentMenu.partImages.length - 1) {
                        drawRegion(graphics, editorScreen.arrowLeftImage, 0, 0, editorScreen.arrowLeftImage.getWidth(), editorScreen.arrowLeftImage.getHeight(), Sprite.TRANS_MIRROR, screenWidth, 100 + (6 * (editorScreen.menuType - 1)), 24);
                    }
                }
                // firstPart + partPoints.length must not exceed the length of partImages,
                // partMarkedNew and partLocked, which are all indexed by the visible entry.
                for (int slot = 0; slot < editorScreen.partPoints.length; slot++) {
                    int entry = editorScreen.currentMenu.firstPart + slot;
                    if (editorScreen.blinkOn && editorScreen.currentMenu.partMarkedNew[entry]) {
                        graphics.drawImage(editorScreen.partGlowImage, fromFixed(editorScreen.partPoints[slot].x), fromFixed(editorScreen.partPoints[slot].y) + (6 * (editorScreen.menuType - 1)), 3);
                    }
                    // Entries from startIndex to endIndex come from the sheet, with the frame
                    // counted from startIndex; all others are images from partImages. Glow,
                    // placed and lockout marks are then laid over the slot.
                    if (entry < editorScreen.currentMenu.startIndex || entry > editorScreen.currentMenu.endIndex) {
                        graphics.drawImage(editorScreen.currentMenu.partImages[entry], fromFixed(editorScreen.partPoints[slot].x), fromFixed(editorScreen.partPoints[slot].y) + (6 * (editorScreen.menuType - 1)), 3);
                    } else {
                        editorScreen.currentMenu.sheet.draw(graphics, fromFixed(editorScreen.partPoints[slot].x), fromFixed(editorScreen.partPoints[slot].y) + (6 * (editorScreen.menuType - 1)), (editorScreen.currentMenu.firstPart + slot) - editorScreen.currentMenu.startIndex, 3);
                    }
                    if (editorScreen.currentMenu.placedEntry >= 0 && editorScreen.currentMenu.placedEntry == entry) {
                        graphics.drawImage(editorScreen.placedImage, fromFixed(editorScreen.partPoints[slot].x), fromFixed(editorScreen.partPoints[slot].y) + (6 * (editorScreen.menuType - 1)), 3);
                    }
                    if (editorScreen.currentMenu.partLocked[entry]) {
                        graphics.drawImage(editorScreen.lockoutImage, fromFixed(editorScreen.partPoints[slot].x), fromFixed(editorScreen.partPoints[slot].y) + (6 * (editorScreen.menuType - 1)), 3);
                    }
                    if (slot == editorScreen.currentMenu.highlightIndex && !editorScreen.removing && !editorScreen.placing) {
                        // For these four category and entry pairs, when menuKind is 1, the cursor
                        // uses partFrame instead of selectionImage.
                        if (editorScreen.currentMenu.menuKind == 1 && ((editorScreen.selectedCategory == 8 && editorScreen.currentMenu.highlightIndex + editorScreen.currentMenu.firstPart == 3) || ((editorScreen.selectedCategory == 5 && editorScreen.currentMenu.highlightIndex + editorScreen.currentMenu.firstPart == 1) || ((editorScreen.selectedCategory == 1 && editorScreen.currentMenu.highlightIndex + editorScreen.currentMenu.firstPart == 3) || (editorScreen.selectedCategory == 7 && editorScreen.currentMenu.highlightIndex + editorScreen.currentMenu.firstPart == 2))))) {
                            graphics.drawImage(editorScreen.partFrame, fromFixed(editorScreen.partPoints[slot].x), fromFixed(editorScreen.partPoints[slot].y) + (6 * (editorScreen.menuType - 1)), 3);
                        } else {
                            graphics.drawImage(editorScreen.selectionImage, fromFixed(editorScreen.partPoints[slot].x), fromFixed(editorScreen.partPoints[slot].y) + (6 * (editorScreen.menuType - 1)), 3);
                        }
                    }
                }
                // Label key 0 means the entry has no description.
                if (editorScreen.currentMenu.labelKeys[editorScreen.currentMenu.highlightIndex + editorScreen.currentMenu.firstPart] != 0) {
                    int hoveredEntry = editorScreen.currentMenu.highlightIndex + editorScreen.currentMenu.firstPart;
                    BitmapFont descriptionFont = editorScreen.canvas.textRenderer;
                    if ((editorScreen.currentMenu.equals(editorScreen.legMenu) && hoveredEntry == 3) || ((editorScreen.currentMenu.equals(editorScreen.hornMenu) && hoveredEntry == 1) || ((editorScreen.currentMenu.equals(editorScreen.eyeMenu) && hoveredEntry == 3) || (editorScreen.currentMenu.equals(editorScreen.shellMenu) && hoveredEntry == 2)))) {
                        descriptionFont = editorScreen.smallFont;
                    }
                    // Clipped to 30 px margins on both sides while the label slides.
                    graphics.setClip(30, 0, screenWidth - 60, screenHeight);
                    descriptionFont.drawText(graphics, editorScreen.canvas.strings[editorScreen.currentMenu.labelKeys[editorScreen.currentMenu.highlightIndex + editorScreen.currentMenu.firstPart]], fromFixed(editorScreen.nameLabel.x), fromFixed(editorScreen.nameLabel.y), 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                // The attribute panel is drawn only while some part of it is left of the right
                // edge.
                if (fromFixed(editorScreen.sidePoint.x) < screenWidth) {
                    int barsX = fromFixed(editorScreen.sidePoint.x) + 6;
                    int barsY = fromFixed(editorScreen.sidePoint.y) + 6 + (editorScreen.canvas.barLayout.fullHeight[0] >> 1);
                    int barWidth = editorScreen.sidePanelWidth - 4;
                    int iconWidth = editorScreen.canvas.barLayout.fullWidth[0];
                    // Bar length is the panel width less the icon and gaps, trimmed down to a
                    // multiple of 6 so each of the six levels gets an equal whole width: 70
                    // becomes 66, which is 11 px per level.
                    int barLength = (barWidth - iconWidth) - 6;
                    if (barLength % 6 != 0) {
                        barLength -= barLength % 6;
                    }
                    editorScreen.canvas.drawPanel(graphics, barsX, barLength, barsY, fromFixed(editorScreen.sidePoint.x), fromFixed(editorScreen.sidePoint.y), editorScreen.sidePanelWidth, editorScreen.slotSize);
                    if (!editorScreen.currentMenu.partLocked[editorScreen.currentMenu.highlightIndex + editorScreen.currentMenu.firstPart]) {
                        int levelWidth = barLength / 6;
                        int previewY = barsY;
                        // drawPanel has drawn each current bar, and previewX starts at its end.
                        // Previewing the highlighted entry against the placed one adds one level
                        // of B segments for a gain or C segments for a loss. Previewing with
                        // nothing placed adds B segments for the entry's whole value.
                        for (int stat = 0; stat < editorScreen.canvas.barLayout.frameTotal; stat++) {
                            int amount = editorScreen.player.statusLevels[stat + 0] * levelWidth;
                            int previewX = barsX + editorScreen.canvas.barLayout.fullWidth[stat] + 2 + amount;
                            int flag = PlayerCreature.flagSlotOffset(editorScreen.selectedCategory);
                            if (editorScreen.previewEntry != editorScreen.currentMenu.placedEntry) {
                                if (editorScreen.currentMenu.placedEntry >= 0) {
                                    // attributeTable rows are found from flagSlotOffset(category)
                                    // plus the entry number minus 1.
                                    if (editorScreen.player.attributeTable[(flag + editorScreen.previewEntry) - 1][stat] > editorScreen.player.attributeTable[flag + (editorScreen.currentMenu.placedEntry - 1)][stat] && editorScreen.player.statusLevels[stat + 0] < 6) {
                                        for (int k = 0; k < levelWidth; k++) {
                                            graphics.drawImage(editorScreen.attributeBarBImage, previewX, previewY, 6);
                                            previewX += editorScreen.attributeBarBImage.getWidth();
                                        }
                                    } else if (editorScreen.player.attributeTable[(flag + editorScreen.previewEntry) - 1][stat] < editorScreen.player.attributeTable[flag + (editorScreen.currentMenu.placedEntry - 1)][stat] && (editorScreen.player.statusLevels[stat + 0] - Math.abs(editorScreen.player.attributeTable[flag + (editorScreen.currentMenu.placedEntry - 1)][stat])) - editorScreen.player.attributeTable[(flag + editorScreen.previewEntry) - 1][stat] <= 6) {
                                        for (int k2 = 0; k2 < levelWidth; k2++) {
                                            graphics.drawImage(editorScreen.attributeBarCImage, previewX - levelWidth, previewY, 6);
                                            previewX += editorScreen.attributeBarCImage.getWidth();
                                        }
                                    }
                                } else if (editorScreen.player.attributeTable[(flag + editorScreen.previewEntry) - 1][stat] > 0 && editorScreen.player.statusLevels[stat + 0] + editorScreen.player.attributeTable[(flag + editorScreen.previewEntry) - 1][stat] >= 0 && editorScreen.player.statusLevels[stat + 0] + editorScreen.player.attributeTable[(flag + editorScreen.previewEntry) - 1][stat] <= 6) {
                                    for (int k3 = 0; k3 < editorScreen.player.attributeTable[(flag + editorScreen.previewEntry) - 1][stat] * levelWidth; k3++) {
                                        graphics.drawImage(editorScreen.attributeBarBImage, previewX, previewY, 6);
                                        previewX += editorScreen.attributeBarBImage.getWidth();
                                    }
                                }
                            }
                            previewY += editorScreen.canvas.barLayout.fullHeight[0];
                        }
                    }
                }
                editorScreen.player.draw(graphics, editorScreen.origin);
                if (editorScreen.busy) {
                    editorScreen.cloudBackdrop.draw(graphics, fromFixed(editorScreen.player.position.x), fromFixed(editorScreen.player.position.y), editorScreen.cloudBackdrop.frame, 0, 3);
                }
                if (editorScreen.placing || editorScreen.removing) {
                    editorScreen.addRemoveSprite.draw(graphics, screenWidth >> 1, (screenHeight - editorScreen.canvas.bottomBarImage.getHeight()) + editorScreen.padding, editorScreen.removing ? 1 : 0, 33);
                }
                if (editorScreen.confirming) {
                    // The confirm box spans the screen less 18 px, and its text appears only once
                    // the box has finished opening.
                    editorScreen.hintStyle.draw(graphics, screenWidth >> 1, screenHeight >> 1, screenWidth - 8 - 10, editorScreen.textHeight);
                    if (editorScreen.hintStyle.finished) {
                        if (editorScreen.textScrollRange == 0) {
                            editorScreen.canvas.textRenderer.drawText(graphics, editorScreen.statusText, screenWidth >> 1, screenHeight >> 1, 3);
                        } else {
                            // Scrolling text: textScrollStart lines show, centred on the screen,
                            // and the text moves up one line per step of textScrollOffset.
                            int textY = (screenHeight >> 1) - ((editorScreen.textScrollStart * editorScreen.canvas.textRenderer.lineHeight) >> 1);
                            graphics.setClip(0, textY, screenWidth, editorScreen.textScrollStart * editorScreen.canvas.textRenderer.lineHeight);
                            editorScreen.canvas.textRenderer.drawText(graphics, editorScreen.statusText, (screenWidth >> 1) - 3, textY - (editorScreen.textScrollOffset * editorScreen.canvas.textRenderer.lineHeight), 17);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(16777215);
                            graphics.drawRect((screenWidth - 4) - 5 - 4 - 2, textY, 2, editorScreen.textScrollStart * editorScreen.canvas.textRenderer.lineHeight);
                            // The thumb height is the track height divided into textScrollRange +
                            // 1 steps, and the last step is pinned to the bottom so rounding
                            // leaves no gap: a 60 px track with range 3 gives a 15 px thumb.
                            int scrollWidth = (editorScreen.textScrollStart * editorScreen.canvas.textRenderer.lineHeight) / (editorScreen.textScrollRange + 1);
                            int scrollOffset = textY + (editorScreen.textScrollOffset * scrollWidth);
                            if (editorScreen.textScrollOffset == editorScreen.textScrollRange) {
                                graphics.fillRect((screenWidth - 4) - 5 - 4 - 2, (textY + (editorScreen.textScrollStart * editorScreen.canvas.textRenderer.lineHeight)) - scrollWidth, 2, scrollWidth);
                            } else {
                                graphics.fillRect((screenWidth - 4) - 5 - 4 - 2, scrollOffset, 2, scrollWidth);
                            }
                        }
                    }
                }
            }
            if ((widgetFlags & 16) != 0) {
                if (this.player != null && this.player.target != null) {
                    Unit actor = this.player.target;
                    int x = actor.position.x - this.cameraPos.x;
                    int y = actor.position.y - this.cameraPos.y;
                    // Alert badges show over the target only outside an encounter, 20 px above its
                    // top edge. visible is cleared here so the lock-arrow test below decides it
                    // again.
                    if (actor.visible && actor.dying <= 0 && this.mode == 0) {
                        if (this.attackType != 0) {
                            AnimatedSprite badge = this.attackType == 2 ? this.angryAlert : this.friendlyAlert;
                            if (this.attackType == 2) {
                                if (!this.angryAlert.currentAnimation.running) {
                                    this.angryAlert.currentAnimation = this.angryAlert.animations[1];
                                    this.angryAlert.currentAnimation.start();
                                }
                            } else if (!this.friendlyAlert.currentAnimation.running) {
                                this.friendlyAlert.currentAnimation = this.friendlyAlert.animations[1];
                                this.friendlyAlert.currentAnimation.start();
                            }
                            badge.position.x = x;
                            badge.position.y = (y - toFixed(actor.radius)) - 20;
                            badge.draw(graphics, 33);
                        }
                        actor.visible = false;
                    }
                }
                // Units are hidden while splashAnim has pending frames. The list is drawn from
                // the last element to the first, so earlier elements end up on top.
                if (this.splashAnim == null || this.splashAnim.playMode == 0) {
                    for (int i = this.units.size() - 1; i >= 0; i--) {
                        Unit actor2 = (Unit) this.units.elementAt(i);
                        if (!actor2.removed && !actor2.active) {
                            actor2.draw(graphics, this.cameraPos);
                            // Lock arrows are drawn for the target when no lock object is shown,
                            // or always during an encounter. They show only while the target is
                            // within a quarter turn of the player's facing, a difference below 64
                            // or above 192.
                            if ((this.mode == 0 && this.bossRef == null) || this.mode != 0) {
                                if (this.player != null && this.player.target != null && this.player.target == actor2 && actor2.dying != 2 && !actor2.hidden && actor2.role != 3) {
                                    int steps = directionBetween(this.player.position, this.player.target.position);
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
                if (this.sniperSpots.size() > 0 && this.sniperState != 0) {
                    // sniperSpot must be a valid index into sniperSpots whenever sniperState is
                    // non-zero.
                    Point hitbox = (Point) this.sniperSpots.elementAt(this.sniperSpot);
                    this.sniperAnim.draw(graphics, fromFixed(hitbox.x - this.cameraPos.x), fromFixed(hitbox.y - this.cameraPos.y), this.sniperAnim.frame, 0, 33);
                }
                paintSprites(graphics, true);
                if (this.player != null) {
                    // The shield sprite advances on every frame, whether or not it is drawn.
                    this.shieldSprite.advance(this.frameDelta);
                    if (this.shieldSprite.currentAnimation.running) {
                        this.shieldSprite.position.x = this.player.position.x - this.cameraPos.x;
                        this.shieldSprite.position.y = (this.player.position.y - this.cameraPos.y) - toFixed(this.player.radius) - 8;
                        this.shieldSprite.draw(graphics, 33);
                        // The message pill is drawn only while shieldSprite's animation is running.
                        int length = this.textRenderer.measureWidth(this.message.toCharArray(), 0) + 8;
                        int pillX = (screenWidth >> 1) - (length >> 1);
                        int pillY = ((this.menu.headerImage.getHeight() >> 1) + 2) + (this.textRenderer.glyphHeight >> 1);
                        graphics.setColor(3764628);
                        graphics.fillRoundRect(pillX, pillY, length, this.textRenderer.glyphHeight, 10, 10);
                        this.textRenderer.drawText(graphics, this.message, screenWidth >> 1, pillY, 17);
                    }
                    // Mode 1 draws the ring label beside the target according to its scriptOp, 25
                    // px out: 1 above, 2 right, 3 below, 4 left, 5 centred. The meter follows, 50
                    // px to the right of the target.
                    if (this.mode == 1) {
                        int targetScreenX = fromFixed(this.player.target.position.x - this.cameraPos.x);
                        int targetScreenY = fromFixed(this.player.target.position.y - this.cameraPos.y);
                        this.labelSprite.advance(this.frameDelta);
                        this.labelSprite.sheet = this.labelAnims[this.labelIndex];
                        switch (this.player.target.scriptOp) {
                            case 1:
                                this.labelSprite.position.x = toFixed(targetScreenX);
                                this.labelSprite.position.y = toFixed(targetScreenY - 25);
                                this.labelSprite.drawFrame(graphics, 33, 6);
                                break;
                            case 2:
                                this.labelSprite.position.x = toFixed(targetScreenX + 25);
                                this.labelSprite.position.y = toFixed(targetScreenY);
                                this.labelSprite.draw(graphics, 6);
                                break;
                            case 3:
                                this.labelSprite.position.x = toFixed(targetScreenX);
                                this.labelSprite.position.y = toFixed(targetScreenY + 25);
                                this.labelSprite.drawFrame(graphics, 17, 5);
                                break;
                            case 4:
                                this.labelSprite.position.x = toFixed(targetScreenX - 25);
                                this.labelSprite.position.y = toFixed(targetScreenY);
                                this.labelSprite.drawFrame(graphics, 10, 3);
                                break;
                            case 5:
                                this.labelSprite.position.x = toFixed(targetScreenX);
                                this.labelSprite.position.y = toFixed(targetScreenY);
                                this.labelSprite.draw(graphics, 3);
                                break;
                        }
                        int barX = targetScreenX + 50;
                        if (this.labelIndex == 2) {
                            this.bonusSprite.position.x = toFixed(barX);
                            this.bonusSprite.position.y = toFixed((targetScreenY - 12) - this.labelSprite.sheet.fullHeight[0]);
                            this.bonusSprite.draw(graphics, 3);
                        }
                        graphics.drawImage(this.barImage, barX, (targetScreenY - 12) - this.labelSprite.sheet.fullHeight[0], 3);
                        // The fill is clipped to countdown percent of the bar's inner width, which
                        // leaves out 14 px: at 50 with a 114 px bar, 50 px show.
                        graphics.setClip(barX - (this.barImage.getWidth() >> 1), 0, Math.min((this.countdown * (this.barImage.getWidth() - 14)) / 100, this.barImage.getWidth()), screenHeight);
                        graphics.drawImage(this.barFillImage, barX, (targetScreenY - 12) - this.labelSprite.sheet.fullHeight[0], 3);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // In partStance 3, a highlight shows powerTarget percent, never wider than
                        // the countdown share.
                        if (this.player.partStance == 3) {
                            graphics.setClip(barX - (this.barImage.getWidth() >> 1), 0, Math.min((this.powerTarget * (this.barImage.getWidth() - 14)) / 100, (this.countdown * (this.barImage.getWidth() - 14)) / 100), screenHeight);
                            graphics.drawImage(this.barHighlightImage, barX, (targetScreenY - 12) - this.labelSprite.sheet.fullHeight[0], 3);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                    // Health bars show only until timers[0] passes gameTime, and never for dying
                    // units or those without health.
                    if (this.player.target != null && !(this.player.target.maxHealth <= 0 || this.player.target.dying != 0 || this.player.target.timers[0] <= this.gameTime)) {
                        this.player.target.drawHealthBar(graphics, this.cameraPos);
                    }
                    if (!(this.bossUnit == null || this.bossUnit.dying != 0 || this.bossUnit.timers[0] <= this.gameTime || this.bossUnit.removed)) {
                        this.bossUnit.drawHealthBar(graphics, this.cameraPos);
                    }
                    // The screen frame from drawTitle marks encounters: the social image in mode
                    // 1, the attack image in modes 2 and 3.
                    if (this.mode == 1) {
                        drawTitle(graphics, this.alertImage);
                    } else if (this.mode >= 2) {
                        drawTitle(graphics, this.attackImage);
                    }
                    if (this.levelIndex == 0 && this.splashAnim != null && this.splashAnim.playMode != 0) {
                        this.splashAnim.draw(graphics, 170 - fromFixed(this.cameraPos.x), 302 - fromFixed(this.cameraPos.y), this.splashAnim.frame, 0, 20, 4);
                    }
                    // The bubble shows until effectTimers[8]; on frame 7 the ideas box is laid over it.
                    if (this.gameTime < this.player.effectTimers[8]) {
                        this.bubbleBox.draw(graphics, fromFixed(this.player.position.x - this.cameraPos.x) + this.bubbleBox.srcWidth[7], fromFixed(this.player.position.y - this.cameraPos.y) - this.bubbleBox.srcHeight[7], this.bubbleFrame, 3);
                        if (this.bubbleFrame == 7) {
                            graphics.drawImage(this.ideasBox, fromFixed(this.player.position.x - this.cameraPos.x) + this.bubbleBox.srcWidth[7], fromFixed(this.player.position.y - this.cameraPos.y) - this.bubbleBox.srcHeight[7], 3);
                        }
                    }
                }
            }
            if ((widgetFlags & 65536) != 0) {
                for (int textIndex = 0; textIndex < this.floatingTexts.size(); textIndex++) {
                    Object[] floatingText = (Object[]) this.floatingTexts.elementAt(textIndex);
                    int kind = ((Integer) floatingText[0]).intValue();
                    String string = (String) floatingText[1];
                    Point textPoint = (Point) floatingText[2];
                    BitmapFont textFont = (BitmapFont) floatingText[3];
                    if (textPoint.framesLeft == 1) {
                        // An entry whose point has one slide frame left is removed, and stepping
                        // the index back keeps the next entry from being skipped. Effect 1 adds
                        // its amount to idleTicks, capped at 100.
                        this.floatingTexts.removeElementAt(textIndex);
                        textIndex--;
                        int effect = ((Integer) floatingText[4]).intValue();
                        int effectAmount = ((Integer) floatingText[5]).intValue();
                        switch (effect) {
                            case 1:
                                this.idleTicks = Math.min(this.idleTicks + effectAmount, 100);
                                break;
                        }
                    } else {
                        int anchor = 3;
                        // Kind 0 texts are numbers. The newest one gets string 180 appended, plus
                        // "!!" at 15 or more, and every one gets a leading '+'. They are anchored
                        // bottom-left (36) instead of centred (3).
                        if (kind == 0) {
                            if (textIndex == this.floatingTexts.size() - 1) {
                                String suffix = "";
                                if (Integer.parseInt(string) >= 15) {
                                    suffix = "!!";
                                }
                                string = string + " " + this.strings[180] + suffix;
                            }
                            string = "+" + string;
                            anchor = 36;
                        }
                        // Kind 1 points are screen pixels; the other kinds are world positions and
                        // have the camera subtracted.
                        if (kind == 1) {
                            textFont.drawText(graphics, string, fromFixed(textPoint.x), fromFixed(textPoint.y), anchor);
                        } else {
                            textFont.drawText(graphics, string, fromFixed(textPoint.x - this.cameraPos.x), fromFixed(textPoint.y - this.cameraPos.y), anchor);
                        }
                        textPoint.stepFrames();
                    }
                }
            }
            // While effectTimers[0] is ahead, 15 random frames are scattered on each paint. Offsetting
            // by half a frame keeps every frame fully on screen under centre anchoring.
            if (this.state == 3 && this.player.effectTimers[0] > this.gameTime && !this.loadingScreen && !this.autoPlay) {
                this.animTick2 += 32;
                for (int spark = 0; spark < 15; spark++) {
                    this.effectSprite.sheet.draw(graphics, randomInt(screenWidth - this.effectSprite.sheet.fullWidth[0]) + (this.effectSprite.sheet.fullWidth[0] >> 1), randomInt(screenHeight - this.effectSprite.sheet.fullHeight[0]) + (this.effectSprite.sheet.fullHeight[0] >> 1), spark % this.effectSprite.sheet.frameTotal, 3);
                }
            }
            // Logo eyes: a frame advances every 50 ms up to the last frame of the sheet, then a
            // 600 ms pause follows. Only two blinks play.
            if ((widgetFlags & 32) != 0) {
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
                graphics.drawImage(this.logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                // The eyes sit 54 px right of and 51 px above the logo's centre.
                this.blinkAnim.draw(graphics, (screenWidth >> 1) + 54, (screenHeight >> 1) - 51, this.animTick, 3);
            }
            if ((widgetFlags & 32768) != 0) {
                graphics.drawImage(null, 0, 0, 20);
            }
            // The message box plays its opening first, and its text appears once that has
            // finished.
            if (this.messageShown && !this.dialogOpen) {
                this.dialog.draw(graphics, screenWidth >> 1, this.messageY, this.messageBoxWidth, this.messageBoxHeight);
                if (this.dialog.finished) {
                    this.textRenderer.drawText(graphics, this.messageText, screenWidth >> 1, this.messageY, 3);
                }
            }
            // A box held back by dialogOpen is released in play once gameTime passes
            // player.dashUntil, and then gets 2000 ms.
            if (!(!this.messageShown || this.state != 3 || !this.dialogOpen || this.gameTime <= this.player.dashUntil)) {
                this.dialogEndTime = this.gameTime + 2000;
                this.dialogOpen = false;
            }
            if ((widgetFlags & 1024) != 0) {
                this.menu.paint(graphics);
            }
            if ((widgetFlags & 8192) != 0) {
                // Banner string 1 is wrapped to the screen less 4 px and drawn centred on the
                // sliding point.
                int bannerX = fromFixed(this.cameraPoint.x);
                int bannerY = fromFixed(this.cameraPoint.y);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                String wrapped = new String(this.textRenderer.wrapText(this.strings[1], screenWidth - 4));
                this.textRenderer.stringWidth(wrapped);
                this.textRenderer.drawText(graphics, wrapped, bannerX, bannerY, 3);
            }
            // The red flash lasts one frame, since this block clears it.
            if (this.flashRed) {
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.flashRed = false;
            }
            // A reload requested through loaded runs here, inside painting, behind the loading
            // screen.
            if (this.loaded) {
                startLoading();
                this.loaded = false;
                // Any lives value but 1 restarts level 1 at the object of type 61 + (lives - 1),
                // but at least 61, and tip 131 follows when lives was 0. lives is then left at 1.
                if (this.lives != 1) {
                    this.levelIndex = 1;
                    loadLevel(this.levelIndex, 61 + Math.max(this.lives - 1, 0), 0, 0);
                    this.player.position.y += toFixed(50 + this.player.radius + 2);
                    this.player.facing = this.player.heading = 64;
                    if (this.lives == 0) {
                        showMessageAt(131, fromFixed(this.cameraPos.x) + (screenWidth >> 1), fromFixed(this.cameraPos.y) + (screenHeight >> 1), 1);
                    }
                    this.lives = this.levelIndex;
                } else {
                    // With lives at 1 the current level reloads, starting at the object of type 61
                    // + levelIndex - 1.
                    loadLevel(this.levelIndex, 61 + Math.max(this.levelIndex - 1, 0), 0, 0);
                    this.player.position.y += toFixed(50 + this.player.radius + 2);
                    this.player.facing = this.player.heading = 64;
                }
                stopLoading();
            }
            if ((widgetFlags & 8) != 0 && !this.loadingScreen) {
                // The HUD stays off on level 0 unless mode is 3.
                if (this.levelIndex != 0 || this.mode == 3) {
                    paintHud(graphics);
                }
                // The banner shows only while the screen is unchanged since it was set and
                // bannerUntil is still ahead.
                if (this.lastState == this.state && this.bannerUntil > this.gameTime) {
                    graphics.setColor(3169400);
                    graphics.fillRoundRect(2, 2, screenWidth - 4, this.textRenderer.glyphHeight * 3, 10, 10);
                    graphics.setColor(3764628);
                    graphics.fillRoundRect(3, 3, (screenWidth - 4) - 2, (this.textRenderer.glyphHeight * 3) - 2, 10, 10);
                    this.textRenderer.drawText(graphics, this.bannerText, screenWidth >> 1, 2 + ((this.textRenderer.glyphHeight * 3) >> 1), 3);
                }
            }
            // During tier-up phase 1, the bubble is drawn up and to the right of the player,
            // offset by three quarters of its frame size.
            if (this.tierUpPhase == 1 && this.state == 3) {
                this.bubbleBox.draw(graphics, fromFixed(this.player.position.x - this.cameraPos.x) + ((this.bubbleBox.fullWidth[0] * 3) / 4), fromFixed(this.player.position.y - this.cameraPos.y) - ((this.bubbleBox.fullHeight[0] * 3) / 4), this.bubbleFrame, 3);
                // On bubble frame 3, brainBox frame bubbleTier is laid over the bubble.
                if (this.bubbleFrame == 3) {
                    this.brainBox.draw(graphics, fromFixed(this.player.position.x - this.cameraPos.x) + ((this.bubbleBox.fullWidth[0] * 3) / 4), fromFixed(this.player.position.y - this.cameraPos.y) - ((this.bubbleBox.fullHeight[0] * 3) / 4), this.bubbleTier, 3);
                }
            }
            if ((widgetFlags & 512) != 0) {
                int endBannerX = fromFixed(this.cameraPoint.x);
                int endBannerY = fromFixed(this.cameraPoint.y);
                char[] text = this.strings[174].toCharArray();
                int w = this.textRenderer.textHeight(text);
                graphics.setColor(0);
                graphics.setColor(0);
                // A black band as tall as string 174's wrapped height plus 9 px is laid across the
                // middle. The text is centred horizontally from the sliding point.
                graphics.fillRect(0, (screenHeight >> 1) - ((w >> 1) + 6), screenWidth, w + 6 + 3);
                this.textRenderer.drawText(graphics, this.strings[174], endBannerX + ((screenWidth - this.textRenderer.stringWidth(this.strings[174])) >> 1), endBannerY, 6);
            }
            if ((widgetFlags & 4096) != 0) {
                // The header image is drawn plain at the right edge and mirrored at the left.
                graphics.drawImage(this.menu.headerImage, screenWidth, fromFixed(this.menu.headerPos.y), 24);
                drawRegion(graphics, this.menu.headerImage, 0, 0, this.menu.headerImage.getWidth(), this.menu.headerImage.getHeight(), Sprite.TRANS_MIRROR, 0, fromFixed(this.menu.headerPos.y), 20);
                this.titleFont.drawText(graphics, this.helpText, screenWidth >> 1, (fromFixed(this.menu.headerPos.y) + ((this.menu.headerImage.getHeight() * 3) / 4)) - 10, 3);
                // Tip 154, or any tip with a non-zero duration, shows its text centred on screen;
                // other tips sit in a pill above the soft-key bar.
                if (this.eventCode == 154 || this.hideHud != 0) {
                    graphics.setColor(3830675);
                    graphics.fillRoundRect(((screenWidth - this.textRenderer.measureWidth(this.footerText.toCharArray(), 0)) >> 1) - 4, ((screenHeight - this.textRenderer.textHeight(this.footerText.toCharArray())) >> 1) - 4, this.textRenderer.measureWidth(this.footerText.toCharArray(), 0) + 8, this.textRenderer.textHeight(this.footerText.toCharArray()) + 8, 4, 4);
                    this.textRenderer.drawText(graphics, this.footerText, screenWidth >> 1, screenHeight >> 1, 3);
                } else {
                    graphics.setColor(3830675);
                    graphics.fillRoundRect(((screenWidth - this.textRenderer.measureWidth(this.footerText.toCharArray(), 0)) >> 1) - 4, (screenHeight - this.bottomBarImage.getHeight()) - 8 - this.textRenderer.textHeight(this.footerText.toCharArray()), this.textRenderer.measureWidth(this.footerText.toCharArray(), 0) + 8, this.textRenderer.textHeight(this.footerText.toCharArray()) + 8, 4, 4);
                    this.textRenderer.drawText(graphics, this.footerText, screenWidth >> 1, ((screenHeight - this.bottomBarImage.getHeight()) - 8) + 5, 33);
                }
            }
            if ((widgetFlags & 128) != 0) {
                // Command 9 means no soft key. In kind 2 menus the left command is 3 only when
                // there is more than one item.
                int leftCommand = this.leftSoftKey;
                int rightCommand = this.rightSoftKey;
                if (this.menu.currentMenu.kind == 2) {
                    if (this.menu.menuItems.size() > 1) {
                        leftCommand = 3;
                    } else {
                        leftCommand = 9;
                    }
                }
                // The bar backgrounds are left out in play, where only the icons show.
                if (this.state != 3) {
                    if (leftCommand != 9) {
                        drawRegion(graphics, this.bottomBarImage, 0, 0, this.bottomBarImage.getWidth(), this.bottomBarImage.getHeight(), Sprite.TRANS_MIRROR, 0, fromFixed(this.menu.footerPos.y), 20);
                    }
                    if (rightCommand != 9) {
                        graphics.drawImage(this.bottomBarImage, screenWidth, fromFixed(this.menu.footerPos.y), 24);
                    }
                }
                if (leftCommand != 9) {
                    // The icons sit 2 px in from each edge. Anchors 36 and 40 are BOTTOM | LEFT
                    // and BOTTOM | RIGHT.
                    this.softKeyIcons.draw(graphics, 2, (fromFixed(this.menu.footerPos.y) + (this.bottomBarImage.getHeight() - 8)) - 2, leftCommand, 36);
                }
                if (rightCommand != 9) {
                    this.softKeyIcons.draw(graphics, screenWidth - 2, (fromFixed(this.menu.footerPos.y) + (this.bottomBarImage.getHeight() - 8)) - 2, rightCommand, 40);
                }
                // The editor gets 4 px bars down both sides.
                if (this.state == 2) {
                    graphics.setColor(3830675);
                    graphics.fillRect(0, 0, 4, screenHeight);
                    graphics.fillRect(screenWidth - 4, 0, 4, screenHeight);
                }
            }
        }
    }

    /**
     * Shows the loading screen from the next animateLoading call, using string 2 as the base text
     * with dots added from now. bannerUntil is cleared so no banner shows after loading.
     */
    final void startLoading() {
        this.loadingScreen = true;
        this.loadingText = this.strings[2];
        this.dotCounter = 0;
        this.nextDotTime = this.gameTime;
        this.bannerUntil = 0L;
    }

    /**
     * Advances the two loading creatures on every call. At most once per 100 ms of wall-clock time
     * while loadingScreen is set, it adds a dot (after three it goes back to the bare text) and
     * paints the loading screen at once with serviceRepaints. Long loads call it between steps so
     * the screen keeps moving. It also hides any message box.
     */
    final void animateLoading() {
        this.messageShown = false;
        this.loadingFoodAnim.update(System.currentTimeMillis(), false);
        this.loadingSpikeAnim.update(System.currentTimeMillis(), false);
        if(this.loadingScreen && System.currentTimeMillis() > this.nextDotTime) {
            if(++this.dotCounter > 3) {
                this.loadingText = this.strings[2];
                this.dotCounter = 0;
            } else {
                this.loadingText = this.loadingText + " .";
            }

            this.paintCallback(this.graphics, 2048);
            this.repaint();
            this.serviceRepaints();
            this.nextDotTime = System.currentTimeMillis() + 100L;
        }
    }

    /**
     * Ends the loading screen, pauses music if the canvas was hidden meanwhile, and drops any
     * touch that arrived during loading.
     */
    final void stopLoading() {
        this.loadingScreen = false;
        if(this.suspended && this.musicPlayer != null) {
            if(this.gameState.soundOn) {
                this.musicPlayer.pause();
            }
        }

        this.pendingTouchPhase = -1;
    }

    /**
     * The game thread. Passes 0 to 5 each do one load step and nothing else. Later passes time the
     * frame, dispatch the queued touch, call update(), handle a state change, paint with the
     * state's mask, apply a queued mode, start one queued sound and sleep 40 ms. Leaving the loop
     * saves preferences and ends the MIDlet.
     */
    public final void run() {
        System.out.println("Enter RUN()");
        // Until the first paint() hands in the screen, the loading frames go to the canvas's own buffer.
        this.graphics = this.getGraphics();
        this.suspended = false;

        while(this.needsRedraw) {
            // A canvas wider than it is tall pauses music. The loop carries on, and paint shows
            // the landscape message instead of the game.
            this.landscape = this.getWidth() > this.getHeight();
            if(this.landscape && !this.suspended && this.musicPlayer != null) {
                this.musicPlayer.pause();
            }

            // resources are loaded one step per pass so the loading screen keeps animating
            if(this.loadPhase < 6) {
                try {
                    if(this.loadPhase == 0) {
                        screenWidth = this.getWidth();
                        screenHeight = this.getHeight();
                        margin = screenWidth * 20 / 100;
                        // A stored language code outside the supported set is dropped so it cannot
                        // select a bundle.
                        if(!isSupportedLanguage(this.gameState.languageCode)) {
                            this.gameState.languageCode = null;
                        }

                        // The language property gives a fallback bundle. Force-Locale and the
                        // device locale are consulted only when neither that property nor a stored
                        // code is set.
                        this.bundleName = this.midlet.getAppProperty("language");
                        if(this.bundleName == null && this.gameState.languageCode == null) {
                            // The value "menu" leaves locale null, which opens the language picker
                            // in load step 5.
                            this.locale = this.midlet.getAppProperty("Force-Locale");
                            String configuredLocale = this.locale;
                            // A Force-Locale value of the form "auto-xx" ends up as xx.
                            if(this.locale != null && this.locale.startsWith("auto-")) {
                                this.locale = System.getProperty("microedition.locale");
                                if(this.locale != null) {
                                    this.locale = this.locale.substring(0, 2);
                                }

                                this.locale = null;
                                if(!isSupportedLanguage(this.locale)) {
                                    this.locale = configuredLocale;
                                    this.locale = this.locale.substring(5);
                                }
                            }

                            if(!isSupportedLanguage(this.locale)) {
                                this.locale = null;
                            }

                            if(this.locale == null) {
                                this.locale = System.getProperty("microedition.locale");
                                if(this.locale != null) {
                                    this.locale = this.locale.substring(0, 2);
                                }

                                this.locale = null;
                            } else if(this.locale.equals("menu")) {
                                this.locale = null;
                            }

                            if(!isSupportedLanguage(this.locale)) {
                                this.locale = null;
                            }

                            if(this.locale != null) {
                                this.locale = this.locale.substring(0, 2);
                            }
                        }

                        // Bundle choice, first match wins: the stored code, then the resolved
                        // locale, then the language property, otherwise "en".
                        if(isSupportedLanguage(this.gameState.languageCode)) {
                            this.loadStrings(this.gameState.languageCode);
                        } else if(isSupportedLanguage(this.locale)) {
                            this.loadStrings(this.locale);
                        } else if(isSupportedLanguage(this.bundleName)) {
                            this.loadStrings(this.bundleName);
                        } else {
                            this.loadStrings("en");
                        }

                        this.staticImpl = false;
                        this.wapImpl = false;
                        this.productCount = 0;

                        // MG_Impl sets the static and wap flags: "static", "wap", or both for
                        // "wapstatic". Any other value leaves both false and skips the product
                        // list.
                        mgBlock: {
                            String mgImpl;
                            if((mgImpl = this.midlet.getAppProperty("MG_Impl")) != null) {
                                if(mgImpl.equals("static")) {
                                    this.wapImpl = false;
                                    this.staticImpl = true;
                                } else if(mgImpl.equals("wap")) {
                                    this.wapImpl = true;
                                    this.staticImpl = false;
                                } else {
                                    if(!mgImpl.equals("wapstatic")) {
                                        break mgBlock;
                                    }

                                    this.wapImpl = true;
                                    this.staticImpl = true;
                                }

                                String productList = this.midlet.getAppProperty("MG_PRODUCTS");
                                Vector productIds = new Vector();
                                if(productList != null) {
                                    char[] chars = productList.toCharArray();
                                    int start = 0;

                                    // Splits MG_PRODUCTS on commas and trims each id; the last id
                                    // runs to the end of the string. Only ids in productCodes are
                                    // kept, so "a, b" yields a and b when both are listed.
                                    for(int i = 0; i < chars.length; ++i) {
                                        if(chars[i] == ',' || i + 1 == chars.length) {
                                            if(i + 1 == chars.length) {
                                                ++i;
                                            }

                                            String productId = new String(chars, start, i - start).trim();
                                            start = i + 1;
                                            if(isInList(productId)) {
                                                productIds.addElement(productId);
                                                ++this.productCount;
                                            }
                                        }
                                    }
                                }

                                if(this.productCount > 0) {
                                    this.products = new String[this.productCount][];

                                    for(int i = 0; i < productIds.size(); ++i) {
                                        String productId = (String)productIds.elementAt(i);
                                        this.products[i] = new String[3];
                                        this.products[i][0] = this.midlet.getAppProperty("MG_BUYURI_".concat(productId));
                                        this.products[i][1] = this.midlet.getAppProperty("MG_CATURI_".concat(productId));
                                        this.products[i][2] = productId;
                                        // Blank URIs are stored as null, so callers only test for
                                        // null.
                                        if(this.products[i][0] != null && this.products[i][0].trim().length() == 0) {
                                            this.products[i][0] = null;
                                        }

                                        if(this.products[i][1] != null && this.products[i][1].trim().length() == 0) {
                                            this.products[i][1] = null;
                                        }
                                    }
                                }
                            }
                        }

                        // The small font is built first, because the later small fonts reuse its
                        // sprite image.
                        this.textRenderer = new BitmapFont("font_sm", 25, "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef", 1, this.loadPalette(69));
                        this.creatures = new Animator[5];
                        Image image = loadPaletteImage("food", this.loadPalette(21));
                        // Creature 0 is the food sheet with palette 21. The loading screen
                        // animates copies of it and of the spike animator, so both exist before
                        // the first animateLoading call in step 1.
                        this.creatures[0] = new Animator(new SpriteSheet2(image, 26), 17);
                        this.loadingFoodAnim = this.creatures[0].copy();
                        this.loadingFoodAnim.play(0);
                        this.loadingFoodAnim.frameTime = 100;
                        this.spikeCreature = new Animator("spike", 112, 79);
                        this.loadingSpikeAnim = this.spikeCreature.copy();
                        this.loadingSpikeAnim.play(10, 2, 100);
                    } else if(this.loadPhase == 1) {
                        this.startLoading();
                        this.titleFont = new BitmapFont("font", 24, "ABCDEFGHIJKLMNOPQRSTUVWXYZ!\u00c0\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00dc", -1);
                        // This reuses textRenderer's image, so it depends on step 0 having created
                        // textRenderer.
                        this.boldFont = new BitmapFont(this.textRenderer.sprite, "font_sm", "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef", 1, this.loadPalette(70));
                        this.fontCreature = new BitmapFont("creaturefont", 116, "acdeijklnrstuw\u00e9", 0);
                        this.animateLoading();
                        this.bottomBarImage = Image.createImage("/hud_softkeys.png");
                        this.softKeyIcons = new SpriteSheet("menu_softkey_icons", 39);
                        this.logoImage = Image.createImage("/ea_logo.png");
                        this.blinkAnim = new SpriteSheet("ea_logo_eyes", 15);
                        this.animateLoading();
                        // The menus are built last in this step, after the fonts and images loaded
                        // above.
                        this.menu = new MenuController(this);
                        this.menu.buildMenus();
                    } else if(this.loadPhase == 2) {
                        this.animateLoading();
                        this.fruitSprite = new SpriteSheet("fruit", 27);
                        this.lockArrows = new SpriteSheet("lock_arrows", 35);
                        Image image = loadPaletteImage("lock_arrows", this.loadPalette(63));
                        this.lockArrowsAlt = new SpriteSheet(image, 35);

                        // Creatures 1 to 4 copy creature 0 and swap in the food image recoloured
                        // with palettes 22 to 25.
                        for(int i = 1; i < this.creatures.length; ++i) {
                            this.animateLoading();
                            this.creatures[i] = this.creatures[0].copy();
                            this.creatures[i].sheet.image = loadPaletteImage("food", this.loadPalette(i + 21));
                        }

                        // fruitCreature uses palette 26 and plays animation 2.
                        this.fruitCreature = this.creatures[0].copy();
                        this.fruitCreature.sheet.image = loadPaletteImage("food", this.loadPalette(26));
                        this.fruitCreature.play(2);
                        this.animateLoading();
                        this.loadCreatureData();
                    } else if(this.loadPhase == 3) {
                        this.animateLoading();
                        this.animateLoading();
                        this.bones = new AnimatedSprite(new SpriteSheet("bones", 4), 4);
                        this.animateLoading();
                    } else if(this.loadPhase == 5) {
                        this.animateLoading();
                        this.backgroundImage = Image.createImage("/editor_bg.png");
                        Image.createImage("/background.png");
                        this.animateLoading();
                        // With no resolved locale and no stored language, the language picker
                        // opens first; otherwise the start menu opens.
                        if(this.locale == null && (this.gameState.languageCode == null || this.gameState.languageCode.compareTo("") == 0)) {
                            this.menu.showMenu(this.menu.languageSelectMenu);
                        } else {
                            this.menu.showMenu(this.menu.startMenu);
                        }

                        // Initial play values: no banner exit time, flash frame 7, the threshold
                        // for the saved score, the message box, no tier-up, and state 0.
                        // changeState(0) is called directly because state and lastState already
                        // agree, so run() would see no change.
                        this.bannerExitTime = -1L;
                        this.flashFrame = 7;
                        this.updateThreshold();
                        this.dialog = new AnimatedBox(30, 3169400, 3764628);
                        this.tierUpPhase = -1;
                        this.state = 0;
                        this.lastState = 0;
                        this.returnState = 0;
                        this.stopLoading();
                        this.changeState(this.state);
                        this.pendingMode = -1;
                    }
                } catch (Exception e) {
                }

                // The step advances even when an exception ended it early. Step 4 has no work and only
                // uses up a pass. No frame logic runs until loadPhase reaches 6.
                ++this.loadPhase;
                continue;
            }

            // While hidden the thread only sleeps until showNotify clears suspended, and gameTime
            // stands still.
            if(this.suspended) {
                try {
                    Thread.sleep(40L);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }

            // This is read before lastTime is refreshed, so gameTime becomes the previous pass's
            // timestamp. For example, if the previous pass started at 1000 and gameTime was 960,
            // frameDelta is 40 and gameTime becomes 1000.
            this.frameDelta = (int)(this.lastTime - this.gameTime);
            this.lastTime = System.currentTimeMillis();
            // Short frames are padded to about 41 ms: after a 25 ms frame the thread sleeps 16 ms
            // more.
            if(this.frameDelta < 41 && this.frameDelta > 0) {
                try {
                    Thread.sleep(41 - this.frameDelta);
                } catch (Exception e) {
                }
            }

            this.gameTime += this.frameDelta;
            // The last touch recorded by the pointer callbacks is dispatched here, once per pass,
            // and then cleared.
            if(this.pendingTouchPhase >= 0) {
                int touchX = this.pendingTouchX;
                int touchY = this.pendingTouchY;
                int eventType = this.pendingTouchPhase;

                pointerBlock: {
                    // During loading a touch only stops the player's movement and drag.
                    if(this.loadingScreen) {
                        if(this.player != null) {
                            this.player.moving = false;
                            this.player.dragTarget = null;
                            this.player.touchPoint = null;
                        }
                    } else {
                        // touches on the softkey bar act as the left and right softkeys
                        if(this.bottomBarImage != null && touchY > screenHeight - this.bottomBarImage.getHeight() && this.pressY > screenHeight - this.bottomBarImage.getHeight()) {
                            // The press and the current point must both lie in the same end of the
                            // bar, so a drag across it does nothing. Only a release (phase 2)
                            // fires the key.
                            if(touchX < this.bottomBarImage.getWidth() && this.pressX < this.bottomBarImage.getWidth()) {
                                if(eventType == 2) {
                                    this.keyPressed(-6);
                                    if(this.player != null) {
                                        this.player.moving = false;
                                    }
                                }
                            } else if(touchX > screenWidth - this.bottomBarImage.getWidth() && this.pressX > screenWidth - this.bottomBarImage.getWidth()) {
                                if(eventType == 2) {
                                    this.keyPressed(-7);
                                    if(this.player != null) {
                                        this.player.moving = false;
                                    }
                                }

                                break pointerBlock;
                            }

                            // A touch in the middle of the bar passes through to the game only in
                            // play when the left soft key is hidden (9).
                            if(this.leftSoftKey != 9 || this.state != 3) {
                                break pointerBlock;
                            }
                        }

                        switch(this.state) {
                        case 1:
                            if(this.menu != null) {
                                // In kind 4 menus, a release acts as FIRE once blockUntil has
                                // passed and no save is in progress.
                                if(this.menu.currentMenu.kind == 4 && !this.gameState.mapIntroSeen && this.gameTime > this.menu.blockUntil && eventType == 2) {
                                    this.keyPressed(this.getKeyCode(Canvas.FIRE));
                                    this.keyReleased(this.getKeyCode(Canvas.FIRE));
                                    break;
                                }

                                this.menu.handlePointer(touchX, touchY, eventType);
                            }
                            break;
                        case 2:
                            if(this.partEditor != null) {
                                // An open confirm box in the editor takes a release as FIRE.
                                if(this.partEditor.confirming && eventType == 2) {
                                    this.keyPressed(this.getKeyCode(Canvas.FIRE));
                                    this.keyReleased(this.getKeyCode(Canvas.FIRE));
                                    break;
                                }

                                this.partEditor.handlePointer(touchX, touchY, eventType);
                            }
                            break;
                        case 3:
                            // A confirm-only message box in play takes a release as the left soft
                            // key when that key shows command 3, and as FIRE otherwise.
                            if(this.messageShown && !this.dialogOpen && this.messageMode == 1) {
                                if(eventType == 2) {
                                    if(this.leftSoftKey == 3) {
                                        this.keyPressed(-6);
                                        this.keyReleased(-6);
                                        break;
                                    }

                                    this.keyPressed(this.getKeyCode(Canvas.FIRE));
                                    this.keyReleased(this.getKeyCode(Canvas.FIRE));
                                }
                                break;
                            }

                            if(this.player != null) {
                                this.player.handlePointer(touchX, touchY, eventType);
                            }
                            break;
                        case 5:
                            // A prompt closes on a release while touchDown is set, and then clears
                            // touchDown.
                            if(eventType == 2 && this.touchDown) {
                                this.keyPressed(this.getKeyCode(Canvas.FIRE));
                                this.keyReleased(this.getKeyCode(Canvas.FIRE));
                                this.touchDown = false;
                                break;
                            }

                            if(eventType == 0) {
                                this.touchDown = true;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }

                this.pendingTouchPhase = -1;
            }

            // update may clear needsRedraw. The loop then stops before drawing.
            this.update(this.currentKey, System.currentTimeMillis(), this.frameDelta);
            if(!this.needsRedraw) {
                break;
            }

            // returnState records the state being left. Any queued action is applied before the
            // exit handling below.
            if(this.state != this.lastState) {
                this.returnState = this.lastState;
                int leavingState = this.lastState;
                if(this.pendingMode >= 0) {
                    this.handleAction(this.mode);
                    this.mode = this.pendingMode;
                    if(this.mode < 0) {
                        this.mode = 0;
                    }

                    this.pendingMode = -1;
                }

                // Exit work for the screen being left.
                switch(leavingState) {
                case 0:
                    // The logo images are dropped once the logo screen is left.
                    this.logoImage = null;
                    this.blinkAnim = null;
                    break;
                case 2:
                    // The part editor is kept when moving to the menu. Any other exit drops it and reloads
                    // the current level's sprites.
                    if(this.state != 1) {
                        this.partEditor = null;
                        System.gc();
                        this.loadTileMap(LevelTables.files[this.levelIndex][0], null);
                    }
                    break;
                case 3:
                    // Leaving play without a paused menu stops the player's plus sprite.
                    if(!this.autoPlay && this.lastState != 5) {
                        this.player.plusSprite.currentAnimation.stop();
                    }
                    break;
                case 5:
                    // Tip ids start at 125, so tip 127 marks tipsSeen[2].
                    this.gameState.tipsSeen[this.eventCode - 125] = true;
                    int nextTip = -1;
                    // Closing tip 125 after the splash has finished queues tip 126 at the player.
                    if(this.splashAnim != null && this.splashAnim.playMode == 0 && this.eventCode == 125) {
                        // Positions carry 8 fractional bits. For example, x 2560 gives x 10.
                        this.showMessageAt(126, this.player.position.x >> 8, this.player.position.y >> 8, 0);
                        this.returnState = 3;
                    }

                    // Chained tips: closing 136, 137, 138, 141, 145, 151 or 149 opens the next id
                    // at the view centre and returns to play afterwards.
                    if(this.eventCode == 136) {
                        nextTip = 137;
                    } else if(this.eventCode == 137) {
                        nextTip = 138;
                    } else if(this.eventCode == 138) {
                        nextTip = 139;
                    } else if(this.eventCode == 141) {
                        nextTip = 142;
                    } else if(this.eventCode == 145) {
                        nextTip = 146;
                    } else if(this.eventCode == 151) {
                        nextTip = 152;
                    } else if(this.eventCode == 149) {
                        nextTip = 150;
                    } else {
                        // Other tips: 142 adds the time since actionStart to playTime, 127 records
                        // its reward and sets the pill message, and preferences are saved unless a
                        // new game is active.
                        if(this.eventCode == 142) {
                            this.playTime += this.gameTime - this.actionStart;
                        } else if(this.eventCode == 127) {
                            this.recordHit(Constants.TIP_DATA[0][0], Constants.TIP_DATA[0][1], this.levelIndex);
                            this.shieldSprite.currentAnimation.start();
                            this.hintUntil = this.gameTime + 2000L;
                            this.message = this.strings[Constants.TIP_DATA[0][2]] + ": " + this.strings[Constants.TIP_DATA[0][3]];
                            this.showStatLine(3, 168, screenHeight * 3 / 4);
                        }

                        if(!this.gameState.active) {
                            this.gameState.savePrefs();
                        }
                    }

                    if(nextTip >= 0) {
                        this.showMessageAtPlayer(nextTip, 0);
                        this.returnState = 3;
                    }

                    if(this.eventCode == 127) {
                        this.shieldSprite.currentAnimation.start();
                        this.hintUntil = this.gameTime + 2000L;
                    }

                    // Closing tip 155 sets player timer 0 1500 ms ahead and plays sound 6.
                    if(this.eventCode == 155) {
                        this.player.timers[0] = this.gameTime + 1500L;
                        this.playSound(6, false);
                    }
                    break;
                default:
                    break;
                }

                // The new screen is set up only after the old one has been cleaned up.
                this.changeState(this.state);
            }

            this.lastState = this.state;
            this.currentKey = 0;
            this.lastKey = 0;
            switch(this.state) {
            case 0:
                // 54 = 32 + 16 + 4 + 2: the logo over the tile map and units. Bit 4 is not tested
                // by paintCallback.
                this.paintCallback(this.graphics, 54);
                break;
            case 1:
                if(!this.fireHeld) {
                    // 1152 = 1024 + 128: the menu and soft keys only.
                    this.paintCallback(this.graphics, 1152);
                    break;
                }

                // Coming from the editor, 1216 adds the editor layer (64) behind the menu, except
                // over the splash menu.
                if(this.returnState == 2 && !this.menu.currentMenu.equals(this.menu.splashMenu)) {
                    if(this.returnState == 2) {
                        this.paintCallback(this.graphics, 1216);
                    }
                    break;
                }

                // 1174 = 1024 + 128 + 16 + 4 + 2: the menu over the level.
                this.paintCallback(this.graphics, 1174);
                break;
            case 2:
                // 1441984 includes 128 and 64, the editor and soft keys. Its other bits are not
                // tested by paintCallback.
                this.paintCallback(this.graphics, 1441984);
                break;
            case 3:
                // 196766 = 131072 + 65536 + 128 + 16 + 8 + 4 + 2: tiles, units, HUD, floating
                // texts and soft keys.
                this.paintCallback(this.graphics, 196766);
                break;
            case 4:
                // 8192: the sliding banner alone on black.
                this.paintCallback(this.graphics, 8192);
                break;
            case 5:
                // 4246 = 4096 + 128 + 16 + 4 + 2: the tip prompt over the level.
                this.paintCallback(this.graphics, 4246);
                break;
            case 6:
                // 16902 = 16384 + 512 + 4 + 2: the end banner over the tile map.
                this.paintCallback(this.graphics, 16902);
                break;
            case 7:
                this.paintCallback(this.graphics, 32768);
                break;
            default:
                break;
            }

            // A mode queued during update or painting takes effect after the frame is drawn.
            if(this.pendingMode >= 0) {
                this.handleAction(this.mode);
                this.mode = this.pendingMode;
                if(this.mode < 0) {
                    this.mode = 0;
                }

                this.pendingMode = -1;
            }

            // queued sounds are played one at a time once the player is idle
            if(this.pendingSounds.size() > 0 && !this.musicPlayer.isPlaying()) {
                Object[] command = (Object[])this.pendingSounds.elementAt(0);
                Boolean loop = (Boolean)command[1];
                this.playSound(((Integer)command[0]).intValue(), loop.booleanValue());
                this.pendingSounds.removeElementAt(0);
            }

            this.repaint();

            try {
                Thread.sleep(40L);
                Thread.yield();
            } catch (Exception e) {
            }

            if(this.state == 3) {
                ++this.spinPhase;
            }
        }

        // On exit, preferences are saved and the menu's exit URL, if any, is handed to the
        // platform before the MIDlet is destroyed.
        this.gameState.savePrefs();

        try {
            if(this.menu.exitUrl != null) {
                this.midlet.platformRequest(this.menu.exitUrl);
            }
        } catch (Exception e) {
        }

        this.musicPlayer.stop();
        this.midlet.notifyDestroyed();
    }

    /**
     * Stores the Graphics that run() draws with; the game frame itself comes from paintCallback.
     * In landscape this only shows the landscape message on black.
     */
    public final void paint(Graphics g) {
        this.graphics = g;
        if (this.landscape) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(255, 255, 255);
            // The wrapped text is stored back into landscapeText, so each repaint wraps the previous
            // result again.
            char[] wrapped = this.textRenderer.wrapText(this.landscapeText, screenWidth - 20);
            this.landscapeText = new String(wrapped);
            this.textRenderer.drawText(g, this.landscapeText, screenWidth >> 1, (screenHeight >> 1) - this.textRenderer.textHeight(this.strings[293].toCharArray()), 3);
        }
    }

     /**
      * Records a press: the key's bit goes into keyState, lastKey gets the raw code and currentKey
      * the game action. Presses are ignored entirely in landscape.
      */
     protected final void keyPressed(int key) {
        if (this.landscape) {
            return;
        }

        if ((long)0 > System.currentTimeMillis()) {
            return;
        }

        this.lastKey = key;
        // Bit per key in keyState: the soft keys use 131072 and 262144, '#' and '*' use 1048576 and
        // 524288, and digit d uses 128 << d. The game actions map as UP 2, DOWN 4, LEFT 8, RIGHT 16
        // and FIRE 32.
        switch(key) {
        case -7:
        case 7:
            super.keyState |= 262144;
            break;
        case -6:
        case 6:
            super.keyState |= 131072;
            break;
        case Canvas.KEY_POUND:
            super.keyState |= 1048576;
            break;
        case Canvas.KEY_STAR:
            super.keyState |= 524288;
            break;
        case Canvas.KEY_NUM0:
            super.keyState |= 128;
            break;
        case Canvas.KEY_NUM1:
            super.keyState |= 256;
            break;
        case Canvas.KEY_NUM2:
            super.keyState |= 512;
            break;
        case Canvas.KEY_NUM3:
            super.keyState |= 1024;
            break;
        case Canvas.KEY_NUM4:
            super.keyState |= 2048;
            break;
        case Canvas.KEY_NUM5:
            super.keyState |= 4096;
            break;
        case Canvas.KEY_NUM6:
            super.keyState |= 8192;
            break;
        case Canvas.KEY_NUM7:
            super.keyState |= 16384;
            break;
        case Canvas.KEY_NUM8:
            super.keyState |= 32768;
            break;
        case Canvas.KEY_NUM9:
            super.keyState |= 65536;
            break;
        default:
            try {
                // getGameAction may throw for unknown codes, and the press then sets no bit.
                this.currentKey = this.getGameAction(key);
                switch(this.currentKey) {
                case Canvas.UP:
                    super.keyState |= 2;
                    break;
                case Canvas.LEFT:
                    super.keyState |= 8;
                    break;
                case Canvas.RIGHT:
                    super.keyState |= 16;
                    break;
                case Canvas.DOWN:
                    super.keyState |= 4;
                    break;
                case Canvas.FIRE:
                    super.keyState |= 32;
                }
            } catch (Exception e) {
            }
        }

        // currentKey holds the game action. The raw key code is stored only when it is still 0
        // afterwards, so the two kinds of value share this field.
        if (this.currentKey == 0) {
            this.currentKey = key;
        }

    }

    /**
     * Releases, through consumeKey, the same bit that keyPressed set for the key. Game actions
     * other than the four directions and FIRE release nothing, and neither do unknown keys.
     */
    protected final void keyReleased(int key) {
        if (this.landscape) {
            return;
        }

        if ((long)0 > System.currentTimeMillis()) {
            return;
        }

        switch(key) {
        case -7:
        case 7:
            this.consumeKey(262144);
            break;
        case -6:
        case 6:
            this.consumeKey(131072);
            break;
        case Canvas.KEY_POUND:
            this.consumeKey(1048576);
            break;
        case Canvas.KEY_STAR:
            this.consumeKey(524288);
            break;
        case Canvas.KEY_NUM0:
            this.consumeKey(128);
            break;
        case Canvas.KEY_NUM1:
            this.consumeKey(256);
            break;
        case Canvas.KEY_NUM2:
            this.consumeKey(512);
            break;
        case Canvas.KEY_NUM3:
            this.consumeKey(1024);
            break;
        case Canvas.KEY_NUM4:
            this.consumeKey(2048);
            break;
        case Canvas.KEY_NUM5:
            this.consumeKey(4096);
            break;
        case Canvas.KEY_NUM6:
            this.consumeKey(8192);
            break;
        case Canvas.KEY_NUM7:
            this.consumeKey(16384);
            break;
        case Canvas.KEY_NUM8:
            this.consumeKey(32768);
            break;
        case Canvas.KEY_NUM9:
            this.consumeKey(65536);
            break;
        default:
            try {
                switch(this.getGameAction(key)) {
                case Canvas.UP:
                    this.consumeKey(2);
                    break;
                case Canvas.LEFT:
                    this.consumeKey(8);
                    break;
                case 3:
                case 4:
                case 7:
                default:
                    break;
                case Canvas.RIGHT:
                    this.consumeKey(16);
                    break;
                case Canvas.DOWN:
                    this.consumeKey(4);
                    break;
                case Canvas.FIRE:
                    this.consumeKey(32);
                }
            } catch (Exception e) {
            }
        }

    }

     /**
      * pendingTouchPhase records the last touch phase: 0 pressed, 1 dragged, 2 released.
      * touchActiveUntil is pushed 700 ms ahead on each press and drag.
      */
     protected final void pointerPressed(int x, int y) {
        System.currentTimeMillis();
        this.touchActiveUntil = System.currentTimeMillis() + 700L;
        // pressX and pressY remember where the touch began; run() requires soft-key touches to
        // start and end in the same region.
        this.pressTime = System.currentTimeMillis();
        this.touchDown = true;
        this.pendingTouchPhase = 0;
        this.pendingTouchX = x;
        this.pendingTouchY = y;
        this.pressX = x;
        this.pressY = y;
        this.dragX = x;
        this.dragY = y;
    }

    /**
     * A drag becomes phase 1 only after a press, while pendingTouchX and pendingTouchY follow the
     * drag either way.
     */
    protected final void pointerDragged(int x, int y) {
        this.touchActiveUntil = System.currentTimeMillis() + 700L;
        this.pendingTouchX = x;
        this.pendingTouchY = y;
        if (this.touchDown) {
            this.pendingTouchPhase = 1;
            this.dragX = x;
            this.dragY = y;
        }

    }

    /**
     * Phase 2 overwrites a press or drag not yet handled, so a quick tap can reach run() as a
     * release only.
     */
    protected final void pointerReleased(int x, int y) {
        this.pendingTouchPhase = 2;
        this.touchDown = false;
        this.pendingTouchX = x;
        this.pendingTouchY = y;
        this.dragX = x;
        this.dragY = y;
    }

    /**
     * suspended marks the canvas as hidden. lastTime set to -1 tells showNotify to reload it from
     * gameTime. Keys are cleared so none stay held while hidden.
     */
    protected final void hideNotify() {
        super.keyState = 0;
        if (!this.suspended) {
            System.out.println("HideNotify()");
            this.lastTime = -1L;
            this.suspended = true;
        }

        if (this.musicPlayer != null) {
            System.out.println("Pause sounds");
            // Music is paused and then stopped. showNotify replays musicPlayer.pendingTrack if one
            // is set.
            this.musicPlayer.pause();
            this.musicPlayer.stop();
        }

    }

    /**
     * Coming back from hidden sends play to the menu, restores lastTime, restarts a pending track
     * when sound is on, and clears every key store so nothing stays pressed.
     */
    protected final void showNotify() {
        if (this.suspended) {
            this.returnToMenu();
            System.out.println("ShowNotify()");
            if (this.lastTime == -1L) {
                this.lastTime = this.gameTime;
            }
        }

        if (this.musicPlayer != null && this.gameState != null && this.gameState.soundOn && this.musicPlayer.pendingTrack != -1) {
            this.musicPlayer.play(this.musicPlayer.pendingTrack, true);
            this.musicPlayer.pendingTrack = -1;
        }

        super.keyState = 0;
        this.currentKey = 0;
        super.pressedKey = 0;
        this.suspended = false;
    }

    /**
     * Plays only with sound enabled and the canvas visible. Otherwise the request is dropped, not
     * queued.
     */
    final void playSound(int track, boolean loop) {
        if (this.gameState.soundOn && !this.suspended) {
            this.musicPlayer.play(track, loop);
        }

    }

    private void returnToMenu() {
        // This only acts in state 3, and not when messageShown is set and messageMode is 1. Level 14 and
        // a new game (gameState.active) go to the team setup menu instead of the team menu.
        if (this.state == 3) {
            if (!this.messageShown || this.messageMode != 1) {
                if (this.mode == 0) {
                    // Outside an encounter the target lock is dropped.
                    this.player.target = null;
                }

                if (this.levelIndex == 14 || this.gameState.active) {
                    this.menu.showMenu(this.menu.teamSetupMenu);
                } else {
                    this.menu.showMenu(this.menu.teamMenu);
                }

                this.autoPlay = true;
                this.menu.layoutHeaderFooter();
                this.state = 1;
            }

        }
    }

    /**
     * Vibrates for 500 ms through the Display when vibration is enabled in the settings.
     */
    final void vibrate() {
        if (this.gameState.vibrationOn) {
            Spore2.display.vibrate(500);
        }

    }

    /**
     * Loads /<filename>.png as the tile strip and /<filename>.bin as the map. The map file has two
     * bytes that are skipped, then tileSize, the column count and the row count as shorts, then
     * one short per tile, row by row. An error leaves the fields as far as loading got.
     */
    private void loadTileMap(String filename, int[] data) {
        try {
            this.tilesetImage = Image.createImage("/" + filename + ".png");
            InputStream in = this.midlet.getClass().getResourceAsStream("/" + filename + ".bin");
            DataInputStream stream = new DataInputStream(in);
            stream.readByte();
            stream.readByte();
            this.tileSize = stream.readShort();
            this.tileSizeFixed = this.tileSize << 8;
            this.mapCols = stream.readShort();
            this.mapRows = stream.readShort();
            this.tileMap = new short[this.mapCols][];

            int col;
            // Column arrays are allocated first so tileMap[col][row] can be filled in file order.
            for(col = 0; col < this.mapCols; ++col) {
                this.tileMap[col] = new short[this.mapRows];
                this.animateLoading();
            }

            // tiles are stored row by row
            int row;
            for(row = 0; row < this.mapRows; ++row) {
                for(col = 0; col < this.mapCols; ++col) {
                    this.tileMap[col][row] = stream.readShort();
                    this.animateLoading();
                }
            }

            this.mapWidthFixed = this.mapCols * this.tileSize << 8;
            this.mapHeightFixed = this.mapRows * this.tileSize << 8;
            // Tiles to cover the screen, rounded up: 176 px with 16 px tiles is 11, and 180 px is
            // 12.
            this.screenTileCols = screenWidth % this.tileSize == 0 ? screenWidth / this.tileSize : screenWidth / this.tileSize + 1;
            this.screenTileRows = screenHeight % this.tileSize == 0 ? screenHeight / this.tileSize : screenHeight / this.tileSize + 1;
            stream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Reads the object file /<mapName>.plc into actors and sorts each object into the draw lists,
     * the play list and the spawn buckets, loading or recolouring its image as needed. Images are
     * cached per definition and variant in tileImages, so repeated objects share one Image.
     * mapWidth and mapHeight grow to cover every object's bounds.
     */
    private void loadLevel(String mapName) {
        this.pickupObject = null;
        this.mapWidth = 0;
        this.mapHeight = 0;
        SpriteSheet2 huskFrames = null;
        SpriteSheet2 huskShadowFrames = null;
        SpriteSheet2 quicksandFrames = null;
        SpriteSheet cloudSheet = null;
        this.frameTable = null;

        try {
            InputStream in = this.midlet.getClass().getResourceAsStream("/" + mapName + ".plc");
            DataInputStream stream = new DataInputStream(in);
            // Number of palette variants. Each image id gets variantCount + 1 slots, slot 0
            // holding the plain image.
            byte variantCount = stream.readByte();
            int defCount = stream.readUnsignedShort();
            // per image: kind, x, y, width, height
            short[][] defs = new short[defCount][];

            int def;
            for(def = 0; def < defCount; ++def) {
                defs[def] = new short[5];
                // Kind 0 is a rectangle with width and height. Other kinds store one size, halved
                // here into a radius, and have no fifth field, so it stays 0.
                defs[def][0] = (short)stream.readUnsignedByte();
                defs[def][1] = (short)stream.readUnsignedShort();
                defs[def][2] = (short)stream.readUnsignedShort();
                defs[def][3] = (short)stream.readUnsignedShort();
                if (defs[def][0] == 0) {
                    defs[def][4] = (short)stream.readUnsignedShort();
                } else {
                    short[] entry = defs[def];
                    entry[3] >>= 1;
                }
            }

            int objectCount = stream.readUnsignedShort();
            // Thirty spawn buckets, rebuilt on every load.
            this.objectsByType = new Vector[30];

            for(int type = 0; type < this.objectsByType.length; ++type) {
                this.objectsByType[type] = new Vector();
                this.animateLoading();
            }

            this.sniperSpots = new Vector();
            // Cloud sheets: poison on levels 2 to 4, gas clouds on 5 to 7. Levels 11 to 13 get
            // husk and quicksand frames.
            if (this.levelIndex >= 2 && this.levelIndex <= 4) {
                cloudSheet = this.poisonSheet;
            } else if (this.levelIndex >= 5 && this.levelIndex <= 7) {
                Image cloudImage = Image.createImage("/gascloud.png");
                cloudSheet = new SpriteSheet(cloudImage, 28);
            } else if (this.levelIndex >= 11 && this.levelIndex <= 13) {
                huskFrames = new SpriteSheet2("husk", 32);
                huskShadowFrames = new SpriteSheet2("husk_shadow", 33);
                quicksandFrames = new SpriteSheet2("quicksand", 100);
            }

            this.bossRef = null;
            // Image cache by definition id, up to 200, and variant.
            this.tileImages = new Image[200][];

            for(int id = 0; id < this.tileImages.length; ++id) {
                this.tileImages[id] = new Image[variantCount + 1];
            }

            this.actors = new SpriteState[objectCount];
            this.frameTable = new short[7][];
            // Layered objects per level: each frameTable row lists the image ids of its layers,
            // and those images go into slot 0 before any object is read.
            if (this.levelIndex >= 2 && this.levelIndex <= 4 || this.levelIndex == 15) {
                this.frameTable[1] = new short[]{14, 15, 16, 17};
                this.frameTable[3] = new short[]{31, 32, 33, 34};
            }

            if (this.levelIndex >= 8 && this.levelIndex <= 10 || this.levelIndex == 18) {
                this.frameTable[5] = new short[]{46, 47, 48};
            }

            if (this.levelIndex >= 11 && this.levelIndex <= 13 || this.levelIndex == 17) {
                this.frameTable[4] = new short[]{65, 66, 67, 68};
            }

            if (this.levelIndex >= 5 && this.levelIndex <= 7 || this.levelIndex == 15) {
                this.frameTable[6] = new short[]{83, 84, 85};
            }

            int index;
            int lowFlags;
            for(index = 1; index < this.frameTable.length; ++index) {
                if (this.frameTable[index] != null) {
                    for(lowFlags = 0; lowFlags < this.frameTable[index].length; ++lowFlags) {
                        this.tileImages[this.frameTable[index][lowFlags]][0] = loadImage(this.frameTable[index][lowFlags]);
                        this.animateLoading();
                    }
                }
            }

            for(index = 0; index < this.actors.length; ++index) {
                SpriteState actor = new SpriteState();
                // Object record: x, y and definition index as varints, one skipped byte, then
                // type, variant and two flag bytes. In timers, 5 and 6 are the placed x and y, 7
                // the definition, 10 the type, 8 the variant, 0 the shape kind and 1 to 4 the
                // collision bounds.
                short posX = actor.timers[5] = (short)readVarInt(stream);
                short posY = actor.timers[6] = (short)readVarInt(stream);
                actor.timers[7] = (short)readVarInt(stream);
                stream.readByte();
                actor.timers[10] = (short)stream.readByte();
                actor.timers[8] = (short)stream.readByte();
                lowFlags = stream.readUnsignedByte();
                int highFlags = stream.readUnsignedByte();
                // Low flag bit 0 picks the draw list (flags[0]). High bit 0 becomes flags[1]. Low
                // bit 1 means the object has no image. High bits 1 to 3 give the transform.
                actor.flags[0] = (lowFlags & 1) != 0;
                actor.flags[1] = (highFlags & 1) != 0;
                boolean noImage = (lowFlags & 2) != 0;
                actor.animationIndex = highFlags >> 1 & 7;

                actor.timers[0] = defs[actor.timers[7]][0];
                // Bounds start at the placement plus the definition's offset: an object at (100,
                // 40) with offset (8, 4) and size 32 by 16 covers (108, 44) to (140, 60).
                actor.timers[1] = (short)(posX + defs[actor.timers[7]][1]);
                actor.timers[2] = (short)(posY + defs[actor.timers[7]][2]);
                actor.timers[3] = defs[actor.timers[7]][3];
                actor.timers[4] = defs[actor.timers[7]][4];
                if (actor.timers[1] + actor.timers[3] >= this.mapWidth) {
                    this.mapWidth = actor.timers[1] + actor.timers[3];
                }

                if (actor.timers[2] + actor.timers[4] >= this.mapHeight) {
                    this.mapHeight = actor.timers[2] + actor.timers[4];
                }

                int slotIndex;
                // Collected pickups are logged in gameState.history; a match on level, type and
                // position hides them again on reload.
                if (actor.timers[10] == 111 || actor.timers[10] == 122 || actor.timers[10] == 103) {
                    for(slotIndex = 0; slotIndex < this.gameState.history.size(); ++slotIndex) {
                        int[] record = (int[])this.gameState.history.elementAt(slotIndex);
                        if (this.levelIndex == record[0] && actor.timers[10] == record[1] && actor.timers[5] == record[2] && actor.timers[6] == record[3]) {
                            actor.flags[4] = true;
                        }
                    }
                }

                if (actor.timers[10] >= 13 && actor.timers[10] <= 25) {
                    actor.owner = this.bones;
                    // Types 13 to 25 index boneParts rows 0 to 12.
                    slotIndex = actor.timers[10] - 13;
                    // A bone part already collected in levelProgress starts hidden.
                    if (this.gameState.levelProgress[boneParts[slotIndex][0]][boneParts[slotIndex][1] + 1] == 1) {
                        actor.flags[4] = true;
                    }
                } else if (actor.timers[10] != 103 && actor.timers[10] != 105) {
                    if (actor.timers[10] == 117) {
                        actor.primaryAnim = new Animator(quicksandFrames, 69);
                        actor.primaryAnim.play(0, 2, 140);
                        // Each copy starts at a different frame (index modulo the frame count), so
                        // neighbouring objects do not animate in step.
                        actor.primaryAnim.frame = index % actor.primaryAnim.frameCount;
                    } else if (actor.timers[10] == 52) {
                        // The exploder tail shows only while levelStars[15][4] is 0; after that
                        // the object is hidden.
                        if (this.gameState.levelStars[15][4] == 0) {
                            actor.owner = new AnimatedSprite(new SpriteSheet("exploder_tail", 20), 13);
                            actor.owner.currentAnimation.start();
                            actor.owner.currentAnimation.pos = index % actor.owner.currentAnimation.frames.length;
                        } else {
                            actor.flags[4] = true;
                        }
                    } else if (actor.timers[10] == 112 && this.gameState.paused) {
                        this.tileImages[actor.timers[7]][actor.timers[8] + 1] = loadImage(actor.timers[7]);
                        actor.flags[4] = true;
                    } else if (this.levelIndex != 14 && actor.timers[10] == 113 && this.gameState.paused) {
                        SpriteSheet2 fireFrames = new SpriteSheet2("fire", 22);
                        actor.primaryAnim = new Animator(fireFrames, 15);
                        actor.primaryAnim.play(0, 2, 140);
                        actor.primaryAnim.frame = index % actor.primaryAnim.frameCount;
                        this.tileImages[actor.timers[7]][actor.timers[8] + 1] = loadImage(actor.timers[7]);
                    } else if (!noImage && this.tileImages[actor.timers[7]][actor.timers[8] + 1] == null) {
                        // Variant -1 uses slot 0 and loads the plain image, except for id 100,
                        // which paintSprites draws as a black square instead.
                        if (actor.timers[8] == -1) {
                            if (actor.timers[7] != 100) {
                                this.tileImages[actor.timers[7]][actor.timers[8] + 1] = loadImage(actor.timers[7]);
                            }
                        } else {
                            Image[] variants = this.tileImages[actor.timers[7]];
                            int slot = actor.timers[8] + 1;
                            short imageId = actor.timers[7];
                            short variant = actor.timers[8];
                            // A variant recolours the image with palette number variant from
                            // /110.bin. Without that palette the plain image is used.
                            int[] palette = this.readPalette("/" + 110 + ".bin", variant);
                            Image image;
                            if (palette == null) {
                                if ((image = loadImage(imageId)) == null) {
                                    System.gc();
                                    System.out.println("error: imageID: " + imageId);
                                }
                            } else {
                                System.gc();
                                image = loadPaletteImage(Integer.toString(imageId), palette);
                            }

                            variants[slot] = image;
                        }
                    }
                } else {
                    // Types 103 and 105 are animated clouds from the level's cloud sheet.
                    if (actor.timers[10] == 103) {
                        actor.owner = new AnimatedSprite(cloudSheet, 67);
                    } else {
                        actor.owner = new AnimatedSprite(cloudSheet, 18);
                    }

                    actor.owner.currentAnimation.start();
                    actor.owner.currentAnimation.pos = index % actor.owner.currentAnimation.frames.length;
                }

                // Null for objects without an image.
                actor.sprite = this.tileImages[actor.timers[7]][actor.timers[8] + 1];
                // On level 14, type 113 objects act as spawn points for type 0.
                if (this.levelIndex == 14 && actor.timers[10] == 113) {
                    this.objectsByType[0].addElement(actor);
                }

                // re-anchor the bounds for rotated or mirrored placements
                if (actor.animationIndex != 0) {
                    short defX = defs[actor.timers[7]][1];
                    short defY = defs[actor.timers[7]][2];
                    short defW = defs[actor.timers[7]][3];
                    short defH = defs[actor.timers[7]][4];
                    int width = actor.sprite.getWidth();
                    int height = actor.sprite.getHeight();
                    // Rectangles take the smaller of the two transformed corners as their new
                    // origin; other shapes move only their origin point.
                    if (actor.timers[0] == 0) {
                        Point corner = Point.createOriented(defX, defY, width, height, actor.animationIndex);
                        Point farCorner = Point.createOriented(defX + defW, defY + defH, width, height, actor.animationIndex);
                        actor.timers[1] = (short)(posX + Math.min(roundFixed(corner.x), roundFixed(farCorner.x)));
                        actor.timers[2] = (short)(posY + Math.min(roundFixed(corner.y), roundFixed(farCorner.y)));
                    } else {
                        Point corner = Point.createOriented(defX, defY, width, height, actor.animationIndex);
                        actor.timers[1] = (short)(posX + roundFixed(corner.x));
                        actor.timers[2] = (short)(posY + roundFixed(corner.y));
                    }
                }

                if (actor.timers[0] == 0) {
                    // Transforms 4 to 7 turn the image by 90 or 270 degrees, so a rectangle's
                    // width and height swap.
                    switch(actor.animationIndex) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        short swap = actor.timers[3];
                        actor.timers[3] = actor.timers[4];
                        actor.timers[4] = swap;
                    default:
                    }
                }

                // Types 1 to 6 are layered objects. timers[9] picks their frameTable row and makes
                // paintSprites draw them as a stack.
                if (actor.timers[10] > 0 && actor.timers[10] <= 6) {
                    actor.timers[9] = actor.timers[10];
                } else if (actor.timers[10] >= 30 && actor.timers[10] <= 59) {
                    if (actor.timers[10] != 40 && actor.timers[10] != 43) {
                        // Type 51 marks a sniper spot at the bottom centre of its image, in fixed
                        // point, added only in live play (state 3 with no menu). On level 18 spots
                        // are skipped once levelStars[18][4] is positive. sniperMargin is the
                        // image width plus 25.
                        if (actor.timers[10] == 51) {
                            if (this.state == 3 && !this.autoPlay) {
                                Point hitPoint = new Point(actor.timers[5], actor.timers[6]);
                                hitPoint.x += actor.sprite.getWidth() >> 1 << 8;
                                hitPoint.y += actor.sprite.getHeight() << 8;
                                if (this.gameState.levelStars[18][4] <= 0 || this.levelIndex != 18) {
                                    this.sniperSpots.addElement(hitPoint);
                                }

                                this.sniperMargin = actor.sprite.getWidth() + Math.max(15, 25);
                            }
                        } else if (actor.timers[10] == 39) {
                            actor.primaryAnim = new Animator(huskFrames, 20);
                            actor.secondaryAnim = new Animator(huskShadowFrames, 21);
                            actor.primaryAnim.play(1, 2, 140);
                            actor.primaryAnim.frame = index % actor.primaryAnim.frameCount;
                            actor.stateCode = 1;
                            actor.lastTime = 2000L;
                        } else {
                            int typeIndex;
                            // Object types 30 to 59 map onto the 30 vectors at type minus 30, with type
                            // 46 redirected into slot 3; types 40 and 43 go to slot 4 instead.
                            if ((typeIndex = actor.timers[10] - 30) == 16) {
                                this.objectsByType[3].addElement(actor);
                            } else {
                                this.objectsByType[typeIndex].addElement(actor);
                            }

                            // Type 35 starts hidden.
                            if (actor.timers[10] == 35) {
                                actor.flags[4] = true;
                            }
                        }
                    } else {
                        this.objectsByType[4].addElement(actor);
                    }
                }

                // Type 30 joins entities even when it is hidden or flagged.
                if (!actor.flags[1] && !actor.flags[4] || actor.timers[10] == 30) {
                    this.entities.addElement(actor);
                }

                if (actor.flags[0]) {
                    this.activeSprites.addElement(actor);
                } else {
                    this.backObjects.addElement(actor);
                }

                this.actors[index] = actor;
                this.animateLoading();
            }
            stream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Draws one object list: the flags[0] list after the tiles (background false) or the rest
     * after the units (true). Hidden objects (flags[4]) are skipped, and off-screen ones are
     * culled except the pickup object. Some types also run logic here: husks release chasers,
     * animated objects step unless a menu pauses them, and the pickup object's poof ends by hiding
     * and logging it. Lock arrows around bossRef come last.
     */
    private void paintSprites(Graphics g, boolean background) {
        Vector list;
        if (background) {
            list = this.backObjects;
        } else {
            list = activeSprites;
        }

        for (int i = 0; i < list.size(); i++) {
            SpriteState obj;
            if ((obj = (SpriteState)list.elementAt(i)).flags[4] == false) {
                if (obj.timers[9] < 0) {
                    // Object positions are whole pixels while cameraPos is 8.8 fixed point. For
                    // example, timers[5] = 100 with x = 12800 (50 px) gives x = (25600 - 12800) >> 8
                    // = 50.
                    int x = ((obj.timers[5] << 8) - this.cameraPos.x) >> 8;
                    int y = ((obj.timers[6] << 8) - this.cameraPos.y) >> 8;
                    // Image id 100 is drawn as a black 120 px square.
                    if (obj.timers[7] == 100) {
                        g.setColor(0);
                        g.fillRect(x, y, 120, 120);
                        continue;
                    }

                    int w;
                    int h;
                    if (obj.primaryAnim != null) {
                        w = obj.primaryAnim.width;
                        h = obj.primaryAnim.height;
                    } else if (obj.owner == null) {
                        w = obj.sprite.getWidth();
                        h = obj.sprite.getHeight();
                    } else {
                        w = obj.owner.sheet.fullHeight[0];
                        h = obj.owner.sheet.fullWidth[0];
                    }

                    // transforms 4 to 7 swap width and height
                    if (obj.animationIndex >= 4) {
                        int tmp = w;
                        w = h;
                        h = tmp;
                    }

                    if ((x + w < 0 || x > screenWidth || y + h < 0 || y > screenHeight) && !obj.equals(this.pickupObject)) {
                        continue;
                    }

                    if (obj.primaryAnim != null) {
                        if (obj.timers[10] != 117 && obj.timers[10] != 113) {
                            // Husks run only in live play with a player. The wait counts down by
                            // frameDelta, and when it is over animation 0 plays once to burst,
                            // provided the player is within half a screen plus reach, the
                            // statusLevels[3] and effectTimers[7] guard does not apply, and no
                            // mode 1 encounter is running.
                            if (obj.timers[10] == 39) {
                                if (this.autoPlay == false && this.player != null) {
                                    obj.primaryAnim.update(this.gameTime, false);
                                    obj.lastTime -= this.frameDelta;
                                    obj.lastTime = Math.max(obj.lastTime, 0L);
                                    int reach = (obj.primaryAnim.width >> 1) + this.player.radius;
                                    boolean inRange;
                                    if (approxDistance(obj.timers[5], obj.timers[6], this.player.position.x >> 8, this.player.position.y >> 8) < reach + (screenWidth >> 1)) {
                                        inRange = true;
                                    } else {
                                        inRange = false;
                                    }

                                    if (obj.stateCode == 1 && obj.lastTime <= 0L && obj.flags[3] == false && inRange && (this.player.statusLevels[3] != 6 || this.gameTime >= this.player.effectTimers[7]) && this.mode != 1) {
                                        obj.primaryAnim.play(0, 1);
                                        obj.lastTime = 2000L;
                                    }

                                    // At the end of animation 0 the husk releases three fleeing
                                    // chasers with headings 0, 85 and 170, a third of a turn
                                    // apart. flags[3] allows this once per husk.
                                    if (obj.stateCode == 1 && obj.primaryAnim.animation == 0 && obj.primaryAnim.frame == obj.primaryAnim.endFrame && obj.flags[3] == false) {
                                        obj.flags[3] = true;

                                        // three chasers with headings spread around the circle
                                        for (int n = 0; n < 3; n++) {
                                            Unit unit;
                                            (unit = new Chaser(this, obj.timers[5] + (obj.primaryAnim.width >> 1), obj.timers[6] + (obj.primaryAnim.height >> 1), 9, this.chargerEnemy, 1)).heading = unit.facing = n * 85;
                                            unit.lastPosition.assignFrom(unit.position);
                                            unit.fleeing = true;
                                            this.units.addElement(unit);
                                        }
                                    }

                                    // After bursting, animation 0 plays backwards to close, unless
                                    // flags[2] was set this frame. Closing returns the husk to its
                                    // idle loop with a new 2000 ms wait and stateCode 0, so it
                                    // cannot burst again.
                                    if (this.mode != 1 && obj.primaryAnim.animation == 0 && obj.primaryAnim.frame == obj.primaryAnim.endFrame && obj.primaryAnim.direction == 1 && obj.lastTime <= 0L && obj.flags[2] == false) {
                                        obj.primaryAnim.direction = -1;
                                        obj.primaryAnim.endFrame = 0;
                                        obj.primaryAnim.playMode = 1;
                                    }

                                    if (obj.primaryAnim.direction == -1 && obj.primaryAnim.frame == obj.primaryAnim.endFrame) {
                                        if (obj.stateCode == 1) {
                                            obj.stateCode = 0;
                                        }

                                        obj.primaryAnim.play(1, 2);
                                        obj.lastTime = 2000L;
                                    }
                                }

                                // The shadow copies the husk's animation and frame.
                                obj.secondaryAnim.animation = obj.primaryAnim.animation;
                                obj.secondaryAnim.draw(g, x, y, obj.primaryAnim.frame, 0, 20, 4);
                            } else {
                                // Other animated objects move on to their next animation when one
                                // ends, with frameTime 1200 in animation 0 and 100 in the others.
                                obj.primaryAnim.update(this.gameTime, false);
                                if (obj.primaryAnim.frame == obj.primaryAnim.endFrame) {
                                    obj.primaryAnim.play((obj.primaryAnim.animation + 1) % obj.primaryAnim.animCount, 1);
                                    obj.primaryAnim.frameTime = obj.primaryAnim.animation == 0 ? 1200 : 100;
                                }
                            }
                        } else if (this.autoPlay == false) {
                            obj.primaryAnim.update(this.gameTime, false);
                        }

                        obj.primaryAnim.draw(g, x, y, obj.primaryAnim.frame, 0, 20, 4);
                        // stateCode 2 objects show their owner sprite centred once animation 0 has
                        // ended.
                        if (obj.stateCode == 2 && obj.primaryAnim.animation == 0 && obj.primaryAnim.frame == obj.primaryAnim.endFrame) {
                            obj.owner.advance(this.frameDelta);
                            obj.owner.position.x = (x << 8) + ((obj.primaryAnim.width >> 1) << 8);
                            obj.owner.position.y = (y << 8) + ((obj.primaryAnim.height >> 1) << 8);
                            obj.owner.drawFrame(g, 3, -1);
                        }
                    } else if (obj.owner == null) {
                        Image image = obj.sprite;
                        int imageW = image.getWidth();
                        int imageH = image.getHeight();
                        // Types 123 to 125 fill a strip from 52 px below the image's top down past
                        // the screen bottom. Type 123 starts 30 px in, and 125 is 30 px narrower.
                        if (obj.timers[10] == 123) {
                            g.setColor(3166323);
                            g.fillRect(x + 30, y + 52, imageW, screenHeight);
                        } else if (obj.timers[10] == 124) {
                            g.setColor(3166323);
                            g.fillRect(x, y + 52, imageW, screenHeight);
                        }

                        if (obj.timers[10] == 125) {
                            g.setColor(3166323);
                            g.fillRect(x, y + 52, imageW - 30, screenHeight);
                        }

                        // animationIndex is used as the drawRegion transform.
                        RegionCanvas.drawRegion(g, image, 0, 0, imageW, imageH, obj.animationIndex, x, y, 20);
                    } else {
                        if (this.autoPlay == false) {
                            obj.owner.advance(this.frameDelta);
                        }

                        obj.owner.position.x = x << 8;
                        obj.owner.position.y = y << 8;
                        obj.owner.drawFrame(g, 20, -1);
                    }

                    // While the poof animation is running, three marks are drawn around the centre:
                    // left and right ones 10 px higher, and one in the middle.
                    if (this.pickupObject != null && obj.equals(this.pickupObject) && this.poofSprite.currentAnimation.running) {
                        this.poofSprite.advance(this.frameDelta);
                        this.poofSprite.position.x = (x + (w >> 1) - 10) << 8;
                        this.poofSprite.position.y = (y + (h >> 1) - 10) << 8;
                        this.poofSprite.drawFrame(g, 3, -1);
                        this.poofSprite.position.x = x + (w >> 1) << 8;
                        this.poofSprite.position.y = y + (h >> 1) << 8;
                        this.poofSprite.drawFrame(g, 3, -1);
                        this.poofSprite.position.x = (x + (w >> 1) + 10) << 8;
                        this.poofSprite.position.y = (y + (h >> 1) - 10) << 8;
                        this.poofSprite.drawFrame(g, 3, -1);
                    } else if (this.pickupObject != null && obj.equals(this.pickupObject) && !this.poofSprite.currentAnimation.running) {
                        // When the poof ends, the object is hidden unless it is type 113, and
                        // types 111 and 122 are logged to history so they stay gone.
                        if (obj.timers[10] != 113) {
                            obj.flags[4] = true;
                            if (obj.timers[10] == 111 || obj.timers[10] == 122) {
                                int[] entry;
                                (entry = new int[4])[0] = this.levelIndex;
                                entry[1] = obj.timers[10];
                                entry[2] = obj.timers[5];
                                entry[3] = obj.timers[6];
                                this.gameState.history.addElement(entry);
                                if (obj.timers[10] == 122) {
                                    // the nearest remaining object of type 103 is taken along
                                    SpriteState nearest = null;
                                    int best = Integer.MAX_VALUE;

                                    for (int n = 0; n < this.actors.length; n++) {
                                        SpriteState other;
                                        int dist;
                                        if ((other = this.actors[n]).timers[10] == 103 && other.flags[4] == false && (dist = approxDistance(obj.timers[5], obj.timers[6], other.timers[5], other.timers[6])) < best) {
                                            nearest = other;
                                            best = dist;
                                        }
                                    }

                                    nearest.flags[4] = true;
                                    int[] linked;
                                    (linked = new int[4])[0] = this.levelIndex;
                                    linked[1] = nearest.timers[10];
                                    linked[2] = nearest.timers[5];
                                    linked[3] = nearest.timers[6];
                                    this.gameState.history.addElement(linked);
                                }
                            }
                        }

                        this.pickupObject = null;
                    }
                } else {
                    // Layered object: the base image is drawn centred, and each further layer
                    // shifts by its accumulated size times LevelTables.depthScale for this depth.
                    short worldX = obj.timers[5];
                    short worldY = obj.timers[6];
                    short[] layers = this.frameTable[obj.timers[9]];
                    short depth = obj.timers[9];
                    int width = this.tileImages[layers[0]][0].getWidth();
                    int height = this.tileImages[layers[0]][0].getHeight();
                    int fixedX = (worldX << 8) - this.cameraPos.x + ((width >> 1) << 8);
                    int fixedY = (worldY << 8) - this.cameraPos.y + ((height >> 1) << 8);
                    int centerX = fixedX >> 8;
                    int centerY = fixedY >> 8;
                    if (centerX + (width >> 1) >= 0 && centerX - (width >> 1) <= screenWidth && centerY + (height >> 1) >= 0 && centerY - (height >> 1) <= screenHeight) {
                        g.drawImage(this.tileImages[layers[0]][0], centerX, centerY, 3);
                        // upper layers shift away from the screen centre by their depth
                        int offsetX = 0;
                        int offsetY = 0;
                        int deltaY = fixedY - ((screenHeight >> 1) << 8);
                        // slopeY and slopeX are the object's offset from the screen centre as a
                        // fraction of half the screen, in 8.8 and negated: an object at the right
                        // edge gives slopeX = -256, one at the centre gives 0.
                        int slopeY = -((deltaY << 8) / ((screenHeight >> 1) << 8));
                        int deltaX = fixedX - ((screenWidth >> 1) << 8);
                        int slopeX = -((deltaX << 8) / ((screenWidth >> 1) << 8));

                        for (int n = 1; n < layers.length; n++) {
                            offsetX += (this.tileImages[layers[n]][0].getWidth() << 8) * LevelTables.depthScale[depth] >> 8;
                            offsetY += (this.tileImages[layers[n]][0].getHeight() << 8) * LevelTables.depthScale[depth] >> 8;
                            int shiftX = offsetX * slopeX >> 8;
                            int shiftY = offsetY * slopeY >> 8;
                            g.drawImage(this.tileImages[layers[n]][0], centerX - (shiftX >> 8), centerY - (shiftY >> 8), 3);
                        }
                    }
                }
            }

            obj.flags[2] = false;
        }

        // Lock arrows around bossRef sit at half its larger side. They are hidden during an
        // encounter when it is type 30, and once rockLoaded is set.
        if (this.bossRef != null && (this.bossRef.timers[10] != 30 || this.mode <= 0) && !this.rockLoaded) {
            int bossX = this.bossRef.timers[5] - (this.cameraPos.x >> 8);
            int bossY = this.bossRef.timers[6] - (this.cameraPos.y >> 8);
            int bossW;
            int bossH;
            if (this.bossRef.primaryAnim != null) {
                bossW = this.bossRef.primaryAnim.width;
                bossH = this.bossRef.primaryAnim.height;
            } else if (this.bossRef.owner == null) {
                bossW = this.bossRef.sprite.getWidth();
                bossH = this.bossRef.sprite.getHeight();
            } else {
                bossW = this.bossRef.owner.sheet.fullHeight[0];
                bossH = this.bossRef.owner.sheet.fullWidth[0];
            }

            this.drawOrbit(g, this.lockArrows, Math.max(bossW, bossH) >> 1, bossX + (bossW >> 1), bossY + (bossH >> 1));
        }

    }

    /**
     * Tears down the current level and builds levelToLoad. In order: per-level enemy sheets and
     * pools, the object file, the tile map, the player and spawned units, then the player's start
     * and the camera. With transport > 0 the player starts at the first object of that type,
     * otherwise at (startX, startY). It also picks the level tune, queues arrival tips and loads
     * the encounter graphics on the first play level.
     */
    final void loadLevel(int levelToLoad, int transport, int startX, int startY)
    {
        animateLoading();
        this.shots = null;
        this.pillars = null;
        this.splashAnim = null;
        this.bossUnit = null;
        this.tileMap = null;
        this.tilesetImage = null;
        this.actors = null;
        this.bossRef = null;
        this.tileImages = null;
        this.entities.removeAllElements();
        this.activeSprites.removeAllElements();
        this.backObjects.removeAllElements();
        // Keeps the lives value from before loading for tryUnlock.
        int life = this.lives;
        this.levelIndex = levelToLoad;
        this.mode = 0;
        if (this.cameraTarget != null && this.cameraTarget != this.player)
            this.cameraTarget = null;
        if (this.units != null)
            this.units.removeAllElements();
        this.slugAnim = null;
        this.spiderEnemy = null;
        this.explonestSheet = null;
        this.exploderSheet = null;
        this.moundSprite = null;
        this.chompEnemy = null;
        this.chargerEnemy = null;
        this.iceWormAnim = null;
        this.ambushSheet = null;
        this.rockTentacleEnemy = null;
        this.chargerSheet = null;
        this.sallyEnemy = null;
        this.sniperAnim = null;
        this.tentacleSheet = null;
        this.fruitSprite2 = null;
        this.rockTossImage = null;
        this.spikeSprite = null;
        this.boomAnim = null;
        this.wormSpitSheet = null;
        this.sniperShot = null;
        this.arcticImage = null;
        this.arctic45Image = null;
        this.units = new Vector();
        this.cameraPos = new Point(0, 0);
        this.loading = false;
        this.rockLoaded = false;
        loadLevel(LevelTables.files[levelToLoad][1]);
        try
        {
            Image eggImage = null;// egg animation sheet
            // Enemy sets by level group. Levels 2 to 4 get spikes and two shots; 5 to 7 spiders,
            // tinted fruit and chill images; 11 to 13 sally, plus charger, boom, mound and 16
            // pillars when there is a player; 8 to 10 and 18 the rock tentacle sniper; 16 tinted
            // fruit. Egg colours come from palettes 89, 88, 64 and 90.
            if (levelToLoad >= 2 && levelToLoad <= 4)
            {
                eggImage = loadPaletteImage("egg_anim", loadPalette(89));
                animateLoading();
                animateLoading();
                this.spikeSprite = new SpriteSheet("spike_attack", 113);
                // Palettes 91 to 93 tint the spike per level, so level 3 uses 92.
                this.spikeCreature = new Animator(new SpriteSheet2("spike", loadPalette(levelToLoad + 91 - 2), 112), 79);
                this.shots = new Turret2[2];
                for (int k = 0; k < this.shots.length; k++)
                    this.shots[k] = new Turret2(this, 0, 0, 4, 0);
            }
            else if (levelToLoad >= 5 && levelToLoad <= 7)
            {
                eggImage = loadPaletteImage("egg_anim", loadPalette(88));
                animateLoading();
                // Spiders use palettes 94 to 96 for levels 5 to 7.
                this.spiderEnemy = new Animator(new SpriteSheet2("spider", loadPalette(levelToLoad + 94 - 5), 111), 78);
                animateLoading();
                Image tintedImage = loadPaletteImage("fruit", loadPalette(65));
                this.fruitSprite2 = new SpriteSheet(tintedImage, 27);
                this.arcticImage = Image.createImage("/arcticchill0.png");
                this.arctic45Image = Image.createImage("/arcticchill45.png");
            }
            else if (levelToLoad >= 11 && levelToLoad <= 13)
            {
                eggImage = loadPaletteImage("egg_anim", loadPalette(64));
                animateLoading();
                if (this.player != null)
                {
                    this.chargerEnemy = new Animator("charger", 10, 7);
                    Image tintedImage = loadPaletteImage("boom", loadPalette(87));
                    this.boomAnim = new AnimatedSprite(new SpriteSheet(tintedImage, 6), 6);
                }
                animateLoading();
                // Sally uses palettes 100 to 102 for levels 11 to 13.
                this.sallyEnemy = new Animator(new SpriteSheet2("sally", loadPalette(levelToLoad + 100 - 11), 104), 73);
                if (this.player != null)
                {
                    this.moundSprite = new SpriteSheet("dirt_mound_strip", 13);
                    this.pillars = new TimedEffect[16];
                    this.pillarIndex = 0;
                    for (int k = 0; k < 16; k++)
                        this.pillars[k] = new TimedEffect(this, 0, 0);
                }
            }
            else if (levelToLoad >= 8 && levelToLoad <= 10)
            {
                eggImage = loadPaletteImage("egg_anim", loadPalette(90));
                animateLoading();
                this.rockTossImage = Image.createImage("/rock_toss.png");
                this.tentacleSheet = new SpriteSheet2("rock_tentacle", 103);
                this.sniperAnim = new Animator(this.tentacleSheet, 72);
                this.sniperShot = new Turret2(this, 0, 0, 3, 0);
                animateLoading();
                // Chomp uses palettes 97 to 99 for levels 8 to 10.
                this.chompEnemy = new Animator(new SpriteSheet2("chomp", loadPalette(levelToLoad + 97 - 8), 12), 9);
                this.fireballSprite = new SpriteSheet("fireball", 23);
            }
            else if (levelToLoad == 18)
            {
                this.rockTossImage = Image.createImage("/rock_toss.png");
                this.tentacleSheet = new SpriteSheet2("rock_tentacle", 103);
                this.sniperAnim = new Animator(this.tentacleSheet, 72);
                this.sniperShot = new Turret2(this, 0, 0, 3, 0);
            }
            else if (levelToLoad == 16)
            {
                Image tintedImage = loadPaletteImage("fruit", loadPalette(65));
                this.fruitSprite2 = new SpriteSheet(tintedImage, 27);
            }
            if (eggImage != null)
                this.eggSheet = new SpriteSheet(eggImage, 18);
            animateLoading();
            loadTileMap(LevelTables.files[levelToLoad][0], null);
            animateLoading();
            if (this.player != null)
            {
                this.player.resetRound(false);
                // The radius is half the larger side of the player's first frame.
                this.player.radius = Math.max(this.playerAnimation.sheet.srcWidth[0] >> 1, this.playerAnimation.sheet.srcHeight[0] >> 1);
                // The player and camera are parked at MAX_VALUE until the start position below is
                // set.
                this.player.position.x = this.cameraPos.x = this.cameraPos.y = this.player.position.y = Integer.MAX_VALUE;
                this.player.lastPosition.assignFrom(this.player.position);
                this.player.targetDistance = Integer.MAX_VALUE;
                // The player joins units only in play or behind a paused menu; otherwise the level
                // is just a menu backdrop.
                if (this.state == 3 || this.autoPlay)
                {
                    this.units.addElement(this.player);
                    this.cameraTarget = this.player;
                    this.gameState.levelVisited[this.levelIndex] = true;
                }
            }
            spawnEnemies(levelToLoad);
            if (this.player != null)
            {
                if (transport > 0)
                {
                    boolean achieved = false;
                    for (int k = 0; k < this.actors.length; k++)
                        if (this.actors[k].timers[10] == transport)
                        {
                            achieved = true;
                            this.player.position.x = (this.actors[k].timers[5] + (this.actors[k].sprite.getWidth() >> 1)) << 8;
                            this.player.position.y = (this.actors[k].timers[6] + (this.actors[k].sprite.getHeight() >> 1)) << 8;
                            break;
                        }

                    // Without a matching object the player starts at twice the screen size on each
                    // axis.
                    if (!achieved)
                    {
                        this.player.position.x = screenWidth << 1 << 8;
                        this.player.position.y = screenHeight << 1 << 8;
                    }
                }
                else
                {
                    this.player.position.x = startX << 8;
                    this.player.position.y = startY << 8;
                }
            }
            // A new game's level 0 opens with the splash animation, and skipIntro is set.
            if (levelToLoad == 0 && this.gameState.active)
            {
                this.splashAnim = new Animator("beach_splash", 3, 3);
                this.splashAnim.play(0, 1, 120);
                this.splashAnim.playMode = 1;
                this.skipIntro = true;
            }
            else
                this.skipIntro = false;
            // Behind a fresh menu the camera centres on a random unit, or on a random map spot
            // when there are no units.
            if (this.state <= 1 && !this.autoPlay)
            {
                int randomIndex = Math.abs(randomInt(this.units.size()));
                if (this.units.size() > 0)
                {
                    this.cameraTarget = (Unit) this.units.elementAt(randomIndex);
                    this.cameraPos.x = this.cameraTarget.position.x - ((screenWidth >> 1) << 8);
                    this.cameraPos.y = this.cameraTarget.position.y - ((screenHeight >> 1) << 8);
                }
                else
                {
                    this.cameraPos.x = randomInt(this.mapWidth - (screenWidth >> 1)) << 8;
                    this.cameraPos.y = randomInt(this.mapHeight - (screenHeight >> 1)) << 8;
                }
            }
            else
            {
                this.cameraPos.x = this.player.position.x - ((screenWidth >> 1) << 8);
                this.cameraPos.y = this.player.position.y - ((screenHeight >> 1) << 8);
            }
            animateLoading();
            if (this.player != null)
            {
                this.player.reversed = false;
                this.player.paused = false;
                // Entering level 1 with 7950 points or more shows tip 158, and returns to play
                // after it if it is unseen; tipsSeen[33] is that tip's flag.
                if (levelToLoad == 1 && this.gameState.score >= 7950)
                {
                    showMessageAtPlayer(158, 1);
                    if (!this.gameState.tipsSeen[33])
                    {
                        returnState = 3;
                        lastState = 3;
                        this.leftSoftKey = 3;
                        this.rightSoftKey = 9;
                    }
                }
                if ((this.state > 1 || this.autoPlay) && levelToLoad >= 2 && levelToLoad <= 4)
                {
                    int dreams = 0;
                    for (int k = 2; k < 5; k++)
                        if (this.gameState.levelVisited[k])
                            dreams++;
                    if (dreams == 2)
                        showMessageAtPlayer(132, 1);
                    else if (dreams == 3)
                        showMessageAtPlayer(133, 1);
                }
                if (tryUnlock(life))
                {
                    returnState = 3;
                    lastState = 3;
                }
                int tune = -1;
                if (this.state > 1)
                {
                    switch (this.levelIndex)
                    {
                        case 1:
                            tune = 11;
                            break;
                        case 0:
                        case 14:
                            tune = 13;
                            break;
                        default:
                            if (this.levelIndex >= 2 && this.levelIndex <= 4)
                                tune = 13;
                            else if (this.levelIndex >= 5 && this.levelIndex <= 7)
                                tune = 7;
                            else if (this.levelIndex >= 11 && this.levelIndex <= 13)
                                tune = 12;
                            else if (this.levelIndex >= 8 && this.levelIndex <= 10)
                                tune = 21;
                            break;
                    }
                    if (tune != -1)
                        this.playSound(tune, false);
                }
            }
            if (this.labelAnims == null && this.state == 3 && this.levelIndex != 0 && this.levelIndex != 1)
            {
                try
                {
                    animateLoading();
                    int[] redPalette =
                    {
                        16711935, 14090240, 14090240
                    };
                    int[] greenPalette =
                    {
                        16711935, 2711296, 2711296
                    };
                    this.labelAnims = new SpriteSheet[3];
                    this.labelAnims[0] = new SpriteSheet("sonicrings", 110);
                    this.labelAnims[1] = this.labelAnims[0].copy();
                    this.labelAnims[2] = this.labelAnims[0].copy();
                    this.labelAnims[1].image = loadPaletteImage("sonicrings", redPalette);
                    this.labelAnims[2].image = loadPaletteImage("sonicrings", greenPalette);
                    animateLoading();
                    this.labelSprite = new AnimatedSprite(this.labelAnims[0], 77);
                    this.labelIndex = 0;
                    this.alertImage = Image.createImage("/social.png");
                    this.attackImage = Image.createImage("/attack.png");
                    this.cursorAnim = new SpriteSheet("winlose", 114);
                    this.socialHud = new SpriteSheet("social_icons_hud", 109);
                    animateLoading();
                    this.enemyBar1 = loadPaletteImage("enemylifebar", loadPalette(79));
                    this.enemyBar2 = loadPaletteImage("enemylifebar", loadPalette(80));
                    this.epicBar1 = loadPaletteImage("epiclifebar", loadPalette(83));
                    this.epicBar2 = loadPaletteImage("epiclifebar", loadPalette(84));
                    this.epicIcon = Image.createImage("/epiclifebar_icon.png");
                    animateLoading();
                    this.headSpinAnim = new AnimatedSprite(new SpriteSheet("headspin", 29), 19);
                    animateLoading();
                    this.barImage = loadPaletteImage("socialmeter", loadPalette(77));
                    this.barFillImage = loadPaletteImage("socialmeter", loadPalette(78));
                    this.barHighlightImage = loadPaletteImage("socialmeter", loadPalette(86));
                    this.bonusSprite = new AnimatedSprite(new SpriteSheet("social_epicglow", 108), 76);
                }
                catch (Exception exception)
                {
                }
            }
        }
        catch (Exception exception)
        {
        }
        System.gc();
        this.tileGrid = new TileGrid(mapWidth, mapHeight);
        this.tileGrid.loadGrid(LevelTables.files[levelToLoad][1] + ".grid");
    }

    private void loadCreatureData()
    {
        try
        {
            InputStream inputStream = this.midlet.getClass().getResourceAsStream("/creatures.ai");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            this.creatureData = new int[23][];
            for (int i = 0; i < 23; i++)
            {
                this.creatureData[i] = new int[10];
                this.creatureData[i][0] = dataInputStream.readInt();
                this.creatureData[i][1] = dataInputStream.readUnsignedByte();
                this.creatureData[i][2] = dataInputStream.readUnsignedByte();
                this.creatureData[i][3] = dataInputStream.readUnsignedShort();
                this.creatureData[i][4] = dataInputStream.readUnsignedShort();
                this.creatureData[i][5] = dataInputStream.readUnsignedShort();
                this.creatureData[i][6] = dataInputStream.readUnsignedByte();
                this.creatureData[i][7] = dataInputStream.readUnsignedByte();
            }
            dataInputStream.close();
        }
        catch (Exception exception)
        {
        }
    }

    final int randomInt(int rand)
    {
        return (rand != 0) ? Math.abs(this.random.nextInt()) % rand : 0;
    }

    final void paintHud(Graphics g)
    {
        int destX = 2;
        String string = Integer.toString(this.gameState.score) + "/" + Integer.toString(this.maxScore);
        if (this.tierUpPhase >= 0)
            this.hudFont.drawText(g, string, this.hudImage.getWidth() + destX, 2, 20);
        else
            this.fontTiny.drawText(g, string, this.hudImage.getWidth() + destX, 2, 20);
        if (this.state != 1)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            int healthPercent = ((100 << 8) * ((this.player.health << 8) / this.player.maxHealth) >> 8) >> 8;
            int cellCount = 2;
            // energyBase is 8-bit fixed point and each 10 whole units add a cell, so 5120 (20.0)
            // gives 4 cells.
            if (this.player.energyBase > 0)
                cellCount += (this.player.energyBase >> 8) / 10;
            // healthCells first counts filled half-cells: 75% over 2 cells is 75 * 4 / 100 = 3,
            // which is odd, so one full cell is drawn plus a half cell.
            this.healthCells = (healthPercent * (cellCount << 1) / 100);
            boolean halfCell = false;
            if ((this.healthCells % 2) != 0)
            {
                this.healthCells--;
                halfCell = true;
            }
            this.healthCells >>= 1;
            for (int i = 0; i < cellCount; i++)
                this.energyEmpty.draw(g, (this.hudImage.getWidth() + ((this.energyEmpty.fullWidth[9] - 1) * i)), destX + this.fontTiny.glyphHeight, Math.max(7, this.flashFrame - i), 20);
            if (this.tierUpPhase == 3 && this.newCellFrame < (this.energyFill.fullWidth.length >> 1))
                this.energyEmpty.draw(g, (this.hudImage.getWidth() + ((this.energyEmpty.fullWidth[9] - 1) * cellCount)), destX + this.fontTiny.glyphHeight, this.newCellFrame, 20);
            for (int l = 0; l < this.healthCells; l++)
                this.energyFill.draw(g, (this.hudImage.getWidth() + ((this.energyEmpty.fullWidth[9] - 1) * l)), destX + this.fontTiny.glyphHeight, Math.max(7, this.flashFrame - l), 20);
            if (halfCell)
            {
                g.setClip((this.hudImage.getWidth() + ((this.energyEmpty.fullWidth[9] - 1) * this.healthCells)), 0, (this.energyFill.fullWidth[9] >> 1), screenHeight);
                this.energyFill.draw(g, (this.hudImage.getWidth() + ((this.energyEmpty.fullWidth[9] - 1) * this.healthCells)), destX + this.fontTiny.glyphHeight, Math.max(7, this.flashFrame - this.healthCells), 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        int bx = 0;
        int count = (180 - this.heartSprite.fullWidth[0]) / this.heartSprite.fullWidth[0] + 1;
        for (int i = 0; i < count; i++)
        {
            int frame = (i < 2) ? i : 2;
            this.heartSprite.draw(g, bx, this.hudPos.y >> 8, frame, 20);
            bx += this.heartSprite.fullWidth[0];
        }
        this.heartSprite.draw(g, 180 - this.heartSprite.fullWidth[0], this.hudPos.y >> 8, 3, 20);
        if (this.tierUpPhase >= 0)
        {
            g.drawImage(this.hudFillHalf, 29, 10 + (this.hudPos.y >> 8), 20);
            if (this.gameState.score >= 850)
            {
                int tier = getTier();
                g.setClip(29, 0, this.hudFillFull.getWidth() * tier / 4, screenHeight);
                g.drawImage(this.hudFillFull, 29, 10 + (this.hudPos.y >> 8), 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        g.drawImage(this.hudImage, 0, 0, 20);

        if (this.mode == 1)
            this.socialHud.draw(g, 0, 0, 0, 20);
        else if (this.mode >= 2)
            this.socialHud.draw(g, 0, 0, 1, 20);
    }

    // Draws four frames of the sheet around (x, y), a quarter turn apart on a circle of radius mult.
    private void drawOrbit(Graphics g, SpriteSheet sheet, int mult, int x, int y)
    {
        int count = 4;
        int frame = this.spinPhase % 4;
        int angle = 0xff & 192 + frame * 16;
        while (true)
        {
            int cx = x + ((mult * cosLookup(angle) + 128) >> 8);
            int cy = y + ((mult * sinLookup(angle) + 128) >> 8);
            if (angle > 0 && angle < 128)
                cy += sheet.fullHeight[0] >> 1;
            else if (angle == 0 || angle == 128)
            {
            }
            else
                cy -= sheet.fullHeight[0] >> 1;
            if (angle > 64 && angle < 192)
                cx -= sheet.fullWidth[0] >> 1;
            else if (angle == 64 || angle == 192)
            {
            }
            else
                cx += sheet.fullWidth[0] >> 1;
            sheet.draw(g, cx, cy, frame, 3);
            angle = angle + 64 & 0xff;
            frame += 4;
            if (--count <= 0)
                break;
        }
    }

    private void spawnEnemies(int levelType) {
        for (int type = 0; type < gameState.population.length; type++) {
            for (int i = 0; i < gameState.population[type][levelType]; i++) {
                Unit u = null;
                boolean fixed = true;
                switch (type) {
                case 0:
                {
                    PlayerCreature playerCopy = new PlayerCreature(this, 0, 0, false);
                    playerCopy.initSprites();
                    gameState.loadProgress(playerCopy);
                    playerCopy.paused = true;
                    playerCopy.refreshSprites();
                    u = playerCopy;
                    u.radius *= 3;
                    break;
                }
                case 1:
                    u = new Fighter(this, 0, 0, levelIndex-2);
                    break;
                case 2:
                case 19:
                    u = new TimedActor(this, 0, 0, type);
                    break;
                case 3:
                case 16:
                    u = new FollowerActor(this, 0, 0, type);
                    break;
                case 4:
                    if (slugAnim == null)
                        slugAnim = new Animator("slug", 106, 75);
                    u = new Turret(this, 0, 0);
                    break;
                case 5:
                    if (explonestSheet == null) {
                        explonestSheet = new Animator("explonest", 21, 14);
                        exploderSheet = new Animator("exploder", 19, 12);
                    }
                    u = new TurretSprite(this, 0, 0);
                    u.stance = 2;
                    bossUnit = u;
                    u.target = player;
                    fixed = false;
                    break;
                case 6:
                    if (ambushSheet == null)
                        ambushSheet = new Animator("ambush", 2, 2);
                    u = new Hunter(this, 0, 0);
                    break;
                case 7:
                    u = new TargetedEnemy(this, 0, 0, levelIndex-5);
                    break;
                case 8:
                    if (iceWormAnim == null) {
                        iceWormAnim = new Animator("ice_worm", 34, 22);
                        wormSpitSheet = new SpriteSheet("worm_spit", 115);
                    }
                    u = new SpawnerEnemy(this, 0, 0, 8, iceWormAnim);
                    u.stance = 2;
                    u.target = player;
                    fixed = false;
                    bossUnit = u;
                    break;
                case 11:
                    if (rockTentacleEnemy == null)
                        rockTentacleEnemy = new Animator("rocktopus", 102, 71);
                    u = new Trap(this, 0, 0, 11, rockTentacleEnemy);
                    u.stance = 2;
                    units.addElement(u);
                    u.target = player;
                    bossUnit = u;
                    fixed = false;
                    break;
                case 12:
                    u = new ShooterTower(this, 0, 0, levelIndex-8, chompEnemy);
                    break;
                case 14:
                    if (chargerSheet == null)
                        chargerSheet = new Animator("charger_boss", 11, 8);
                    u = new Chaser(this, 0, 0, 14, chargerSheet, 3);
                    u.stance = 2;
                    u.target = player;
                    u.state = 4;
                    bossUnit = u;
                    break;
                case 17:
                    u = new Spawner(this, 0, 0);
                    break;
                case 18:
                    u = new Spider(this, 0, 0, sallyEnemy, levelIndex-11);
                    break;
                }
                if (u == null) {
                    continue;
                }
                if (fixed) {
                    placeSprite(u, null);
                }
                if (type == 0) {
                    // the player faces the first spawn point
                    SpriteState spawnPoint = (SpriteState) objectsByType[0].elementAt(0);
                    u.facing = u.heading = directionBetween(u.position, new Point(spawnPoint.timers[5], spawnPoint.timers[6]));
                }
                u.lastPosition.assignFrom(u.position);
                if (type != 11)
                    units.addElement(u);
                animateLoading();
            }
        }
    }

    final void placeSprite(Unit s, Point p) {
        // angle of the next try; steps by 32 and wraps as a byte
        byte angle = -32;
        // distance from the anchor, grows every 8 tries
        int distance = 1;
        for (int i = 0; i < 400;) {
            angle += 32;
            randomInt(screenWidth);
            int x, y;
            if (p != null) {
                i++;
                // After every eight tries the ring moves 11 units further out. Try 8 uses distance = 12,
                // and try 16 uses distance = 23.
                if (i % 8 == 0) {
                    distance = distance + 11;
                }
                x = (p.x >> 8) + (cosLookup(angle) * (distance << 8) >> 8 >> 8);
                y = (p.y >> 8) + (sinLookup(angle) * (distance << 8) >> 8 >> 8);
            } else if (objectsByType[s.type].size() > 0) {
                i++;
                SpriteState spawnObject = null;
                if (s.type == 4) {
                    boolean found = false;
                    for (int j = 0; j < objectsByType[s.type].size(); j++) {
                        spawnObject = (SpriteState) objectsByType[s.type].elementAt(j);
                        if ((spawnObject.timers[10] == 40 || spawnObject.timers[10] == 43)
                                && !spawnObject.flags[3]) {
                            found = true;
                            s.scriptIndex = j;
                            if (spawnObject.timers[10] == 40)
                                s.heading=s.facing = 128;
                            else
                                s.heading=s.facing = 192;
                            ((Turret) s).phase = 1;
                            break;
                        }
                    }
                    if (!found) {
                        s.scriptIndex = randomInt(objectsByType[s.type].size());
                        spawnObject = (SpriteState) objectsByType[s.type]
                                .elementAt(s.scriptIndex);
                    }
                } else {
                    s.scriptIndex = randomInt(objectsByType[s.type].size());
                    spawnObject = (SpriteState) objectsByType[s.type]
                            .elementAt(s.scriptIndex);
                }
                if (i % 8 == 0) {
                    distance = distance + 11;
                }
                if (spawnObject.primaryAnim == null) {
                    x = spawnObject.timers[5] + (spawnObject.sprite.getWidth() >> 1)
                            + (distance * cosLookup(angle) >> 8);
                    y = spawnObject.timers[6] + (spawnObject.sprite.getHeight() >> 1)
                            + (distance * sinLookup(angle) >> 8);
                } else {
                    x = spawnObject.timers[5] + (spawnObject.primaryAnim.width >> 1)
                            + (distance * cosLookup(angle) >> 8);
                    y = spawnObject.timers[6] + (spawnObject.primaryAnim.height >> 1)
                            + (distance * sinLookup(angle) >> 8);
                }
            } else {
                x = randomInt(mapWidth);
                y = randomInt(mapHeight);

                i++;
            }

            if (x >= 0 && y >= 0 && x <= mapWidth && y <= mapHeight) {
                s.position = new Point(x, y);
                boolean blocked = false;
                for (int k = 0; k < actors.length; k++) {
                    SpriteState obstacle;
                    if ((obstacle = actors[k]) != null
                            && (!obstacle.flags[1] && !obstacle.flags[4] || obstacle.timers[10] == 109)) {
                        short left = obstacle.timers[1];
                        short top = obstacle.timers[2];
                        short width = obstacle.timers[3];
                        short height = obstacle.timers[4];
                        boolean hit = false;
                        switch (obstacle.timers[0]) {
                        case 0:
                            hit = x + s.radius > left
                                    && x - s.radius < left + width
                                    && y + s.radius > top
                                    && y - s.radius < top + height;
                            break;
                        case 1:
                        {
                            // round obstacle: timers[3] holds its radius
                            int reach = s.radius + width;
                            int dx = x - left;
                            int dy = y - top;
                            hit = (sqrtFixed(dx * dx + dy * dy) >> 8) < reach;
                            break;
                        }
                        }

                        if (hit) {
                            blocked = true;
                            break;
                        }
                    }
                }

                if (!blocked) {
                    boolean crowded = false;
                    for (int k = 0; k < units.size(); k++) {
                        Unit other;
                        // Skips the unit itself and units marked removed.
                        if (!(other = (Unit) units.elementAt(k)).equals(s) && !other.removed) {
                            int reach = other.radius + s.radius;
                            int dx = (s.position.x - other.position.x) >> 8;
                            int dy = (s.position.y - other.position.y) >> 8;
                            int distSq = dx * dx + dy * dy;
                            // negative squares mean the distance overflowed
                            if (dx * dx >= 0 && dy * dy >= 0 && distSq >= 0
                                    && (sqrtFixed(distSq) >> 8) < reach) {
                                crowded = true;
                                break;
                            }
                        }
                    }

                    if (!crowded)
                        break;
                }
            }
        }
        if (s.type == 4)
            ((SpriteState) objectsByType[s.type].elementAt(s.scriptIndex)).flags[3] = true;
        s.health = s.maxHealth;
        if (s.type != 2 && s.stance != 2) {
            s.dying = 0;
            s.enterIdle();
            s.target = null;
        }
    }

    private void showCenteredText(int id, String m, int style) {
        showMessageInternal(id, m, (cameraPos.x >> 8) + (screenWidth >> 1),
                (cameraPos.y >> 8) + (screenHeight >> 1), 1);
    }

    final void showMessageAtPlayer(int id, int duration) {
        showMessageAt(id, (cameraPos.x >> 8) + (screenWidth >> 1),
                (cameraPos.y >> 8) + (screenHeight >> 1), duration);
    }

    final void showMessageAt(int id, int x, int y, int duration) {
        showMessageInternal(id, strings[0], x, y, duration);
    }

    private void showMessageInternal(int id, String fullMsg,
            int x, int y, int duration) {
        // The id must be 125 or more, because unlocked is indexed by id - 125. Nothing is shown
        // once the message is already seen.
        if (!gameState.tipsSeen[id - 125]) {
            eventCode = id;
            hideHud = duration;
            startTick = 0;
            if (eventCode == 154 && levelIndex != 0) {
                helpText = strings[154];
            } else if (eventCode == 157)
                helpText = strings[282];
            else
                helpText = strings[21];
            if (fullMsg.equals(strings[0]))
                footerText = strings[eventCode];
            else
                footerText = fullMsg;
            char[] arr = textRenderer.wrapText(footerText, screenWidth - 4);
            footerText = new String(arr);
            state = 5;
            if (id == 137) {
                friendlyAlert.currentAnimation = friendlyAlert.animations[0];
                friendlyAlert.currentAnimation.start();
                attackType = 1;
            } else if (id == 138) {
                angryAlert.currentAnimation = angryAlert.animations[0];
                angryAlert.currentAnimation.start();
                attackType = 2;
            }
            cameraPos.easeTo(x - (screenWidth >> 1), y - (screenHeight >> 1),
                    8);
        }
    }

    private Vector[][] loadPartPlacements(int levelNum) {
        Vector levels[][] = new Vector[9][];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new Vector[10];
        }
        InputStream in = midlet.getClass().getResourceAsStream(
                "/part_placements_" + Integer.toString(levelNum) + ".bin");
        DataInputStream dis = new DataInputStream(in);
        int chapter = 0, mapIndex = 0;

        int recordCount = readVarInt(dis);

        for (int i = 0; i < recordCount; i++) {
            animateLoading();
            int pointCount = readVarInt(dis);
            Vector vTypes = new Vector();
            Vector coords = new Vector();
            for (int j = 0; j < pointCount; j++) {
                int x = readVarInt(dis);
                int y = readVarInt(dis);
                int type = readVarInt(dis);
                vTypes.addElement(buildPlacementData(x, y, type));
                coords.addElement(new short[] { (short) (x), (short) (y) });
            }
            levels[chapter][mapIndex] = vTypes;
            // slots 0 and 2 are followed by a second copy of the same placements
            if (mapIndex == 0 || mapIndex == 2) {
                Vector copies = new Vector();
                for (int m = 0; m < vTypes.size(); m++) {
                    byte[] b = (byte[]) vTypes.elementAt(m);
                    short[] s = (short[]) coords.elementAt(m);
                    copies.addElement(buildPlacementData(s[0], s[1], b[0]));
                }
                levels[chapter][mapIndex+1] = copies;
                mapIndex += 1;
            }
            mapIndex += 1;
            if ((i + 1) % 8 == 0) {
                mapIndex = 0;
                chapter += 1;
            }
        }
        try {
            dis.close();
        } catch (IOException e) {
        }
        return levels;
    }

    // type, a flag, then 9 x offsets and 9 y offsets around (x, y)
    static byte[] buildPlacementData(int x, int y, int type) {
        byte[] b = new byte[20];
        b[0] = (byte) type;
        b[1] = 1;
        for(int i=0;i<9;i++){
            int angle = i << 5;
            int direction = angle <= 32 ? 0
                    : (angle <= 96 ? 5
                            : (angle <= 160 ? 3
                                    : 6));
            Point p = Point.createOriented(x, y, 79,
                    79, direction);
            // x is fixed point with 8 fraction bits, so this subtracts 40 whole units.
            p.x -= 5*8 << 8;
            p.y -= 5*8 << 8;
            b[i+2] = (byte) (p.x >> 8);
            b[i+11] = (byte) (p.y >> 8);
        }
        return b;
    }

    final void resetGame() {
        gameState.resetData();
        hasSavedGame = true;
        idleTicks = 0;
        updateThreshold();
        floatingTexts.removeAllElements();
        messageShown = false;
        gameState.savePrefs();
        if (player != null) {
            shieldSprite.currentAnimation.stop();
            player.energyBase = 0;
            player.resetState(false);
            player.charging = false;
            player.resetRound(true);
            gameState.saveProgress(player);
            player.heading = 192;
            player.facing = 192;
        }
    }

    final void queueMessage(int kind, String text, Point anchorPoint,
            BitmapFont font, int effect, int amount) {
        // Slots: 0 kind, 1 text, 2 anchor, 3 font, 4 effect, 5 amount. The numbers are boxed because
        // a Vector holds only objects.
        Object[] msgData = new Object[6];

        msgData[0] = new Integer(kind);
        msgData[1] = text;
        msgData[2] = anchorPoint;
        msgData[3] = font;
        msgData[4] = new Integer(effect);
        msgData[5] = new Integer(amount);
        floatingTexts.addElement(msgData);
    }

    private void updateUnits() {
        for (int index = 0; index < this.units.size(); index++) {
            Unit unit = (Unit) this.units.elementAt(index);
            int screenX = unit.position.x - cameraPos.x >> 8;
            int screenY = unit.position.y - cameraPos.y >> 8;
            unit.active = screenX < -(screenWidth >> 1) || screenX > screenWidth + (screenWidth >> 1)
                    || screenY < -(screenHeight >> 1) || screenY > screenHeight + (screenHeight >> 1);
            if ((!unit.active || unit.type == 0) && unit.target != null && unit.target.removed) {
                unit.target = null;
            }
        }

        for (int index = this.units.size() - 1; index >= 0; index--) {
            Unit unit = (Unit) this.units.elementAt(index);
            if (unit.removed) {
                this.units.removeElementAt(index);
            }
        }

        for (int index = 0; index < this.units.size(); index++) {
            Unit unit = (Unit) this.units.elementAt(index);
            if (!unit.active || unit.type == 0) {
                if (unit.type == 21) {
                    unit.update(1);
                } else {
                    boolean blocked = false;

                    for (int otherIndex = 0; otherIndex < this.units.size(); otherIndex++) {
                        Unit other = (Unit) this.units.elementAt(otherIndex);
                        if (otherIndex != index) {
                            int minDistance = other.radius + unit.radius;
                            int dx = unit.position.x - other.position.x >> 8;
                            int dy = unit.position.y - other.position.y >> 8;
                            int aheadX = unit.position.x + margin * cosLookup(unit.heading) >> 8;
                            int aheadY = unit.position.y + margin * sinLookup(unit.heading) >> 8;
                            int distance = pointDistance(unit.position, other.position);
                            int aheadDistance = approxDistance(aheadX, aheadY, other.position.x >> 8, other.position.y >> 8);
                            int gap = distance - minDistance;
                            // A unit is blocked when a point margin ahead of it lies inside another unit.
                            // Pairs that include a type 0 unit never block.
                            if (unit.type != 0 && other.type != 0 && aheadDistance < minDistance) {
                                blocked = true;
                            }

                            unit.acquireTarget(other, gap);
                            other.acquireTarget(unit, gap);
                            if (distance < minDistance) {
                                if (unit.type < 21 && other.type < 21 && !unit.fleeing && !other.fleeing) {
                                    if ((!unit.selected || !other.selected)
                                            && (unit.type != 8 || ((SpawnerEnemy) unit).phase > 1)
                                            && (other.type != 8 || ((SpawnerEnemy) other).phase > 1)) {
                                        // two resting units still need some velocity to push apart
                                        if (unit.speed <= Constants.MIN_SPEED && other.speed <= Constants.MIN_SPEED) {
                                            if (!unit.paused) {
                                                unit.velocity.x = Constants.MIN_SPEED >> 1;
                                                unit.velocity.y = Constants.MIN_SPEED >> 1;
                                            }
                                            if (!other.paused) {
                                                other.velocity.x = Constants.MIN_SPEED >> 1;
                                                other.velocity.y = Constants.MIN_SPEED >> 1;
                                            }
                                        }

                                        unit.selected = true;
                                        other.selected = true;
                                        int unitVx = unit.velocity.x;
                                        int unitVy = unit.velocity.y;
                                        int otherVx = other.velocity.x;
                                        int otherVy = other.velocity.y;
                                        int scaledDistance = pointDistance(unit.position, other.position) << 8;
                                        int normalX;
                                        if (scaledDistance != 0) {
                                            normalX = (dx << 8 << 8) / scaledDistance;
                                        } else {
                                            normalX = 0;
                                        }
                                        int normalY;
                                        if (scaledDistance != 0) {
                                            normalY = (dy << 8 << 8) / scaledDistance;
                                        } else {
                                            normalY = 0;
                                        }
                                        int tangentX = -normalY;
                                        int tangentY = normalX;
                                        // swap the normal components, keep the tangential ones (fixed point 8.8)
                                        int unitNormal = (normalX * unitVx >> 8) + (normalY * unitVy >> 8);
                                        int otherNormal = (normalX * otherVx >> 8) + (normalY * otherVy >> 8);
                                        int unitTangent = (tangentX * unitVx >> 8) + (tangentY * unitVy >> 8);
                                        int otherTangent = (tangentX * otherVx >> 8) + (tangentY * otherVy >> 8);
                                        int unitNewVx = (normalX * otherNormal >> 8) + (tangentX * unitTangent >> 8);
                                        int unitNewVy = (normalY * otherNormal >> 8) + (tangentY * unitTangent >> 8);
                                        int otherNewVx = (normalX * unitNormal >> 8) + (tangentX * otherTangent >> 8);
                                        int otherNewVy = (normalY * unitNormal >> 8) + (tangentY * otherTangent >> 8);
                                        int unitMass = unit.bodyHeight * unit.bodyWidth << 8;
                                        int otherMass = other.bodyHeight * other.bodyWidth << 8;
                                        int unitRatio = (otherMass << 8) / unitMass;
                                        int otherRatio = (unitMass << 8) / otherMass;
                                        int unitFinalVx = unitRatio * unitNewVx >> 8;
                                        int unitFinalVy = unitRatio * unitNewVy >> 8;
                                        int otherFinalVx = otherRatio * otherNewVx >> 8;
                                        int otherFinalVy = otherRatio * otherNewVy >> 8;
                                        if (!unit.paused) {
                                            unit.heading = atan2Fixed(unitFinalVx, unitFinalVy);
                                            unit.speed = hypotFixed(unitFinalVx, unitFinalVy);
                                            if (unit.speed < Constants.MIN_SPEED) {
                                                unit.speed = Constants.MIN_SPEED;
                                            } else if (unit.speed > Constants.MAX_SPEED) {
                                                unit.speed = Constants.MAX_SPEED;
                                            }
                                        }

                                        if (!other.paused) {
                                            other.heading = atan2Fixed(otherFinalVx, otherFinalVy);
                                            other.speed = hypotFixed(otherFinalVx, otherFinalVy);
                                            if (other.speed < Constants.MIN_SPEED) {
                                                other.speed = Constants.MIN_SPEED;
                                            } else if (other.speed > Constants.MAX_SPEED) {
                                                other.speed = Constants.MAX_SPEED;
                                            }
                                        }

                                        int separation = Math.max(0, (unit.radius + other.radius >> 1) + 2);
                                        int midX = unit.position.x + other.position.x >> 1;
                                        int midY = unit.position.y + other.position.y >> 1;
                                        int angle = directionBetween(unit.position, other.position);
                                        if (!other.paused) {
                                            int offsetX = separation * cosLookup(angle);
                                            int offsetY = separation * sinLookup(angle);
                                            other.position.x = midX + offsetX;
                                            other.position.y = midY + offsetY;
                                        } else {
                                            unit.speed = 0;
                                            unit.position.x -= unit.velocity.x;
                                            unit.position.y -= unit.velocity.y;
                                        }

                                        if (!unit.paused) {
                                            int opposite = angle + 128 & 0xff;
                                            int offsetX = separation * cosLookup(opposite);
                                            int offsetY = separation * sinLookup(opposite);
                                            unit.position.x = midX + offsetX;
                                            unit.position.y = midY + offsetY;
                                        } else {
                                            other.speed = 0;
                                            other.position.x -= other.velocity.x;
                                            other.position.y -= other.velocity.y;
                                        }

                                        unit.onContact(other);
                                        other.onContact(unit);
                                    }

                                    // Touching a type 0 unit while mode is 2 acts like releasing FIRE.
                                    if ((unit.type == 0 || other.type == 0) && mode == 2) {
                                        keyReleased(getKeyCode(Canvas.FIRE));
                                    }
                                } else if (!unit.selected && !other.selected) {
                                    unit.onContact(other);
                                    other.onContact(unit);
                                    unit.selected = true;
                                    other.selected = true;
                                }
                            }

                            if (unit.type == 0) {
                                if (mode != 0 && unit.target != null && unit.target == other && gap > other.viewHeight) {
                                    pendingMode = 0;
                                }

                                // Stance 2 switches to mode 3 once within grab range of a unit that is not dying.
                                // Leaving the range resets pendingMode.
                                if (other.stance == 2) {
                                    if (mode != 3 && gap <= other.viewHeight && other.dying == 0) {
                                        mode = 3;
                                    } else if (gap > other.viewHeight) {
                                        pendingMode = 0;
                                    }
                                }
                            }

                            if (unit.type == 0 && mode == 0 && unit.target != null && unit.target == other) {
                                if (unit.target.dying <= 0 && unit.target.role == 2) {
                                    if (unit.target != null && unit.target == other && gameTime > player.hitCooldownUntil) {
                                        if (gap < 42 - other.radius && !other.hidden) {
                                            if (attackType != 2) {
                                                angryAlert.currentAnimation = angryAlert.animations[0];
                                                angryAlert.currentAnimation.start();
                                                attackType = 2;
                                            }
                                        } else if (gap < 85 - other.radius && !other.hidden
                                                && gameTime > other.spawnTime && !other.hidden) {
                                            if (attackType != 1) {
                                                friendlyAlert.currentAnimation = friendlyAlert.animations[0];
                                                friendlyAlert.currentAnimation.start();
                                                attackType = 1;
                                            }
                                        } else {
                                            attackType = 0;
                                        }
                                    }

                                    if (gameTime > player.effectTimers[3] && (currentKey == 8 || currentKey == 53)
                                            && gap < 85 - other.radius && bossRef == null && !other.hidden) {
                                        player.moving = false;
                                        player.reversed = true;
                                        player.speed = 0;
                                        player.pathIndex = 0;
                                        if (!other.hidden && gap < 42 - other.radius) {
                                            showMessageAtPlayer(145, 0);
                                            mode = 2;
                                            other.target = unit;
                                            other.stepCount = 0;
                                        } else if (gameTime > other.spawnTime) {
                                            player.paused = true;
                                            other.paused = true;
                                            cues = new Vector();
                                            // The cue row is levelIndex - 2, so this needs levelIndex of at least
                                            // 2. Entries with x of 0 are skipped.
                                            int row = levelIndex - 2;
                                            for (int pointIndex = 0; pointIndex < LevelTables.socialCues[row].length; pointIndex++) {
                                                int[] point = new int[2];
                                                point[0] = LevelTables.socialCues[row][pointIndex][0];
                                                point[1] = LevelTables.socialCues[row][pointIndex][1];
                                                if (point[0] != 0) {
                                                    cues.addElement(point);
                                                }
                                            }

                                            player.facing = directionBetween(player.position, other.position);
                                            other.facing = player.facing + 128;
                                            mode = 1;
                                            int offsetX = 5 * (player.position.x - other.position.x) / 6;
                                            int offsetY = 5 * (player.position.y - other.position.y) / 6;
                                            int focusX = player.position.x - offsetX >> 8;
                                            int focusY = player.position.y - offsetY >> 8;
                                            cameraPos.easeTo(focusX - (screenWidth >> 1), focusY - (screenHeight >> 1), 3);
                                            cueIndex = 0;
                                            countdown = 30;
                                            powerTarget = 0;
                                            if (player.partStance == 3) {
                                                countdown = 50;
                                                powerTarget = 20;
                                            }

                                            other.scriptOp = 6;
                                            other.state = 5;
                                            other.target = unit;
                                            showMessageAt(141, (cameraPos.targetX >> 8) + (screenWidth >> 1),
                                                    (cameraPos.targetY >> 8) + (screenHeight >> 1), 0);
                                        }

                                        int mode = this.mode;
                                        pendingMode = -1;
                                        currentKey = 0;
                                        lastKey = 0;
                                        pressedKey = 0;
                                        keyState = 0;
                                        if (player.target != null) {
                                            player.target.targetIndex = -1;
                                        }
                                        player.pathIndex = 0;
                                        switch (mode) {
                                            case 1:
                                                player.moving = false;
                                                player.reversed = true;
                                                break;
                                            case 2:
                                                if (player.target != null) {
                                                    player.target.state = 4;
                                                    player.target.pickMoveMode();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    attackType = 0;
                                }
                            }
                        }
                    }

                    if (!unit.paused) {
                        unit.checkCollisions(0);
                    }
                    unit.update(1);
                    if (blocked && gameTime > unit.alertUntil && unit.state == 1) {
                        unit.turnMode = 2;
                        int sign = random.nextInt() >= 0 ? 1 : -1;
                        int turn = unit.state == 1 ? randomInt(128) : randomInt(32);
                        unit.targetFacing = 0xff & unit.facing + sign * (turn + 64);
                        unit.awake = true;
                        unit.alertUntil = gameTime + 1000L;
                    }

                    if (unit.type == 0 && mode == 1) {
                        cameraPos.stepEase();
                    } else if (cameraTarget != null && unit.equals(cameraTarget) && !cameraPos.moving && state != 5
                            && (splashAnim == null || splashAnim.playMode == 0)) {
                        int lead;
                        if (unit.heading > 32 && unit.heading < 96 || unit.heading > 160 && unit.heading < 224) {
                            lead = 25;
                        } else {
                            lead = 15;
                        }

                        if (!cameraTarget.collided) {
                            cameraPos.x += cameraTarget.velocity.x;
                            cameraPos.y += cameraTarget.velocity.y;
                        }

                        if (player != null && player.health >= 0) {
                            cameraPos.easeTo(unit.position.x - ((screenWidth >> 1) << 8) + lead * cosLookup(unit.heading) >> 8,
                                    unit.position.y - ((screenHeight >> 1) << 8) + lead * sinLookup(unit.heading) >> 8, 5);
                        } else {
                            cameraPos.easeTo(unit.position.x - ((screenWidth >> 1) << 8) + lead * cosLookup(unit.heading) >> 8,
                                    unit.position.y - ((screenHeight >> 1) << 8) + lead * sinLookup(unit.heading) >> 8, 10);
                        }

                        cameraPos.stepEase();
                        if (cameraLocked && Math.abs((cameraPos.targetX >> 8) - (cameraPos.x >> 8)) <= 10
                                && Math.abs((cameraPos.targetY >> 8) - (cameraPos.y >> 8)) <= 10) {
                            cameraLocked = false;
                        }
                    } else if (unit.type == 0 && cameraPos.moving) {
                        cameraPos.stepTowardTarget();
                    }
                }

                unit.selected = false;
            }
        }

        if (player != null && player.target == null) {
            attackType = 0;
        }
    }

    private void advanceTimers() {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.type == 9) {
                unit.nextModeTime += frameDelta;
            } else if (unit.type == 22) {
                ((Turret2) unit).nextActionTime += frameDelta;
            } else if (unit.type == 21) {
                ((TimedEffect) unit).expireTime += frameDelta;
            }
        }

        if (player != null) {
            player.effectTimers[0] += frameDelta;
            player.effectTimers[5] += frameDelta;
            player.effectTimers[7] += frameDelta;
            player.effectTimers[3] += frameDelta;
        }
    }

    final void updateHudScore() {
        int collected = 0;
        int total = 0;
        // The row is worldIndex - 79, and the goals in that row must not total 0. Each column
        // counts at most its goal. With goals totaling 50 and 25 counted, the banner shows 50%.
        int row = worldIndex - 79;
        for (int column = 0; column < 5; column++) {
            total += goalCounts[row][column];
            collected += Math.min(gameState.levelStars[row][column], goalCounts[row][column]);
        }

        int percent = Math.min(collected * 100 / total, 100);
        String percentText = new StringBuffer().append(Integer.toString(percent)).append("%").toString();
        bannerText = new StringBuffer().append(strings[195 + worldIndex - 79]).append("\u00b6")
                .append(formatString(strings[170], percentText)).toString();
    }

    private void showMessage(String text, int y, int waitMode) {
        char[] lines = textRenderer.wrapText(text, screenWidth - 8 - 20);
        messageText = new String(lines);
        messageBoxHeight = textRenderer.textHeight(lines) + 14;
        messageBoxWidth = textRenderer.measureWidth(lines, 0) + 14;
        messageY = y;
        dialogEndTime = gameTime + 2000L;
        dialog.restart();
        messageShown = true;
        messageMode = waitMode;
    }

    private static boolean isFriendType(int type) {
        for (int i = 0; i < LevelTables.friendTypes.length; i++) {
            if (type == LevelTables.friendTypes[i]) {
                return true;
            }
        }
        return false;
    }

    final void showStatLine(int stat, int labelIndex, int y) {
        int count = Math.min(this.gameState.levelStars[this.levelIndex][stat],
                                            goalCounts[levelIndex][stat]);
        String text = formatString(strings[labelIndex],
                                                                        Integer.toString(count)) + "/" +
                Integer.toString(goalCounts[this.levelIndex][stat]);
        showMessage(text, y, 0);
    }

    private void showResult() {
        gameState.tipsSeen[29] = false;
        int stars = getTier();
        String text;
        if (levelIndex == 0) {
            text = strings[245];
        } else {
            String heading = formatString(strings[224], this.strings[stars + 224]);
            if (stars == 4) {
                text = new StringBuffer().append(heading).append("\u00b6").append(
                         this.strings[234]).toString();
            } else {
                text = new StringBuffer().append(heading).append("\u00b6").append(
                        formatString(strings[229], this.strings[stars + 229]))
                        .toString();
            }

            if (stars == 1) {
                hasUnlock = true;
            }
        }

        showCenteredText(154, text, 1);
    }

    final boolean tryUnlock(int levelIndex) {
        boolean unlocked = false;
        int i = 0;
        switch (levelIndex) {
            case 15:
                i = 0;
                break;
            case 16:
                i = 1;
                break;
            case 17:
                i = 3;
                break;
            case 18:
                i = 2;
                break;
            default:
                break;
        }

        if (gameState.levelStars[levelIndex][4] > 0 &&
                gameState.levelProgress[Constants.BONUS_UNLOCKS[i][0]][Constants.BONUS_UNLOCKS[i][1] + 1] != 1) {
            unlockStage(i);
            unlocked = true;
        }
        return unlocked;
    }

    final void startLevel() {
        playSound(22, false);
        int idx = levelIndex - 2;
        recordHit(Constants.LEVEL_INTROS[idx][0],
                                                        Constants.LEVEL_INTROS[idx][1], levelIndex);

        message = strings[Constants.LEVEL_INTROS[idx][2]] + ": " +
                strings[Constants.LEVEL_INTROS[idx][3]];
        shieldSprite.currentAnimation.start();
        hintUntil = gameTime + 2000L;
    }

    final void unlockStage(int index) {
        flags[Constants.BONUS_UNLOCKS[index][0]][0] = 1;
        flags[Constants.BONUS_UNLOCKS[index][0]][Constants.BONUS_UNLOCKS[index][1] + 1] = 1;
        gameState.levelProgress[Constants.BONUS_UNLOCKS[index][0]][0]++;
        gameState.levelProgress[Constants.BONUS_UNLOCKS[index][0]][Constants.BONUS_UNLOCKS[index][1] + 1] = 1;
        if (gameState.levelStars[levelIndex][3] == 0) {
            gameState.levelStars[levelIndex][3]++;
        }

        message = strings[Constants.BONUS_UNLOCKS[index][2]] + ": " +
                strings[Constants.BONUS_UNLOCKS[index][3]];
        gameState.tipsSeen[29] = false;
        String text = formatString(this.strings[235], this.strings[index + 236]) +
                formatString(this.strings[240], this.strings[index + 241]);
        this.showCenteredText(154, text, 1);
    }

    final void addCredit(int amount) {
        if (this.gameState.score < 8000) {
            this.gameState.score += amount;
            if (this.gameState.score > 8000)
                this.gameState.score = 8000;
            Point pos = new Point(
                    this.player.position.x - this.cameraPos.x >> 8,
                    this.player.position.y - this.cameraPos.y >> 8);

            pos.slideTo(screenWidth >> 1, 0, 25);
            queueMessage(1, "+" + Integer.toString(amount), pos,
                    this.textRenderer, 1, 10);
            if (this.gameState.score >= this.maxScore
                    && this.gameState.score <= 8000) {
                if (this.gameState.score == 8000) {
                    updateThreshold();
                    showMessageAt(157, (this.cameraPos.x >> 8)
                            + (screenWidth >> 1), (this.cameraPos.y >> 8)
                            + (screenHeight >> 1), 1);
                } else {
                    updateThreshold();
                    this.hudPos = new Point(0, -this.heartSprite.fullHeight[0]);
                    this.hudPos.startShake(0, -8);
                    this.tierUpPhase = 0;
                    playSound(15, false);
                }
            }
        }
    }

    private void updateThreshold() {
        if (this.gameState.score < 850) {
            this.maxScore = 850;
        } else if (this.gameState.score < 3200) {
            this.maxScore = 3200;
        } else if (this.gameState.score < 5575) {
            this.maxScore = 5575;
        } else if (this.gameState.score < 7950) {
            this.maxScore = 7950;
        } else {
            this.maxScore = 8000;
        }
    }

    // Steps the counter from 4 up to 7, waiting longer after the last step.
    private void advanceBubble() {
        if (this.player != null) {
            if (this.gameTime > this.player.effectTimers[8]
                    && this.bubbleFrame < 7) {
                if (this.bubbleFrame > 3) {
                    this.bubbleFrame++;
                    if (this.bubbleFrame == 7) {
                        this.player.effectTimers[8] = this.gameTime + 750L;
                    } else {
                        this.player.effectTimers[8] = this.gameTime + 100L;
                    }
                }
            }
        }
    }

    private boolean isGoalMet() {
        if (this.gameState.score >= 8000) {
            int total = 0;
            int required = 0;
            for (int r = 0; r < 19; r++) {
                for (int c = 0; c < 5; c++) {
                    required += goalCounts[r][c];
                    total += Math.min(this.gameState.levelStars[r][c],
                            goalCounts[r][c]);
                }

            }

            if (total >= required) {
                return true;
            }
        }
        return false;
    }

    static void drawTitle(Graphics g, Image img) {
        RegionCanvas.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(),
                2, 0, 0, 20);

        g.drawImage(img, screenWidth, 0, 24);
        RegionCanvas.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(),
                3, 0, screenHeight, 36);

        RegionCanvas.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(),
                1, screenWidth, screenHeight, 40);
    }

    final void drawPanel(Graphics g, int x, int width, int y, int panelX,
            int panelY, int panelW, int panelH) {
        g.setColor(16777215);
        g.fillRoundRect(panelX - 1, panelY - 1, panelW + 2, panelH + 2,
                30, 30);

        g.setColor(3562085);
        g.fillRoundRect(panelX, panelY, panelW, panelH, 30, 30);

        int scale = width / 6;
        for (int i = 0; i < this.barLayout.frameTotal; i++) {
            g.setColor(798264);
            this.barLayout.draw(g, x, y, i, 6);

            g.fillRect(x + this.barLayout.fullWidth[i] + 2, y
                    - (this.attributeBar.getHeight() >> 1), width,
                    this.attributeBar.getHeight());

            int bars = scale
                    * Math.min(this.player.statusLevels[i + 0], 6);
            int tempX = x + this.barLayout.fullWidth[i] + 2;

            for (int j = 0; j < bars; j++) {
                g.drawImage(this.attributeBar, tempX, y, 6);
                tempX = tempX + this.attributeBar.getWidth();
            }
            if (this.player.statusLevels[i + 0] >= 6) {
                for (int j = x + this.barLayout.fullWidth[i] + 2 + width; j > tempX; j -= this.attributeBar
                        .getWidth()) {
                    g.drawImage(this.attributeBar, j, y, 10);
                }
            }

            y += this.barLayout.fullHeight[0];
        }
    }

    final void recordHit(int stage, int hero, int goal) {
        this.flags[stage][0] = 1;
        this.flags[stage][hero + 1] = 1;

        ++this.gameState.levelProgress[stage][0];
        this.gameState.levelProgress[stage][hero + 1] = 1;

        ++this.gameState.levelStars[goal][3];
        this.gameState.levelStars[goal][3] = (short) Math.min(
                this.goalCounts[goal][3], this.gameState.levelStars[goal][3]);
        if (this.hitCount < 5) {
            this.hitCount = 0;
            for (int i = 0; i < this.gameState.levelStars.length; i++) {
                this.hitCount += this.gameState.levelStars[i][3];
            }
            if (this.hitCount == 5) {
                showMessageAtPlayer(156, 1);
            }
        }
    }

    final int getTier() {
        if (this.gameState.score < 850) {
            return 0;
        }
        if (this.gameState.score < 3200) {
            return 1;
        }
        if (this.gameState.score < 5575) {
            return 2;
        }
        if (this.gameState.score < 7950) {
            return 3;
        }
        return 4;
    }

    final void incrementCount(int category) {
        this.gameState.levelStars[this.levelIndex][category]++;
    }

    final void placeSprite(Unit unit, boolean fixedSize) {
        int type = unit.type;
        if (this.objectsByType[type].size() > 0) {
            int index = randomInt(this.objectsByType[type].size());
            SpriteState state = (SpriteState) this.objectsByType[type]
                    .elementAt(index);

            int w = fixedSize ? state.sprite.getWidth() : state.timers[3];
            int h = fixedSize ? state.sprite.getHeight()
                    : state.timers[4];

            unit.position.x = state.timers[5] + (w >> 1) << 8;

            unit.position.y = state.timers[6] + (h >> 1) << 8;

        }
    }
}
