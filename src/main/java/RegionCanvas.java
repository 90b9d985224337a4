/*
 * Gives subclasses an empty PlayerListener callback to override and a static drawRegion that
 * passes every argument unchanged to Graphics.drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

abstract class RegionCanvas extends KeyCanvas implements PlayerListener, Constants {
   public void playerUpdate(Player player, String event, Object data) {
   }

   public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
      graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
   }
}
