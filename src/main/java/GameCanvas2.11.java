import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends RegionCanvas implements Runnable, Constants {

	static int screenWidth;
	static int screenHeight;
	private int dragOrigin;
	private boolean dragging;
	private String footerText;
	long gameTime;
	private long startTick;
	private long endTick;
	private long frameStart;
	int maxScore;
	String[] strings;
	byte[][] flags;
	BitmapFont cursor;
	BitmapFont textRenderer;
	SpriteSheet barLayout;
	SpriteSheet heartSprite;
	private Image attributeBar;
	Point cameraPos;
	PlayerCreature player;

	Vector[] objectsByType;

	Point hudPos;
	int levelIndex;
	short[][] goalCounts;

	final void addCredit(int amount) {
		if (this.gameState.score < 8000) {
			this.gameState.score += amount;
			// Score is capped at 8000, the last threshold in updateThreshold.
			if (this.gameState.score > 8000)
				this.gameState.score = 8000;
			// Positions are fixed point with 8 fractional bits, so >> 8 turns the player's offset
			// from the camera into screen pixels.
			Point pos = new Point(
					((Unit) this.player).position.x - this.cameraPos.x >> 8,
					((Unit) this.player).position.y - this.cameraPos.y >> 8);

			pos.slideTo(screenWidth >> 1, 0, 25);
			queueMessage(1, "+" + Integer.toString(amount), pos,
					this.textRenderer, 1, 10);
			if (this.gameState.score >= this.maxScore
					&& this.gameState.score <= 8000) {
				// Reaching exactly 8000 shows message 157 at the screen centre in world pixels.
				// Lower thresholds slide the heart HUD in instead.
				if (this.gameState.score == 8000) {
					updateThreshold();
					showMessageAt(157, (this.cameraPos.x >> 8)
							+ (screenWidth >> 1), (this.cameraPos.y >> 8)
							+ (screenHeight >> 1), 1);
				} else {
					updateThreshold();
					this.hudPos = new Point(0, -this.heartSprite.frameW[0]);
					this.hudPos.slideTo(0, -8);
					this.phase = 0;
					playSound(15, false);
				}
			}
		}
	}

	/**
	 * These thresholds must match getTier.
	 */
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
	private void advanceTimer() {
		if (this.player != null) {
			if (this.gameTime > this.player.timers2[8]
					&& this.blinkCount2 < 7) {
				// Does nothing until the counter has passed 3.
				if (this.blinkCount2 > 3) {
					this.blinkCount2++;
					if (this.blinkCount2 == 7) {
						this.player.timers2[8] = this.gameTime + 750L;
					} else {
						this.player.timers2[8] = this.gameTime + 100L;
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
					// Each cell counts only up to its own goal, so a surplus in one cell cannot
					// make up for a shortfall in another.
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

		g.drawImage(img, screenWidth >> 1, 0, 20);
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

			g.fillRect(x + this.barLayout.frameSrc[i] + 2, y
					- (this.attributeBar.getHeight() >> 1), width,
					this.attributeBar.getHeight());

			int bars = scale
					* Math.min(this.player.statusLevels[i + 0], 6);
			int tempX = x + this.barLayout.frameSrc[i] + 2;

			for (int j = 0; j < bars; j++) {
				g.drawImage(this.attributeBar, tempX, y, 6);
				tempX = tempX + this.attributeBar.getWidth();
			}
			// At level 6 or more, fill from the bar's right end back to the last drawn piece, so
			// rounding in width / 6 leaves no gap.
			if (this.player.statusLevels[i + 0] >= 6) {
				for (int j = x + this.barLayout.frameSrc[i] + 2 + width; j > tempX; j -= this.attributeBar
						.getWidth()) {
					g.drawImage(this.attributeBar, j, y, 10);
				}
			}

			y += this.barLayout.frameW[0];
		}
	}

	final void recordHit(int stage, int hero, int goal) {
		this.flags[stage][0] = 1;
		this.flags[stage][hero + 1] = 1;

		++this.gameState.levelProgress[stage][0];
		this.gameState.levelProgress[stage][hero + 1] = 1;

		++this.gameState.levelStars[goal][3];
		// Clamp the count to the goal count so repeated hits never push it past the goal.
		this.gameState.levelStars[goal][3] = (short) Math.min(
				this.goalCounts[goal][3], this.gameState.levelStars[goal][3]);
		// The total is only recomputed below 5, so message 156 is shown once, when it first
		// reaches 5.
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

			int w = fixedSize ? state.sprite.getWidth() : (int) state.timers[3];
			int h = fixedSize ? state.sprite.getHeight()
					: (int) state.timers[4];

			// The add runs before the shift, so the centre is converted to 8-bit fixed point; x 10
			// and width 20 give (10 + 10) << 8 = 5120.
			unit.position.x = state.timers[5] + (w >> 1) << 8;

			unit.position.y = state.timers[6] + (h >> 1) << 8;

		}
	}

	int blinkCount2;
	private static int[] tileTable;
	SaveManager gameState;
	boolean finished;
	int phase;
	private int hitCount;

}
