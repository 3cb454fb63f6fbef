/*
 * Connects java.util.Timer to the canvas: each run passes its fixed id to onTimerTick on the timer
 * thread.
 */
import java.util.TimerTask;

public final class GameTimerTask extends TimerTask {

    private BaseGameCanvas canvas;
    private int id;

    public GameTimerTask(BaseGameCanvas canvas, int id) {
        this.canvas = canvas;
        this.id = id;
    }

    public int getId() { return id; }

    public void run() {
        canvas.onTimerTick(id);
    }
}
