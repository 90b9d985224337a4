/*
 * Groups a sprite's timers, flags, animators and image; timer 9 starts at -1, other timers at 0.
 */
import javax.microedition.lcdui.Image;

public final class SpriteState {
   short[] timers = new short[11];
   boolean[] flags = new boolean[5];
   int animationIndex;
   int stateCode;
   Image sprite;
   long lastTime;
   AnimatedSprite owner;
   Animator primaryAnim;
   Animator secondaryAnim;

   SpriteState() {
      this.timers[9] = -1;
   }
}
