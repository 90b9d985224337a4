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
    sprite = new AnimatedSprite( t.spawnerSheet, 11 );
    radius = Math.max( t.spawnerSheet.widths[0] >> 1,
                       t.spawnerSheet.heights[0] >> 1 );
  }

  //----
  final void draw( Graphics g, Point frame )
  {
    int x = ( position.x - frame.x );
    int y = ( position.y - frame.y );

    AnimatedSprite aSprite = sprite;
    if ( state5 == 1 )
      aSprite = unitas.deathSprite;

    aSprite.setAnimation( unitas.tick );

    aSprite.position.x = x;
    aSprite.position.y = y;

    aSprite.drawFrame( g, 3, -1 );
  }

  //----
  final void showDamageNumber( int lines )
  {
    // The three minions appear only once, while the death animation is still running; attacked
    // guards against repeats.
    if ( state5 == 1  &&
         ! unitas.deathSprite.current.finished ) {
      if ( ! attacked ) {
	attacked = true;
        //雑魚を出現させる
        for ( int i = 0; i < 3; i ++ ) {
          Unit spawn = new FollowerActor( unitas,
                                    position.x >> 8,
                                    position.y >> 8,
                                    3 );
          unitas.placeUnit( spawn, spawn.position );
          unitas.addedUnits.addElement( spawn );
        }
        // The count for type 3 is raised to match the three FollowerActor spawns.
        unitas.counters.counts[3][unitas.turnMode] += 3;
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
      if ( pc.attackUntil > unitas.time ) { //アタック中
        onAttack( that );
      }
    }
  }

  //----
  final void onAttack( Unit target )
  {
    if ( state5 != 1 ) {
      state5 = 1;
      unitas.playEffect( 5, false ); //壊れた
      unitas.deathSprite.current.restart();

      // The hero's attack is ended and the key state is cleared when the spawner breaks.
      unitas.heroi.attackUntil = unitas.time;
      ((KeyCanvas)unitas).keyState = 0;

      unitas.counters.counts[type][unitas.turnMode] --;
    }
  }
}
