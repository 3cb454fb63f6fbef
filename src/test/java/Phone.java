import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletTimerTask;

/**
 * Test helper: the phone as a player holds it. MicroEmulator's headless host loads the MIDlet
 * PocketBoxing through its own MIDlet class loader, so the game's classes are reached by name.
 * The test holds the game's timer and fires its ticks itself, so that every run takes one path.
 */
public class Phone {

    /**
     * 53 is the MIDP key code for the keypad's 5.
     */
    static final int KEY_5 = 53;
    static final int FIGHT = 17;

    final MIDlet midlet;
    Object game;
    /**
     * While this latch is closed, the game's timer thread stays blocked inside the task scheduled
     * in the constructor. The game's own tasks then run only through tick().
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** Starts PocketBoxing as MicroEmulator's headless host does, up to the splash screen. */
    static Phone start() throws Throwable {
        Headless.main(new String[] {"PocketBoxing"});
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    Phone(MIDlet midlet) throws Throwable {
        this.midlet = midlet;
        // Polls for up to 1500 × 20 ms = 30 s until the game exists and its start-up task has
        // ticked at least twice.
        for (int i = 0; i < 1500 && (game == null || num("startupTicks") < 2); i++) {
            Thread.sleep(20);
            // The field is set on another thread, so it is read again on every pass.
            game = get(midlet, "game");
        }
        final CountDownLatch held = new CountDownLatch(1);
        ((Timer) get(game, "timer")).schedule(new MIDletTimerTask() {
            public void run() {
                held.countDown();
                try { release.await(); } catch (InterruptedException ignored) { }
            }
        }, 0);
        // Once this task is running, the timer thread stays blocked until release counts down in
        // restart() or stop().
        if (!held.await(30, TimeUnit.SECONDS)) throw new AssertionError("the game's timer is not free");
        // the start-up task has ticked twice and cancelled itself, which MicroEmulator's timer
        // does not heed for a task that has run; a phone's timer drops it
        java.util.List<?> tasks = tasks();
        // The timer's list is shared with the timer thread, so it is changed only while holding
        // its lock.
        synchronized (tasks) {
            for (java.util.Iterator<?> it = tasks.iterator(); it.hasNext();) {
                // A task whose id is -1 is taken off the list, so tick() never picks it.
                if ((Integer) get(it.next(), "id") == -1) it.remove();
            }
        }
    }

    private java.util.List<?> tasks() throws Throwable {
        return (java.util.List<?>) get(get(game, "timer"), "tasks");
    }

    /** The host starts PocketBoxing again, as after the phone was switched off and on. */
    Phone restart() throws Throwable {
        call(MIDletBridge.getMicroEmulator(), "startMidlet", midlet.getClass(), MIDletBridge.getMIDletAccess(midlet));
        // Frees the old game's timer thread. The new Phone then waits for the restarted game.
        release.countDown();
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the MIDlet as the host does and lets the game's timer go. */
    void stop() {
        try {
            // Exceptions are dropped so that teardown cannot hide the test's own failure, and the
            // latch below is always released.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable ignored) { }
        release.countDown();
    }

    DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** A key press and release on the phone's keypad, handled as the display dispatches it. */
    void press(int keyCode) throws Throwable {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        settle();
    }

    /** Waits until the display has handled what is queued: key events and screen changes. */
    private void settle() throws Throwable {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        // Returns once earlier display events have run, or after 5 s at most.
        done.await(5, TimeUnit.SECONDS);
    }

    /** Presses the soft key, or picks the list command, with this label on the current screen. */
    void command(String label) throws Throwable {
        Command cmd = find(label);
        if (cmd == null) throw new AssertionError("no command " + label + " on " + current());
        access().commandAction(cmd, current());
        // A command such as Quit removes the MIDlet's context, and then there is nothing left to
        // settle.
        if (MIDletBridge.getMIDletContext(midlet) != null) settle();
    }

    boolean hasCommand(String label) throws Throwable {
        return find(label) != null;
    }

    private Command find(String label) throws Throwable {
        for (Object c : (Vector<?>) call(current(), "getCommands")) {
            if (((Command) c).getLabel().equals(label)) return (Command) c;
        }
        return null;
    }

    /** Picks an entry of the current list and confirms it with OK. */
    void choose(String entry) throws Throwable {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // Every matching entry is selected. If none match, the selection stays as it was and
            // OK is still pressed.
            if (list.getString(i).equals(entry)) list.setSelectedIndex(i, true);
        }
        command("OK");
    }

    /**
     * The game's timer moves on to its next task and runs it, as the phone's timer would:
     * the earliest of the tasks the game has scheduled and not cancelled.
     */
    void tick() throws Throwable {
        java.util.List<?> tasks = tasks();
        MIDletTimerTask next = null;
        synchronized (tasks) {
            for (Object task : tasks) {
                // Earliest time wins; with equal times the first task in list order is taken,
                // because the test is a strict <.
                if (next == null || (Long) get(task, "time") < (Long) get(next, "time")) next = (MIDletTimerTask) task;
            }
            if (next == null) throw new AssertionError("no timer task is scheduled");
            tasks.remove(next);
            long period = (Long) get(next, "period");
            // A repeating task goes back at time + period, so a task due at 1000 with period 50
            // next falls due at 1050. A one-shot task is dropped.
            if (period > 0) {
                set(next, "time", (Long) get(next, "time") + period);
                ((java.util.List<Object>) tasks).add(next);
            }
        }
        // The task runs outside the lock, so it can schedule or cancel tasks as it runs.
        next.run();
    }

    void toMainScreen() throws Throwable {
        press(KEY_5);
        press(KEY_5);
    }

    /** Play -> PROFILE -> OK -> the MATCH screen. */
    void toMatch() throws Throwable {
        toMainScreen();
        command("Play");
        command("OK");
    }

    /** From the MATCH screen: OK -> round intro, ticked through to the fight screen. */
    void intoTheRing() throws Throwable {
        command("OK");
        for (int i = 0; i < 20 && num("gameState") != FIGHT; i++) tick();
    }

    void toFight() throws Throwable {
        toMatch();
        intoTheRing();
    }

    /** The player's punch on target 5 knocks out the opponent, whose health is left at 1. */
    void knockOut() throws Throwable {
        setNum("opponentHealth", 1);
        place(5, 0, 0);
        press(KEY_5);
        tick();
    }

    /** Puts the opponent's head right on the pad's target (keys 1-9), dx and dy pixels off. */
    void place(int target, int dx, int dy) throws Throwable {
        // Integer division: 37 / 2 = 18 and 33 / 2 = 16, so the head sits at pad x − 8 + dx and
        // pad y − 9 + dy.
        ints("partXs")[0] = ints("padXs")[target] + 10 - 37 / 2 + dx;
        ints("partYs")[0] = ints("padYs")[target] + 7 - 33 / 2 + dy;
    }

    boolean playing(String clips, int i) throws Throwable {
        return (Boolean) get(((Object[]) get(game, clips))[i], "playing");
    }

    boolean vibrating() throws Throwable {
        // The game's classes, this one included, are reached only through the MIDlet's class
        // loader.
        Class<?> vibration = game.getClass().getClassLoader().loadClass("com.samsung.util.Vibration");
        return System.currentTimeMillis() < field(vibration, "vibratingUntil").getLong(null);
    }

    int num(String field) throws Throwable {
        return (Integer) get(game, field);
    }

    void setNum(String field, int value) throws Throwable {
        set(game, field, value);
    }

    int[] ints(String field) throws Throwable {
        return (int[]) get(game, field);
    }

    static Object get(Object target, String name) throws Throwable {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Throwable {
        field(target.getClass(), name).set(target, value);
    }

    /**
     * Takes the first method with this name and argument count, searching from the runtime class
     * upward. Overloads with the same count are not told apart by type.
     */
    static Object call(Object target, String name, Object... args) throws Throwable {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws Throwable {
        // The subclass is searched first, so a field that shadows one in a superclass wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }
}
