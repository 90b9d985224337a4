import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Spore2
        extends MIDlet implements Constants

{
    static Display display;
    static GameCanvas2 game;
    private Thread gameThread;
    private boolean started;

    protected void startApp()
    {

        // startApp runs again after each resume, so the canvas and its thread are built only on
        // the first call; later calls just reshow the same canvas.
        if (started) {
            System.out.println("startApp() - resume");
            display.setCurrent(game);
            game.showNotify();
        }
        else {
            System.out.println("startApp() - new");
            game = new GameCanvas2(this);
            display = Display.getDisplay(this);
            started = true;
            display.setCurrent(game);

            // The canvas is the Runnable that drives the game loop; it starts after the canvas is
            // made current.
            gameThread = new Thread(game);
            gameThread.start();
        }
    }

    protected void pauseApp()
    {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
        System.out.println("DestroyApp()");
        if (game != null) {
            // Progress is saved only once the game has left state 0; in state 0 nothing is
            // stopped or written. A pending bonus unlock of the current level is taken first.
            if (game.state > 0) {
                game.musicPlayer.stop();
                game.tryUnlock(game.levelIndex);
                game.gameState.savePrefs();
                if ((game.player != null) && (game.player.partMask & 0x100) != 0) {
                    game.gameState.saveProgress(game.player);
                }
            }
            // Clearing needsRedraw lets the game thread leave its loop; the thread is not joined
            // here.
            game.needsRedraw = false;
            game = null;
            gameThread = null;
        }
    }

}
