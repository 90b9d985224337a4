/*
 * Full-screen canvas base where consumeKey clears one held bit in keyState and records that key as
 * pressedKey.
 */
import javax.microedition.lcdui.game.GameCanvas;

abstract class KeyCanvas extends GameCanvas implements Constants {
   int keyState;
   int pressedKey;

   KeyCanvas() {
      super(false);
      this.setFullScreenMode(true);
   }

   final void consumeKey(int key) {
      if ((this.keyState & key) != 0) {
         this.keyState &= ~key;
         this.pressedKey = key;
      }

   }
}
