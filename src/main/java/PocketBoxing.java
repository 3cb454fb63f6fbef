/*
 * The first startApp creates, opens and shows the BoxingGame canvas. Later starts show it again
 * and resume it, pauseApp pauses it and destroyApp closes it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * PocketBoxing — a boxing game MIDlet.
 */
public class PocketBoxing extends MIDlet {

    BoxingGame game;

    public void startApp() {
        if (game == null) {
            game = new BoxingGame();
            game.loading = true;
            game.open("boxing", this);
            Display.getDisplay(this).setCurrent(game);
        } else {
            Display.getDisplay(this).setCurrent(game);
            game.resume();
        }
    }

    public void pauseApp() {
        game.pause();
    }

    public void destroyApp(boolean unconditional) {
        game.close();
    }
}
