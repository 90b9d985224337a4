import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that also holds resource loaders and 24.8 fixed-point helpers, with angles in 256
 * steps per turn.
 */
public final class GameCanvas2 extends RegionCanvas
  implements Runnable, Constants
{
    /**
     * CRC-32 lookup table, built once on first use by loadPaletteImage and then reused.
     */
    private static int[] tileTable;
    MIDlet midlet;
    private Graphics graphics;
    boolean needsRedraw;
    private boolean running;
    SaveManager gameState;
    MenuController menu;
    SpriteState currentMap;
    private boolean fireHeld;
    private boolean gameOver;
  
    boolean finished;
    boolean autoPlay;
    boolean dialogOpen;
    private boolean hasUnlock;
    int state;
    int lastScreen;
    int cameraX;
    int phase;
  
    private int lastKey;
    int frameCounter;
    private int dotCounter;
    int mode;
    int dropCount;
  
    private int auxCounter;
    private int textWidth;
    private int messageType;
    private int comboCount;
    private int animIndex;
    int blinkCount2;
    private int cursorX;
    private int hitCount;
    int colorIndex;
    long startTime;
    long deadline;
    private boolean flashing;
    private boolean active;
    private int pendingKey;
    private int pendingTouchX;
    int pendingTouchY;
    int attackCooldown;
    int pressY;
    private int dragX;
    private int dragOrigin;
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
    private long deadline3;
    private long frameStart;
    private long blinkEnd;
    private long dialogEndTime;
    private long lastFrame;
    long hasTarget;
    private long nextStep;
    private long elapsedTime;
    int frameDelta;
    private int blinkCount;
    private int animTick;
    int maxScore;
  
    private int hideHud;
  
    String[] strings;
    byte[][] flags;
    BitmapFont cursor;
    BitmapFont textRenderer;
    BitmapFont menuFont;
    BitmapFont smallFontAlt;
    BitmapFont boldFont;
    BitmapFont fontTiny;
    private BitmapFont hudFont;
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
    AnimatedSprite trailSprite;
    AnimatedSprite ropeSprite;
    AnimatedSprite shadowSprite;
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
    private int mapWidth;
    private int mapHeight;
    private Image bgImage;
    private Image backgroundImage2;
    private Image alertImage;
    private Image attackImage;
    private Image ideasBox;
    Image arcticImage;
    Image arctic45Image;
    Image backgroundImage;
    private Image attributeBar;
    private Image hudFillFull;
    private Image hudFillHalf;
    private short[][] tileMap;
    Point cameraPos;
    Player player;
    private Unit arena;
    private Image[][] tileImages;
    SpriteState[] actors;
    Vector entities;
    private Vector activeSprites;
    private Vector backObjects;
    Vector actors2;
    Vector[] objectsByType;
    int[][] creatureData;
    private int spinPhase;
    EditorScreen battle;
    private SpriteSheet commandAnim;
    Image backBuffer;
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
    private short[][] frameTable;
    byte[][] populationBytes;
    int pulseCount;
    boolean debugFlag;
    boolean flashRed;
    SpriteSheet ringSprite;
    SpriteSheet slugSlime;
    SpriteSheet bigSprite;
    private SpriteSheet attackAnim;
    private SpriteSheet bubbleBox;
    SpriteSheet fireballSprite;
    SpriteSheet moundSprite;
    SpriteSheet spikeSprite;
    SpriteSheet carcassItem;
    SpriteSheet effectLayer;
    Animator spriteAnim;
    Animator spiderEnemy;
    Animator explonestSheet;
    Animator exploderSheet;
    Animator spikeCreature;
    private Animator chompEnemy;
    private Animator chargerEnemy;
    private Animator boomEnemy;
    Animator ambushSheet;
    private Animator rockTentacleEnemy;
    private Animator chargerSheet;
    private Animator sallyEnemy;
    private SpriteSheet2 sheetLoader;
    private AnimatedSprite bones;
    AnimatedSprite animator2;
    private AnimatedSprite angryAlert;
    private AnimatedSprite bottomBar;
    AnimatedSprite headSpinAnim;
    AnimatedSprite boomItem;
    AnimatedSprite cursorModel;
    AnimatedSprite labelSprite;
    AnimatedSprite boomAnim;
    private SpriteSheet[] labelAnims;
    int attackType;
    long hintUntil;
    int lives;
    int levelIndex;
    boolean loaded;
    int countdown;
    private int powerTarget;
    private long countdownTime;
    boolean skipIntro;
    int eventCode;
    SpriteState bossRef;
  
    private int animTick2;
    String message;
    private Animator pillarAnim;
    private Animator rightAnim;
    Animator fruitCreature;
    Animator hudAnim;
    Animator[] creatures;
    private Vector floatingTexts;
    int rewardCount;
    private int idleTicks;
    long lastSpawnTime;
    int worldIndex;
    Unit bossUnit;
    private Dialog dialog;
    private String bannerText;
  
    boolean loading;
  
    private int auxIndex;
    int playerIndex;
    int labelIndex;
    Vector waypoints;
    Image rockTossImage;
    boolean rockLoaded;
    long gameEndTime;
    short[][] goalCounts;
    private long actionStart;
    private Turret2 popup;
    Vector pendingEvents;
    private Animator cameraFx;
    private int aiState;
    private int pathIndex;
    private int targetSeq;
  
    private int pathDest;
  
    private int margin2;
    private long nextActionTime;
    private Point scratchPoint;
    boolean wasFiring;
    private boolean pathReady;
    Vector pendingCommands;
    boolean exitRequested;
    private int comboStep;
    private long comboDeadline;
    static int screenWidth;
    static int screenHeight;
    static int margin;
    int gameMode;
    int nextSubStage;
    int productCount;
    boolean staticImpl;
    boolean wapImpl;
    String[][] products;
    String bundleName;
  
    private String locale;
  
    MidiPlayer animator;
  
    /**
     * Shared between openRecord and closeRecord.
     */
    static DataInputStream recordStream;
    boolean cameraLocked;
    long playTime;
    boolean dirty;
    Pillar[] pillars;
  
    int pillarIndex;
  
    Turret2[] shots;
    private int loadPhase;
  
    TileGrid tileGrid;
  
    private boolean landscape = false;

    // 24.8 fixed-point helpers
    static int toFixed(int value) {
        return value << 8;
    }

    static int fromFixed(int value) {
        // The arithmetic shift floors, so -1 gives -1, not 0.
        return value >> 8;
    }

    static int roundFixed(int value) {
        // Rounds half away from zero. Example: 384 (1.5) gives 2 and -384 gives -2.
        return (value + (value >= 0? 128: -128)) / 256;
    }

    static int divFixed(int a, int b) {
        // b of 0 throws ArithmeticException, and a must be below 2^23 in size so the shift does
        // not overflow. Example: divFixed(1, 2) = 128, which is 0.5.
        return (a << 8) / b;
    }

    private static int mod(int value, int divisor) {
        // Truncating remainder, so the sign follows value. Example: mod(-7, 3) = -1.
        return value - divisor * (value / divisor);
    }

    // Square root by eight Newton iterations
    private static int sqrtFixed(int value) {
        long square;
        // The input is a plain integer and the result is its square root in 24.8. Newton runs on
        // square << 8 = value << 16. Example: value 4 converges 640, 524, 512, and 512 is 2.0. For
        // value 0 the guess halves to 0 without dividing by zero.
        long guess = (square = (long)value << 8) + 256L >> 1;
        for(int iter = 0; iter < 8; iter++) {
            long prevGuess = guess;
            long squareCopy = square;
            guess = guess + (square << 8) / prevGuess >> 1;
        }

        return (int)guess;
    }

    private static int nearestAngleIndex(int angle) {
        int best = 0;
        int bestDiff = 0x7fffffff;
        int absAngle = Math.abs(angle);
        for( int idx = 0; idx < 64; idx++) {
          int diff = Math.abs(absAngle - Constants.angleTable[idx]);
          // The scan stops as soon as the difference grows. It gives the nearest index only while
          // differences fall and then rise along the table. The result is 0..63 and the sign of
          // angle is ignored.
          if( diff >= bestDiff ) return best;
          bestDiff = diff;
          best = idx;;
        }        return best;
    }

    static int sinLookup(int angle) {
        // The mask wraps any angle, negatives included, into the 256-entry table. Example: -1
        // reads entry 255.
        return Constants.sinTable[0xff & angle];
    }

    static int cosLookup(int angle) {
        // A quarter turn is 64 steps, so cos(a) = sin(64 - a). The mask wraps the result into
        // 0..255.
        return Constants.sinTable[0xff & 0x40 - angle];
    }

    /**
     * Returns true for the five language codes and "menu". null returns false.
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

    private static Image loadImage(int index) {
        // Collecting first frees heap before decoding. Failure returns null.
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

    private static byte[] readResourceBytes(String name) {
        try {
            InputStream resourceAsStream = Spore2.game.midlet.getClass().getResourceAsStream("/" + name + ".png");
            int count = 0;
            // The resource length is not known ahead, so one pass counts bytes and a second stream
            // supplies the data.
            while( resourceAsStream.read() != -1)
                count++;
            InputStream resourceAsStream1 = Spore2.game.midlet.getClass().getResourceAsStream("/" + name + ".png");
            byte[] bytes = new byte[count];
            resourceAsStream1.read(bytes, 0, count);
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
        for( int k = 0; k < bytes.length - 4; k++)
            if( bytes[k] == 80 && bytes[k + 1] == 76 &&
                bytes[k + 2] == 84 && bytes[k + 3] == 69 )
            {
                pltePos = k - 4;
                break;
            }

        int chunkLen = (bytes[pltePos] << 24) +
          (bytes[pltePos + 1] << 16) +
          (bytes[pltePos + 2] << 8) +
          bytes[pltePos + 3];
        int dataStart;
        // PNG stores the chunk length big-endian in the 4 bytes before the type, and the CRC sits
        // right after the chunk data, so crcPos is dataStart plus chunkLen.
        int crcPos = (dataStart = pltePos + 8) + chunkLen;
        // Each entry is written as an RGB triple from a packed 0xRRGGBB int. The palette must have
        // no more than chunkLen / 3 entries, or the writes run into the CRC and beyond.
        for( int j = 0; j < palette.length; j++) {
            int paletteOff = dataStart + j * 3;
            int color = palette[j];
            bytes[paletteOff++] = (byte)(color >> 16);
            bytes[paletteOff++] = (byte)(color >> 8);
            bytes[paletteOff] = (byte)color;
        }

        // The CRC covers the 4 type bytes plus the chunk data, starting at the type. Without a
        // rewritten CRC the decoder may reject the edited PNG.
        int crcLength = chunkLen + 4;
        int crcStart = dataStart - 4;
        byte[] bytes1 = bytes;
        int crcIdx = crcStart;
        int crc = -1;
        if( tileTable == null ) {
            tileTable = new int[256];
            for( int n = 0; n < 256; n++) {
                int c = n;
                for( int bit = 8; bit > 0; bit--)
                    if( (c & 1) == 1)
                        c = c >>> 1 ^ 0xedb88320;
                    else
                        c >>>= 1;

                tileTable[n] = c;
            }

        }
        // This is the standard PNG CRC-32: start at all ones, use the reflected polynomial table,
        // invert at the end, and store the result big-endian.
        while( crcLength-- != 0)
            crc = tileTable[(crc ^ bytes1[crcIdx++]) & 0xff] ^ crc >>> 8;
        int finalCrc = ~crc;
        bytes[crcPos] = (byte)(finalCrc >> 24);
        bytes[crcPos + 1] = (byte)(finalCrc >> 16);
        bytes[crcPos + 2] = (byte)(finalCrc >> 8);
        bytes[crcPos + 3] = (byte)finalCrc;
        Image image;
        if((image = createImageFromBytes(bytes)) == null) {
            System.gc();
            System.out.println("error: " + name);
        }
        return image;
    }

    private static Image createImageFromBytes(byte[] bytes) {
        try {
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch(Exception exception) { }
        return null;
    }

    static int directionBetween(Point from, Point to) {
        int x1 = from.x;
        int y1 = from.y;
        int x2 = to.x;
        int y2 = to.y;
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        // A vertical line avoids dividing by zero. Coincident points return 0.
        if( dx == 0 ) {
            if( y2 > y1 )
                return 64;
            return y2 >= y1 ? 0 : 192;
        }
        int dxCopy = dx;
        int dyCopy = dy;
        int slope = 0xff & nearestAngleIndex((dy << 8) / dxCopy);
        // Folds the first-quadrant index into a 256-step turn by the signs of the offsets. With y
        // growing down, straight down is 64 and straight up is 192.
        if( x2 >= x1 && y2 <= y1 )
            slope = 0xff & 256 - slope;
        else if( x2 < x1 && y2 <= y1 )
            slope = 0xff & slope + 128;
        else if( x2 < x1 && y2 > y1 )
            slope = 0xff & 128 - slope;
        return slope;
    }

    private static int hypotFixed(int dx, int dy) {
        int dxA = dx;
        int dxB = dx;
        // Fractions are dropped before squaring so the sum fits in an int. Each component's
        // integer part must stay below about 32768. Example: dx = 3<<8 and dy = 4<<8 give
        // sqrtFixed(25) = 1280, which is 5.0.
        int sumSq = (dx >> 8) * (dx >> 8);
        int dyA = dy;
        int dyB = dy;
        int total;
        return sqrtFixed(total = sumSq + (dy >> 8) * (dy >> 8));
    }

    private static int atan2Fixed(int x, int y) {
        // Same quadrant folding as directionBetween, but from a vector. x == 0 gives 192 for
        // negative y and 64 otherwise, including (0,0).
        if( x != 0 ) {
            int xCopy = x;
            int yCopy = y;
            int angle = 0xff & nearestAngleIndex((y << 8) / xCopy);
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
        int dist;
        // Max-plus-min estimate with max weighted 246/256 and min 102/256. Example: (0,0) to (3,4)
        // gives (4*246 + 3*102) >> 8 = 1290 >> 8 = 5.
        return dist = (((max << 8) + (max << 3) - (max << 4) - (max << 1)) + ((min << 7) - (min << 5) + (min << 3) - (min << 1))) >> 8;
    }

    static int pointDistance(Point a, Point b) {
        int x1;
        int y1;
        int x2;
        int y2;
        // Compares integer parts of 24.8 coordinates, so the distance is in whole units.
        return approxDistance((x1 = a.x) >> 8, (y1 = a.y) >> 8,
                              (x2 = b.x) >> 8, (y2 = b.y) >> 8);
    }

    static String formatString(String format, String value) {
        int pos;
        // Only the first '%' is replaced. A format without one comes back unchanged. Example: "v%"
        // with "1.0" gives "v1.0".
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
            // Bytes come low 7 bits first, and a clear top bit ends the number. Example: 0x96 0x01
            // gives 0x16 | 1 << 7 = 150.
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
            // The stream is kept in recordStream for the caller to read and must be released with
            // closeRecord. Only one record can be open at a time.
            InputStream resourceAsStream = Spore2.game.getClass().getResourceAsStream(resource);
            recordStream = new DataInputStream(resourceAsStream);
            recordStream.readUnsignedShort();
            recordStream.skipBytes(index * 3);
            // Each table entry is a 24-bit big-endian offset: a short shifted left 8, then one
            // byte.
            int chunkSize = recordStream.readUnsignedShort() << 8 | recordStream.readUnsignedByte();
            // These three bytes are the next table entry. They are read only to keep the byte
            // count used by the skip below.
            recordStream.readUnsignedShort();
            recordStream.readUnsignedByte();
            // So far 2 + index*3 + 3 + 3 = 8 + index*3 bytes have been read. The table value is
            // therefore an absolute file offset, and this skip lands the stream exactly on the
            // record.
            recordStream.skipBytes(chunkSize - (8 + index * 3));
            System.gc();
        }
        catch(IOException ioexception) { }
    }

    static void closeRecord() {
        try {
            // With no open stream the exception is caught, so extra calls do nothing.
            recordStream.close();
            recordStream = null;
        }
        catch(Exception exception) { }
    }

    GameCanvas2(MIDlet midlet) {
        this.midlet = midlet;
        Display.getDisplay(this.midlet);
        needsRedraw = true;
        this.animator = new MidiPlayer(this);
        InputStream resourceAsStream;
        DataInputStream stream;
        GameCanvas2 self = this;
        try {
        	resourceAsStream = ((Object) self.midlet).getClass().getResourceAsStream("/population.bin");
            stream = new DataInputStream(resourceAsStream);
            self.goalCounts = new short[19][];
            for( int i1 = 0; i1 < self.goalCounts.length; i1++)
                self.goalCounts[i1] = new short[6];

            self.populationBytes = new byte[23][];
            // population.bin holds 23 rows of 19 signed bytes. Only positive bytes add to
            // goalCounts. Row 17 counts triple in column 1, rows 3 and 16 count once, and column 5
            // is never written.
            for( int i1 = 0; i1 < 23; i1++) {
                self.populationBytes[i1] = new byte[19];
                boolean inLevels = containsLevelId(i1);
                for( int i2 = 0; i2 < 19; i2++) {
                    // Column 3 starts at 1 for indexes below 14 except 1, and rows counted into
                    // columns 0 and 4 also add to it.
                    if( self.goalCounts[i2][3] == 0 && i2 != 1 && i2 < 14)
                        self.goalCounts[i2][3] = 1;
                    self.populationBytes[i1][i2] = stream.readByte();
                    if( self.populationBytes[i1][i2] > 0 ) {
                        if( inLevels ) {
                            self.goalCounts[i2][0] +=
                              self.populationBytes[i1][i2];
                            self.goalCounts[i2][3]++;
                        }
                        if( i1 == 3 || i1 == 16 )
                            self.goalCounts[i2][1] +=
                              self.populationBytes[i1][i2];
                        if( i1 == 17 )
                            self.goalCounts[i2][1] +=
                              self.populationBytes[i1][i2] * 3;
                        if( i1 == 5 || i1 == 8 || i1 == 11 || i1 == 14 ) {
                            self.goalCounts[i2][4] +=
                              self.populationBytes[i1][i2];
                            self.goalCounts[i2][3]++;
                        }
                        if( i1 == 2 )
                            self.goalCounts[i2][2] +=
                              self.populationBytes[i1][i2];
                    }
                }

            }

        }
        catch(Exception e) {
        }
        this.gameState = new SaveManager(this);
        this.gameState.loadPrefs();
        if(!this.gameState.hasSave)
            this.gameState.initialize();
        if(this.gameState.active) {
            hasSavedGame = true;
            // flags must already be non-null here or construction fails.
            this.flags[8][0] = 1;
            this.flags[8][1] = 1;
        }
        this.gameState.savePrefs();
        this.random = new Random();
        needsRedraw = true;
        gameTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
        new Point(0, 0);
        this.scratchPoint = new Point(0, 0);
        this.floatingTexts = new Vector();
        this.entities = new Vector();
        this.activeSprites = new Vector();
        this.backObjects = new Vector();
        this.message = "";
        this.pendingCommands = new Vector();
        fireHeld = true;
        pendingKey = -1;
        this.elapsedTime = 0L;
    }

    final void loadStrings(String bundleName) {
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/" + bundleName + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            strings = new String[294];
            for( int i1 = 0; i1 < 294; i1++)
                strings[i1] = stream.readUTF();
            // Only the first '%' in string 18 is replaced with the MIDlet-Version property.
            strings[18] = formatString(strings[18], midlet.getAppProperty("MIDlet-Version"));
            helpText2 = strings[293];
        }
        catch(Exception exception) { }
        this.bundleName = bundleName;
    }

    final int[] loadPalette(int index) {
        return readPalette("/pals.bin", index);
    }

    private int[] readPalette(String bundleName, int index) {
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream(bundleName);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // pals.bin is a run of palettes, each a count byte followed by that many RGB triples.
            // Reaching index means skipping every earlier palette.
            for(int i1 = 0; i1 < index; i1++)
                stream.skipBytes(stream.readUnsignedByte() * 3);
            int count;
            // The result is packed as 0xRRGGBB. A count of 0 gives an empty array, and any read
            // error gives null.
            int[] palette = new int[count = stream.readUnsignedByte()];
            for(int i1 = 0; i1 < count; i1++)
                palette[i1] = stream.readUnsignedByte() << 16 |
                  stream.readUnsignedByte() << 8 |
                  stream.readUnsignedByte();
            return palette;
        }
        catch(Exception ex) {
            System.out.println("palette error: " + index + " " + ex);
        }
        return null;
    }

    private static boolean isInList(String value) {
        // Exact, case-sensitive match. A null value throws.
        for( int i1 = 0; i1 < knownIds.length; i1++)
            if( value.equals(knownIds[i1]) )
                return true;
        return false;
    }

}
