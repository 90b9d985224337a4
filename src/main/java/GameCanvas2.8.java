import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends RegionCanvas implements Runnable, Constants
{
	private static int[] sharedTable;
	MIDlet midlet;
	private Graphics bufferGraphics;
	boolean started;
	GameState gameState;
	private boolean suspended;
	boolean finished;
	boolean autoPlay;
	boolean skipIntro;
	int state;
	int lastScreen;
	int cameraX;
	int phase;
	int mode;
	private int comboCount;
	private int animIndex;
	int colorIndex;
	long frameTime;
	private boolean active;
	private int dragOrigin;
	private boolean dragging;
	private long startTick;
	private long lastFrame;
	private long pauseTick;
	private int frameCounter;
	int maxScore;
	BitmapFont cursor;
	BitmapFont textRenderer;
	BitmapFont fontTiny;
	private BitmapFont hudFont;
	Random random;
	SpriteSheet cursorAnim;
	SpriteSheet fruitSprite;
	SpriteSheet fruitSprite2;
	SpriteSheet heartSprite;
	AnimatedSprite playerAnimation;
	private AnimatedSprite bonusSprite;
	private int tileCols;
	private int tileRows;
	private int mapWidth;
	private int mapHeight;
	private Image backgroundImage2;
	private Image alertImage;
	private Image attackImage;
	Image arcticImage;
	Image arctic45Image;
	private Image hudFillFull;
	private Image hudFillHalf;
	private short[][] tileMap;
	Point cameraPos;
	Player player;
	private Unit arena;
	private Image[][] tileImages;
	Actor[] actors;
	Vector entities;
	private Vector activeSprites;
	private Vector backObjects;
	Vector actors2;
	int[][] creatureData;
	private int spinPhase;
	Image backBuffer;
	private Image barImage;
	private Image barFillImage;
	private Image barHighlightImage;
	Image enemyBar1;
	Image enemyBar2;
	Image epicBar1;
	Image epicBar2;
	Image epicIcon;
	private SpriteSheet socialHud;
	private SpriteSheet energyFill;
	private SpriteSheet energyEmpty;
	Point hudPos;
	SpriteSheet ringSprite;
	SpriteSheet bigSprite;
	SpriteSheet fireballSprite;
	SpriteSheet moundSprite;
	SpriteSheet spikeSprite;
	Animator dirtEnemy;
	Animator spiderEnemy;
	Animator explonestSheet;
	Animator exploderSheet;
	Animator spikeCreature;
	private Animator chompEnemy;
	private Animator chargerEnemy;
	private Animator boomEnemy;
	Animator ambushSheet;
	private Animator cameraFx;
	private Animator chargerSheet;
	private Animator sallyEnemy;
	private SpriteSheet2 tentacleFrames;
	AnimatedSprite headSpinAnim;
	AnimatedSprite labelSprite;
	AnimatedSprite boomAnim;
	private SpriteSheet[] labelAnims;
	int lives;
	int levelIndex;
	boolean beachSplash;
	Actor bossRef;
	Animator activeCreature;
	Unit bossUnit;
	boolean loading;
	int labelIndex;
	Image rockTossImage;
	boolean rockLoaded;
	private Turret2 popup;
	private Animator rockTentacleEnemy;
	static int screenWidth;
	static int screenHeight;
	int gameMode;
	int nextSubStage;
	TimedEffect[] pillars;
	int pillarIndex;
	Turret2[] shots;
	TileGrid tileGrid;

	final void loadLevel(int levelToLoad, int transport, int startX, int startY)
	{
		animateLoading();
		this.shots = null;
		this.pillars = null;
		this.activeCreature = null;
		this.bossUnit = null;
		this.tileMap = null;
		this.backgroundImage2 = null;
		this.actors = null;
		this.bossRef = null;
		this.tileImages = null;
		this.entities.removeAllElements();
		this.activeSprites.removeAllElements();
		this.backObjects.removeAllElements();
		// Lives are read before loading, so tryUnlock below sees the count from before this level.
		int life = this.lives;
		this.levelIndex = levelToLoad;
		this.mode = 0;
		GameCanvas2 gc2 = this;
		// The player outlives levels, so only a non-player camera target is dropped.
		if (gc2.arena != null && gc2.arena != gc2.player)
			gc2.arena = null;
		if (gc2.actors2 != null)
			gc2.actors2.removeAllElements();
		gc2.dirtEnemy = null;
		gc2.spiderEnemy = null;
		gc2.explonestSheet = null;
		gc2.exploderSheet = null;
		gc2.moundSprite = null;
		gc2.chompEnemy = null;
		gc2.chargerEnemy = null;
		gc2.boomEnemy = null;
		gc2.ambushSheet = null;
		gc2.cameraFx = null;
		gc2.chargerSheet = null;
		gc2.sallyEnemy = null;
		gc2.rockTentacleEnemy = null;
		gc2.tentacleFrames = null;
		gc2.fruitSprite2 = null;
		gc2.rockTossImage = null;
		gc2.spikeSprite = null;
		gc2.boomAnim = null;
		gc2.ringSprite = null;
		gc2.popup = null;
		gc2.arcticImage = null;
		gc2.arctic45Image = null;
		this.actors2 = new Vector();
		this.cameraPos = new Point(0, 0);
		this.loading = false;
		this.rockLoaded = false;
		loadLevel(LevelTables.files[levelToLoad][1]);
		try
		{
			Image leaves = null;// egg animation sheet
			if (levelToLoad >= 2 && levelToLoad <= 4)
			{
				leaves = loadPaletteImage("egg_anim", loadPalette(89));
				animateLoading();
				animateLoading();
				this.spikeSprite = new SpriteSheet("spike_attack", 113);
				// The palette follows the level: level 2 uses 91, 3 uses 92 and 4 uses 93. The
				// spider, sally and chomp palettes below use the same offset pattern.
				this.spikeCreature = new Animator(new SpriteSheet2("spike", loadPalette(levelToLoad + 91 - 2), 112), 79);
				this.shots = new Turret2[2];
				for (int k = 0; k < this.shots.length; k++)
					this.shots[k] = new Turret2(this, 0, 0, 4, 0);
			}
			else if (levelToLoad >= 5 && levelToLoad <= 7)
			{
				leaves = loadPaletteImage("egg_anim", loadPalette(88));
				animateLoading();
				this.spiderEnemy = new Animator(new SpriteSheet2("spider", loadPalette(levelToLoad + 94 - 5), 111), 78);
				animateLoading();
				Image arrowla = loadPaletteImage("fruit", loadPalette(65));
				this.fruitSprite2 = new SpriteSheet(arrowla, 27);
				this.arcticImage = Image.createImage("/arcticchill0.png");
				this.arctic45Image = Image.createImage("/arcticchill45.png");
			}
			else if (levelToLoad >= 11 && levelToLoad <= 13)
			{
				leaves = loadPaletteImage("egg_anim", loadPalette(64));
				animateLoading();
				if (this.player != null)
				{
					this.chargerEnemy = new Animator("charger", 10, 7);
					Image arrowla = loadPaletteImage("boom", loadPalette(87));
					this.boomAnim = new AnimatedSprite(new SpriteSheet(arrowla, 6), 6);
				}
				animateLoading();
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
				leaves = loadPaletteImage("egg_anim", loadPalette(90));
				animateLoading();
				this.rockTossImage = Image.createImage("/rock_toss.png");
				this.tentacleFrames = new SpriteSheet2("rock_tentacle", 103);
				this.rockTentacleEnemy = new Animator(this.tentacleFrames, 72);
				this.popup = new Turret2(this, 0, 0, 3, 0);
				animateLoading();
				this.chompEnemy = new Animator(new SpriteSheet2("chomp", loadPalette(levelToLoad + 97 - 8), 12), 9);
				this.fireballSprite = new SpriteSheet("fireball", 23);
			}
			else if (levelToLoad == 18)
			{
				this.rockTossImage = Image.createImage("/rock_toss.png");
				this.tentacleFrames = new SpriteSheet2("rock_tentacle", 103);
				this.rockTentacleEnemy = new Animator(this.tentacleFrames, 72);
				this.popup = new Turret2(this, 0, 0, 3, 0);
			}
			else if (levelToLoad == 16)
			{
				Image arrowla = loadPaletteImage("fruit", loadPalette(65));
				this.fruitSprite2 = new SpriteSheet(arrowla, 27);
			}
			if (leaves != null)
				this.bigSprite = new SpriteSheet(leaves, 18);
			animateLoading();
			loadSprites(LevelTables.files[levelToLoad][0], null);
			animateLoading();
			if (this.player != null)
			{
				this.player.resetRound(false);
				// The radius is half the larger side of the first frame, so a 24 by 32 frame gives
				// 16.
				this.player.radius = Math.max(this.playerAnimation.sheet.frameX[0] >> 1, this.playerAnimation.sheet.frameY[0] >> 1);
				// Positions are 8-bit fixed point; Integer.MAX_VALUE is a placeholder that is
				// overwritten further down for both the player and the camera.
				this.player.position.x = this.cameraPos.x = this.cameraPos.y = this.player.position.y = Integer.MAX_VALUE;
				this.player.lastPosition.assignFrom(this.player.position);
				this.player.targetDistance = Integer.MAX_VALUE;
				if (this.state == 3 || this.autoPlay)
				{
					this.actors2.addElement(this.player);
					this.arena = this.player;
					// In state 3 or autoPlay the player becomes the camera target and the level is
					// marked done on entry.
					this.gameState.levelDone[this.levelIndex] = true;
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
							// Places the player at the centre of the matching actor's sprite, in
							// fixed point: timers[5] of 100 and a width of 32 give (100 + 16) << 8
							// = 29696.
							this.player.position.x = (this.actors[k].timers[5] + (this.actors[k].sprite.getWidth() >> 1)) << 8;
							this.player.position.y = (this.actors[k].timers[6] + (this.actors[k].sprite.getHeight() >> 1)) << 8;
							break;
						}

					// With no actor carrying this transport id, the player goes to twice the
					// screen size in pixels.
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
			if (levelToLoad == 0 && this.gameState.active)
			{
				this.activeCreature = new Animator("beach_splash", 3, 3);
				this.activeCreature.setFrameRange(0, 1, 120);
				this.activeCreature.playMode = 1;
				this.beachSplash = true;
			}
			else
				this.beachSplash = false;
			if (this.state <= 1 && !this.autoPlay)
			{
				// randomInt(0) returns 0, so this call is harmless on an empty list; elementAt is
				// reached only when size > 0.
				int randomInt = Math.abs(randomInt(this.actors2.size()));
				if (this.actors2.size() > 0)
				{
					this.arena = (Unit) this.actors2.elementAt(randomInt);
					// Offsets by half a screen in fixed point so the target sits at screen centre.
					this.cameraPos.x = this.arena.position.x - ((screenWidth >> 1) << 8);
					this.cameraPos.y = this.arena.position.y - ((screenHeight >> 1) << 8);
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
				if (levelToLoad == 1 && this.gameState.score >= 7950)
				{
					showMessageAtPlayer(158, 1);
					if (!this.gameState.unlocked[33])
					{
						cameraX = 3;
						lastScreen = 3;
						this.gameMode = 3;
						this.nextSubStage = 9;
					}
				}
				if ((this.state > 1 || this.autoPlay) && levelToLoad >= 2 && levelToLoad <= 4)
				{
					int dreams = 0;
					// Counts the levels 2 to 4 already done, including the current one when it was
					// marked done on entry above. Reaching two or three of them shows message 132
					// or 133.
					for (int k = 2; k < 5; k++)
						if (this.gameState.levelDone[k])
							dreams++;
					if (dreams == 2)
						showMessageAtPlayer(132, 1);
					else if (dreams == 3)
						showMessageAtPlayer(133, 1);
				}
				if (tryUnlock(life))
				{
					cameraX = 3;
					lastScreen = 3;
				}
				int tune = -1;
				// Level music plays only when state is above 1.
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
			// HUD assets load once, only in state 3 and never on levels 0 and 1. labelAnims is
			// assigned first, so a failure later in the block leaves it non-null and the block is
			// not retried.
			if (this.labelAnims == null && this.state == 3 && this.levelIndex != 0 && this.levelIndex != 1)
			{
				try
				{
					animateLoading();
					int[] mat =
					{
						16711935, 14090240, 14090240
					};
					int[] mat2 =
					{
						16711935, 2711296, 2711296
					};
					this.labelAnims = new SpriteSheet[3];
					this.labelAnims[0] = new SpriteSheet("sonicrings", 110);
					// The recoloured copies keep sheet 0's frame layout and only swap the image.
					this.labelAnims[1] = this.labelAnims[0].copy();
					this.labelAnims[2] = this.labelAnims[0].copy();
					this.labelAnims[1].image = loadPaletteImage("sonicrings", mat);
					this.labelAnims[2].image = loadPaletteImage("sonicrings", mat2);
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
		// Requests collection of the previous level's assets, released above, before the tile grid
		// is allocated.
		System.gc();
		this.tileGrid = new TileGrid(mapWidth, mapHeight);
		this.tileGrid.loadGrid(LevelTables.files[levelToLoad][1] + ".grid");
	}

	/**
	 * Each of the 23 records is 14 bytes: an int, two unsigned bytes, three unsigned shorts and
	 * two unsigned bytes. Slots 8 and 9 stay zero. On a read error the row being read is partly
	 * filled and later rows stay null.
	 */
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
		}
		catch (Exception exception)
		{
		}
	}

	final int randomInt(int rand)
	{
		// Gives 0 to rand - 1 for positive rand, and 0 for rand 0.
		return (rand != 0) ? Math.abs(this.random.nextInt()) % rand : 0;
	}

	final void paintHud(Graphics g)
	{
		int destX = 2;
		String string = Integer.toString(this.gameState.score) + "/" + Integer.toString(this.maxScore);
		if (this.phase >= 0)
			this.hudFont.drawText(g, string, this.backBuffer.getWidth() + destX, 2, 20);
		else
			this.fontTiny.drawText(g, string, this.backBuffer.getWidth() + destX, 2, 20);
		if (this.state != 1)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			// Health as a whole percentage in 8-bit fixed point; health 30 of 40 gives 7680 / 40 =
			// 192, then 25600 * 192 >> 16 = 75. A maxHealth of zero throws ArithmeticException.
			int doubleHealth = ((100 << 8) * ((this.player.health << 8) / this.player.maxHealth) >> 8) >> 8;
			int clipWidth = 2;
			// selected is 8-bit fixed point and each 10 whole units add a cell, so 5120 (20.0)
			// gives 4 cells.
			if (this.player.selected > 0)
				clipWidth += (this.player.selected >> 8) / 10;
			// colorIndex first counts filled half-cells: 75% over 2 cells is 75 * 4 / 100 = 3,
			// which is odd, so one full cell is drawn plus a half cell.
			this.colorIndex = (doubleHealth * (clipWidth << 1) / 100);
			boolean extraPixel = false;
			if ((this.colorIndex % 2) != 0)
			{
				this.colorIndex--;
				extraPixel = true;
			}
			this.colorIndex >>= 1;
			for (int i = 0; i < clipWidth; i++)
				this.energyEmpty.draw(g, (this.backBuffer.getWidth() + ((this.energyEmpty.frameSrc[9] - 1) * i)), destX + this.fontTiny.maxWidth, Math.max(7, this.animIndex - i), 20);
			if (this.phase == 3 && this.comboCount < (this.energyFill.frameSrc.length >> 1))
				this.energyEmpty.draw(g, (this.backBuffer.getWidth() + ((this.energyEmpty.frameSrc[9] - 1) * clipWidth)), destX + this.fontTiny.maxWidth, this.comboCount, 20);
			for (int l = 0; l < this.colorIndex; l++)
				this.energyFill.draw(g, (this.backBuffer.getWidth() + ((this.energyEmpty.frameSrc[9] - 1) * l)), destX + this.fontTiny.maxWidth, Math.max(7, this.animIndex - l), 20);
			if (extraPixel)
			{
				// Clipping to half the frame width makes the following full-cell draw show only
				// its left half.
				g.setClip((this.backBuffer.getWidth() + ((this.energyEmpty.frameSrc[9] - 1) * this.colorIndex)), 0, (this.energyFill.frameSrc[9] >> 1), screenHeight);
				this.energyFill.draw(g, (this.backBuffer.getWidth() + ((this.energyEmpty.frameSrc[9] - 1) * this.colorIndex)), destX + this.fontTiny.maxWidth, Math.max(7, this.animIndex - this.colorIndex), 20);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		int bx = 0;
		// The heart tiles span 180 pixels: tiles 20 wide give 160 / 20 + 1 = 9, and the end piece
		// drawn after them overlaps the last tile.
		int count = (180 - this.heartSprite.frameSrc[0]) / this.heartSprite.frameSrc[0] + 1;
		for (int i = 0; i < count; i++)
		{
			// Only the first two tiles get their own frames; the rest repeat frame 2.
			int frame = (i < 2) ? i : 2;
			this.heartSprite.draw(g, bx, this.hudPos.y >> 8, frame, 20);
			bx += this.heartSprite.frameSrc[0];
		}
		this.heartSprite.draw(g, 180 - this.heartSprite.frameSrc[0], this.hudPos.y >> 8, 3, 20);
		if (this.phase >= 0)
		{
			g.drawImage(this.hudFillHalf, 29, 10 + (this.hudPos.y >> 8), 20);
			if (this.gameState.score >= 850)
			{
				int tier = getTier();
				// Shows tier quarters of the fill, so tier 2 on an 80-pixel image clips to 40.
				g.setClip(29, 0, this.hudFillFull.getWidth() * tier / 4, screenHeight);
				g.drawImage(this.hudFillFull, 29, 10 + (this.hudPos.y >> 8), 20);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		g.drawImage(this.backBuffer, 0, 0, 20);

		// Mode 0 shows no social icon, mode 1 shows frame 0, and mode 2 and up shows frame 1.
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
		// Addition binds tighter than &, so this is (192 + frame * 16) & 0xff on a 256-step
		// circle; frame 1 starts at 208.
		int angle = 0xff & 192 + frame * 16;
		frame += 0;
		while (true)
		{
			// Adding 128 before the shift rounds the scaled offset to the nearest pixel instead of
			// toward minus infinity.
			int cx = x + ((mult * sinLookup(angle) + 128) >> 8);
			int cy = y + ((mult * cosLookup(angle) + 128) >> 8);
			// Pushes each sprite half its size away from the centre on the side its angle faces; a
			// point lying exactly on an axis gets no push along that axis.
			if (angle > 0 && angle < 128)
				cy += sheet.frameW[0] >> 1;
			else if (angle == 0 || angle == 128)
			{
			}
			else
				cy -= sheet.frameW[0] >> 1;
			if (angle > 64 && angle < 192)
				cx -= sheet.frameSrc[0] >> 1;
			else if (angle == 64 || angle == 192)
			{
			}
			else
				cx += sheet.frameSrc[0] >> 1;
			sheet.draw(g, cx, cy, frame, 3);
			// The & 0xff wraps the angle; four quarter steps of 64 close the circle.
			angle = angle + 64 & 0xff;
			// The frames used are frame, frame + 4, frame + 8 and frame + 12, so the sheet needs
			// at least 16 frames.
			frame += 0 + 4;
			if (--count <= 0)
				break;
		}
	}
}
