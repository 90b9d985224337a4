/*
 * A ground trap that cycles on timers: dormant for 3000 ms, a one-shot arming animation, then one
 * run of its strike animation that hurts a nearby player, then dormant again. A hit puts it into a
 * stunned phase for 500 ms before it re-arms; on death it ends the current world mode, adds credit
 * and unlocks stage 2. The timed phases do not advance while a dialog is open.
 */
import javax.microedition.lcdui.Graphics;

//----
public final class Trap extends Unit
  implements Constants
{
  private int phase;
  private Animator sprite;
  private long deadline;
  private int range;

  //----
  Trap( GameCanvas2 game, int i_x, int i_y, int i_type, Animator spriteAnim )
  {
    super( game, 0, 0, 11, 3 );
    target = game.player;

    sprite = spriteAnim.copy();
    // Every cell of the copied animator's grid is overwritten from LevelTables.defaultGrid, which
    // must be at least as large.
    for ( int r=0; r<sprite.grid.length; r++ )
      for ( int c=0; c<sprite.grid[r].length; c++ )
        sprite.grid[r][c] = LevelTables.defaultGrid[r][c];
    
    radius = 27;
    deadline = game.gameTime + 3000;
    game.placeSprite( this, true );
    paused = true;

    heading = 64;

    // Strike reach is 27 + 15 = 42; the player's radius is added when checking.
    range = radius + 15;
  }

  //----
  final void draw( Graphics g, Point camera )
  {
    int x = ( ( position.x - camera.x ) >> 8 );
    int y = ( ( position.y - camera.y ) >> 8 );

    sprite.draw( g, x, y, sprite.frame, 0, 3 );
  }

  /**
   * Phase 1 waits for the arming animation's last frame; phase 2 strikes until the strike
   * animation's last frame and then restarts the 3000 ms dormant wait.
   */
  final void updateBehavior()
  {
    long time = world.gameTime;

    switch ( phase ) {
    case 0: //寝てる罠→罠が活性化する by 経過＋
      if ( time > deadline  &&  !world.dialogOpen ) {
        phase = 1;
        sprite.play( 1, 1 );
      }
      break;

    case 1: //発動待機中
      if ( sprite.frame == sprite.endFrame ) {
        phase = 2;
        sprite.play( 2, 2 );
      }
      break;

    case 2:
      {
        int border = range + world.player.radius;
        int distance = GameCanvas2.pointDistance( position,
                                        world.player.position );
        boolean collide = ( distance < border );
        if ( collide
             &&
             world.gameTime > world.player.timers[0] ) {
          // Frames 0 and 1 of the strike animation do no damage, even when the player is in range.
          if ( sprite.frame > 1 ) {
            //相手に攻撃する
            world.player.takeHit( this );
          }
        }

        if ( sprite.frame == sprite.endFrame ) {
          phase = 0;
          sprite.play( 0, 2 );
          deadline = world.gameTime + 3000;
        }
      }
      break;

    case 3: //敵にダメージ
      if ( time > deadline  &&  !world.dialogOpen ) {
        phase = 1;
        sprite.play( 1, 1 );
      }
      break;
    }

  }

  //-----
  final void update( int delta )
  {
    super.update( delta );
    updateBehavior();
    sprite.update( world.gameTime, true );
  }

  //----
  final void onContact( Unit that ) {}

  //----
  final void takeHit( Unit attacker )
  {
    super.takeHit( attacker );

    moveMode = 0;
    phase = 3;
    sprite.play( 3, 2 );
    // Even a non-fatal hit restarts the cycle: after 500 ms phase 3 moves to the arming animation.
    deadline = world.gameTime + 500;
    
    // When health runs out, the world mode is ended, this type's count on the level is zeroed,
    // and the rock-toss spots are cleared at once, so no more rocks are thrown.
    if ( health <= 0 ) {
      world.incrementCount( 4 );
      world.addCredit( 300 );
      
      removed = true;
      
      world.handleAction( world.mode );
      world.mode = 0;
      
      world.gameState.population[type][world.levelIndex] = 0;
      world.incrementCount( 3 );
      
      world.showStatLine( 3, 168, GameCanvas2.screenHeight * 3 / 4 );
      world.unlockStage( 2 );
      
      world.sniperSpots.removeAllElements();
    }
  }
}
