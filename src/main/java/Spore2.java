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
            // Progress is saved only once a stage has begun; with stage 0 nothing is stopped or
            // written.
            if (game.stage > 0) {
                game.music.stop();
                game.saveProgress(game.currentLevel);
                game.levelData.stop();
                if ((game.player != null) && (game.player.scrollOffset & 0x100) != 0) {
                    game.levelData.play(game.player);
                }
            }
            // Clearing running lets the game thread leave its loop; the thread is not joined here.
            game.running = false;
            game = null;
            gameThread = null;
        }
    }

}
