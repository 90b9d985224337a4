/*
 * A short-lived shot in six kinds, built by the constructor or reused through launch, that moves
 * at its base speed until nextActionTime and then enters phase 1, after which it is removed either
 * at once or after its burst animation and a pause window. Kind 3 draws a single image and has no
 * animation; the others draw an AnimatedSprite. Phase 1 can start from the timer in update, from
 * touching the player in onContact, or from takeHit, and each path calls setPauseTimer, whose
 * pauseUntil keeps contact damaging and delays removal for kinds 1 and 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//----
public final class Turret2 extends Unit
  implements Constants
{
  private int phase;
  private int kind;
  private AnimatedSprite animation;
  private Image image;
  long nextActionTime;
  private long pauseUntil;

  //---
  Turret2( GameCanvas2 t, int i_x, int i_y, int i_kind, int i_heading )
  {
    super( t, i_x, i_y, 22, 1 );

    super.radius = 5 + 11;
    super.health = 0;

    switch ( i_kind ) {
    case 0:
      animation = new AnimatedSprite( t.wormSpitSheet, 81 ); //砲台の台
      break;
    case 1:
    case 2:
      animation = new AnimatedSprite( t.fireballSprite, 16 ); //タイガー戦車
      // Kinds 1 to 5 move at two thirds of the inherited base speed; kind 0 keeps it.
      baseSpeed = baseSpeed * 2 / 3;
      break;

    case 3:
      image = t.rockTossImage; //誘導砲
      baseSpeed = baseSpeed * 2 / 3;
      damage = 13;
      break;

    case 4:
    case 5:
      animation = new AnimatedSprite( t.spikeSprite, 80 ); //砲台の銃身
      baseSpeed = baseSpeed * 2 / 3;
    }

    launch( i_x, i_y, i_kind, i_heading );
  }

  //----
  final void launch( int i_x, int i_y, int i_kind, int i_heading )
  {
    super.position.x = i_x << 8;
    super.position.y = i_y << 8;
    
    // launch resets position, removal and phase, so one instance can be fired again.
    super.removed = false;

    kind = i_kind;
    phase = 0;

    switch ( kind ) {
    case 0:
      animation.currentAnimation = animation.animations[ 0 ];
      animation.currentAnimation.start();
      // Delay before acting: 1000 ms for kinds 0, 4 and 5, 750 for 1 and 2, 1500 for 3.
      nextActionTime = world.gameTime + 1000;

      // Direction to the player in 256 steps; e.g. mounting 0 and direction 200 give (328 & 255) -
      // 128 = -56, clamped to -32, so the aim is 224.
      targetFacing = GameCanvas2.directionBetween( position, world.player.position );
      // The aim is clamped to within 32 steps on either side of the mounting direction, measured
      // the short way round the 256-step circle.
      targetFacing = i_heading + Math.max( Math.min( ( targetFacing - i_heading + 128 & 255 ) - 128, 32 ), -32 ) & 255;
      heading = targetFacing;
      break;
      
    case 1:
    case 2:
      animation.currentAnimation = animation.animations[ 0 ];
      animation.currentAnimation.start();
      nextActionTime = world.gameTime + 750;

      targetFacing = i_heading;
      heading = i_heading;
      break;
      
    case 3:
      targetFacing = GameCanvas2.directionBetween( position, world.player.position );
      heading = targetFacing;
      nextActionTime = world.gameTime + 1500;
      break;
      
    case 4:
    case 5:
      animation.currentAnimation = animation.animations[ 0 ];
      animation.currentAnimation.start();
      targetFacing = i_heading;
      heading = i_heading;
      nextActionTime = world.gameTime + 1000; //発射ゼロ時間
    }
  }

  //----
  final void draw( Graphics g, Point camera )
  {
    // Kept in fixed point here: the image path shifts by 8, the animated path passes unshifted
    // values to the sprite.
    int x = position.x - camera.x;
    int y = position.y - camera.y;

    if ( kind == 3 ) { //誘導砲
      g.drawImage( image, x >> 8, y >> 8, 3 );
      return;
    }

    animation.position.x = x;
    animation.position.y = y;
    
    if ( kind == 4  ||  kind == 5 ) {
      // Heading is rounded to one of eight octants; odd octants use animation 1, and each pair of
      // octants picks a start frame, e.g. heading 64 gives octant 2, animation 0, frame 5.
      int direction = ( ( heading + 16 ) & 0xFF ) >> 5;
      int frame1 = direction % 2;
      int frame0;
      switch ( direction >> 1 ) {
      case 0:
        frame0 = 0;
        break;
      case 1:
        frame0 = 5;
        break;
          
      case 2:
        frame0 = 3;
        break;

      case 3:
        frame0 = 6;
        break;
        
      default:
        frame0 = 0;
        break;
      }

      animation.currentAnimation = animation.animations[ frame1 ];
      animation.drawFrame( g, 3, frame0 );
    }
    else {
      animation.drawFrame( g, 3, -1 );
    }
  }

  //----
  final void update( int delta )
  {
    if ( kind != 3 ) { //誘導砲以外
      // Kind 3 has no animation to advance.
      animation.advance( world.frameDelta );
    }

    updateBehavior();
 
    // Outside phase 1 the unit moves until nextActionTime passes, then acts once; kinds 3 and
    // above are flagged removed at once.
    if ( phase != 1 ) {

      if ( world.gameTime > nextActionTime ) {

        phase = 1;
        setPauseTimer();
        
        if ( kind >= 3 ) { //誘導砲など
          removed = true;
        }
        else {
          animation.currentAnimation = animation.animations[ 1 ];
          animation.currentAnimation.start();
        }
      }
      else { //actionしない
        // Once phase 1 starts, the shot stops moving.
        speed = baseSpeed;
        
        super.move( delta );
      }
    }
  }

  //----
  final void updateBehavior()
  {
    // After phase 1's animation stops, kind 0 is removed at once and kinds 1 and 2 also wait for
    // pauseUntil; kinds 3 and up are already removed on entering phase 1.
    if ( phase == 1  &&  kind < 3 ) { //行動中　誘導砲以外
      if ( !animation.currentAnimation.running ) { //行動中
        if ( kind == 0 ) { //砲台の台
          //すぐ次の行動に移す
          removed = true;
        }
        else {
          if ( world.gameTime > pauseUntil ) {
            removed = true;
          }
        }
      }
    }
  }

  //----
  final void onContact( Unit that ) 
  {
    if ( phase != 1  &&  that.type == 0 ) {
      PlayerCreature pCreature = (PlayerCreature)that;
      
      phase = 1;
      setPauseTimer();
      
      if ( that.timers[0] < world.gameTime )
        that.takeHit( this );

      if ( kind == 5 ) { //誘導砲の銃身
        // Sets the player's effectTimers[13] to 2000 ms ahead.
        pCreature.effectTimers[13] = world.gameTime + 2000; //休止する
      }
      
      if ( kind >= 3 ) {
        removed = true;
      }
      else {
        animation.currentAnimation = animation.animations[ 1 ];
        animation.currentAnimation.start();
      }
    }
    // Touching a type 11 unit outside phase 1 removes this shot and hits that unit if its
    // timers[0] has run out.
    if ( phase != 1  &&  that.type == 11 ) { //trap
      removed = true;
      if ( that.timers[0] < world.gameTime ) {
        that.takeHit( this );
      }
    }
    // Apart from phase, player contact keeps hurting while the pause window is open, still gated
    // by the player's timers[0].
    if ( that.type == 0 ) { //PlayerCreature
      if ( pauseUntil > world.gameTime ) {
        if ( that.timers[0] < world.gameTime ) {
          that.takeHit( this );
        }
      }
    }
  }

  //----
  final void takeHit( Unit attacker )
  {
    // Only kinds below 3 react to hits, starting phase 1 and the burst animation without removing
    // themselves; kinds 3 and above ignore hits.
    if ( kind < 3  &&  phase != 1 ) {
      phase = 1;
      setPauseTimer();
      animation.currentAnimation = animation.animations[ 1 ];
      animation.currentAnimation.start();
    }
  }


  //----
  private void setPauseTimer()
  {
    // Kind 2 keeps its pause window for 2000 ms, the others for 1000.
    if ( kind == 2 )
      pauseUntil = world.gameTime + 2000;
    else
      pauseUntil = world.gameTime + 1000;
  }

}
