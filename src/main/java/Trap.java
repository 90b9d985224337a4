import javax.microedition.lcdui.Graphics;

//----
public final class Trap extends Unit
  implements Constants
{
  private int state4;
  private Animator sprite;
  private long deadline;
  private int range;

  //----
  Trap( GameCanvas2 unitas, int i_r, int i_c, int i_turnMode, Animator spriteAnim )
  {
    super( unitas, 0, 0, 11, 3 );
    target = unitas.heroi;

    // A copy is taken so each trap plays its own frames, and its grid is then overwritten from the
    // default table.
    sprite = spriteAnim.copy();
    for ( int r=0; r<sprite.grid.length; r++ )
      for ( int c=0; c<sprite.grid[r].length; c++ )
        sprite.grid[r][c] = LevelTables.defaultGrid[r][c];
    
    radius = 27;
    // The trap stays dormant for 3000 ms after creation before it first arms.
    deadline = unitas.time + 3000;
    unitas.addUnit( this, true );
    paused = true;

    heading = 64;

    // The strike reach is 15 beyond the body radius, so the hero is hit before the bodies touch.
    range = radius + 15;
  }

  //----
  final void draw( Graphics g, Point frame )
  {
    int x = ( ( position.x - frame.x ) >> 8 );
    int y = ( ( position.y - frame.y ) >> 8 );

    sprite.draw( g, x, y, sprite.frame, 0, 3 );
  }

  final void onSpawn()
  {
    long time = unitas.time;

    switch ( state4 ) {
    case 0: //寝てる罠→罠が活性化する by 経過＋
      // While the game is paused the deadline can pass without arming; the trap arms on the first
      // unpaused tick after it.
      if ( time > deadline  &&  !unitas.gamePaused ) {
        state4 = 1;
        sprite.play( 1, 1 );
      }
      break;

    case 1: //発動待機中
      if ( sprite.frame == sprite.endFrame ) {
        state4 = 2;
        sprite.play( 2, 2 );
      }
      break;

    case 2:
      {
        // Contact means the centre distance is below reach plus hero radius, e.g. 42 + 20 = 62.
        int border = range + ( (Unit)unitas.heroi ).radius;
        int distance = GameCanvas2.distance( position,
                                        ( (Unit)unitas.heroi ).position );
        boolean collide = ( distance < border );
        if ( collide
             &&
             unitas.time > unitas.heroi.timer[0] ) {
          // Frames 0 and 1 are wind-up and never deal damage, even on contact.
          if ( sprite.frame > 1 ) {
            //相手に攻撃する
            unitas.heroi.onAttack( this );
          }
        }

        // Once the firing animation ends the trap goes dormant and the 3000 ms wait starts again.
        if ( sprite.frame == sprite.endFrame ) {
          state4 = 0;
          sprite.play( 0, 2 );
          deadline = unitas.time + 3000;
        }
      }
      break;

    case 3: //敵にダメージ
      if ( time > deadline  &&  !unitas.gamePaused ) {
        state4 = 1;
        sprite.play( 1, 1 );
      }
      break;
    }

  }

  //-----
  final void showDamageNumber( int amount )
  {
    super.showDamageNumber( amount );
    onSpawn();
    sprite.update( unitas.time, true );
  }

  //----
  final void onAttacked( Unit that ) {}

  //----
  final void onAttack( Unit target )
  {
    super.onAttack( target );

    moveMode = 0;
    state4 = 3;
    sprite.play( 3, 2 );
    // Being hit puts the trap into state 3 for 500 ms, after which it rearms directly and skips
    // the long dormant wait.
    deadline = unitas.time + 500;
    
    // When health runs out, the held item is released, this type's counter for the current turn
    // mode is reset, and every unit is cleared at once.
    if ( health <= 0 ) {
      unitas.setState( 4 );
      unitas.setTimer( 300 );
      
      attacked = true;
      
      unitas.releaseHeld( unitas.heldItem );
      unitas.heldItem = 0;
      
      unitas.counters.counts[type][unitas.turnMode] = 0;
      unitas.setState( 3 );
      
      unitas.spawnEffect( 3, 168, GameCanvas2.screenHeight * 3 / 4 );
      unitas.playSound( 2 );
      
      unitas.units.removeAllElements();
    }
  }
}
