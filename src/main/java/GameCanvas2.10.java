import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main game canvas
public final class GameCanvas2 extends RegionCanvas implements Runnable, Constants {
  private static int[] intBuffer;
  private Graphics graphics;
  boolean hadDeathAnimation;
  private boolean running;
  SaveManager levelRecords;
  Popup popup;
  private boolean paused;
  private boolean alive;
  boolean autoPlay;
  boolean ended;
  boolean gameOver;
  private boolean hasUnlock;
  int gameState;
  int lockCameraTimer;
  int countdown;
  private int lastKey;
  int pressedKey;
  private int mapWidth;
  int actionMode;
  int actionStep;
  private int textWidth;
  private int textHeight;
  private int messageType;
  int dotCounter;
  long levelStartTime;
  long elapsedTime;
  private boolean isHeld;
  int score;
  private int dragOrigin;
  private String messageText;
  private String footerText;
  private String titleText;
  private boolean dialogOpen;
  boolean cameraLocked;
  long frameStartTime;
  private long spawnInterval;
  private long lastFrameTime;
  private long lastTickTime;
  private long pauseStart;
  private long idleSince;
  private long dialogEndTime;
  int frameDelta;
  String[] strings;
  byte[][] flags;
  BitmapFont largeFont;
  private BitmapFont smallFont;
  Random random;
  Assets assets;
  private int groundY;
  Point camera;
  Player player;
  private Unit followedUnit;
  Vector actors2;
  Animator animator2;
  private Animator closeAnimator;
  private Animator rangeAnimator;
  int proximityState;
  long hintUntil;
  int levelIndex;
  int zoomFrames;
  private int zoomDelay;
  int comboCount;
  Popup activePopup;
  String message;
  Cutscene cutscene;
  int menuSelection;
  private DialogBox dialog;
  private String bannerText;
  private int animCounter;
  int cutsceneFrame;
  Vector pathPoints;
  short[][] goalCounts;
  static int screenWidth;
  static int screenHeight;
  static int attackReach;
  boolean cameraSettling;

  private void updateUnits() {
    for (int index = 0; index < this.actors2.size(); index++) {
      Unit unit = (Unit) this.actors2.elementAt(index);
      // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels. A unit counts as
      // offscreen when it is more than half a screen past any edge. With screenWidth 240 it stays
      // on screen for x from -120 to 360.
      int screenX = unit.position.x - camera.x >> 8;
      int screenY = unit.position.y - camera.y >> 8;
      unit.offscreen = screenX < -(screenWidth >> 1) || screenX > screenWidth + (screenWidth >> 1)
          || screenY < -(screenHeight >> 1) || screenY > screenHeight + (screenHeight >> 1);
      if ((!unit.offscreen || unit.type == 0) && unit.target != null && unit.target.removed) {
        unit.target = null;
      }
    }

    // Removed units are dropped back to front so that removing one does not shift the indices
    // still to be visited. Targets that point at removed units were cleared in the pass above, but
    // only for units that are on screen or of type 0.
    for (int index = this.actors2.size() - 1; index >= 0; index--) {
      Unit unit = (Unit) this.actors2.elementAt(index);
      if (unit.removed) {
        this.actors2.removeElementAt(index);
      }
    }

    for (int index = 0; index < this.actors2.size(); index++) {
      Unit unit = (Unit) this.actors2.elementAt(index);
      // Offscreen units are skipped, except type 0, which is always updated. Type 21 only ticks
      // and takes no part in collisions.
      if (!unit.offscreen || unit.type == 0) {
        if (unit.type == 21) {
          unit.tick(1);
        } else {
          boolean blocked = false;

          // Every pair is visited twice, once from each side. The collision response is skipped
          // only when both units are already marked selected this frame. Each unit's mark is
          // cleared after its own pass.
          for (int otherIndex = 0; otherIndex < this.actors2.size(); otherIndex++) {
            Unit other = (Unit) this.actors2.elementAt(otherIndex);
            if (otherIndex != index) {
              int minDistance = other.radius + unit.radius;
              int dx = unit.position.x - other.position.x >> 8;
              int dy = unit.position.y - other.position.y >> 8;
              int aheadX = unit.position.x + attackReach * cos(unit.heading) >> 8;
              int aheadY = unit.position.y + attackReach * sin(unit.heading) >> 8;
              int distance = pointDistance(unit.position, other.position);
              int aheadDistance = approxDistance(aheadX, aheadY, other.position.x >> 8, other.position.y >> 8);
              int gap = distance - minDistance;
              // A unit is blocked when a point attackReach ahead of it lies inside another unit.
              // Pairs that include a type 0 unit never block.
              if (unit.type != 0 && other.type != 0 && aheadDistance < minDistance) {
                blocked = true;
              }

              // Targets are offered for every pair in both directions, whatever the distance.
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
                      // The normal is dx / distance in 8.8. With dx 3 and distance 5, normalX is
                      // (3 << 16) / (5 << 8) = 153, about 0.6. Units at the same spot get a zero
                      // normal.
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
                    // Each unit takes the other's normal speed and keeps its own tangential one,
                    // which is an equal-mass elastic bounce.
                    int unitNewVx = (normalX * otherNormal >> 8) + (tangentX * unitTangent >> 8);
                    int unitNewVy = (normalY * otherNormal >> 8) + (tangentY * unitTangent >> 8);
                    int otherNewVx = (normalX * unitNormal >> 8) + (tangentX * otherTangent >> 8);
                    int otherNewVy = (normalY * unitNormal >> 8) + (tangentY * otherTangent >> 8);
                    int unitMass = unit.bodyHeight * unit.bodyWidth << 8;
                    int otherMass = other.bodyHeight * other.bodyWidth << 8;
                    // The area-based mass ratio is 8.8 and needs a nonzero bodyWidth and
                    // bodyHeight. A 10x10 unit hitting a 20x10 one gets ratio 512, so its velocity
                    // doubles, and the other's ratio is 128, so its velocity halves.
                    int unitRatio = (otherMass << 8) / unitMass;
                    int otherRatio = (unitMass << 8) / otherMass;
                    int unitFinalVx = unitRatio * unitNewVx >> 8;
                    int unitFinalVy = unitRatio * unitNewVy >> 8;
                    int otherFinalVx = otherRatio * otherNewVx >> 8;
                    int otherFinalVy = otherRatio * otherNewVy >> 8;
                    if (!unit.paused) {
                      unit.heading = atan2Fixed(unitFinalVx, unitFinalVy);
                      unit.speed = hypotFixed(unitFinalVx, unitFinalVy);
                      // Speed is clamped so a bounce never stops a unit dead and never exceeds
                      // MAX_SPEED.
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

                    // Both units are placed on opposite sides of their midpoint, half their
                    // combined radii plus 2 px from it. Angles run 0..255 per turn, so + 128 &
                    // 0xff points the other way. A paused partner is not moved; instead the moving
                    // unit steps back by its velocity and its speed is zeroed.
                    int separation = Math.max(0, (unit.radius + other.radius >> 1) + 2);
                    int midX = unit.position.x + other.position.x >> 1;
                    int midY = unit.position.y + other.position.y >> 1;
                    int angle = directionBetween(unit.position, other.position);
                    if (!other.paused) {
                      int offsetX = separation * cos(angle);
                      int offsetY = separation * sin(angle);
                      other.position.x = midX + offsetX;
                      other.position.y = midY + offsetY;
                    } else {
                      unit.speed = 0;
                      unit.position.x -= unit.velocity.x;
                      unit.position.y -= unit.velocity.y;
                    }

                    if (!unit.paused) {
                      int opposite = angle + 128 & 0xff;
                      int offsetX = separation * cos(opposite);
                      int offsetY = separation * sin(opposite);
                      unit.position.x = midX + offsetX;
                      unit.position.y = midY + offsetY;
                    } else {
                      other.speed = 0;
                      other.position.x -= other.velocity.x;
                      other.position.y -= other.velocity.y;
                    }

                    unit.onCollide(other);
                    other.onCollide(unit);
                  }

                  // Touching a type 0 unit while actionMode is 2 acts like releasing FIRE.
                  if ((unit.type == 0 || other.type == 0) && actionMode == 2) {
                    keyReleased(getKeyCode(Canvas.FIRE));
                  }
                } else if (!unit.selected && !other.selected) {
                  unit.onCollide(other);
                  other.onCollide(unit);
                  unit.selected = true;
                  other.selected = true;
                }
              }

              if (unit.type == 0) {
                if (actionMode != 0 && unit.target != null && unit.target == other && gap > other.grabRange) {
                  actionStep = 0;
                }

                // Stance 2 switches to mode 3 once within grab range of a unit that is not dying.
                // Leaving the range resets actionStep.
                if (other.stance == 2) {
                  if (actionMode != 3 && gap <= other.grabRange && other.dying == 0) {
                    actionMode = 3;
                  } else if (gap > other.grabRange) {
                    actionStep = 0;
                  }
                }
              }

              if (unit.type == 0 && actionMode == 0 && unit.target != null && unit.target == other) {
                if (unit.target.dying <= 0 && unit.target.alertState == 2) {
                  if (unit.target != null && unit.target == other && frameStartTime > player.nextGrabTime) {
                    // The close zone is gap < 42 - radius and the ranged zone is gap < 85 -
                    // radius. Each animation restarts only on entering its zone, not every frame.
                    if (gap < 42 - other.radius && !other.invulnerable) {
                      if (proximityState != 2) {
                        closeAnimator.currentAnimation = closeAnimator.animations[0];
                        closeAnimator.currentAnimation.restart();
                        proximityState = 2;
                      }
                    } else if (gap < 85 - other.radius && !other.invulnerable
                        && frameStartTime > other.throwReadyTime && !other.invulnerable) {
                      if (proximityState != 1) {
                        rangeAnimator.currentAnimation = rangeAnimator.animations[0];
                        rangeAnimator.currentAnimation.restart();
                        proximityState = 1;
                      }
                    } else {
                      proximityState = 0;
                    }
                  }

                  // Key 8 matches the MIDP FIRE game action and 53 is the '5' key.
                  if (frameStartTime > player.timers[3] && (pressedKey == 8 || pressedKey == 53)
                      && gap < 85 - other.radius && activePopup == null && !other.invulnerable) {
                    player.walking = false;
                    player.actionLocked = true;
                    ((Unit) player).speed = 0;
                    player.nextGoalIndex = 0;
                    if (!other.invulnerable && gap < 42 - other.radius) {
                      playEffect(145, 0);
                      actionMode = 2;
                      other.target = unit;
                      other.holdTime = 0;
                    } else if (frameStartTime > other.throwReadyTime) {
                      player.paused = true;
                      other.paused = true;
                      pathPoints = new Vector();
                      // The waypoint row is levelIndex - 2, so this needs levelIndex of at least
                      // 2. Entries with x of 0 are skipped.
                      int row = levelIndex - 2;
                      for (int pointIndex = 0; pointIndex < LevelTables.waypoints[row].length; pointIndex++) {
                        int[] point = new int[2];
                        point[0] = LevelTables.waypoints[row][pointIndex][0];
                        point[1] = LevelTables.waypoints[row][pointIndex][1];
                        if (point[0] != 0) {
                          pathPoints.addElement(point);
                        }
                      }

                      player.facing = directionBetween(((Unit) player).position, other.position);
                      other.facing = player.facing + 128;
                      actionMode = 1;
                      // The focus is 5/6 of the way from the player to the other unit. With the
                      // player at 0 and the other at 600, it lands at 500.
                      int offsetX = 5 * (((Unit) player).position.x - other.position.x) / 6;
                      int offsetY = 5 * (((Unit) player).position.y - other.position.y) / 6;
                      int focusX = ((Unit) player).position.x - offsetX >> 8;
                      int focusY = ((Unit) player).position.y - offsetY >> 8;
                      camera.moveTo(focusX - (screenWidth >> 1), focusY - (screenHeight >> 1), 3);
                      cutsceneFrame = 0;
                      zoomFrames = 30;
                      zoomDelay = 0;
                      // Upgrade level 3 gets a longer zoom of 50 frames, starting 20 frames later.
                      if (player.upgradeLevel == 3) {
                        zoomFrames = 50;
                        zoomDelay = 20;
                      }

                      other.animState = 6;
                      other.behavior = 5;
                      other.target = unit;
                      spawnEffectAt(141, (camera.targetX >> 8) + (screenWidth >> 1),
                          (camera.targetY >> 8) + (screenHeight >> 1), 0);
                    }

                    // All key state is cleared so the same press is not handled again on the next
                    // frame.
                    int mode = actionMode;
                    actionStep = -1;
                    pressedKey = 0;
                    lastKey = 0;
                    newKeys = 0;
                    heldKeys = 0;
                    if (((Unit) player).target != null) {
                      ((Unit) player).target.targetIndex = -1;
                    }
                    player.nextGoalIndex = 0;
                    switch (mode) {
                      case 1:
                        player.walking = false;
                        player.actionLocked = true;
                        break;
                      case 2:
                        if (((Unit) player).target != null) {
                          ((Unit) player).target.behavior = 4;
                          ((Unit) player).target.pickMoveMode();
                        }
                        break;
                      default:
                        break;
                    }
                  }
                } else {
                  proximityState = 0;
                }
              }
            }
          }

          if (!unit.paused) {
            unit.move(0);
          }
          unit.tick(1);
          // A blocked unit with behavior 1 turns away by 64 + randomInt(128) either way, at most
          // once every 1000 ms.
          if (blocked && frameStartTime > unit.nextPanicTime && unit.behavior == 1) {
            unit.targetHeadingMode = 2;
            int sign = random.nextInt() >= 0 ? 1 : -1;
            int turn = unit.behavior == 1 ? randomInt(128) : randomInt(32);
            unit.targetHeading = 0xff & unit.facing + sign * (turn + 64);
            unit.moving = true;
            unit.nextPanicTime = frameStartTime + 1000L;
          }

          if (unit.type == 0 && actionMode == 1) {
            camera.update();
          } else if (followedUnit != null && unit.equals(followedUnit) && !camera.panning && gameState != 5
              && (cutscene == null || cutscene.state == 0)) {
            int lead;
            // Headings within 32 of 64 or 192, mostly along y, get a lead of 25 px ahead of the
            // unit instead of 15.
            if (unit.heading > 32 && unit.heading < 96 || unit.heading > 160 && unit.heading < 224) {
              lead = 25;
            } else {
              lead = 15;
            }

            if (!followedUnit.collided) {
              camera.x += followedUnit.velocity.x;
              camera.y += followedUnit.velocity.y;
            }

            // The camera follows with a factor of 5 while the player has health of 0 or more, and
            // with 10 otherwise.
            if (player != null && player.health >= 0) {
              camera.moveTo(unit.position.x - ((screenWidth >> 1) << 8) + lead * cos(unit.heading) >> 8,
                  unit.position.y - ((screenHeight >> 1) << 8) + lead * sin(unit.heading) >> 8, 5);
            } else {
              camera.moveTo(unit.position.x - ((screenWidth >> 1) << 8) + lead * cos(unit.heading) >> 8,
                  unit.position.y - ((screenHeight >> 1) << 8) + lead * sin(unit.heading) >> 8, 10);
            }

            camera.update();
            // Settling ends once the camera is within 10 px of its target on both axes.
            if (cameraSettling && Math.abs((camera.targetX >> 8) - (camera.x >> 8)) <= 10
                && Math.abs((camera.targetY >> 8) - (camera.y >> 8)) <= 10) {
              cameraSettling = false;
            }
          } else if (unit.type == 0 && camera.panning) {
            camera.endPan();
          }
        }

        unit.selected = false;
      }
    }

    // With no target there is nothing in range, so the proximity prompt is cleared.
    if (player != null && ((Unit) player).target == null) {
      proximityState = 0;
    }
  }

  /**
   * This pushes each listed deadline later by frameDelta, so the elapsed time does not count
   * toward them. Only unit types 9, 22 and 21 and player timers 0, 3, 5 and 7 are shifted.
   */
  private void advanceTimers() {
    for (int i = 0; i < actors2.size(); i++) {
      Unit unit = (Unit) actors2.elementAt(i);
      if (unit.type == 9) {
        ((Chaser) unit).nextModeTime += (long) frameDelta;
      } else if (unit.type == 22) {
        ((Turret2) unit).nextActionTime += (long) frameDelta;
      } else if (unit.type == 21) {
        ((TimedEffect) unit).expireTime += (long) frameDelta;
      }
    }

    if (player != null) {
      player.timers[0] += (long) frameDelta;
      player.timers[5] += (long) frameDelta;
      player.timers[7] += (long) frameDelta;
      player.timers[3] += (long) frameDelta;
    }
  }

  final void updateHudScore() {
    int collected = 0;
    int total = 0;
    // The row is menuSelection - 79, and the goals in that row must not total 0. Each column
    // counts at most its goal. With goals totaling 50 and 25 counted, the banner shows 50%.
    int row = menuSelection - 79;
    for (int column = 0; column < 5; column++) {
      total += goalCounts[row][column];
      collected += Math.min(levelRecords.levelStars[row][column], goalCounts[row][column]);
    }

    int percent = Math.min(collected * 100 / total, 100);
    String percentText = new StringBuffer().append(Integer.toString(percent)).append("%").toString();
    bannerText = new StringBuffer().append(strings[195 + menuSelection - 79]).append("\u00b6")
        .append(formatString(strings[170], percentText)).toString();
  }

  private void showMessage(String text, int type, int ticks) {
    // Wrapping leaves 28 px of margin, and the box adds 14 px around the text. The dialog closes
    // 2000 ms after this frame started.
    char[] lines = largeFont.wrap(text, screenWidth - 8 - 20);
    messageText = new String(lines);
    textWidth = largeFont.measureWidth(lines) + 14;
    textHeight = largeFont.measureHeight(lines, 0) + 14;
    messageType = type;
    dialogEndTime = frameStartTime + 2000L;
    dialog.reset();
    dialogOpen = true;
    animCounter = ticks;
  }

  private static boolean containsLevelId(int levelId) {
    for (int i = 0; i < LevelTables.levelIds.length; i++) {
      if (levelId == LevelTables.levelIds[i]) {
        return true;
      }
    }
    return false;
  }

  final void showStatLine(int stat, int labelIndex, int type) {
    // The shown count never exceeds the goal, so the text reads at most goal/goal.
    int count = Math.min(this.levelRecords.levelStars[this.levelIndex][stat],
                      goalCounts[levelIndex][stat]);
    String text = formatString(strings[labelIndex],
                                    Integer.toString(count)) + "/" +
        Integer.toString(goalCounts[this.levelIndex][stat]);
    showMessage(text, type, 0);
  }

  private void showResult() {
    levelRecords.unlocked[29] = false;
    // The tier picks strings at 224 + stars and 229 + stars. Tier 4 uses a fixed second line, and
    // tier 1 sets hasUnlock. Level 0 has its own text.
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
    // Levels 15 to 18 map to unlock rows 0, 1, 3 and 2, so 17 and 18 are crossed. Any other level
    // uses row 0.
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

    // This unlocks only when stat 4 is above 0 and the stage's slot is not already 1, so repeated
    // calls do not unlock twice.
    if (levelRecords.levelStars[levelIndex][4] > 0 &&
        levelRecords.levelProgress[Constants.BONUS_UNLOCKS[i][0]][Constants.BONUS_UNLOCKS[i][1] + 1] != 1) {
      unlockStage(i);
      unlocked = true;
    }
    return unlocked;
  }

  final void startLevel() {
    showMessageAt(22, false);
    // Intro rows are indexed by levelIndex - 2.
    int idx = levelIndex - 2;
    showMessageAtPlayer(Constants.LEVEL_INTROS[idx][0],
                            Constants.LEVEL_INTROS[idx][1], levelIndex);

    message = strings[Constants.LEVEL_INTROS[idx][2]] + ": " +
        strings[Constants.LEVEL_INTROS[idx][3]];
    animator2.currentAnimation.restart();
    hintUntil = frameStartTime + 2000L;
  }

  final void unlockStage(int index) {
    flags[Constants.BONUS_UNLOCKS[index][0]][0] = 1;
    flags[Constants.BONUS_UNLOCKS[index][0]][Constants.BONUS_UNLOCKS[index][1] + 1] = 1;
    // Slot 0 counts the unlocks in this group. Slot column + 1 marks the single stage.
    levelRecords.levelProgress[Constants.BONUS_UNLOCKS[index][0]][0]++;
    levelRecords.levelProgress[Constants.BONUS_UNLOCKS[index][0]][Constants.BONUS_UNLOCKS[index][1] + 1] = 1;
    // Stat 3 is raised to 1 only if it was still 0.
    if (levelRecords.levelStars[levelIndex][3] == 0) {
      levelRecords.levelStars[levelIndex][3]++;
    }

    message = strings[Constants.BONUS_UNLOCKS[index][2]] + ": " +
        strings[Constants.BONUS_UNLOCKS[index][3]];
    levelRecords.unlocked[29] = false;
    String text = formatString(this.strings[235], this.strings[index + 236]) +
        formatString(this.strings[240], this.strings[index + 241]);
    this.showCenteredText(154, text, 1);
  }
}
