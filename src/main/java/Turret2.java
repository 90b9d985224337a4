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
    // Health starts at 0, so the unit has no health pool from the start.
    super.health = 0;

    switch ( i_kind ) {
    case 0:
      animation = new AnimatedSprite( t.imgArray, 81 ); //砲台の台
      break;
    case 1:
    case 2:
      animation = new AnimatedSprite( t.tankSheet, 16 ); //タイガー戦車
      baseSpeed = baseSpeed * 2 / 3;
      break;

    case 3:
      image = t.talImage; //誘導砲
      baseSpeed = baseSpeed * 2 / 3;
      damage = 13;
      break;

    case 4:
    case 5:
      animation = new AnimatedSprite( t.barrelSheet, 80 ); //砲台の銃身
      baseSpeed = baseSpeed * 2 / 3;
    }

    launch( i_x, i_y, i_kind, i_heading );
  }

  //----
  final void launch( int i_x, int i_y, int i_kind, int i_heading )
  {
    // Positions are kept in fixed point with 8 fraction bits, e.g. 10 becomes 2560.
    super.position.x = i_x << 8;
    super.position.y = i_y << 8;
    
    super.attacked = false;

    kind = i_kind;
    phase = 0;

    switch ( kind ) {
    case 0:
      animation.current = animation.animations[ 0 ];
      animation.current.restart();
      nextActionTime = unitas.time + 1000;

      targetHeading = GameCanvas2.angle( position, unitas.heroi.position );
      // The aim is clamped to within 32 steps of the heading (a 256-step circle) on either side of
      // the mounting direction.
      targetHeading = Math.max( Math.min( targetHeading, i_heading + 32 ), i_heading - 32 );
      heading = targetHeading;
      break;
      
    case 1:
    case 2:
      animation.current = animation.animations[ 0 ];
      animation.current.restart();
      nextActionTime = unitas.time + 750;

      targetHeading = i_heading;
      heading = i_heading;
      break;
      
    case 3:
      targetHeading = GameCanvas2.angle( position, unitas.heroi.position );
      heading = targetHeading;
      nextActionTime = unitas.time + 1500;
      break;
      
    case 4:
    case 5:
      animation.current = animation.animations[ 0 ];
      animation.current.restart();
      targetHeading = i_heading;
      heading = i_heading;
      nextActionTime = unitas.time + 1000; //発射ゼロ時間
    }
  }

  //----
  final void draw( Graphics g, Point frame )
  {
    int x = position.x - frame.x;
    int y = position.y - frame.y;

    if ( kind == 3 ) { //誘導砲
      g.drawImage( image, x >> 8, y >> 8, 3 );
      return;
    }

    animation.position.x = x;
    animation.position.y = y;
    
    if ( kind == 4  ||  kind == 5 ) {
      // Eight directions are mapped to 4 frames by direction >> 1, and the odd or even parity
      // picks the animation.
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

      animation.current = animation.animations[ frame1 ];
      animation.drawFrame( g, 3, frame0 );
    }
    else {
      animation.drawFrame( g, 3, -1 );
    }
  }

  //----
  final void showDamageNumber( int lines )
  {
    if ( kind != 3 ) { //誘導砲以外
      animation.setAnimation( unitas.tick );
    }

    onSpawn();
 
    // Outside phase 1 the unit moves until nextActionTime passes, then acts once; kinds 3 and
    // above are flagged attacked at once.
    if ( phase != 1 ) {

      if ( unitas.time > nextActionTime ) {

        phase = 1;
        setPauseTimer();
        
        if ( kind >= 3 ) { //誘導砲など
          attacked = true;
        }
        else {
          animation.current = animation.animations[ 1 ];
          animation.current.restart();
        }
      }
      else { //actionしない
        speed = baseSpeed;
        
        super.move( lines );
      }
    }
  }

  //----
  final void onSpawn()
  {
    // A tank stays in action until its pause expires; a base is flagged at once.
    if ( phase == 1  &&  kind < 3 ) { //行動中　誘導砲以外
      if ( !animation.current.finished ) { //行動中
        if ( kind == 0 ) { //砲台の台
          //すぐ次の行動に移す
          attacked = true;
        }
        else {
          if ( unitas.time > pauseUntil ) {
            attacked = true;
          }
        }
      }
    }
  }

  //----
  final void onAttacked( Unit that ) 
  {
    if ( phase != 1  &&  that.type == 0 ) {
      // This cast holds because type 0 is always a PlayerCreature.
      PlayerCreature pCreature = (PlayerCreature)that;
      
      phase = 1;
      setPauseTimer();
      
      if ( that.timer[0] < unitas.time )
        that.onAttack( this );

      if ( kind == 5 ) { //誘導砲の銃身
        // Kind 5 sets the hero's status timer 13 for 2000 ms.
        pCreature.statusTimers2[13] = unitas.time + 2000; //休止する
      }
      
      if ( kind >= 3 ) {
        attacked = true;
      }
      else {
        animation.current = animation.animations[ 1 ];
        animation.current.restart();
      }
    }
    if ( phase != 1  &&  that.type == 11 ) { //trap
      attacked = true;
      if ( that.timer[0] < unitas.time ) {
        that.onAttack( this );
      }
    }
    if ( that.type == 0 ) { //PlayerCreature
      // While paused after acting, contact keeps hurting the hero, gated by the hero's hit timer.
      if ( pauseUntil > unitas.time ) {
        if ( that.timer[0] < unitas.time ) {
          that.onAttack( this );
        }
      }
    }
  }

  //----
  final void onAttack( Unit target )
  {
    if ( kind < 3  &&  phase != 1 ) {
      phase = 1;
      setPauseTimer();
      animation.current = animation.animations[ 1 ];
      animation.current.restart();
    }
  }


  //----
  private void setPauseTimer()
  {
    // Kind 2 pauses 2000 ms and all other kinds 1000 ms.
    if ( kind == 2 )
      pauseUntil = unitas.time + 2000;
    else
      pauseUntil = unitas.time + 1000;
  }

}
