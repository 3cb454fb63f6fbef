/*
 * Plays each job of the game as a player would, on a PocketBoxing MIDlet that Phone starts in
 * MicroEmulator's headless host. Every test starts a fresh Phone, drives it with key presses,
 * soft-key commands and list choices, and reads or sets the game's private fields by name. The
 * game's timer is held by Phone, so a tick happens only when a test calls tick() and each run
 * follows the same path. The @After method ends the MIDlet and frees the held timer thread before
 * the next test starts its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in JOBS.md, played on MicroEmulator as a player plays it. */
public class JobsTest {

    /**
     * Set by each test; restart() hands back a new Phone, so tests that restart reassign it.
     */
    private Phone phone;

    @After
    public void stop() {
        // Null when Phone.start() threw before returning, so there is nothing to stop.
        if (phone != null) phone.stop();
    }

    @Test
    public void startShowsTheSplashWithItsJingle() throws Throwable {
        phone = Phone.start();
        // The game's state codes as these tests see them: 9 at start, 10 and 11 after one and two
        // presses of key 5, then 13 and 14 for Play and OK, 19 for the round intro, 17 for the
        // fight and 15 after a match.
        assertEquals(9, phone.num("gameState"));
        assertFalse((Boolean) Phone.get(phone.game, "loading"));
        assertSame(phone.game, phone.current());
        // Both record stores must exist once start-up has finished, even before anything has been
        // saved.
        String[] stores = RecordStore.listRecordStores();
        assertTrue(java.util.Arrays.asList(stores).containsAll(java.util.Arrays.asList("boxing", "hs_boxing")));
        for (String images : new String[] {"sounds", "logoImages", "stripImages", "playerGloveImgs", "attackImgs",
                "blockImgs", "punchImgs", "buttonImgs", "cornerImgs"}) {
            // Every slot of each array is checked, so one missing image or clip fails with the
            // array's name.
            for (Object image : (Object[]) Phone.get(phone.game, images)) assertNotNull(images, image);
        }
        for (String image : new String[] {"backgroundImg", "padKeyImg", "koImg"}) {
            assertNotNull(image, Phone.get(phone.game, image));
        }
        assertNotNull(((Object[]) Phone.get(phone.game, "bgImgs"))[0]);
        // Clip 1 is the one the splash starts; the stub AudioClip only records that play was
        // called.
        assertTrue(phone.playing("sounds", 1));

        // a resource stream may hand back fewer bytes in one read than were asked for
        byte[] file = new byte[29240];
        // readFully keeps reading until all 29240 bytes are in, so the copy is whole even if the
        // resource stream returns short reads.
        new java.io.DataInputStream(JobsTest.class.getResourceAsStream("/boxing.res")).readFully(file);
        java.io.InputStream trickle = new java.io.ByteArrayInputStream(file) {
            // Each read returns at most 16 bytes, so a loader that assumes one read fills its
            // buffer gets too little data.
            public int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 16)); }
        };
        // The game's classes come from MicroEmulator's MIDlet class loader, so ResourceLoader has
        // to be loaded through that loader and reached by reflection.
        Object loader = phone.game.getClass().getClassLoader().loadClass("ResourceLoader").newInstance();
        assertNotNull(Phone.call(loader, "loadAudio", trickle, 176));
        // loadAudio must consume exactly its 176 bytes, no fewer and no more, or the offsets that
        // follow would be wrong.
        assertEquals(file.length - 176, trickle.available());
        // After the 176 bytes already read, skipping 2841 - 176 puts the stream at offset 2841.
        trickle.skip(2841 - 176);
        assertNotNull(Phone.call(loader, "loadImage", trickle, 3473));
        trickle.skip(7581);
        Image[] logos = new Image[2];
        // loadImages fills the caller's array, one image per length given.
        Phone.call(loader, "loadImages", trickle, new int[] {224, 501}, logos);
        assertNotNull(logos[1]);
    }

    @Test
    public void keysLeadThroughTheTitleScreensToTheMainScreen() throws Throwable {
        phone = Phone.start();
        phone.press(Phone.KEY_5);
        assertEquals(10, phone.num("gameState"));
        assertNotNull(Phone.get(phone.game, "backgroundImg"));
        // Play is not yet on the second title screen; it appears only on the main screen.
        assertFalse(phone.hasCommand("Play"));
        phone.press(Phone.KEY_5);
        assertEquals(11, phone.num("gameState"));
        assertNotNull(Phone.get(phone.game, "backgroundImg"));
        assertTrue(phone.hasCommand("Options"));
        assertTrue(phone.hasCommand("Play"));
    }

    @Test
    public void instructionsShowTheTextAndBackReturnsToTheOptions() throws Throwable {
        phone = Phone.start();
        phone.toMainScreen();
        phone.command("Options");
        // Kept so Back can be checked to return this same List object.
        List options = (List) phone.current();
        assertEquals("Options", options.getTitle());
        phone.choose("Instructions");
        Form form = (Form) phone.current();
        assertEquals("Instructions", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().contains("To punch to the left use keys 1, 4 and 7"));
        phone.command("Back");
        assertSame(options, phone.current());
        phone.choose("Instructions");
        // Choosing Instructions again reuses the form and does not add the text a second time.
        assertEquals(1, form.size());
    }

    @Test
    public void clearingSoundAndVibrateSilencesThePhone() throws Throwable {
        phone = Phone.start();
        phone.toMainScreen();
        // vibrate is called directly so the vibration stub has something to record before the
        // settings change.
        Phone.call(phone.game, "vibrate", 1);
        assertTrue(phone.vibrating());
        Phone.call(phone.game, "stopVibration");
        phone.command("Options");
        phone.choose("Settings");
        List settings = (List) phone.current();
        assertEquals("Sound", settings.getString(0));
        assertEquals("Vibrate", settings.getString(1));
        assertTrue(settings.isSelected(0) && settings.isSelected(1));
        settings.setSelectedIndex(0, false);
        settings.setSelectedIndex(1, false);
        // Unticking the entries alone changes nothing; the choices take effect only when Back
        // leaves the settings screen.
        assertTrue(phone.playing("sounds", 1));
        phone.command("Back");
        assertEquals("Options", phone.current().getTitle());
        // Leaving the settings with Sound cleared stops the splash jingle that was still playing.
        assertFalse(phone.playing("sounds", 1));
        Phone.call(phone.game, "playClip", ((Object[]) Phone.get(phone.game, "sounds"))[8]);
        // With Sound cleared, playClip leaves the clip stopped.
        assertFalse(phone.playing("sounds", 8));
        Phone.call(phone.game, "vibrate", 1);
        // With Vibrate cleared, vibrate does not start the stub's timer.
        assertFalse(phone.vibrating());
    }

    @Test
    public void playLeadsFromProfileAndMatchThroughTheRoundIntroToTheFight() throws Throwable {
        phone = Phone.start();
        phone.toMainScreen();
        phone.command("Play");
        assertEquals(13, phone.num("gameState"));
        assertTrue(phone.hasCommand("OK"));
        phone.command("OK");
        assertEquals(14, phone.num("gameState"));
        int[] stats = phone.ints("opponentStats");
        // Entries 2 to 5 of opponentStats are the opponent's four ranks, each from 1 to 3.
        for (int rank = 2; rank <= 5; rank++) assertTrue(stats[rank] >= 1 && stats[rank] <= 3);
        // Entry 6 is the prize and must be one of the values in prizeTable.
        assertTrue(java.util.Arrays.toString(phone.ints("prizeTable")).contains("" + stats[6]));
        assertNotNull(Phone.get(phone.game, "portraitImg"));
        phone.command("OK");
        assertEquals(19, phone.num("gameState"));
        for (Object sprite : (Object[]) Phone.get(phone.game, "sprites")) assertNotNull(sprite);
        // The first tick of the round intro starts clip 8.
        phone.tick();
        assertTrue(phone.playing("sounds", 8));
        // The intro ends by itself; at most 20 ticks are allowed before the fight screen must be
        // up.
        for (int i = 0; i < 20 && phone.num("gameState") != Phone.FIGHT; i++) phone.tick();
        assertEquals(Phone.FIGHT, phone.num("gameState"));
        assertEquals(1, phone.num("roundNo"));
        assertEquals(100, phone.num("playerHealth"));
        assertEquals(100, phone.num("opponentHealth"));
        assertEquals(58, phone.num("roundTimer"));
        int[] xs = phone.ints("padXs");
        int[] ys = phone.ints("padYs");
        // Pad targets are keyed like the keypad: keys 1 and 3 are 48 pixels apart across, and keys
        // 1 and 9 are 32 pixels apart down.
        assertEquals(phone.num("panelLeft") + 26, xs[1]);
        assertEquals(xs[1] + 48, xs[3]);
        assertEquals(ys[1] + 32, ys[9]);

        // the opponent's four ranks come in any order, though drawn within one millisecond
        java.util.Set<String> orders = new java.util.HashSet<String>();
        // 500 draws are made in quick succession; more than 12 distinct results show the draws are
        // not stuck on a few orders.
        for (int i = 0; i < 500; i++) {
            Phone.call(phone.game, "randomizeOpponent");
            orders.add(java.util.Arrays.toString(phone.ints("shuffled")));
        }
        assertTrue(orders.toString(), orders.size() > 12);
    }

    @Test
    public void keysPunchAndTheOpponentPunchesBack() throws Throwable {
        phone = Phone.start();
        phone.toFight();
        // The opponent's head sits exactly on target 5, so key 5 aims at it.
        phone.place(5, 0, 0);
        phone.press(Phone.KEY_5);
        assertEquals(1, phone.num("punchWaiting"));
        phone.press('#');
        phone.tick();
        // The waiting punch is resolved only on a tick, not by the key itself.
        assertEquals(0, phone.num("punchWaiting"));
        // Damage is counted down one point per tick, so after one tick the opponent has lost
        // exactly 1.
        assertEquals(99, phone.num("opponentHealth"));
        // Up to 60 ticks are given for the opponent to land a punch; the round timer must have run
        // down meanwhile.
        for (int i = 0; i < 60 && phone.num("playerHealth") == 100; i++) phone.tick();
        assertTrue(phone.num("playerHealth") < 100);
        assertTrue(phone.num("roundTimer") < 58);
    }

    @Test
    public void aKnockOutWinsTheMatchSavesTheRecordAndAKeyStartsTheNext() throws Throwable {
        phone = Phone.start();
        phone.toFight();
        phone.knockOut();
        // Read after the knock-out, because winning may change the stats.
        int prize = phone.ints("opponentStats")[6];
        assertEquals(15, phone.num("gameState"));
        assertEquals(1, phone.num("wins"));
        assertEquals(0, phone.num("losses"));
        assertEquals(prize, phone.num("prize"));
        assertTrue(phone.playing("sounds", 2));
        // Record 1 of the boxing store holds twelve ints written with DataOutputStream order.
        byte[] record = RecordStore.openRecordStore("boxing", false).getRecord(1);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
        int[] saved = new int[12];
        for (int i = 0; i < 12; i++) saved[i] = in.readInt();
        assertEquals(13054, saved[0]);
        assertEquals(1, saved[2]);
        assertEquals(0, saved[3]);
        assertEquals(prize, saved[4]);
        // With wins 1, losses 0 and the prize, the last value the test expects is 1 + prize.
        assertEquals(1 + prize, saved[11]);
        // One tick has to pass on the result screen before key 5 leads on to the next profile.
        phone.tick();
        phone.press(Phone.KEY_5);
        assertEquals(13, phone.num("gameState"));
        assertEquals(1, phone.num("wins"));
    }

    @Test
    public void theRecordIsReadBackAtTheNextStartAndACorruptOneReadsAsZero() throws Throwable {
        phone = Phone.start();
        phone.setNum("wins", 3);
        phone.setNum("losses", 2);
        phone.setNum("prize", 50000);
        // saveStats writes the three counts; restart then makes the new game read them back from
        // the store.
        Phone.call(phone.game, "saveStats");
        phone = phone.restart();
        assertEquals(3, phone.num("wins"));
        assertEquals(2, phone.num("losses"));
        assertEquals(50000, phone.num("prize"));
        int[] record = {13054, 0, 3, 2, 50000, 0, 0, 0, 0, 0, 48, 55000};
        // saveInts writes these twelve values as the record, and the next start reads it.
        Phone.call(phone.game, "saveInts", record, 12);
        phone = phone.restart();
        // This hand-written record is rejected at load, so the counts start from zero rather than
        // from its values.
        assertEquals(0, phone.num("wins"));
        assertEquals(0, phone.num("losses"));
        assertEquals(0, phone.num("prize"));
        record[0] = 13055;
        record[11] = 55005;
        Phone.call(phone.game, "saveInts", record, 12);
        // loadRecord is called directly this time, without a restart, and must also reject the
        // record.
        Phone.call(phone.game, "loadRecord");
        assertEquals(0, phone.num("wins"));
    }

    @Test
    public void aHiddenOrPausedGameIgnoresKeysAndResumesWhereItWas() throws Throwable {
        phone = Phone.start();
        phone.toFight();
        // pauseApp goes through MicroEmulator's MIDlet access, as a phone call or a hidden screen
        // would.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        phone.press(Phone.KEY_5);
        phone.tick();
        // While paused the key is ignored, but the tick still runs and counts one.
        assertEquals(0, phone.num("punchWaiting"));
        assertEquals(1, phone.num("tickCount"));
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.command("Options");
        assertEquals("Options", phone.current().getTitle());
        phone.tick();
        // With the Options list in front of the game, a tick no longer advances tickCount.
        assertEquals(1, phone.num("tickCount"));
        phone.choose("Resume");
        assertSame(phone.game, phone.current());
        // Resume brings back the fight as it was, and key 5 queues a punch again.
        assertEquals(Phone.FIGHT, phone.num("gameState"));
        phone.press(Phone.KEY_5);
        assertEquals(1, phone.num("punchWaiting"));
    }

    @Test
    public void theMatchScreenKeepsItsOpponentOverTheOptionsAndTheNextMatchLoadsItsOwn() throws Throwable {
        phone = Phone.start();
        phone.toMatch();
        // Cloned, because the comparison must be against the values before Options, not against
        // the live array.
        int[] opponent = phone.ints("opponentStats").clone();
        phone.command("Options");
        phone.command("Back");
        assertEquals(14, phone.num("gameState"));
        // Going to Options and back keeps this opponent; the match screen does not draw a new one.
        assertArrayEquals(opponent, phone.ints("opponentStats"));
        phone.intoTheRing();
        phone.knockOut();
        phone.tick();
        phone.press(Phone.KEY_5);
        // After the win, the next match screen must load its own opponent, portrait included.
        phone.command("OK");
        assertEquals(14, phone.num("gameState"));
        assertNotNull(Phone.get(phone.game, "portraitImg"));
    }

    @Test
    public void quitClosesTheRecordStoreAndEndsTheMidlet() throws Throwable {
        phone = Phone.start();
        phone.toMainScreen();
        phone.command("Options");
        phone.choose("Quit");
        // Quit ends the MIDlet, so MicroEmulator no longer reports it as current.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        try {
            ((RecordStore) Phone.get(phone.game, "saveStore")).getNumRecords();
            throw new AssertionError("the record store is still open");
        } catch (RecordStoreNotOpenException expected) { }
        // The game's timer is cancelled as well, so no task is left to run after Quit.
        assertTrue((Boolean) Phone.get(Phone.get(phone.game, "timer"), "cancelled"));
    }
}
