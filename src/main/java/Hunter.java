/*
 * A sleeping ambush enemy: it wakes when the player comes within a distance of 50 or touches it,
 * waits 1000 ms, then chases until the player is more than 150 away from where the chase began,
 * after which it moves at half speed for 3000 ms and falls asleep again. The player is ignored
 * while statusLevels[3] is 6 with effectTimers[7] still running, or while the world is in mode 1.
 * update runs the mode logic (skipped while reversed), then moves the unit, advances the sprite
 * and flips the sleeping animation between phases 2 and 5. mode is assigned only in setMode.
 */
import javax.microedition.lcdui.Graphics;

//----
public final class Hunter extends Unit
  implements Constants
{
  private int mode;
  private Animator sprite;
  private int chaseStartX;
  private int chaseStartY;
  private long cooldownEnd;
  private int phase;
  private long phaseEnd;
  private long retreatUntil;
  private long nextCheck;

  //----
  Hunter( GameCanvas2 t, int i_x, int i_y )
  { 
    super( t, 0, 0, 6, 1 );

    turnMode = 0;
    // Collision radius is 20.
    radius = 5+15;

    sprite = t.ambushSheet.copy();
    sprite.frameTime = 140;
    setMode( 0 );
  }

  //-----
  final void draw( Graphics g, Point camera )
  {
    // Positions are fixed point with 8 fractional bits; shifting gives screen pixels relative to
    // the camera.
    int x = ( ( position.x - camera.x ) >> 8 );
    int y = ( ( position.y - camera.y ) >> 8 );

    switch ( mode ) {
    case 0:
    case 1:
      sprite.draw( g, x, y, sprite.frame, 0, 3 );
      break;

    case 2:
    case 3:
    case 4:
      // Rounds the 256-step heading to one of eight 32-step directions; e.g. heading 250 gives
      // (266 & 255) >> 5 = 0, heading 64 gives 80 >> 5 = 2.
      int dir = ( ( heading + 16 ) & 0xFF ) >> 5;
      sprite.draw( g, x, y, sprite.frame, dir, 3 );
      break;
    }
  }

  //----
  final void update( int delta )
  {
    if ( !reversed ) {
      switch ( mode ) {
      case 0: //寝ている
        {
          // This return leaves update before move, sprite update and the phase flip run.
          if ( active ) return;
          Unit hero = world.player;
          int distance = GameCanvas2.pointDistance( position, hero.position );
        
          // The hero escapes notice while status 3 is 6 and its timer is still running, or while
          // the world is in mode 1 (socialising); otherwise the hunter wakes only within 50 units.
          if ( world.player.statusLevels[3] == 6  &&
               world.gameTime < world.player.effectTimers[7] ) ;
          else if ( world.mode == 1 ) ;
          else if ( distance > 50 ) ;
          else {
            setMode( 1 );
          }
        }
        break;
          
      case 1: //目覚めたので目覚め時間
        // While the player is hidden, setMode(2) returns without changing mode, so the hunter
        // stays in mode 1 and retries every frame.
        if ( cooldownEnd < world.gameTime ) {
          setMode( 2 );
        }
        break;
          
      case 2: //人間を狙いム～ブ＋
        if ( world.player.statusLevels[3] == 6  &&
             world.gameTime < world.player.effectTimers[7] ) {
          setMode( 0 );
          // Returning here skips movement and animation for this frame.
          return;
        }
        else if ( world.mode == 1 ) {
          setMode( 0 );
          return;
        }

        Unit hero = world.player;
          
        // nextCheck is pushed 1000 ms ahead by a contact hit; until then the hunter keeps its
        // random heading instead of steering at the player.
        if ( world.gameTime > nextCheck ) {
          // Distance is taken in whole units (shifted by 8) from the spot where the chase started,
          // not from the hunter's current position.
          int chaseDistance = GameCanvas2.approxDistance( chaseStartX >> 8,
                                              chaseStartY >> 8,
                                              hero.position.x >> 8,
                                              hero.position.y >> 8 );
          if ( chaseDistance > 150 ) //追うのを止める条件
            setMode( 3 );
          else {
            //ロックオンしている
            awake = true;
            heading = GameCanvas2.directionBetween( position, world.player.position );
          }
        }
        else
          speed = baseSpeed;


        // awake works as a one-shot flag: it is set when the hunter locks on and is cleared right
        // after decay() runs.
        if ( awake ) {
          decay();
          awake = false;
        }
        break;
         
      case 3: //追うのを止めた
        // On leaving mode 3 after retreatUntil the hunter sleeps again; until then decay runs
        // whenever awake is set.
        updateAi( world.gameTime );
        if ( retreatUntil < world.gameTime ) {
          setMode( 0 ); //リセット
        }
        else if ( awake ) {
          decay();
          awake = false;
        }

        break;
        
      default:
        break;
      }
    }
    
    super.move( delta );

    sprite.update( world.gameTime, false );

    // The sleeping animation alternates: 1500 ms in phase 2, then 1000 ms in phase 5.
    switch ( phase ) {
    case 2:
      if ( phaseEnd < world.gameTime ) setPhase( 5 );
      break;
     
    case 5:
      if ( phaseEnd < world.gameTime ) setPhase( 2 );
      break;
    }
  }

  //----
  final void updateBehavior() {}

  //----
  final void acquireTarget( Unit target, int range )
  {
    // Only type 0 units are passed on to the base targeting.
    if ( target.type == 0 ) //人狙い
      super.acquireTarget( target, range );
  }

  //----
  final void onContact( Unit that ) {
    if ( that.type == 0 ) { //人攻撃
      switch ( mode ) {
      case 0:
        // Hero contact deals damage only after the hero's timers[0] has expired; it also wakes a
        // sleeping hunter unless the hero is hidden.
        if ( that.timers[0] < world.gameTime ) {
          that.takeHit( this );
        }
        if ( world.player.statusLevels[3] == 6  &&
             world.gameTime < world.player.effectTimers[7] ) ;
        else if ( world.mode == 1 ) ;
        else {
          setMode( 1 );
        }
        break;
            
      case 1:
        break;
            
      case 2: //人間狙い
        // While chasing, a hit is followed by a random new heading held for 1000 ms, so repeated
        // contacts within that second do not re-pick it.
        if ( that.timers[0] < world.gameTime ) {
          that.takeHit( this );
        }

        if ( world.gameTime > nextCheck ) {
          nextCheck = world.gameTime + 1000;
          targetFacing = world.randomInt( 256 );
          heading = targetFacing;
        }
        break;
            
      case 3: //追うのを中止
        break;
      }
    }
  }

  ///----
  private void setMode( int i_mode )
  {
    // A reversed hunter keeps its current mode and phase.
    if ( reversed ) return;

    switch ( i_mode ) {
    case 0: //寝ている
      mode = i_mode;
      setPhase( 2 );
      state = 7;
      break;
        
    case 1: //目覚め時間
      mode = i_mode;
      setPhase( 6 );
      cooldownEnd = world.gameTime + 1000; //目覚め時間
      state = 7;
      break;

    case 2: //追いかける
      // Refusing the chase here leaves mode unchanged; callers in modes 0 and 2 handle the hidden
      // case themselves.
      if ( world.player.statusLevels[3] == 6  &&
           world.gameTime < world.player.effectTimers[7] ) {
        return;
      }
      else if ( world.mode == 1 ) {
        return;
      }
      
      mode = i_mode;
      setPhase( 3 );
      state = 7;
      awake = true;
      targetFacing = GameCanvas2.directionBetween( position, world.player.position );
      heading = targetFacing;
      maxSpeed = baseSpeed;
      // The chase origin is stored so update can measure how far the player has drawn it away.
      chaseStartX = position.x;
      chaseStartY = position.y;
      break;
        
    case 3: //追うのを中止
      mode = i_mode;
      setPhase( 0 );
      state = 1;
      idleUntil = world.gameTime + 3000; //寝るまでの時間
      // Half speed; idleUntil and retreatUntil share the same 3000 ms deadline.
      maxSpeed = baseSpeed * 50 / 100;
      retreatUntil = idleUntil;
          
      break;
    }
  }

  //----
  private void setPhase( int i_phase )
  {
    int sLoop = 2;
    
    switch ( i_phase ) {
    case 0: //寝
      phase = i_phase;
      sprite.play( i_phase, sLoop );
      break;
        
    case 2:
      phase = i_phase;
      sprite.play( i_phase, sLoop );
      phaseEnd = world.gameTime + 1500;
      break;
        
    case 5:
      phase = i_phase;
      sprite.play( i_phase, sLoop );
      phaseEnd = world.gameTime + 1000;
      break;

    case 6: //目覚め
      phase = i_phase;
      // The waking animation is played with 1 instead of sLoop, and no phaseEnd is set, so update
      // does not flip it.
      sprite.play( i_phase, 1 );
      return;
        
    case 3: //追い駆け
      phase = i_phase;
      sprite.play( i_phase, sLoop );
      break;
    }
  }
}
