/*
 * An egg-like unit that breaks when touched by the player during a dash, plays the world's
 * explosion animation, and then releases three FollowerActor units at its spot. phase 0 is intact
 * and 1 broken; takeHit switches to 1 only once, and update waits for the explosion animation to
 * stop before spawning.
 */
import javax.microedition.lcdui.Graphics;

//----
public final class Spawner extends Unit
  implements Constants
{
  private int phase;
  private AnimatedSprite sprite;

  //----
  Spawner( GameCanvas2 t, int i_x, int i_y )
  {
    super( t, 0, 0, 17, 0 );
    sprite = new AnimatedSprite( t.eggSheet, 11 );
    // Radius is half the larger dimension of the sheet's first frame.
    radius = Math.max( t.eggSheet.fullWidth[0] >> 1,
                       t.eggSheet.fullHeight[0] >> 1 );
  }

  //----
  final void draw( Graphics g, Point camera )
  {
    int x = ( position.x - camera.x );
    int y = ( position.y - camera.y );

    AnimatedSprite aSprite = sprite;
    if ( phase == 1 )
      aSprite = world.boomItem;

    // The animation advances only inside draw, by the world's frame delta.
    aSprite.advance( world.frameDelta );

    // Fixed-point coordinates are handed to the sprite without the shift by 8.
    aSprite.position.x = x;
    aSprite.position.y = y;

    aSprite.drawFrame( g, 3, -1 );
  }

  //----
  final void update( int delta )
  {
    // The three minions appear only once, when the death animation has run out; removed (which
    // also drops the spawner) guards against repeats.
    if ( phase == 1  &&
         ! world.boomItem.currentAnimation.running ) {
      if ( ! removed ) {
	removed = true;
        //雑魚を出現させる
        for ( int i = 0; i < 3; i ++ ) {
          Unit spawn = new FollowerActor( world,
                                    position.x >> 8,
                                    position.y >> 8,
                                    3 );
          world.placeSprite( spawn, spawn.position );
          world.units.addElement( spawn );
        }
        // Spawning adds 3 to the type-3 population on the current level.
        world.gameState.population[3][world.levelIndex] += 3;
      }
    }
  }

  //----
  final void updateBehavior() {}

  //----
  final void onContact( Unit that ) 
  {
    if ( phase == 0  &&  that.type == 0 ) {
      PlayerCreature pc = (PlayerCreature)that;
      if ( pc.dashUntil > world.gameTime ) { //アタック中
        takeHit( that );
      }
    }
  }

  //----
  final void takeHit( Unit attacker )
  {
    if ( phase != 1 ) {
      phase = 1;
      world.playSound( 5, false ); //壊れた
      world.boomItem.currentAnimation.start();

      // Breaking the egg ends the player's dash at this instant and clears the key state; the
      // count for this unit's type drops by one, guarded by the phase check.
      world.player.dashUntil = world.gameTime;
      world.keyState = 0;

      world.gameState.population[type][world.levelIndex] --;
    }
  }
}
