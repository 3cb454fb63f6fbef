/*
 * Checks the numeric rules of a fight, each test on its own game started in MicroEmulator and
 * taken to the fight screen by @Before. Most tests set the inputs by hand, call one private game
 * method by name through Phone.call, and compare the fields it changes against a table of cases.
 * Fields the method under test does not set, such as health, fight state or prize, are reset
 * before each case so one case cannot leak into the next. Where the whole path is needed,
 * Phone.tick() runs the game's timer one step at a time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the fight rests on, each group on a game started in MicroEmulator and led to the fight screen. */
public class RulesTest {

    private Phone phone;

    @Before
    public void toTheFight() throws Throwable {
        phone = Phone.start();
        phone.toFight();
        assertEquals(Phone.FIGHT, phone.num("gameState"));
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void distanceAndHeightBandsGiveThePunchItsDamage() throws Throwable {
        // Bands below depend on maxRange, so it is fixed at 3 for every case.
        phone.setNum("maxRange", 3);
        // target, dx, dy, punchCharge, distance band, height band, damage to the opponent
        int[][] cases = {
            {5, 4, 5, 0, 0, 0, 1}, {5, 5, 6, 12, 1, 1, 2}, {5, 11, 10, 17, 2, 2, 3}, {5, 12, 11, 25, 3, 3, 1},
            {5, 17, 13, 0, 4, 4, 0}, {5, 0, 6, 25, 0, 1, 8}, {8, 5, 0, 20, 1, 0, 0}};
        // Each case restores health, fightState and the prize read below, so its results stand
        // alone.
        for (int[] c : cases) {
            String at = Arrays.toString(c);
            phone.setNum("target", c[0]);
            phone.place(c[0], c[1], c[2]);
            phone.setNum("punchCharge", c[3]);
            phone.setNum("opponentHealth", 100);
            phone.setNum("fightState", 0);
            int prize = phone.ints("opponentStats")[6];
            Phone.call(phone.game, "computeDistances");
            assertEquals(at, c[4], phone.num("distanceBand"));
            assertEquals(at, c[5], phone.num("rangeBand"));
            Phone.call(phone.game, "applyDamage");
            assertEquals(at, c[6], 100 - phone.num("opponentHealth"));
            // Only the case doing 8 damage (charge 25, distance band 0, height band 1) adds 3000
            // to the opponent's prize.
            assertEquals(at, c[6] == 8 ? prize + 3000 : prize, phone.ints("opponentStats")[6]);
        }
    }

    @Test
    public void aChargedPunchAndACounterAttackCountDamageDownFrameByFrameAndVibrate() throws Throwable {
        int health = phone.ints("opponentStats")[5];
        phone.place(5, 0, 0);
        phone.setNum("punchCharge", 25);
        phone.press(Phone.KEY_5);
        phone.tick();
        // Entry 5 of opponentStats is a rank; at rank 3 a full charge does 12 and otherwise 14.
        int damage = health == 3 ? 12 : 14;
        assertEquals(1, phone.num("fightState"));
        // The first tick only starts the hit: fightState 1 holds the damage still to be dealt.
        assertEquals(damage, phone.num("damageNow"));
        assertTrue(phone.vibrating());
        phone.tick();
        assertEquals(99, phone.num("opponentHealth"));
        // Health falls by one per tick until fightState leaves 1; 30 ticks are enough for either
        // damage.
        for (int i = 0; i < 30 && phone.num("fightState") == 1; i++) phone.tick();
        assertEquals(100 - damage, phone.num("opponentHealth"));
        Phone.call(phone.game, "stopVibration");

        int offense = phone.ints("opponentStats")[2];
        // These fields are set so that the next tick triggers a counter-attack, whose damage comes
        // from the offense rank.
        phone.setNum("bonusState", 2);
        phone.setNum("rhythm", 0);
        phone.setNum("actionDelay", 5);
        phone.setNum("lastCounterTime", 99);
        phone.setNum("counterGap", 0);
        phone.tick();
        // Offense ranks 1 to 3 give 11, 15 and 19; slot 0 is never used since ranks start at 1.
        int counter = new int[] {0, 11, 15, 19}[offense];
        assertEquals(2, phone.num("fightState"));
        assertEquals(counter, phone.num("enemyDamage"));
        assertEquals(1, phone.num("counterCount"));
        assertTrue(phone.vibrating());
        phone.tick();
        assertEquals(99, phone.num("playerHealth"));
        for (int i = 0; i < 30 && phone.num("fightState") == 2; i++) phone.tick();
        assertEquals(100 - counter, phone.num("playerHealth"));
    }

    @Test
    public void theOpponentsPunchGrowsWithHisOffenseAndPower() throws Throwable {
        // offense, power, punchCount, dodgeRow, heightBand, bonusState, player's health after it
        int[][] cases = {
            {3, 3, 1, 0, 0, 0, 92}, {1, 1, 1, 0, 0, 0, 96}, {2, 2, 4, 1, 3, 0, 87},
            {2, 2, 1, 0, 4, 0, 99}, {2, 2, 4, 0, 0, 0, 99}, {1, 2, 1, 0, 0, 1, 100}};
        // The opponent's prize is set to 50000 each time so a drop can be seen.
        for (int[] c : cases) {
            int[] stats = phone.ints("opponentStats");
            stats[2] = c[0];
            stats[4] = c[1];
            stats[6] = 50000;
            phone.setNum("punchCount", c[2]);
            phone.setNum("dodgeRow", c[3]);
            phone.setNum("heightBand", c[4]);
            phone.setNum("bonusState", c[5]);
            phone.setNum("playerHealth", 100);
            Phone.call(phone.game, "applyEnemyPunch");
            assertEquals(Arrays.toString(c), c[6], phone.num("playerHealth"));
            // Any punch that leaves the player below 99 also cuts 1000 from the opponent's prize;
            // a hit of 1 or none leaves it.
            assertEquals(Arrays.toString(c), c[6] < 99 ? 49000 : 50000, stats[6]);
        }
    }

    @Test
    public void betweenRoundsBothFightersRecoverByThePowerRank() throws Throwable {
        // round before, player's health, opponent's health, power, and both after resetRound
        int[][] cases = {
            {1, 30, 30, 1, 50, 40}, {1, 50, 60, 2, 70, 84}, {1, 80, 10, 3, 100, 40},
            {2, 20, 90, 3, 40, 100}, {2, 50, 30, 1, 65, 40}, {0, 30, 30, 2, 30, 30}};
        // Each case sets roundNo and health, then resetRound moves to the next round and heals
        // both fighters.
        for (int[] c : cases) {
            phone.setNum("roundNo", c[0]);
            phone.setNum("playerHealth", c[1]);
            phone.setNum("opponentHealth", c[2]);
            phone.ints("opponentStats")[4] = c[3];
            Phone.call(phone.game, "resetRound");
            assertEquals(c[0] + 1, phone.num("roundNo"));
            // The player gains 20 after round 1 and 15 after round 2, up to 100; after round 0
            // neither fighter recovers.
            assertEquals(Arrays.toString(c), c[4], phone.num("playerHealth"));
            assertEquals(Arrays.toString(c), c[5], phone.num("opponentHealth"));
        }
    }

    @Test
    public void theOpponentIsARowOfTheStatTableShuffled() throws Throwable {
        int[][] table = (int[][]) Phone.get(phone.game, "statTable");
        int[] prizes = phone.ints("prizeTable");
        for (int i = 0; i < 20; i++) {
            Phone.call(phone.game, "randomizeOpponent");
            int[] stats = phone.ints("opponentStats");
            int row = 0;
            while (prizes[row] != stats[6]) row++;
            int[] ranks = Arrays.copyOfRange(stats, 2, 6);
            int[] expected = table[row].clone();
            Arrays.sort(ranks);
            Arrays.sort(expected);
            // The four ranks match the row once both are sorted, so only their order is random.
            assertArrayEquals(expected, ranks);
            // The derived fields follow entries 2 and 3 of the ranks: offense 3 gives
            // attackInterval 6, and maxRange is 4 only when entry 3 is 2.
            assertEquals(9 - stats[2], phone.num("attackInterval"));
            assertEquals(5 - stats[3], phone.num("maxHitsAllowed"));
            assertEquals(stats[3] == 2 ? 4 : 3, phone.num("maxRange"));
            // The draws are spaced a few milliseconds apart.
            Thread.sleep(7);
        }
    }

    @Test
    public void roundsEndOnTheTimerAndTheMatchOnHealthAfterTheThird() throws Throwable {
        // A timer of 0 ends the round on the next tick: back to the round intro, round 2, timer
        // reset to 58.
        phone.setNum("roundTimer", 0);
        phone.tick();
        assertEquals(19, phone.num("gameState"));
        assertEquals(2, phone.num("roundNo"));
        assertEquals(58, phone.num("roundTimer"));

        phone.setNum("roundNo", 3);
        phone.setNum("playerHealth", 50);
        phone.setNum("opponentHealth", 50);
        phone.ints("opponentStats")[6] = 50000;
        // After the third round, equal health counts as a loss: prize 0, the opponent's prize cut
        // to 5000, and clip 5 playing.
        Phone.call(phone.game, "endRound");
        assertEquals(15, phone.num("gameState"));
        assertEquals(1, phone.num("losses"));
        assertEquals(0, phone.num("prize"));
        assertEquals(5000, phone.ints("opponentStats")[6]);
        assertTrue(phone.playing("sounds", 5));

        phone.setNum("playerHealth", 51);
        // One more point of player health makes it a win, taking the 5000 left by the previous
        // call as the prize and stopping clip 5.
        Phone.call(phone.game, "endRound");
        assertEquals(1, phone.num("wins"));
        assertEquals(5000, phone.num("prize"));
        assertFalse(phone.playing("sounds", 5));
    }

    @Test
    public void eachOfTheFourOpponentsLoadsHisImages() throws Throwable {
        String[] images = {"headDodgeLeftImg", "bodyImg", "headImg", "headDodgeRightImg", "headKnockedImg",
            "headHitImg", "leftGuardImg", "rightGuardImg", "portraitImg", "iconImg"};
        // For each of the four opponents, loadLevelImages runs once in the profile state 13 and
        // once in the match state 14, and every listed image must then be loaded.
        for (int opponent = 0; opponent < 4; opponent++) {
            phone.setNum("opponent", opponent);
            phone.setNum("gameState", 13);
            Phone.call(phone.game, "loadLevelImages");
            phone.setNum("gameState", 14);
            Phone.call(phone.game, "loadLevelImages");
            for (String image : images) assertNotNull(opponent + " " + image, Phone.get(phone.game, image));
        }
    }
}
