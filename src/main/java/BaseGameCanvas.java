/*
 * Runs a MIDP game canvas: subclasses supply the game through abstract hooks, and this class owns
 * the timer, the record stores, the drawing surfaces, sound, vibration and the Options, Settings
 * and Instructions screens. open() must come first: it stores the names, allocates the settings
 * flags, reads the high-score record and creates the timer. The first showNotify then starts a 100
 * ms startup task. Its first tick builds the menus, images and font and calls initGame, and its
 * second tick cancels it. Task ids -1, 0, 1 and 2 then reach onTimer unless paused. Most drawing
 * helpers paint into frameImage, which paint copies to the screen when getFrameImage returns null.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class BaseGameCanvas extends Canvas implements CommandListener {

    protected MIDlet midlet;

    private List optionsList;
    private List settingsList;
    private Form instructionsForm;

    private RecordStore scoreStore;

    private Command okCommand;
    private Command backCommand;
    private Command optionsCommand;
    private Command playCommand;

    /**
     * Set by pause, resume and hideNotify, and cleared on the second startup tick. While true,
     * keys, the OK command and onTimer calls are dropped.
     */
    private boolean paused;
    protected boolean started = false;
    /**
     * While true, paint draws the "loading..." text over the frame. It is cleared once initGame
     * has returned or failed.
     */
    protected boolean loading = true;

    private Font font;
    /**
     * The main drawing surface. Before the first startup tick it is null, so drawing helpers must
     * not run earlier.
     */
    private Image frameImage;
    /**
     * Holds a copy made by saveBackground that restoreBackground copies back onto frameImage.
     */
    private Image offscreenImage;
    private Graphics frameGraphics;
    private Graphics offscreenGraphics;

    private AudioClip currentClip;
    private Timer timer;
    private Random random = new Random();
    private RecordStore saveStore;

    private GameTimerTask primaryTask;
    private GameTimerTask secondaryTask;
    private GameTimerTask tertiaryTask;
    private GameTimerTask mainTask;

    // Color and layout constants
    protected final int ZERO     = 0;
    protected final int ONE      = 1;
    protected final int COLOR_WHITE      = 0xFFFFFF;
    protected final int COLOR_LIGHT_GRAY = 0xC0C0C0;
    protected final int COLOR_DARK_GRAY  = 0x404040;
    protected final int COLOR_BLACK      = 0x000000;
    protected final int MINUS_ONE        = -1;
    protected final int COLOR_WHITE_TEXT = 0xFFFFFF;
    protected final int ZERO_ALT        = 0;
    protected final int MINUS_ONE_ALT   = -1;
    protected final int ZERO_OPT        = 0;
    protected final int ONE_OPT         = 1;
    protected final int TWO              = 2;
    protected final int EIGHT           = 8;
    protected final int EIGHT_ALT       = 8;
    protected final int ZERO_ALT2       = 0;
    protected final int SIXTEEN         = 16;

    // Key codes
    protected final int KEY_1 = 49;
    /**
     * These key fields equal the standard Canvas KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND
     * codes, which are the ASCII values of the characters.
     */
    protected final int KEY_2 = 50;
    protected final int KEY_3 = 51;
    protected final int KEY_4 = 52;
    protected final int KEY_5 = 53;
    protected final int KEY_6 = 54;
    protected final int KEY_7 = 55;
    protected final int KEY_8 = 56;
    protected final int KEY_9 = 57;
    protected final int KEY_0 = 48;
    protected final int KEY_STAR = 42;
    protected final int KEY_POUND = 35;

    protected int screenWidth;
    protected int screenHeight;

    /**
     * Index 0 is sound and index 1 is vibration. The length of 2 covers the settings list whether
     * or not it has the Vibrate row.
     */
    private boolean[] settingFlags;
    /**
     * Filled from record 1 of the "hs_" store in open(), or written as a zeroed record when that
     * store is empty.
     */
    private byte[] saveData = new byte[140];

    String storeName;
    private boolean firstShow = true;
    /**
     * While true, startup ticks with id -1 do not advance startupTicks.
     */
    private boolean busy = false;
    int startupTicks = 0;

    /**
     * 0 equals Font.SIZE_MEDIUM. Changing this value needs updateFont before the change takes
     * effect.
     */
    private int fontSize = 0;
    private int textColor = 0;
    /**
     * -1 stops drawTextWithBackground from filling a box behind the text.
     */
    private int shadowColor = 0xFFFFFF;
    /**
     * 0 puts x at the left edge of the text, 1 at its centre and 2 at its right edge.
     */
    private int textAlign = 0;

    // ---- Abstract methods to implement ----
    protected abstract void onTimer(int taskId);
    /**
     * Gets raw key codes from keyPressed and -1 from the canvas OK command.
     */
    protected abstract void onKeyPress(int keyId);
    protected abstract void initGame();
    protected abstract boolean canOpenOptions();
    protected abstract Image getFrameImage();
    protected abstract void startGame();
    protected abstract boolean isGameOver();
    protected abstract void resetGame();
    protected abstract void returnToGame();
    protected abstract String getInstructionsText();
    protected abstract boolean hasVibration();
    protected abstract boolean isMenuEnabled();
    protected abstract int getFrameType();

    protected void onInit() { }

    /**
     * Adds Options and Play to the canvas itself. It has no effect when isMenuEnabled is false.
     */
    protected void addMenuCommands() {
        if (!isMenuEnabled()) return;
        optionsCommand = new Command("Options", Command.OK, 1);
        playCommand = new Command("Play", Command.OK, 1);
        addCommand(optionsCommand);
        addCommand(playCommand);
        setCommandListener(this);
    }

    /**
     * Replaces Play with an OK command and re-adds Options after it. This assumes addMenuCommands
     * has already created both commands.
     */
    protected void setOkCommands() {
        if (!isMenuEnabled()) return;
        removeCommand(playCommand);
        removeCommand(optionsCommand);
        playCommand = new Command("OK", Command.OK, 1);
        addCommand(playCommand);
        addCommand(optionsCommand);
        setCommandListener(this);
    }

    /**
     * Replaces the play command with an empty-label command, which commandAction ignores, so the
     * soft key stays present but does nothing.
     */
    protected void setBlankCommand() {
        if (!isMenuEnabled()) return;
        removeCommand(playCommand);
        removeCommand(optionsCommand);
        playCommand = new Command("", Command.OK, 1);
        addCommand(playCommand);
        addCommand(optionsCommand);
        setCommandListener(this);
    }

    /**
     * Runs on the first startup tick and needs the settingFlags array from open(). Both settings
     * default to on. Without vibration the Vibrate row is never added and its flag is forced off,
     * so list indices still match flag indices.
     */
    private void buildMenus() {
        if (!isMenuEnabled()) return;
        instructionsForm = new Form("");
        optionsList = new List("Options", List.IMPLICIT);
        settingsList = new List("Settings", List.MULTIPLE);
        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 1);

        optionsList.addCommand(okCommand);
        optionsList.addCommand(backCommand);
        optionsList.setCommandListener(this);

        instructionsForm.addCommand(backCommand);
        instructionsForm.setCommandListener(this);

        settingsList.addCommand(backCommand);
        settingsList.setCommandListener(this);

        settingFlags[0] = true;
        settingFlags[1] = true;
        settingsList.append("Sound", null);
        settingsList.setSelectedIndex(0, settingFlags[0]);

        if (hasVibration()) {
            settingsList.append("Vibrate", null);
            settingsList.setSelectedIndex(1, settingFlags[1]);
        } else {
            settingFlags[1] = false;
        }

        optionsList.append("Play", null);
        optionsList.append("Instructions", null);
        optionsList.append("Quit", null);
        optionsList.append("Settings", null);
    }

    /**
     * Renames only the first "Play" row. Later calls find no "Play" and change nothing. The menus
     * must already be built.
     */
    public void showResumeOption() {
        for (int i = 0; i < optionsList.size(); i++) {
            if (optionsList.getString(i).equals("Play")) {
                optionsList.set(i, "Resume", null);
                return;
            }
        }
    }

    /**
     * Canvas commands are told apart by label. Commands on the other screens are told apart by
     * object, and for the options list by the selected row's text.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (disp == this) {
            String label = cmd.getLabel();
            if (label.equals("")) return;
            if (label.equals("Play")) {
                startGame();
            } else if (label.equals("OK")) {
                if (paused) return;
                // keyPressed discards code -1, so onKeyPress sees -1 only through this OK command.
                try { onKeyPress(-1); } catch (Exception ex) { handleException(ex); }
            } else if (label.equals("Options")) {
                if (canOpenOptions()) Display.getDisplay(midlet).setCurrent(optionsList);
            }
            return;
        }

        if (disp == optionsList) {
            // Back from Options returns to the game and unpauses it.
            if (cmd == backCommand) {
                returnToGame();
                resume();
                Display.getDisplay(midlet).setCurrent(this);
            } else {
                int sel = optionsList.getSelectedIndex();
                if (sel >= optionsList.size()) return;
                String option = optionsList.getString(sel);
                if (option.equals("Quit")) {
                    // notifyDestroyed does not call destroyApp, so close() runs here first to
                    // close the save store and cancel the timer.
                    close(); midlet.notifyDestroyed();
                } else if (option.equals("New game")) {
                    resume(); resetGame(); Display.getDisplay(midlet).setCurrent(this);
                } else if (option.equals("Play")) {
                    startGame(); resume(); Display.getDisplay(midlet).setCurrent(this);
                } else if (option.equals("Resume")) {
                    returnToGame(); resume(); Display.getDisplay(midlet).setCurrent(this);
                } else if (option.equals("Instructions")) {
                    instructionsForm.setTitle("Instructions");
                    clearForm(instructionsForm);
                    instructionsForm.append(getInstructionsText());
                    Display.getDisplay(midlet).setCurrent(instructionsForm);
                } else if (option.equals("Settings")) {
                    // Copies the stored flags into the checkboxes before showing them, so unsaved
                    // ticks from an earlier visit do not reappear.
                    settingsList.setSelectedFlags(settingFlags);
                    Display.getDisplay(midlet).setCurrent(settingsList);
                }
            }
        } else if (cmd == backCommand) {
            if (disp == settingsList) {
                // Reads the checkbox states back only when leaving Settings. Turning sound off
                // also stops the clip that is playing.
                settingsList.getSelectedFlags(settingFlags);
                if (!settingFlags[0]) stopMusic();
            }
            Display.getDisplay(midlet).setCurrent(optionsList);
        }
        System.gc();
        try { Thread.sleep(100); } catch (Exception ignored) { }
    }

    private void clearForm(Form form) {
        while (form.size() > 0) form.delete(0);
    }

    /**
     * Must run before the canvas is shown, because showNotify schedules on the timer created here.
     * Store failures go to handleException, and the timer is still created.
     */
    public final void open(String name, MIDlet parent) {
        this.storeName = name;
        this.midlet = parent;

        settingFlags = new boolean[2];
        try {
            saveStore = RecordStore.openRecordStore(storeName, true);
            scoreStore = RecordStore.openRecordStore("hs_" + storeName, true);
            if (scoreStore.getNumRecords() > 0) {
                // Reads the existing record 1 into the 140-byte saveData.
                scoreStore.getRecord(1, saveData, 0);
            } else {
                // On first run this stores 140 zero bytes, so the next launch finds record 1.
                scoreStore.addRecord(saveData, 0, saveData.length);
            }
            // The high-score store is closed at once. saveStore stays open until close().
            scoreStore.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            handleException(ex);
        } catch (InvalidRecordIDException ex) {
            handleException(ex);
        } catch (RecordStoreException ex) {
            handleException(ex);
        }

        timer = new Timer();
    }

    public final void pause() { this.paused = true; }
    public final void resume() { this.paused = false; }

    /**
     * The save store is closed before the timer is cancelled. After this call no task can be
     * scheduled again.
     */
    public final void close() {
        try {
            saveStore.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            handleException(ex);
        } catch (RecordStoreException ex) {
            handleException(ex);
        }
        timer.cancel();
    }

    /**
     * A subclass frame image is drawn at 0,0 for frame type 0xB. Otherwise the area is filled with
     * the current color and the image is drawn 8 pixels lower. Before the first startup tick
     * frameImage is null, so the drawImage call throws and the exception goes to handleException.
     */
    protected void paint(Graphics g) {
        try {
            Image bg = getFrameImage();
            if (bg != null) {
                if (getFrameType() == 0xB) {
                    g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.fillRect(0, 0, 0x80, 0xa0);
                    g.drawImage(bg, 0, 8, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        if (loading) {
            g.fillRect(0, 0, 0x80, 0xa0);
            g.setColor(COLOR_WHITE);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("loading...", 0x2b, 0x48, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The first showing records the screen size and starts the startup task with id -1: no delay,
     * then every 100 ms. Later showings return to the game and unpause it.
     */
    protected final void showNotify() {
        if (firstShow) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            mainTask = new GameTimerTask(this, -1);
            timer.schedule(mainTask, 0L, 100L);
            requestRedraw();
            firstShow = false;
        } else {
            returnToGame();
            resume();
        }
    }

    protected void hideNotify() { pause(); }

    protected void showMenu() {
        Display.getDisplay(midlet).setCurrent(optionsList);
    }

    protected final void keyPressed(int keyId) {
        if (paused) return;
        try {
            // Codes -1, -3 and -5 never reach onKeyPress from here.
            if (keyId == -1 || keyId == -3 || keyId == -5) return;
            onKeyPress(keyId);
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Called on the timer thread for every task. The id tells which task fired.
     */
    public final void onTimerTick(int taskId) {
        if (taskId == -1 && !busy) {
            startupTicks++;
            // The first tick creates both images at screen size before updateFont, because
            // updateFont needs frameGraphics.
            if (startupTicks == 1) {
                if (isMenuEnabled()) buildMenus();
                frameImage = Image.createImage(screenWidth, screenHeight);
                offscreenImage = Image.createImage(screenWidth, screenHeight);
                frameGraphics = frameImage.getGraphics();
                offscreenGraphics = offscreenImage.getGraphics();
                updateFont();
                try { initGame(); } catch (Exception ex) { handleException(ex); }
                loading = false;
                requestRedraw();
            } else if (startupTicks > 1) {
                paused = false;
                mainTask.cancel();
                mainTask = null;
            }
        }
        // Startup ticks also fall through to onTimer with id -1 when not paused.
        if (paused) return;
        try { onTimer(taskId); } catch (Exception ex) { handleException(ex); }
    }

    /**
     * Needs frameGraphics, so the font setters may be used only after the first startup tick.
     */
    private final void updateFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        frameGraphics.setFont(font);
    }

    /**
     * The clip is remembered even with sound off, so stopMusic can stop it later.
     */
    protected final void playClip(AudioClip clip) {
        if (clip == null) return;
        currentClip = clip;
        if (currentClip != null && settingFlags[0]) {
            try { currentClip.play(1, 7); } catch (Exception ignored) { }
        }
    }

    protected final void stopMusic() {
        if (currentClip != null) currentClip.stop();
    }

    /**
     * The argument is multiplied by 1000 before it goes to Vibration.start. Nothing happens when
     * flag 1 is off.
     */
    protected final void vibrate(int durationSec) {
        if (settingFlags[1]) {
            try { Vibration.start(50, durationSec * 1000); } catch (Exception ignored) { }
        }
    }

    protected final void stopVibration() { Vibration.stop(); }

    protected final int abs(int v) { return Math.abs(v); }

    /**
     * max must be greater than min. The remainder lies strictly between -(max-min) and max-min,
     * and abs makes it 0 up to max-min-1. For example, randomRange(0, 100) yields 0 to 99.
     */
    protected final int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    /**
     * Returns 1 when a value from 0 to 99 is below percent. randomChance(30) succeeds for 30 of
     * the 100 values.
     */
    protected final int randomChance(int percent) {
        return (randomRange(ZERO, 100) < percent) ? 1 : 0;
    }

    /**
     * Decodes record 1 as big-endian 4-byte ints into data. With no record, tmp stays zeroed and
     * every value is 0. The masks undo sign extension: bytes 00 00 01 2C give 300.
     */
    protected final void loadInts(int[] data, int count) {
        if (saveStore == null) return;
        byte[] tmp = new byte[count * 4];
        try {
            if (saveStore.getNumRecords() > 0) {
                saveStore.getRecord(1, tmp, 0);
            }
        } catch (RecordStoreNotOpenException ex) {
            handleException(ex);
        } catch (InvalidRecordIDException ex) {
            handleException(ex);
        } catch (RecordStoreException ex) {
            handleException(ex);
        }
        for (int i = 0; i < count; i++) {
            data[i] = tmp[i * 4] << 24 & 0xff000000;
            data[i] |= (tmp[i * 4 + 1] << 16 & 0xff0000);
            data[i] |= (tmp[i * 4 + 2] << 8 & 0xff00);
            data[i] |= tmp[i * 4 + 3] & 0xff;
        }
    }

    /**
     * Encodes count ints big-endian and adds record 1 or overwrites it. 300 becomes 00 00 01 2C,
     * which loadInts reads back.
     */
    protected final void saveInts(int[] data, int count) {
        if (saveStore == null) return;
        byte[] tmp = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            tmp[i * 4] = (byte)(data[i] >>> 24);
            tmp[i * 4 + 1] = (byte)(data[i] >>> 16);
            tmp[i * 4 + 2] = (byte)(data[i] >>> 8);
            tmp[i * 4 + 3] = (byte)data[i];
        }
        try {
            if (saveStore.getNumRecords() < 1) {
                saveStore.addRecord(tmp, 0, tmp.length);
            } else {
                saveStore.setRecord(1, tmp, 0, tmp.length);
            }
        } catch (RecordStoreNotOpenException ex) {
            handleException(ex);
        } catch (InvalidRecordIDException ex) {
            handleException(ex);
        } catch (RecordStoreException ex) {
            handleException(ex);
        }
    }

    /**
     * A repeat of 0 fires once after delay ms. Any other value fires at once and then every delay
     * ms. Any earlier primary task is cancelled first, and onTimer receives id 0.
     */
    protected final void schedulePrimary(int delay, int repeat) {
        if (primaryTask != null) cancelPrimary();
        primaryTask = new GameTimerTask(this, 0);
        if (repeat == 0) timer.schedule(primaryTask, delay);
        else timer.schedule(primaryTask, 0L, delay);
    }

    /**
     * Works like schedulePrimary, with id 1.
     */
    protected final void scheduleSecondary(int delay, int repeat) {
        if (secondaryTask != null) cancelSecondary();
        secondaryTask = new GameTimerTask(this, 1);
        if (repeat == 0) timer.schedule(secondaryTask, delay);
        else timer.schedule(secondaryTask, 0L, delay);
    }

    /**
     * Works like schedulePrimary, with id 2.
     */
    protected final void scheduleTertiary(int delay, int repeat) {
        if (tertiaryTask != null) cancelTertiary();
        tertiaryTask = new GameTimerTask(this, 2);
        if (repeat == 0) timer.schedule(tertiaryTask, delay);
        else timer.schedule(tertiaryTask, 0L, delay);
    }

    /**
     * The cancelled task stays referenced. The next schedule call replaces it.
     */
    protected final void cancelPrimary() { if (primaryTask != null) primaryTask.cancel(); }
    protected final void cancelSecondary() { if (secondaryTask != null) secondaryTask.cancel(); }
    protected final void cancelTertiary() { if (tertiaryTask != null) tertiaryTask.cancel(); }

    /**
     * Copies the current frame into offscreenImage.
     */
    protected final void saveBackground() { offscreenGraphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT); }
    /**
     * Copies the saved image back over the frame.
     */
    protected final void restoreBackground() { frameGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT); }
    protected final void requestRedraw() { repaint(); }

    protected final void drawImage(int x, int y, Image img) {
        if (img == null) return;
        frameGraphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected final void fillWhite() {
        int oldColor = frameGraphics.getColor();
        setColor(COLOR_WHITE);
        setColor(COLOR_BLACK);
        frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
        setColor(oldColor);
    }

    /**
     * Fills the whole frame, then restores the previous drawing color.
     */
    protected final void fillBlack() {
        int oldColor = frameGraphics.getColor();
        setColor(COLOR_BLACK);
        frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
        setColor(oldColor);
    }

    protected final void fillScreen(int color) {
        int oldColor = frameGraphics.getColor();
        setColor(color);
        frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
        setColor(oldColor);
    }

    /**
     * The font is rebuilt only when the size changes.
     */
    protected final void setTextStyle(int size, int textCol, int bgCol, int align) {
        textColor = textCol;
        shadowColor = bgCol;
        textAlign = align;
        if (fontSize != size) { fontSize = size; updateFont(); }
    }

    protected final void setFontSize(int size) {
        if (fontSize != size) { fontSize = size; updateFont(); }
    }

    protected final void setTextColors(int textCol, int bgCol) {
        textColor = textCol;
        shadowColor = bgCol;
    }

    protected final void setTextAlign(int align) { textAlign = align; }

    /**
     * Shifts x by the text width for the alignment. With width 40 at x=64, centre alignment draws
     * from 44 and right alignment from 24. Text is drawn 1 pixel below y, and the previous color
     * is restored.
     */
    protected final void drawText(int x, int y, String text) {
        int oldColor = frameGraphics.getColor();
        int ox = x;
        int w = font.stringWidth(text);
        if (textAlign != 0) {
            if (textAlign == 2) ox -= w;
            else if (textAlign == 1) ox -= w / 2;
        }
        frameGraphics.setColor(textColor);
        frameGraphics.drawString(text, ox, y + 1, Graphics.TOP | Graphics.LEFT);
        frameGraphics.setColor(oldColor);
    }

    /**
     * The box is the text width wide and as tall as the font's baseline position, starting at y.
     * The text sits 1 pixel lower.
     */
    protected final void drawTextWithBackground(int x, int y, String text) {
        int oldColor = frameGraphics.getColor();
        int ox = x;
        int w = font.stringWidth(text);
        int h = font.getBaselinePosition();
        if (textAlign != 0) {
            if (textAlign == 2) ox -= w;
            else if (textAlign == 1) ox -= w / 2;
        }
        if (shadowColor != -1) {
            frameGraphics.setColor(shadowColor);
            frameGraphics.fillRect(ox, y, w, h);
        }
        frameGraphics.setColor(textColor);
        frameGraphics.drawString(text, ox, y + 1, Graphics.TOP | Graphics.LEFT);
        frameGraphics.setColor(oldColor);
    }

    /**
     * Draws at size 0 and then restores the previous size, rebuilding the font both times.
     */
    protected final void drawPlainText(int x, int y, String text) {
        int oldSize = fontSize;
        fontSize = 0; updateFont();
        drawText(x, y, text);
        fontSize = oldSize; updateFont();
    }

    protected final void drawPlainTextWithBackground(int x, int y, String text) {
        int oldSize = fontSize;
        fontSize = 0; updateFont();
        drawTextWithBackground(x, y, text);
        fontSize = oldSize; updateFont();
    }

    protected final void setColor(int color) { frameGraphics.setColor(color); }
    protected final void drawLine(int x1, int y1, int x2, int y2) { frameGraphics.drawLine(x1, y1, x2, y2); }
    protected final void drawHorizontalLine(int x1, int x2, int y) { frameGraphics.drawLine(x1, y, x2, y); }
    protected final void drawVerticalLine(int x, int y1, int y2) { frameGraphics.drawLine(x, y1, x, y2); }

    /**
     * drawRect covers width+1 pixels, so 1 is subtracted. Corners (10,10) and (20,15) outline x 10
     * to 19 and y 10 to 14, the same area fillRect covers.
     */
    protected final void drawRectOutline(int x1, int y1, int x2, int y2) {
        frameGraphics.drawRect(Math.min(x1, x2), Math.min(y1, y2),
                Math.abs(x1 - x2) - 1, Math.abs(y1 - y2) - 1);
    }

    protected final void fillRect(int x1, int y1, int x2, int y2) {
        frameGraphics.fillRect(Math.min(x1, x2), Math.min(y1, y2),
                Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * x and y are the top-left of the bounding box, and w and h are its size, not a radius.
     */
    protected final void drawCircle(int x, int y, int w, int h) {
        frameGraphics.drawArc(x, y, w, h, 0, 360);
    }

    protected final void fillCircle(int x, int y, int w, int h) {
        frameGraphics.fillArc(x, y, w, h, 0, 360);
    }

    /**
     * The two corners may be given in any order. r is used as both the arc width and the arc
     * height.
     */
    protected final void drawRoundRectOutline(int x1, int y1, int x2, int y2, int r) {
        frameGraphics.drawRoundRect(Math.min(x1, x2), Math.min(y1, y2),
                Math.abs(x1 - x2), Math.abs(y1 - y2), r, r);
    }

    protected final void fillRoundRect(int x1, int y1, int x2, int y2, int r) {
        frameGraphics.fillRoundRect(Math.min(x1, x2), Math.min(y1, y2),
                Math.abs(x1 - x2), Math.abs(y1 - y2), r, r);
    }

    /**
     * Drawing outside this rectangle is clipped until resetClip restores the full screen.
     */
    protected final void setClipRect(int x1, int y1, int x2, int y2) {
        frameGraphics.setClip(Math.min(x1, x2), Math.min(y1, y2),
                Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    protected final void resetClip() { frameGraphics.setClip(0, 0, screenWidth, screenHeight); }

    protected final void handleException(Exception ex) { }
    protected final void log(String msg) { }
}
