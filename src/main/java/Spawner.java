import javax.microedition.lcdui.Graphics;

//----
public final class Spawner extends Unit
  implements Constants
{
  private int state5;
  private AnimatedSprite sprite;

  //----
  Spawner( GameCanvas2 t, int i_r, int i_c )
  {
    super( t, 0, 0, 17, 0 );
    sprite = new AnimatedSprite( t.bigSprite, 11 );
    radius = Math.max( t.bigSprite.frameSrc[0] >> 1,
                       t.bigSprite.frameW[0] >> 1 );
  }

  //----
  final void draw( Graphics g, Point frame )
  {
    int x = ( position.x - frame.x );
    int y = ( position.y - frame.y );

    AnimatedSprite aSprite = sprite;
    if ( state5 == 1 )
      aSprite = world.boomItem;

    aSprite.setAnimation( world.frameDelta );

    aSprite.position.x = x;
    aSprite.position.y = y;

    aSprite.drawFrame( g, 3, -1 );
  }

  //----
  final void showDamageNumber( int lines )
  {
    // The three minions appear only once, when the death animation has run out; attacked (which
    // also drops the spawner) guards against repeats.
    if ( state5 == 1  &&
         ! world.boomItem.currentAnimation.running ) {
      if ( ! attacked ) {
	attacked = true;
        //雑魚を出現させる
        for ( int i = 0; i < 3; i ++ ) {
          Unit spawn = new FollowerActor( world,
                                    position.x >> 8,
                                    position.y >> 8,
                                    3 );
          world.placeSprite( spawn, spawn.position );
          world.actors2.addElement( spawn );
        }
        // The count for type 3 is raised to match the three FollowerActor spawns.
        world.gameState.mapData[3][world.levelIndex] += 3;
      }
    }
  }

  //----
  final void onSpawn() {}

  //----
  final void onAttacked( Unit that ) 
  {
    if ( state5 == 0  &&  that.type == 0 ) {
      PlayerCreature pc = (PlayerCreature)that;
      // Only a hero in the middle of an attack breaks the spawner by touching it.
      if ( pc.dashUntil > world.gameTime ) { //アタック中
        attack( that );
      }
    }
  }

  //----
  final void attack( Unit target )
  {
    if ( state5 != 1 ) {
      state5 = 1;
      world.playSound( 5, false ); //壊れた
      world.boomItem.currentAnimation.start();

      // The hero's attack is ended and the key state is cleared when the spawner breaks.
      world.player.dashUntil = world.gameTime;
      ((KeyCanvas)world).keyState = 0;

      world.gameState.mapData[type][world.levelIndex] --;
    }
  }
}
