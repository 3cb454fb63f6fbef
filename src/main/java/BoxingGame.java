/*
 * Runs a boxing game on a canvas base class, with gameState choosing the current phase. Every move
 * to a new phase goes through setState, which first frees or loads that phase's images through
 * loadLevelImages and then draws its screen. Key presses walk through the menu phases and, during
 * a fight, turn digit keys into a queued punch. Timer callbacks play the round intro and drive the
 * fight through onFrame, which moves the opponent, runs down the round meter, starts opponent
 * attacks and resolves the queued punch in playMove. Damage comes from tables indexed by punch
 * charge and by distance bands, scaled by the opponent ranks in opponentStats. Special punches
 * drain health gradually on a second timer, and wins, losses and prize are saved as an int record
 * with a checksum.
 */
import com.samsung.util.AudioClip;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BoxingGame extends BaseGameCanvas
{

	final int hitSpacing = 5;
	final int hitDelay = 5;
	/**
	 * The fight panel measures panelWidth by panelHeight pixels; layoutScreen centres it on
	 * screen, and most drawing is placed relative to its top-left corner.
	 */
	final int panelWidth = 120;
	final int panelHeight = 80;
	
	final int phaseMenu = 0;
	final int phaseRound = 1;
	final int phaseFight = 2;
	final int phaseSelect = 3;
	
	/**
	 * Phase numbers held in gameState. setState, onTimer and onKeyPress switch on them, and
	 * isGameOver reports true for every value from phaseMain (11) upward.
	 */
	final int phaseSplash = 9;
	final int phaseTitle = 10;
	final int phaseMain = 11;
	final int phaseProfile = 13;
	final int phaseMatch = 14;
	final int phasePause = 15;
	final int phaseFightStart = 16;
	final int phaseFighting = 17;
	final int phaseRoundReady = 18;
	final int phaseRoundIntro = 19;
	final int phaseNextRound = 20;
	final int phaseScore = 21;
	final int phaseRest = 17;
	
	final int maxRounds = 5;
	final int maxCombo = 30;
	final int ringCount = 5;
	final int timeLimit = 52;
	final int startRound = 1;
	final int energyCost = 27;
	final int bonusPoints = 34;
	
	final int punchReach = 16;
	final int guardHeight = 24;
	
	/**
	 * Set by handleDigitKey and consumed by the next fight tick in onFrame, which calls playMove;
	 * playMove clears it again.
	 */
	int punchWaiting = 0;		// 1 while a punch key waits to be played
	int panelTop;
	int panelLeft;
	/**
	 * Loop counter shared by many methods (record checksum, meter drawing, number pad, opponent
	 * evaluation, movement, shuffling). Each method sets it before its loop, so these loops must
	 * never be nested inside one another.
	 */
	int idx;
	int pendingHit;
	/**
	 * Scratch value reused for unrelated purposes: an opponent health snapshot in playMove, the
	 * previous strip in onFrame, a count-down result, an inner index in randomizeOpponent and a
	 * digit in splitDigits. Nothing may rely on it across calls.
	 */
	int tmpValue;
	int comboStep;
	/**
	 * Sum of saveBuffer[2..4], recomputed by loadRecord to validate the stored record.
	 */
	int checksum = 0;
	int hitStreak;
	/**
	 * Health removed per count-down tick after a special punch or a counter attack.
	 */
	int damageStep = 1;
	int gameState;
	/**
	 * Row into speedTable, rhythmStages and rhythmIncr; the methods here only read it.
	 */
	int opponentLevel = 0;
	int opponentHealth = 100;
	int playerGlovesX;
	int playerGlovesY;
	int roundCounter;
	int animFrame;
	int punchType = 0;
	int recoverTimer = 0;
	int stepCounter;
	int playerHealth = 100;
	int moveStep;
	int[] handXs = new int[3];
	int[] handYs = new int[6];
	int swingCount;
	int attackX;
	int attackY;
	/**
	 * Multiplied by -1 on every tick by flipDirection, so the player's gloves bob up and down by
	 * one pixel.
	 */
	int guardDir = 1;
	final int maxPower = 50;
	/**
	 * Raised by playMove while a punch is being resolved, and cleared on every tick by
	 * flipDirection.
	 */
	int isAttacking;
	int stripIndex;			// background strip index (0..2)
	int[] partXs = new int[5];	// the opponent: [0] head, [1] body, [2] left glove, [3] right glove
	int[] partYs = new int[5];
	/**
	 * Head x position chosen each tick by randomizeDefenderPos.
	 */
	int lockX = -1;
	/**
	 * Step the body moves on one tick; moveOpponents picks both steps at random.
	 */
	int moveDX = -3;
	int moveDY = -1;
	int tickCount;
	int blockHeight = 16;
	/**
	 * Index 0 is the head size used in every distance test; index 1 is used as the body width in
	 * some hit tests.
	 */
	final int[] partWidths = {37, 41, 46};
	final int[] partHeights = {33, 35, 33};
	final int guardRows = 4;
	int hitCount;
	int hitPhase;
	int blinkRate;
	int bobPhase;
	final int fistWidth = 18;
	final int fistHeight = 14;
	int minutesLeft;
	int roundTimer;
	/**
	 * 1 once the round is finished, either because the meter ran out in onFrame or because
	 * checkRoundEnd saw a fighter at zero. The code that checks it calls endRound.
	 */
	int roundOver;
	int ringMargin = 5;
	int enemyMaxHealth = 66;
	/**
	 * Row into damageTable derived from punchCharge by computeDistances; 4 is a full-power punch.
	 */
	int pattern;
	/**
	 * Delay copied into actionDelay when the opponent decides to answer a punch; resetRound sets
	 * it to 31.
	 */
	int nextAction;
	int tempo;
	/**
	 * Countdown to the opponent's next punch. It drops by one on every second tick while no punch
	 * is queued, and at 0 onFrame starts an attack.
	 */
	int actionDelay;
	int chance;
	int hitSide;
	int moveKind;
	/**
	 * Digit 1..9 of the key just pressed, which indexes padXs/padYs; 0 means no punch.
	 */
	int target = 0;
	/**
	 * Horizontal band 0..4 between head centre and key centre, from computeDistances.
	 */
	int distanceBand;
	int distance;
	int closestDist;
	int closestDy;
	/**
	 * Damage to the opponent indexed by [pattern][distanceBand]. The last column is 0, so a punch
	 * that lands four bands away does nothing. For example pattern 3 at band 1 deals 5.
	 */
	final int[][] damageTable = {{1, 1, 1, 1, 0}, {1, 1, 1, 1, 0}, {4, 2, 2, 2, 0}, {6, 5, 3, 2, 0}, {14, 8, 6, 2, 0}};
	final int[] punchDamage = {1, 2, 4, 5, 10};
	int frameCounter;
	int lastHitRow;
	int counterAttack;
	int rhythm;
	int rhythmStep;
	/**
	 * Added to rhythm by advanceTimers, one row per opponentLevel and one column per rhythmStep.
	 */
	final int[][] rhythmIncr = {{4, 4, 5, 5, 5, 5, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4, 4, 4}};
	/**
	 * Number of beats before rhythmStep advances. Every entry is 1, so rhythm grows on every tick.
	 */
	final int[][] rhythmStages = {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};
	/**
	 * Opponent punch damage indexed by [punchCount][dodgeRow]; row 4 column 0 (12) is also the
	 * base for the counter attack.
	 */
	final int[][] enemyPunchDamage = {{3, 3, 3, 3, 3}, {4, 4, 3, 3, 4}, {5, 5, 4, 3, 3}, {8, 6, 5, 3, 3}, {12, 8, 6, 3, 3}};
	/**
	 * Column into enemyPunchDamage: distance band from the head to the nearest pad key, found by
	 * evaluateOpponent.
	 */
	int dodgeRow;
	/**
	 * Row into enemyPunchDamage, derived from rhythm and clamped to 0..4; the counter attack
	 * forces 4.
	 */
	int punchCount;
	int beatCounter;
	/**
	 * Upper bound passed to randomRange when actionDelay is reloaded; set from the offense rank.
	 */
	int attackInterval;
	int waitDelay;
	/**
	 * Primary timer period in milliseconds for fight ticks, chosen by opponentLevel in
	 * layoutScreen.
	 */
	int[] speedTable = {400, 450, 500, 570, 590, 650, 680, 720, 780, 1000};
	int blockCount;
	/**
	 * Damage the player is dealing to the opponent now. drawOpponentHead shows the hit face while
	 * it is 1..11, and the special punch count-down drains it to 0.
	 */
	int damageNow;
	/**
	 * Damage still to be applied to the player, either by a counter count-down or by the last
	 * punch.
	 */
	int enemyDamage;
	/**
	 * Grows on every tick since the last punch, capped at 29, and playMove resets it. It picks the
	 * damage pattern and is drawn as the charge meter at 2 px per unit.
	 */
	int punchCharge;
	int stepNum;
	/**
	 * 0 is normal play, 1 is the player's special punch count-down, 2 is the opponent's counter
	 * count-down, and 3 is set while the round-ready screen shows.
	 */
	int fightState;
	int zeroCount;
	int spriteOffset;
	int ringColor;
	int hitFlash;
	int lastWin;
	int blockType;
	int swayDir = 1;
	int bobDir = -1;
	int hitGap;
	int padLeft;
	int padTop;
	final int fistW = 37;
	final int hudWidth = 21;
	final int fistScale = 3;
	final int restFrames = 15;
	final int startFrame = 1;
	/**
	 * Top-left corner of pad keys 1..9, filled by drawNumberPad; index 0 stays 0.
	 */
	int[] padXs = new int[10];
	int[] padYs = new int[10];
	/**
	 * Current round, 1..3; it also indexes the round-number images cornerImgs and sprites.
	 */
	int roundNo;
	final int maxHits = 3;
	int rangeBand;
	/**
	 * Defense-rank limits from randomizeOpponent. chooseMove lets the head dodge only from
	 * distanceBand maxHitsAllowed outward, and only while rangeBand is below maxRange.
	 */
	int maxRange;
	int maxHitsAllowed;
	int distanceY;
	/**
	 * Vertical band 0..4 of the pad key nearest the head, from evaluateOpponent.
	 */
	int heightBand;
	/**
	 * 0 means no counter is pending, 1 means evaluateOpponent found a counter chance, and 2 means
	 * onFrame may launch the counter attack.
	 */
	int bonusState;
	/**
	 * Pixel widths of the horizontal and vertical distance bands (4 and 5), set by layoutScreen.
	 */
	int bandWidth;
	int bandHeight;
	int introStep;
	int idleTimer;
	int moveMode;
	final int ringRadius = 39;
	final int ringExtent = 41;
	final int maxHitSound = 5;
	int wins;
	int losses;
	int prize;
	int scoreTotal;
	int digitWidth;
	/**
	 * Slots [2] offense, [3] defense, [4] power and [5] health hold ranks 1..3, and [6] holds the
	 * purse; randomizeOpponent rewrites [2..6] for each match.
	 */
	int[] opponentStats = {1, 12, 0, 1, 1, 2, 50};
	/**
	 * Fifteen rank sets of four values. The chosen row is shuffled into opponentStats[2..5], and
	 * prizeTable gives the purse for the row with the same index.
	 */
	int[][] statTable = {{1, 1, 1, 1}, {1, 1, 1, 2}, {1, 1, 1, 3}, {1, 1, 2, 2}, {1, 1, 2, 3}, {1, 2, 2, 2},
			{1, 1, 3, 3}, {1, 2, 2, 3}, {2, 2, 2, 2}, {1, 2, 3, 3}, {2, 2, 2, 3}, {1, 3, 3, 3}, {2, 2, 3, 3},
			{2, 3, 3, 3}, {3, 3, 3, 3}};
	int[] prizeTable = {10000, 20000, 30000, 50000, 70000, 80000, 100000, 120000, 150000, 200000, 250000, 300000, 350000,
			400000, 500000};
	/**
	 * Persistent record of 12 ints, with the layout described above saveRecord.
	 */
	int[] saveBuffer = new int[12];
	int selectedStat;
	int tempIndex;
	/**
	 * Permutation of 0..3 built by randomizeOpponent; it maps statTable columns to attribute
	 * slots.
	 */
	int[] shuffled = new int[4];
	int matchCount;
	/**
	 * evaluateOpponent sets this to 0 when the opponent may counter; together with rhythm above 10
	 * that arms bonusState.
	 */
	int shouldDodge;
	/**
	 * [0] is the number of rank-3 attributes and [1] the number of rank-2 attributes, both filled
	 * by countMatches.
	 */
	int[] matchCounts = new int[2];
	int counterCount;
	/**
	 * 1 while a punch or a special exchange is in progress; handleDigitKey refuses keys then, and
	 * the next even tick clears it.
	 */
	int inCombat;
	/**
	 * At most maxCounters counter attacks per round, each spaced at least counterGap meter units
	 * after the previous one, which is recorded in lastCounterTime.
	 */
	int maxCounters;
	int lastCounterTime;
	int counterGap;
	/**
	 * Opponent 0..3, selecting the image block in /player.res and some body and head offsets.
	 */
	int opponent;
	
	Image backgroundImg;
	Image bgGridImg;
	Image[] logoImages = new Image[2];
	Image headDodgeLeftImg;
	Image bodyImg;
	Image headImg;
	Image headDodgeRightImg;
	Image headKnockedImg;
	Image headHitImg;
	Image leftGuardImg;
	Image rightGuardImg;
	Image portraitImg;
	Image iconImg;
	Image[] stripImages = new Image[3];
	Image[] sprites = new Image[7];
	Image padKeyImg = null;
	Image[] playerGloveImgs = new Image[2];
	Image koImg;
	Image[] attackImgs = new Image[6];
	Image[] blockImgs = new Image[2];
	Image[] punchImgs = new Image[4];
	Image[] bgImgs = new Image[3];
	Image[] buttonImgs = new Image[2];
	Image[] cornerImgs = new Image[4];
	
	/**
	 * Nine clips loaded in the order of soundSizes. Index 0 plays on a dodge or block, 1 on the
	 * splash screen, 2 on a win, 3 on a counter, 4 on a special punch, 5 on a loss, 6 on an
	 * opponent punch, 7 on a miss and 8 during the round intro.
	 */
	AudioClip[] sounds = new AudioClip[9];
	
	// byte sizes of the opponent images inside /player.res
	int[] headDodgeLeftSizes = {687, 621, 573, 780};
	int[] bodySizes = {398, 343, 398, 358};
	int[] headSizes = {647, 544, 536, 672};
	int[] headDodgeRightSizes = {675, 626, 574, 783};
	int[] headKnockedSizes = {764, 645, 651, 849};
	int[] headHitSizes = {640, 592, 580, 771};
	int[] leftGuardSizes = {286, 286, 286, 286};
	int[] rightGuardSizes = {289, 270, 289, 289};
	int[] portraitSizes = {884, 775, 825, 859};
	int[] iconSizes = {301, 274, 277, 286};
	/**
	 * Start of each opponent's ten images in /player.res. Each entry is the previous one plus that
	 * opponent's ten sizes; for example 5571 is the sum of opponent 0's sizes, and 10547 adds
	 * opponent 1's 4976 bytes. Changing a size means updating every later offset.
	 */
	int[] opponentOffsets = {0, 5571, 10547, 15536};
	// byte sizes of the sound clips at the start of /boxing.res
	int[] soundSizes = {176, 450, 450, 270, 270, 402, 234, 234, 355};
	
	/**
	 * Timer ticks spent on the main menu; the tertiary timer is started only on the first of them.
	 */
	int mainFrames = 0;
	/**
	 * Set by the timer once the result has shown long enough; only then does a key press move on
	 * to the next match.
	 */
	boolean nextMatchReady = false;
	/**
	 * Set by returnToGame when resuming on the match screen, so loadLevelImages and setState keep
	 * the images and screen already prepared.
	 */
	public boolean keepOpponent = false;

	/**
	 * Copies text byte k into dest[k] for k from start up to end - 1, and stops early if the text
	 * is shorter. With start 10 and end 11 only dest[10] is written.
	 */
	void copyStringBytes(int[] dest, int start, String text, int end)
	{
		byte[] bytes = text.getBytes();
		for (int k = start; k < end && k < bytes.length; k++) {
			dest[k] = bytes[k];
		}
	}
	
	/**
	 * Truncates each of length ints, starting at offset, to its low 8 bits and builds a String
	 * from those bytes.
	 */
	void packIntsToString(int[] src, int offset, String text, int length)
	{
		final byte[] buf = new byte[length];
		for (int k = 0; k < length; k++) {
			buf[k] = (byte) src[offset + k];
		}
		text = new String(buf);
	}
	
	/**
	 * Refuses the options menu only during the round intro, when onTimer is drawing the animation
	 * frames onto the saved background.
	 */
	protected boolean canOpenOptions()
	{
		if(gameState == phaseRoundIntro)
			return false;
			
		return true;
	}

	/**
	 * Called first by setState. It frees or loads the images that the phase being entered needs,
	 * so that the images of different phases are not all held in memory at once.
	 */
	private void loadLevelImages()
	{
		InputStream inputStream = null;
		ResourceLoader resourceLoader = null;
		
		switch(gameState)
		{
			case phaseProfile:

				for (int i = 0; i < sprites.length; i++)
					sprites[i] = null;
					
				backgroundImg = null;
				
				headDodgeLeftImg = null; 
				bodyImg = null;
				headImg = null;
				headDodgeRightImg = null;
				headKnockedImg = null;
				headHitImg = null;
				leftGuardImg = null;
				rightGuardImg = null;
				portraitImg = null;
				iconImg = null;
				break;
				
			case phaseMatch:
				for (int i = 0; i < sprites.length; i++)
					sprites[i] = null;	
							
				// opponent indexes four-entry size tables, so it is clamped to 0..3 before use.
				if (opponent < 0)
					opponent = 0;
				if (opponent > 3)
					opponent = 3;
				
				// On resume the opponent images from before are kept, and nothing is read.
				if(!keepOpponent)
				{				
					try
					{
						resourceLoader = new ResourceLoader();

						inputStream = getClass().getResourceAsStream("/player.res");

						// Jumps to this opponent's block. The ten images follow in exactly the
						// order their size tables are read below, so the loads must keep this
						// order.
						inputStream.skip(opponentOffsets[opponent]);

						headDodgeLeftImg = resourceLoader.loadImage(inputStream, headDodgeLeftSizes[opponent]);
						bodyImg = resourceLoader.loadImage(inputStream, bodySizes[opponent]);
						headImg = resourceLoader.loadImage(inputStream, headSizes[opponent]);
						headDodgeRightImg = resourceLoader.loadImage(inputStream, headDodgeRightSizes[opponent]);
						headKnockedImg = resourceLoader.loadImage(inputStream, headKnockedSizes[opponent]);
						headHitImg = resourceLoader.loadImage(inputStream, headHitSizes[opponent]);
						leftGuardImg = resourceLoader.loadImage(inputStream, leftGuardSizes[opponent]);
						rightGuardImg = resourceLoader.loadImage(inputStream, rightGuardSizes[opponent]);
						portraitImg = resourceLoader.loadImage(inputStream, portraitSizes[opponent]);
						iconImg = resourceLoader.loadImage(inputStream, iconSizes[opponent]);
					}
					catch (IOException ioexception) 
					{
						handleException(ioexception);
					}
					catch (Exception exception) 
					{
						handleException(exception);
					}			
				}
				break;
				
			case phaseFightStart:
			case phaseRoundReady:
				for (int i = 0; i < sprites.length; i++)
					sprites[i] = null;
				
				// Drops the intro sprites and gives the collector a moment before the fight screen
				// is drawn.
				System.gc();
				
				try
				{
					Thread.sleep(100L);
				}
				catch( Exception e)
				{}	
				break;
				
			case phaseRoundIntro:
				try
				{
					resourceLoader = new ResourceLoader();
					inputStream = getClass().getResourceAsStream("/rg.res");
					// Reads seven sprites in one block. onTimer draws sprites[0], [4], [5] and
					// [6], plus sprites[roundNo] for the round number.
					resourceLoader.loadImages(inputStream, new int[] {507, 246, 257, 251, 392, 510, 395}, sprites);
				}
				catch (IOException ioexception) 
				{
					handleException(ioexception);
				}
				catch (Exception exception) 
				{
					handleException(exception);
				}
				break;
				
			default:
				break;
		}
			
		// Phases that opened nothing leave inputStream and resourceLoader null; the empty catches
		// absorb the resulting exceptions.
		try
		{
			inputStream.close();
		}
		catch (Exception exception){}
		try
		{
			resourceLoader.releaseBuffer();
		}
		catch (Exception exception){}
		resourceLoader = null;
		inputStream = null;
		
		System.gc();
		try {
			Thread.sleep(100L);
		} 
		catch (Exception e)	{}
	}
	
	protected void initGame()
	{
		// Reads /boxing.res front to back by byte sizes: first the nine sounds, then the splash
		// background, then the logos, strips and fight images. Any change in a size shifts every
		// later read.
		onInit();
		InputStream inputStream = null;
		ResourceLoader resourceLoader = null;
		
		try
		{
			inputStream = getClass().getResourceAsStream("/boxing.res");
			resourceLoader = new ResourceLoader();			
			
			for(int i = 0; i < soundSizes.length; i++)
			{
				sounds[i] = resourceLoader.loadAudio(inputStream, soundSizes[i]);
			} 
			
			backgroundImg = resourceLoader.loadImage(inputStream, 3473);
			
			// Skips the two screen images loaded later by onKeyPress: 1828 + 5753 = 7581 bytes.
			inputStream.skip(7581L);
			resourceLoader.loadImages(inputStream, new int[] {224, 501}, logoImages);
			resourceLoader.loadImages(inputStream, new int[] {2060, 1980, 2112}, stripImages);

			padKeyImg = resourceLoader.loadImage(inputStream, 255);        
			resourceLoader.loadImages(inputStream, new int[] {274, 280}, playerGloveImgs);
			koImg = resourceLoader.loadImage(inputStream, 212);
			
			resourceLoader.loadImages(inputStream, new int[] {412, 369, 317, 416, 371, 324}, attackImgs);
			resourceLoader.loadImages(inputStream, new int[] {283, 280}, blockImgs);
			resourceLoader.loadImages(inputStream, new int[] {293, 254, 293, 254}, punchImgs);
			bgImgs[0] = resourceLoader.loadImage(inputStream, 332);
				
			inputStream.skip(1636L);
			resourceLoader.loadImages(inputStream, new int[] {250, 241}, buttonImgs);
			resourceLoader.loadImages(inputStream, new int[] {406, 236, 245, 235}, cornerImgs);	
		}
		catch(Exception exception) 
		{
			log("testing.... ERROR!!!!");
			handleException(exception);
		} 
		try
		{
			inputStream.close();
		}
		catch (Exception exception){}
		try
		{
			resourceLoader.releaseBuffer();
		}
		catch (Exception exception){}

		// The saved record is loaded before the first screen, so drawProfile can show the stored
		// wins, losses and prize.
		loadRecord();
		layoutScreen();
		gameState = phaseSplash;
		setState();
	}

	// record layout: [0] magic, [2] wins, [3] losses, [4] prize, [11] checksum of [2..4]
	void saveRecord()
	{
		// Writes a record with wins, losses and prize all 0, so calling this clears the stored
		// statistics; the checksum becomes 0 as well.
		saveBuffer[0] = 13054;
		saveBuffer[2] = 0;
		saveBuffer[3] = 0;
		saveBuffer[4] = 0;
		// Puts byte 10 of the text into saveBuffer[10], a slot outside the checksum.
		copyStringBytes(saveBuffer, 10, "01234567890", 11);
		saveBuffer[11] = 0;
		// Checksum of slots 2..4; for example 3 wins, 1 loss and a prize of 20000 give 20004.
		idx = 2;
		while (idx < 5)
		{
			saveBuffer[11] += saveBuffer[idx];
			idx += 1;
		}
		saveInts(saveBuffer, 12);
	}
	  
	void loadRecord()
	{
		// Reads 12 ints and recomputes the checksum. A wrong marker in slot 0 or a checksum
		// mismatch, as with empty or damaged storage, resets all three statistics to zero.
		checksum = 0;
		loadInts(saveBuffer, 12);
		idx = 2;
		while (idx < 5)
		{
			checksum += saveBuffer[idx];
			idx += 1;
		}
		if ((saveBuffer[0] != 13054) || (saveBuffer[11] != checksum))
		{
			wins = 0;
			losses = 0;
			prize = 0;
		}
		else
		{
			wins = saveBuffer[2];
			losses = saveBuffer[3];
			prize = saveBuffer[4];
		}
	}

	void saveStats()
	{
		// Stores the current wins, losses and prize with a fresh checksum; it is called after
		// every win and every loss.
		saveBuffer[0] = 13054;
	
		saveBuffer[2] = wins;
		saveBuffer[3] = losses;
		saveBuffer[4] = prize;
	
		copyStringBytes(saveBuffer, 10, "01234567890", 11);
	
		saveBuffer[11] = 0;
		idx = 2;
		while (idx < 5)
		{
			saveBuffer[11] += saveBuffer[idx];
			idx++;
		}
	
		saveInts(saveBuffer, 12);
	}	
	
	protected void onTimer(int taskId)
	{
		// The tertiary timer is scheduled once when the main menu starts ticking; in any other
		// phase it is cancelled and the frame count restarts.
		if (gameState == phaseMain)
		{
			if (mainFrames == 0)
			{
				cancelTertiary();
				scheduleTertiary(350, 1);
			}
		}
		else
		{
			cancelTertiary();
			mainFrames = 0;
		}

		switch (gameState)
		{
			case phaseMain:
				mainFrames++;
				setState();
				break;

			// Runs three seconds after a result: the phase becomes score, a one-second timer is
			// started and, by falling through, nextMatchReady is set.
			case phasePause:
				gameState = phaseScore;
				schedulePrimary(1000, 0);
			case phaseScore: 	
				nextMatchReady = true;
				break;

			case phaseFighting: 
				// The timer task id passes through as onFrame's event type, which separates
				// regular fight ticks from count-down ticks.
				onFrame(taskId);
				break;

			case phaseRoundReady:
				gameState = phaseFightStart;
				setState();
				break;

			case phaseRoundIntro:
				restoreBackground();
				// introStep starts at 1 in setState, so ticks 2..6 draw frames, alternating
				// between two layouts, with the sound on tick 2. The seventh tick ends the intro
				// and moves to the round-ready screen.
				introStep++;
				if (introStep < 7)
				{
					if (introStep == 2)
					{
						playClip(sounds[8]);
					}
					
					if (introStep % 2 == 0)
					{
						// restoreBackground at the start of each tick wipes the previous frame,
						// because the saved background holds no intro sprites.
						drawImage(panelLeft + 47, panelTop + 3 + 4, sprites[0]);
						drawImage(panelLeft + 47, panelTop + 3 + 5 + 4, sprites[4]);
						drawImage(panelLeft + 47 + 21, panelTop + 3 + 14 + 4, sprites[roundNo]);
					}
					else
					{
						drawImage(panelLeft + 47, panelTop + 3 + 4, sprites[5]);
						drawImage(panelLeft + 47 - 30, panelTop + 3 + 5 + 4, sprites[6]);
						drawImage(panelLeft + 47 - 20, panelTop + 3 + 14 + 4, sprites[roundNo]);
					}

					redrawIfNeeded();
					drawBottomBar();
					requestRedraw();
					break;
				}
				cancelPrimary();
				gameState = phaseRoundReady;
				setState();
				break;

			default:
				break;
		}
		  
		System.gc();
	}

	public Image getFrameImage()
	{
		return backgroundImg;
	}

	protected void onKeyPress(int key)
	{
		InputStream is = null;
		ResourceLoader lb = null;
		switch(gameState)
		{
			case phaseSplash:
				// The old image is dropped and collected before the next one is decoded, so both
				// are never held together.
				backgroundImg = null;
				System.gc();
				try
				{
					Thread.sleep(100L);
				}
				catch( Exception e)
				{}
				
				try
				{
					is = getClass().getResourceAsStream("/boxing.res");
					lb = new ResourceLoader();

					for(int i = 0; i < soundSizes.length; i++)
						is.skip(soundSizes[i]);
	  
					// Skips the nine sounds (2841 bytes in total) and the 3473-byte splash image
					// to reach the next screen image.
					is.skip(3473L);
					  
					backgroundImg = lb.loadImage(is, 1828);
				}
				catch (Exception e)
				{
					log("testing2.... ERROR!!!!");
					handleException(e);
				}
				
				try
				{
					is.close();
				}
				catch (Exception e) {}
				
				try
				{
					lb.releaseBuffer();
				}
				catch (Exception e) {}
											
				gameState = phaseTitle;
				setState();
				break;
					
			case phaseTitle:	
				backgroundImg = null;
				System.gc();
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e) {}

				try
				{
					is = getClass().getResourceAsStream("/boxing.res"); 
					lb = new ResourceLoader();

					for(int i = 0; i < soundSizes.length; i++)
						is.skip(soundSizes[i]);
	  
					// 5301 = 3473 + 1828, which skips both earlier screen images to reach the main
					// menu image.
					is.skip(5301L);
	                  
					backgroundImg = lb.loadImage(is, 5753);
				}
				catch (Exception e)
				{
					log("testing3.... ERROR!!!!");
					handleException(e);
				}
				try
				{
					is.close();
				}
				catch (Exception e) {}

				try
				{
					lb.releaseBuffer();
				}
				catch (Exception e) {}
	      
				addMenuCommands();
				gameState = phaseMain;
				setState();				
				break;
				
			case phaseMain:
				stopMusic();
				setOkCommands();
				showResumeOption();
				// setState for phaseProfile picks a random opponent again, so this value is
				// replaced.
				opponent = randomRange(0, 4);
				gameState = phaseProfile;
				setState();				
				break;
				
			case phaseProfile:
				backgroundImg = null;
				gameState = phaseMatch;
				setState();				
				break;

			case phaseMatch:
				setBlankCommand();
				gameState = phaseRoundIntro;
				setState();				
				break;
			
			case phasePause:
			case phaseScore:						
				// Keys are ignored until the timer has shown the result long enough.
				if(nextMatchReady) 
				{					
					nextMatchReady = false;
					opponent = randomRange(0, 4);	
					setOkCommands();					
					gameState = phaseProfile;
					setState();				
				} 
				break;
			
			case phaseFighting:
				handleDigitKey(key);	
				break;

			default:
				break;
		}
	}

	void layoutScreen()
	{
		// Centres the panel. On a 128 by 128 screen panelLeft is 4 and panelTop is 24, and the
		// gloves sit at x (128 - 70) / 2 = 29, y 24 + 80 - 17 = 87.
		panelLeft = (super.screenWidth - panelWidth) / 2;
		panelTop = (super.screenHeight - panelHeight) / 2;
		
		playerGlovesX = (super.screenWidth - 54 - 16) / 2;
		playerGlovesY = panelTop + panelHeight - 34 + 17;		
		// Both health values return to 100, so any call here starts a fresh match.
		playerHealth = 100;
		opponentHealth = 100;
	
		waitDelay = speedTable[opponentLevel];
		
		beatCounter = 0;
		hitGap = 0;
		bandWidth = 4;
		bandHeight = 5;
		maxCounters = 3;
	}

	void resetRound()
	{
		// Called before every round, so the first call after drawRoundStart or the profile phase
		// (which zero roundNo) gives round 1.
		roundNo++;		

		// 58 is the round meter length in ticks of two fight frames each, and also its width in
		// pixels in drawBottomBar.
		roundTimer = 58;
		lastCounterTime = 103;
		counterCount = 0;
		inCombat = 0;
		
		// Opponents 1 and 3 use fixed body positions. The others are centred: with panelLeft 4 the
		// body x is 4 + (120 - 37) / 2 = 45.
		if(opponent==1)
			partXs[1]=panelLeft+46;
		else if(opponent==3)
			partXs[1]=panelLeft+47;
		else
			partXs[1]=panelLeft+(panelWidth-partWidths[0])/2;
			
		partYs[1] = panelTop + panelHeight - partHeights[0] + 4;
		
		partXs[0] = panelLeft + (panelWidth - partWidths[0]) / 2;
		partYs[0] = partYs[1] - partHeights[0];
		
		if(opponent==1)
			partXs[2]=partXs[1]-8;
		else if(opponent==3)
			partXs[2]=partXs[1]-10;
		else
			partXs[2]=partXs[1]-5;

		partYs[2] = partYs[1] - 10;
		
		if(opponent==1)
			partXs[3]=partXs[1]+14;
		else if(opponent==3)
			partXs[3]=partXs[1]+12;
		else
			partXs[3]=partXs[1]+17;
		partYs[3] = partYs[1] - 8;
		
		// both fighters recover part of their health between rounds
		switch(roundNo)
		{					
			case 2:	
				if(playerHealth < 40)
					playerHealth += 20;
				else
					playerHealth += (playerHealth * 40) / 100;
					
				switch(opponentStats[4])
				{
					case 1:
						if(opponentHealth < 50)
							opponentHealth += 10;
						else
							opponentHealth += (opponentHealth  * 20) / 100;
						break;

					case 2:
						if(opponentHealth < 40)
							opponentHealth += 20;
						else
							opponentHealth += (opponentHealth  * 40) / 100;
						break;

					case 3:
						if(opponentHealth < 20)
							opponentHealth += 30;
						else
							opponentHealth += (opponentHealth  * 50) / 100;
						break;

					default:
						break;
				}					
				break;
				
			case 3:						
				if(playerHealth < 30)
					playerHealth += 20;
				else
					playerHealth += (playerHealth * 30) / 100;
				
				switch(opponentStats[4])
				{
					case 1:
						if(opponentHealth < 40)
							opponentHealth += 10;
						else
							opponentHealth += (opponentHealth  * 15) / 100;
						break;

					case 2:
						if(opponentHealth < 30)
							opponentHealth += 20;
						else
							opponentHealth += (opponentHealth  * 30) / 100;
						break;

					case 3:
						if(opponentHealth < 15)
							opponentHealth += 30;
						else
							opponentHealth += (opponentHealth  * 40) / 100;
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}
		
		if(playerHealth > 100)
			playerHealth = 100;
			
		if(opponentHealth > 100)
			opponentHealth = 100;					
				
		// Clears all per-round fight state. actionDelay 4 means the opponent's first punch comes
		// after four countdown steps, that is eight ticks.
		distance = 0;
		tickCount = 1;		
		bonusState = 0;
		moveMode = 1;
		nextAction = 31;
		actionDelay = 4;
		lastHitRow = 0;	
		counterAttack = 0;
		isAttacking = 0;
		roundOver = 0;
		rhythm = 0;
		rhythmStep = 0;
		frameCounter = 0;
		fightState = 0;
		blockType = 0;		
		moveKind = 4;		
		target = 0;
		pattern = 0;
		distanceBand = 0;
		damageNow = 0;
		punchCharge = 0;
		enemyDamage = 0;
		dodgeRow = 0;  		
		punchCount = 0;
		attackX = 0;
		attackY = 0;
		// Random minimum spacing, in meter units, before the next counter attack.
		counterGap = randomRange(10, 16);
	}

	void drawRoundStart()
	{
		// Zeroed so that resetRound starts at round 1. setState calls randomizeOpponent right
		// after this method, which replaces the opponent written into opponentStats[2] here.
		roundNo = 0;
		
		layoutScreen();
		
		resetRound();
		
		fillWhite();
		
		idx = 0;
		while (idx < 8)
		{
			drawImage((super.screenWidth - 160) / 2, (super.screenHeight - 160) / 2 + idx * 28, bgGridImg);
			idx++;
		}
		
		setColor(0xFFF0FF);
		
		fillRect(panelLeft, panelTop, 
				panelLeft + panelWidth - 1, panelTop + panelHeight - 1);
		
		opponentStats[2] = opponent;
	}

	void drawBackground2()
	{
	}

	void setState()
	{
		// Images must match the new phase before anything is drawn, so loading always comes first.
		loadLevelImages();
		switch(gameState)
		{
			case phaseSplash:	
				// Each static screen is drawn once and saved with saveBackground, so
				// restoreBackground can put it back later.
				fillWhite();
				drawBackground2();
				drawImage(0, 0, backgroundImg);
				saveBackground();
				requestRedraw();
				playClip(sounds[1]);
				break;

			case phaseTitle:								
				fillWhite();
				drawBackground2();
				drawImage(0, 0, backgroundImg);
				saveBackground();
				requestRedraw();	
				break;

			case phaseMain:								
				fillWhite();
				drawBackground2();
				drawImage(0, 0, backgroundImg);
				saveBackground();
				requestRedraw();	
				break;

			case phaseProfile:
				keepOpponent = false;
				// The splash clip is released here because the splash screen is never shown again.
				sounds[1] = null;
				roundNo = 0;
				
				layoutScreen();
				opponent = randomRange(0, 4);	
				resetRound();
			
				fillWhite();
				setColor(0xFFF0FF);
				fillRect(panelLeft, panelTop, panelLeft + panelWidth - 1, panelTop + panelHeight - 1);				
				saveBackground();
				drawProfile();
				requestRedraw();
				
				opponentStats[2] = opponent;
				break;

			case phaseMatch:
				if(!keepOpponent)
				{
					drawRoundStart();
					randomizeOpponent();
					drawMatchInfo();	
					drawBackground2();
					requestRedraw();								
				}
				break;		
			
			case phaseFightStart:
				fillWhite();
				
				// Starts on the centre strip; onFrame switches strips as the head moves.
				stripIndex = 1;
				for(int i = 0; i <= super.screenWidth; i += 2)
				{
					drawImage(i, 0, bgImgs[2]);
				}
				
				drawBackground2();

				drawImage((super.screenWidth - 144) / 2 - 1, panelTop + 24, stripImages[1]);
							
				drawHud();
				drawPlayerHealth();
				drawOpponentHealth();
				drawHealthBars();
				drawBackground2();
				drawBottomBar();
				saveBackground();
				requestRedraw();
			
				// The phase becomes fighting before the first tick fires, so onTimer routes every
				// tick to onFrame.
				gameState = phaseFighting;

				schedulePrimary(waitDelay, 1);
				break;
				
			case phaseRoundReady:
				stopMusic();
				fillWhite();
				
				stripIndex = 1;
				for(int i = 0; i <= super.screenWidth; i += 2)
				{
					drawImage(i, 0, bgImgs[2]);
				}
				
				drawImage((super.screenWidth - 144) / 2 - 1, panelTop + 24, stripImages[1]);
							
				drawHud();
				
				drawOpponentBody();
				drawOpponentHead();
				drawOpponentGloves();	

				drawPlayerGloves();

				drawBottomBar();
				
				drawPlayerHealth();
				drawOpponentHealth();
				
				drawHealthBars();

				// The pad is laid out and drawn only in round 1. Later rounds keep the positions
				// it stored in padXs/padYs.
				if(roundNo == 1)
					drawNumberPad();
				
				redrawIfNeeded();
				
				drawBackground2();
				drawBottomBar();
				
				fightState = 3;
				
				requestRedraw();

				// After one second onTimer moves to phaseFightStart, which starts the fight timer.
				schedulePrimary(1000, 0);
				break;

			case phaseRoundIntro:
				fillWhite();
				introStep = 1;
				idleTimer = 0;
				for(int i = 0; i <= super.screenWidth; i += 2)
				{
					drawImage(i, 0, bgImgs[2]);
				}
				drawImage((super.screenWidth - 144) / 2 - 1, panelTop + 24, stripImages[1]);
				drawBackground2();
				saveBackground();
				// Intro frames come every 800 ms until introStep reaches 7.
				schedulePrimary(800, 1);
				break;
			
			case phaseNextRound:
				resetRound();
				// resetRound has already advanced roundNo, so rounds up to 3 replay the intro and
				// anything beyond goes to endRound.
				if(roundNo <= 3)
				{
					gameState = phaseRoundIntro;		
					setState();
					break;
				}
				endRound();
				break;

			default:
				break;
		}
	}

	void chooseMove()
	{
		// Decides how the head reacts to a punch: moveMode 1 stays, 2 dodges right, 3 dodges left
		// and 4 shows the knocked head. It reads the bands that computeDistances has just set.
		moveMode = 1;

		if(distanceBand >= maxHitsAllowed)
		{
			// With no counter pending, moveKind becomes 15, which passes the moveKind > 2 test
			// below.
			if(bonusState == 0)
				moveKind = 15;
			
			if(moveKind > 2 && target > 0)
			{
				if(rangeBand < maxRange)
				{
					// Compares the key centre (x + 10) with the head centre. For a head at 45 with
					// centre 63, a key at 50 has centre 60 < 63 and right edge 71 > 45, so the
					// head dodges right.
					if(padXs[target] + 10 < partXs[0] + partWidths[0] / 2)
					{
						if(padXs[target] + 21 > partXs[0])
							moveMode = 2;
						else
							moveMode = 1;
					}
					else if(padXs[target] + 10 > partXs[0] + partWidths[0] / 2)
					{
						if(padXs[target] < partXs[0] + partWidths[0])
							moveMode = 3;
						else
							moveMode = 1;
					}
					else
						moveMode = 1;
				}
				else if(padYs[target] >= partYs[0] + partHeights[0] / 2
						&& abs(partYs[0] + partHeights[0] / 2 - (padYs[target] + 7)) > 12)
				{
					// A key more than 12 px below the head centre makes the opponent punch back
					// instead, with moveKind 1 for the left column keys 1, 4 and 7 and moveKind 2
					// otherwise. Its delay is reloaded from nextAction.
					if(target != 1 && target != 4 && target != 7)
						moveKind = 2;
					else
						moveKind = 1;
					actionDelay = nextAction;
					moveMode = 1;
				}
				else
					moveMode = 1;

				// A special punch overrides any dodge and shows the knocked head.
				if(fightState == 1)
					moveMode = 4;
			}
			else
				moveMode = 1;
		}
		else if(fightState == 1)
			moveMode = 4;
		else
			moveMode = 1;
	}

	void checkBlock()
	{
		// blockType 0 means the guard images are drawn. Values 2..6 make drawOpponentGloves raise
		// one glove at the pressed key's height.
		blockType = 0;
		
		// Nothing is blocked unless a punch is being resolved, the opponent has just reloaded its
		// delay, or the key is out of vertical range by more than 12 px.
		if(isAttacking == 0 && nextAction != actionDelay
			&& (rangeBand != 4 || abs(partYs[0] + partHeights[0] / 2 - (padYs[target] + 7)) <= 12))
		{
			blockType = 0;	
			return;
		} 

		if(target == 4 && panelLeft + 60 < partXs[0] && partXs[0] - (playerGlovesX + 25) > 3)
			moveKind = 4;
		
		// A block needs the opponent punching (moveKind 1 or 2) and the pressed key overlapping
		// the head box in both directions.
		if(moveKind < 3 && moveKind > 0
			&& padYs[target] + 15 >= partYs[0]
			&& padXs[target] + 21 >= partXs[0]
			&& padXs[target] <= partXs[0] + partWidths[0])
		{
			if(target == 7 || target == 4 || target == 1)
			{
				if(target == 7)
				{
					// Key 7 is blocked only while the charge is below 17, so a strong low punch
					// gets through; keys 1 and 4 are always blocked.
					if(moveKind == 1 && punchCharge < 17)
						blockType = 2;
					else if(moveKind == 2 && punchCharge < 17)
						blockType = 3;
					else
						blockType = 0;								
				}
				else
				{
					if(moveKind == 1)
						blockType = 4;
					else if(moveKind == 2)
						blockType = 3;
					else 
						blockType = 0;
				}
			}
			else if(target == 2 || target == 5 || target == 8
				|| target == 3 || target == 6 || target == 9)
			{
				// Keys in the middle and right columns always meet the right-hand glove.
				if(moveKind == 1)
					moveKind = 2;
				
				if(target == 8 || target == 9)
				{
					if(moveKind == 1 && punchCharge < 17)
						blockType = 5;
					else if(moveKind == 2 && punchCharge < 17)
						blockType = 6;
					else
						blockType = 0;	
				}
				else
				{
					if(moveKind == 1)
						blockType = 5;
					else if(moveKind == 2)
						blockType = 6;
					else 
						blockType = 0;	
				}
			}
		}
		else 
			blockType = 0;
	}

	void drawAttack()
	{
		// Draws the frame for a special exchange and saves it, so each count-down tick in onFrame
		// restores this picture. fightState 1 draws the player's big punch and fightState 2 draws
		// the opponent's counter.
		restoreBackground();
		
		drawOpponentBody();
		drawOpponentHead();
		drawOpponentGloves();
		
		if(fightState == 1)
		{
			if(target == 1)
				drawImage(attackX, attackY, attackImgs[0]);
			else if(target == 4)
				drawImage(attackX, attackY, attackImgs[1]);
			else if(target == 7)
				drawImage(attackX, attackY, attackImgs[2]);
			else if(target == 2 || target == 3)
				drawImage(attackX, attackY, attackImgs[3]);
			else if(target == 5 || target == 6)
				drawImage(attackX, attackY, attackImgs[4]);
			else if(target == 8 || target == 9)
				drawImage(attackX, attackY, attackImgs[5]);
		}
		else if(fightState == 2)
		{
			if(moveKind == 1)
			{	
				drawImage(partXs[3], partYs[3], rightGuardImg);
				drawImage(partXs[2], partYs[2], punchImgs[0]);
			}
			else if(moveKind == 2)
			{	
				drawImage(partXs[2], partYs[2], leftGuardImg);
				drawImage(partXs[3] - 6, partYs[3] + 5, punchImgs[3]);
			}

			drawPlayerGloves();
		}

		drawHealthBars();

		redrawIfNeeded();
		
		saveBackground();
	}

	void drawHud()
	{
		// The header holds a centre image, the logo on the left and the opponent's icon on the
		// right, above the health bars.
		setTextStyle(8, COLOR_WHITE, COLOR_BLACK, 0);
		drawImage(super.screenWidth / 2 - 9, panelTop + 1 - 20 - 17 + 5, bgImgs[0]);
		setTextStyle(8, COLOR_BLACK, COLOR_WHITE, 0);
		drawImage(panelLeft + 1 - 9 + 5, panelTop + 9 - 18 - 17 + 5, logoImages[0]);
		drawImage(panelLeft + panelWidth - 1 - 9 - 5, panelTop + 9 - 18 - 17 + 5, iconImg);
	}

	// bottom bar: round indicator and the round time meter
	void drawBottomBar()
	{					
		// Draws two 60 px meters. drawChargeMeter later repaints the upper one; the lower one gets
		// one green line per remaining roundTimer unit, so 58 fills it.
		setColor(COLOR_BLACK);
		fillRect(0, super.screenHeight - 32, super.screenWidth, super.screenHeight);
		
		drawImage(panelLeft - 2, super.screenHeight - 25, cornerImgs[0]);			
		// cornerImgs[roundNo] shows the current round number next to the first image.
		drawImage(panelLeft - 2 + 20, super.screenHeight - 25, cornerImgs[roundNo]);
		drawImage(panelLeft + ringMargin + 24, super.screenHeight - 25, buttonImgs[0]);
		drawImage(panelLeft + ringMargin + 28, super.screenHeight - 13, buttonImgs[1]);

		int meterDx = 31;
		int meterDy = -10;
		
		setColor(COLOR_WHITE);
		drawRectOutline(panelLeft + ringMargin + 24 + meterDx, super.screenHeight - 16 + meterDy,
			panelLeft + ringMargin + 84 + meterDx, super.screenHeight - 9 + meterDy);
		setColor(COLOR_BLACK);
		fillRect(panelLeft + ringMargin + 25 + meterDx, super.screenHeight - 15 + meterDy,
			panelLeft + ringMargin + 83 + meterDx, super.screenHeight - 10 + meterDy);

		meterDy = 3;
		
		setColor(COLOR_WHITE);
		drawRectOutline(panelLeft + ringMargin + 24 + meterDx, super.screenHeight - 16 + meterDy,
			panelLeft + ringMargin + 84 + meterDx, super.screenHeight - 9 + meterDy);
		setColor(COLOR_BLACK);
		fillRect(panelLeft + ringMargin + 25 + meterDx, super.screenHeight - 15 + meterDy,
			panelLeft + ringMargin + 83 + meterDx, super.screenHeight - 10 + meterDy);
		
		setColor(0x80F000);
		idx = 0;
		while (idx < roundTimer)
		{
			drawVerticalLine(panelLeft + ringMargin + 25 + idx + meterDx,
				super.screenHeight - 15 + meterDy, super.screenHeight - 11 + meterDy);
			idx++;
		}
	}		
	
	void drawOpponentBody()
	{
		// Besides drawing the body, this turns the opponent to punch back when the current pattern
		// and near band give zero damage: moveKind 1 for keys 1, 4, 5 and 7 and moveKind 2 for the
		// others.
		drawImage(partXs[1], partYs[1] + 2, bodyImg);
		
		if(damageTable[pattern][distanceBand] == 0 && distanceBand < 3)
		{
			if(target > 0)
				actionDelay = nextAction;
			
			if(target == 7 || target == 4 || target == 1 || target == 5)
				moveKind = 1;
			
			if(target == 2 || target == 8 || target == 3 || target == 6 || target == 9)
				moveKind = 2;
		}
	}

	void drawOpponentHead()
	{
		// moveMode picks the head image. Every dodge stores frameCounter in lastHitRow, and
		// playMove compares the two to decide whether a punch is resolved.
		switch(moveMode)
		{
			case 1:	
				frameCounter = roundTimer;				
				switch(opponent)
				{
					case 0:	
						// The hit face shows while damageNow is between 1 and 11.
						if(damageNow > 0 && damageNow < 12)
							drawImage(partXs[0], partYs[0] + 2, headHitImg);
						else
							drawImage(partXs[0], partYs[0] + 2, headImg);
						break;
						
					case 1:	
						if(damageNow > 0 && damageNow < 12)
							drawImage(partXs[0], partYs[0] + 2, headHitImg);
						else
							drawImage(partXs[0], partYs[0] + 2, headImg);
						break;
										
					case 2:	
						if(damageNow > 0 && damageNow < 12)
							drawImage(partXs[0], partYs[0] + 2, headHitImg);
						else
							drawImage(partXs[0], partYs[0] + 2, headImg);
						break;
						
					case 3:	
						if(damageNow > 0 && damageNow < 12)
							drawImage(partXs[0], partYs[0] + 2, headHitImg);
						else
							drawImage(partXs[0], partYs[0] + 2, headImg);
						break;

					default:
						break;
				}				
				break;

			case 2:
				switch(opponent)
				{
					case 0:	
						drawImage(partXs[0] + partWidths[0] / 2, partYs[0] + 2, headDodgeRightImg);							
						lastHitRow = frameCounter;
						break;
							
					case 1:	
						drawImage(partXs[0] + partWidths[0] / 2, partYs[0] + 2, headDodgeRightImg);							
						lastHitRow = frameCounter;
						break;
										
					case 2:	
						drawImage(partXs[0] + partWidths[0] / 2, partYs[0] + 2, headDodgeRightImg);		
						lastHitRow = frameCounter;				
						break;
					
					case 3:	
						drawImage(partXs[0] + partWidths[0] / 2, partYs[0] + 2, headDodgeRightImg);							
						lastHitRow = frameCounter;
						break;

					default:
						break;
				}												
				break;

			case 3:
				switch(opponent)
				{
					case 0:
						drawImage(partXs[0] - partWidths[0] / 2, partYs[0] + 2, headDodgeLeftImg);						
						lastHitRow = frameCounter;
						break;
							
					case 1:
						drawImage(partXs[0] - partWidths[0] / 2, partYs[0] + 4, headDodgeLeftImg);						
						lastHitRow = frameCounter;
						break;
										
					case 2:
						drawImage(partXs[0] - partWidths[0] / 2, partYs[0] + 2, headDodgeLeftImg);						
						lastHitRow = frameCounter;
						break;
					
					case 3:
						// Opponent 3's left-dodge image needs its own offset to line up with the
						// body.
						drawImage(partXs[0] - partWidths[0] / 2 + 8, partYs[0] - 8, headDodgeLeftImg);						
						lastHitRow = frameCounter;
						break;

					default:
						break;
				}				
				break;
			
			case 4:
				if(opponent == 3)
					drawImage(partXs[0] - 7, partYs[0] + 2, headKnockedImg);						
				else	
					drawImage(partXs[0], partYs[0] + 2, headKnockedImg);						
				break;

			default:
				break;
		}
	}
	
	void drawOpponentGloves()
	{
		// The plain guard is drawn when no key is pressed or nothing is blocked. Block images are
		// placed at the pressed key's height, padYs[target].
		if(target == 0 || blockType == 0)
		{
			drawImage(partXs[2], partYs[2], leftGuardImg);
			drawImage(partXs[3], partYs[3], rightGuardImg);
		}

		switch(blockType)
		{
			case 2:
				drawImage(partXs[2], padYs[target] - 10, blockImgs[0]);	
				drawImage(partXs[3], partYs[3], rightGuardImg);
				break;
			
			case 3:
				drawImage(partXs[2], partYs[2], leftGuardImg);
				drawImage(partXs[3] - 5, partYs[3] - 10, blockImgs[1]);
				frameCounter = roundTimer;
				break;

			case 4:
				drawImage(partXs[2], partYs[2] - 10, blockImgs[0]);
				drawImage(partXs[3], partYs[3], rightGuardImg);
				frameCounter = roundTimer;
				break;
				
			case 5:
				if(partXs[2] < panelLeft + super.screenWidth / 2)
					drawImage(partXs[2], partYs[2], leftGuardImg);
				else
					drawImage(partXs[2] - 2, padYs[target] - 7, blockImgs[0]);
				drawImage(partXs[3], partYs[3], rightGuardImg);
				frameCounter = roundTimer;
				break;
				
			case 6:
				drawImage(partXs[2], partYs[2], leftGuardImg);
				drawImage(partXs[3] - 3, padYs[target] - 7, blockImgs[1]);
				frameCounter = roundTimer;
				break;

			default:
				break;
		}
		
		// A dodge (modes 2 and 3) or any block replaces the current sound with clip 0.
		if((moveMode > 1 && moveMode < 4) || blockType > 1)
		{
			stopMusic();
			playClip(sounds[0]);
		}
	}
	
	void drawPlayerGloves()
	{
		// Only clears lastHitRow for key 4 when the head is right of the panel middle but still
		// clear of the gloves.
		if(frameCounter == lastHitRow && target == 4
			&& panelLeft + 60 < partXs[0] && partXs[0] - (playerGlovesX + 25) > 3)
		{
			lastHitRow = 0;
		}
		
		// guardDir makes both gloves bob; the right glove sits 54 - 16 + 5 = 43 px right of the
		// left.
		drawImage(playerGlovesX, playerGlovesY - guardDir, playerGloveImgs[0]);
		drawImage(playerGlovesX + 54 - 16 + 5, playerGlovesY - guardDir, playerGloveImgs[1]);
	}

	void drawPlayerPunch()
	{
		// playMove adds 37 to attackX for the middle and right columns, which is taken back here.
		// A key 2 at x 54 gives attackX 91 and is drawn at 54.
		if(target == 1)
			drawImage(attackX, attackY, attackImgs[0]);
		else if(target == 4)
			drawImage(attackX, attackY, attackImgs[1]);
		else if(target == 7)
			drawImage(attackX, attackY, attackImgs[2]);
		else if(target == 2 || target == 3)
			drawImage(attackX - 37, attackY, attackImgs[3]);
		else if(target == 5 || target == 6)
			drawImage(attackX - 37, attackY, attackImgs[4]);
		else if(target == 8 || target == 9)
			drawImage(attackX - 37, attackY, attackImgs[5]);
	}

	void drawOpponentPunch()
	{
		// With no key pressed, the parity of the player's health chooses the glove: even throws
		// the left glove, odd throws the right.
		if((playerHealth % 2) == 0 && target == 0)
			moveKind = 1;
		else if((playerHealth % 2) == 1 && target == 0)
			moveKind = 2;
				
		if(moveKind == 1)
		{					
			if(punchCount == 4)
				drawImage(partXs[2], partYs[2], punchImgs[0]);
			else
				drawImage(partXs[2], partYs[2], punchImgs[0]);
		}
		else if(moveKind == 2)
		{
			if(punchCount == 4)
				drawImage(partXs[3] - 6, partYs[3] + 5, punchImgs[3]);
			else
				drawImage(partXs[3] - 6, partYs[3] + 5, punchImgs[3]);
		}
	}

	// lays out and draws the 3x3 grid of punch targets (keys 1..9)
	void drawNumberPad()
	{
		// Key 1 sits at (padLeft, padTop). Each next column is 24 px right and each row 16 px
		// lower, so key 5 is at (padLeft + 24, padTop + 16) and key 9 at (padLeft + 48, padTop +
		// 32).
		padLeft = panelLeft + 26;
		padTop = panelTop + 19;

		padXs[0] = 0;
		padYs[0] = 0;

		idx = 1;
		while (idx < 10)
		{
			if(idx == 1)
			{
				padXs[idx] = padLeft;
				padYs[idx] = padTop;
			}
			else if(idx == 4 || idx == 7)
			{
				padXs[idx] = padLeft;
				padYs[idx] = padYs[idx - 1] + 15 + 1;
			} 
			else
			{
				padXs[idx] = padXs[idx - 1] + 24;
				padYs[idx] = padYs[idx - 1];
			}
			
			drawImage(padXs[idx], padYs[idx], padKeyImg);	
			drawText(padXs[idx] + 8, padYs[idx] + 1, "" + idx);
			idx++;
		}
	}
	
	void splitDigits()
	{ 
		// Splits scoreTotal: 47 becomes tmpValue 4 with 7 left, and 352 becomes tmpValue 3 with 52
		// left. Values below 10 are not changed.
		if (scoreTotal > 9 && scoreTotal / 100 == 0)
		{
			tmpValue = scoreTotal / 10;
			scoreTotal = scoreTotal % 10;
		}
		else if(scoreTotal > 9 && scoreTotal / 100 > 0)
		{		
			tmpValue = scoreTotal / 100;			
			scoreTotal = scoreTotal % 100;
		}
	}
	
	void drawProfile()
	{					
		// The stored wins, losses and prize appear on the profile screen.
		setTextStyle(8, COLOR_BLACK, COLOR_WHITE, 0);
		drawText(panelLeft + 47 - 3, panelTop + 1, "PROFILE");
		
		drawImage(panelLeft + 10, panelTop + 15 + 1, logoImages[1]);
		setTextStyle(8, COLOR_BLACK, -1, 1);
		drawTextWithBackground(panelLeft + 39 + 25 + 5 * digitWidth - 3, panelTop + 30 - 5, wins + "");		
		drawText(panelLeft + 39 + 35 - 2, panelTop + 30 + 1 - 5, "W");
		
		setTextStyle(8, COLOR_BLACK, -1, 1);
		drawTextWithBackground(panelLeft + 39 + 55 + 5 * digitWidth - 2, panelTop + 30 - 5, losses + "");		
		drawText(panelLeft + 39 + 65 - 2, panelTop + 30 + 1 - 5, "L");
		
		drawText(panelLeft + 39 + 15 + 18, panelTop + 45 + 1, "PRIZE");
		setTextStyle(8, COLOR_BLACK, -1, 0);
		drawTextWithBackground(panelLeft + 39 + 15 - 4 + 30 + 13, panelTop + 45, "$" + prize);
	}
	
	public String rankLabel(int rank)
	{
		// Rank 1 is C, 2 is B, 0 is blank, and anything else, including 3, is A.
		if (rank == 0)
			return "";
		else if (rank == 1)
			return "C";
		else if (rank == 2)
			return "B";
		else
			return "A";
	}
	
	void drawMatchInfo()
	{
		// Shows the portrait, the four rank letters from opponentStats and the purse at stake.
		setTextStyle(8, COLOR_BLACK, COLOR_WHITE, 0);
		drawText(panelLeft + 47 - 2, panelTop + 3, "MATCH");
		
		drawImage(panelLeft + 20 - 7, panelTop + 30, portraitImg);

		drawText(panelLeft + 39 + 30 + 3 - 7, panelTop + 30 - 3, "offense " + rankLabel(opponentStats[2]));
		
		drawText(panelLeft + 39 + 30 + 3 - 7, panelTop + 40 + 2 - 3, "defense " + rankLabel(opponentStats[3]));
			
		drawText(panelLeft + 39 + 30 + 3 - 7, panelTop + 55 - 1 - 3, "power " + rankLabel(opponentStats[4]));
		
		drawText(panelLeft + 39 + 30 + 3 - 7, panelTop + 65 + 1 - 3, "health " + rankLabel(opponentStats[5]));
	
		setTextStyle(8, COLOR_BLACK, -1, 0);
		drawTextWithBackground(panelLeft + 40 + 4 + 5 * digitWidth, panelTop + 15, "$ " + opponentStats[6]);
	}
	
	void drawPlayerHealth()
	{
		setColor(COLOR_WHITE);
		
		// The full bar is 52 px for 100 health, and the part past the current health is painted
		// white. At health 50 the erasure starts 26 px in; at 4 or less the whole bar is erased.
		if(4 < playerHealth && playerHealth < 100)
			fillRect(panelLeft + playerHealth * 52 / 100 + 1 - 9 + 5, panelTop - 20 + 2 - 17 + 5,
				panelLeft - 9 + 1 + 52 - 1 + 5, panelTop - 16 + 2 + 5 - 2 - 17 + 5);
		else if(playerHealth <= 4)
			fillRect(panelLeft + 1 + 1 - 9 + 5, panelTop - 20 + 2 - 17 + 5,
				panelLeft - 9 + 1 + 52 - 1 + 5, panelTop - 16 + 2 + 5 - 2 - 17 + 5);		
	}
		
	void drawOpponentHealth()
	{
		setColor(COLOR_WHITE);
		
		// The opponent's bar grows leftward from its right end, so the white erasure covers the
		// left part up to the current health.
		if(opponentHealth > 3)
			fillRect(panelLeft + 10 + panelWidth - 1 - 52 - 1 - 5, panelTop - 20 + 2 - 17 + 5,
				panelLeft + 10 + panelWidth - 1 - opponentHealth * 52 / 100 - 2 - 5, panelTop - 16 + 2 + 5 - 2 - 17 + 5);
		else
			fillRect(panelLeft + 10 + panelWidth - 1 - 52 - 1 - 5, panelTop - 20 + 2 - 17 + 5,
				panelLeft + 10 + panelWidth - 1 - 3 - 5, panelTop - 16 + 2 + 5 - 2 - 17 + 5);
	}
	
	void drawChargeMeter()
	{
		int meterDx = 31;
		int meterDy = -10;
		
		setColor(COLOR_WHITE);
		drawRectOutline(panelLeft + ringMargin + 24 + meterDx, super.screenHeight - 16 + meterDy,
			panelLeft + ringMargin + 84 + meterDx, super.screenHeight - 9 + meterDy);
			
		setColor(COLOR_BLACK);
		fillRect(panelLeft + ringMargin + 25 + meterDx, super.screenHeight - 15 + meterDy,
			panelLeft + ringMargin + 83 + meterDx, super.screenHeight - 10 + meterDy);
						
		setColor(0xFFA000);
		// 2 px per charge unit, so the maximum of 29 draws 58 px.
		if(punchCharge <= 29)
			fillRect(panelLeft + ringMargin + 25 + meterDx, super.screenHeight - 15 + meterDy,
				panelLeft + ringMargin + 25 + meterDx + punchCharge * 2, super.screenHeight - 10 + meterDy);
	}
	
	void drawHealthBars()
	{
		setColor(COLOR_BLACK);
		// The player's blue bar fills rightward from its left edge; the opponent's red bar fills
		// leftward from its right edge, and at 50 health it is 26 px wide.
		drawRectOutline(panelLeft + 1 - 9 + 5, panelTop - 20 + 1 - 17 + 5,
			panelLeft - 9 + 1 + 52 + 5, panelTop - 16 + 1 + 5 - 17 + 5);

		setColor(0x0040FF);
		if (playerHealth > 4)
			fillRect(panelLeft + 1 + 1 - 9 + 5, panelTop - 20 + 2 - 17 + 5,
				panelLeft - 9 + playerHealth * 52 / 100 + 5, panelTop - 16 + 2 + 5 - 2 - 17 + 5);

		setColor(COLOR_BLACK);
		drawRectOutline(panelLeft + 10 + panelWidth - 1 - 52 - 2 - 5, panelTop - 20 + 1 - 17 + 5,
			panelLeft + 10 + panelWidth - 1 - 2 - 5, panelTop - 16 + 1 + 5 - 17 + 5);

		setColor(0xFF0000);
		if (opponentHealth > 3)
			fillRect(panelLeft + 10 + panelWidth - 1 - opponentHealth * 52 / 100 - 1 - 5, panelTop - 20 + 2 - 17 + 5,
				panelLeft + 10 + panelWidth - 1 - 3 - 5, panelTop - 16 + 2 + 5 - 2 - 17 + 5);
		else
		{
			setColor(COLOR_WHITE);
			fillRect(panelLeft + 10 + panelWidth - 1 - 52 - 1 - 5, panelTop - 20 + 2 - 17 + 5,
				panelLeft + 10 + panelWidth - 1 - 3 - 5, panelTop - 16 + 2 + 5 - 2 - 17 + 5);
		}
	}

	void showLost()
	{
		// Stops the fight timer before the result is drawn, so no further tick moves the fighters.
		cancelPrimary();
		losses++;		
		
		drawImage(panelLeft + 48 - 4, panelTop + 40 - 17, koImg);

		setTextStyle(8, COLOR_BLACK, COLOR_WHITE, 0);
		drawText(panelLeft + 48 + 1, panelTop + 40 - 15, "LOST");
		
		drawBottomBar();
		requestRedraw();
		
		stopMusic();
		playClip(sounds[5]);
				
		saveStats();
		
		// The purse drops to a tenth, for example 50000 - 45000 = 5000.
		opponentStats[6] = opponentStats[6] - opponentStats[6] * 9 / 10;
		
		System.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch( Exception e)
		{}
	}
			
	void showWin()
	{
		cancelPrimary();
		
		wins++;
		
		drawImage(panelLeft + 48 - 4, panelTop + 40 - 17, koImg);
		
		setTextStyle(8, COLOR_BLACK, COLOR_WHITE, 0);
		drawText(panelLeft + 48 + 4, panelTop + 40 - 15, "WIN");
		
		drawBottomBar();
		requestRedraw();
		
		stopMusic();
		playClip(sounds[2]);
			
		// The purse left after counter penalties and hit bonuses is added to the prize total
		// before saving.
		prize += opponentStats[6];

		saveStats();
	}

	public void endRound()
	{ 	
		// The match goes on to the next round while rounds remain and both fighters stand.
		// Otherwise the higher health wins, and a tie such as 40 against 40 counts as a loss.
		if(roundNo < 3 && playerHealth > 0 && opponentHealth > 0)
		{
			roundOver = 0;
			gameState = phaseNextRound;
			setState();
		}
		else
		{
			redrawIfNeeded();
			
			if(playerHealth > opponentHealth)
				showWin();
			else
				showLost();
			
			gameState = phasePause;
			
			// Three seconds later onTimer turns the pause into the score phase.
			schedulePrimary(3000, 0);
		}
	}

	int updateEnemyCountdown()
	{
		// Each count-down tick moves damageStep points from enemyDamage into playerHealth. With
		// enemyDamage 5 and step 1 it takes five ticks before this returns 1.
		playerHealth -= damageStep;
		enemyDamage -= damageStep;

		if(enemyDamage <= 0)
		{	
			enemyDamage = 0;

			if(playerHealth <= 0)
				playerHealth = 0;

			return 1;
		}

		return 0;
	}

	int updateOwnCountdown()
	{
		// Mirrors updateEnemyCountdown for the player's special punch, draining damageNow from
		// opponentHealth.
		opponentHealth -= damageStep;
		damageNow -= damageStep;

		if(damageNow <= 0)
		{
			damageNow = 0;
			
			if(opponentHealth <= 0)
				opponentHealth = 0;

			return 1;
		}

		return 0;
	}
	
	void redrawIfNeeded()
	{	
		drawBackground2();
		
		// The bottom bar is only part of the fight screen.
		if(gameState == phaseFighting)	
			drawBottomBar();
	}

	void handleDigitKey(int keyCode)
	{
		// Keys outside 0..9 are ignored. target is set even when the punch is refused, and 0
		// leaves nothing queued.
		if(keyCode < KEY_0 || keyCode > KEY_9)
			return;

		target = keyCode - KEY_0;
		
		if((target >= 1) && (target <= 9))
		{
			// A punch is queued only while both fighters stand, no counter is running, the round
			// is live and no exchange is in progress.
			if(opponentHealth > 0 && playerHealth > 0 && fightState != 2 && roundOver == 0 && inCombat == 0) 
			{
				punchWaiting = 1;				
			}
		}
	}
	
	void playMove()
	{
		// Resolves the queued punch against the head or the opponent's arm and draws the outcome.
		// It then resets all per-punch state so that charge starts again from zero.
		int missed = 0;
		
		inCombat = 1;				
		
		// lastHitRow is reset to 0 after every punch, so a meter reading of 0 is replaced by 1 to
		// keep it from matching.
		if(roundTimer == 0)
			frameCounter = roundTimer + 1;
		else
			frameCounter = roundTimer;				
			
		isAttacking = 1;			
		
		stepNum = 0;

		// Left-column keys draw the punch 16 px left of the key; the others add 37, which
		// drawPlayerPunch subtracts again.
		if(target % 3 == 1)
			attackX = padXs[target] - 16;
		else if(target % 3 == 2)
			attackX = padXs[target] + 37;
		else if(target % 3 == 0)
			attackX = padXs[target] + 37;
		attackY = padYs[target];

		// moveKind above 2 means the opponent is not throwing, so the punch goes at the head.
		// Damage lands only if the head stays and no glove blocks.
		if(moveKind > 2)
		{
			if(frameCounter != lastHitRow)
			{
				tmpValue = opponentHealth;
				
				computeDistances();		
				chooseMove();
				checkBlock();
				
				if(moveMode == 1 && blockType == 0)
					applyDamage(); 
				
				// A special punch stops the fight timer and adds 10000 to the purse. Its damage is
				// table row 4, column 0 = 14, which becomes 14 * 9 / 10 = 12 at health rank 3; it
				// is capped at the opponent's health and drained by the 100 ms secondary timer.
				if(fightState == 1 && moveKind > 2)
				{
					cancelPrimary();			
					stopMusic();
					playClip(sounds[4]);
					
					opponentStats[6] += 10000;
					
					pattern = 4;
					distanceBand = 0;
					
					switch(opponentStats[5])
					{
						case 1:
							damageNow = damageTable[pattern][distanceBand];
							break;
						case 2:
							damageNow = damageTable[pattern][distanceBand];
							break;
						case 3:
							damageNow = damageTable[pattern][distanceBand] * 9 / 10;
							break;
						default:
							break;
					}
					
					if(damageNow > opponentHealth)	
					{
						damageNow = opponentHealth;
					}
									
					inCombat = 1;
					
					if((target % 3) == 0 || (target % 3) == 2)
						attackX -= 37;
					
					drawAttack();
					
					frameCounter = 0;
					lastHitRow = 0;
					punchCharge = 0;
					
					scheduleSecondary(100, 1);
					vibrate(1);
					
					punchWaiting = 0;
					return;
				} 
				
				// The health bar and the saved background are updated only if the punch changed
				// the opponent's health.
				if(tmpValue != opponentHealth)
				{
					drawOpponentHealth();
					saveBackground();
					checkRoundEnd();
				}
				
				drawOpponentBody();
				drawOpponentHead();
				drawOpponentGloves();
				missed = 1;
			}
			else
			{
				drawOpponentBody();
				drawOpponentHead();
				drawOpponentGloves();
				
				// Against a dodging head this condition decides between drawing the punch as a
				// miss or redrawing the gloves.
				if(padXs[target] < partXs[1] && padXs[target] > partXs[1] + partWidths[1])
					missed = 1;
				else
					drawPlayerGloves();
			}
		}
		else
		{
			drawOpponentBody();
			drawOpponentHead();
			drawOpponentGloves();
			
			// While the opponent is throwing, a punch below the head and between its gloves
			// connects with the arm; anything else is drawn as a miss.
			if(padYs[target] + 7 >= partYs[0] + partHeights[0]
				&& padXs[target] >= partXs[2] && padXs[target] <= partXs[3] + 24)
				drawPlayerGloves();
			else
				missed = 1;
		}
		
		if(missed == 1)
		{
			drawPlayerPunch();
			stopMusic();
			playClip(sounds[7]);
		}
		
		redrawIfNeeded();
		drawChargeMeter();
		requestRedraw();
		
		if(roundOver == 1)
			endRound();
		
		// If the opponent's delay has run out, it is reloaded so it does not strike in the same
		// tick.
		if(actionDelay <= 0)
			actionDelay = randomRange(2, attackInterval);
		
		frameCounter = 0;
		lastHitRow = 0;
		punchCharge = 0;
		moveKind = 4;
		punchWaiting = 0;
		isAttacking = 0;
		target = 0;
	}

	// eventType 0: regular fight tick, 1: damage count-down after a special punch
	void onFrame(int eventType)
	{
		// Event 0 is the regular fight tick; event 1 is a count-down step after a special punch or
		// a counter.
		switch(eventType)
		{
			case 0:		
				tickCount++;

				// The meter drops one unit every second tick. When roundTimer and minutesLeft are
				// both 0, the next even tick ends the round.
				if(tickCount % 2 == 0)
				{
					if(minutesLeft <= 0 && roundTimer <= 0)
					{
						if(minutesLeft == 0 && roundTimer == 0)
							roundOver = 1;
					}
					else if(roundTimer > 0)
					{
						roundTimer--;
					}
					else if(roundTimer <= 0)
					{
						minutesLeft--;
						roundTimer = 58;
					}
					
					// The opponent's countdown pauses while a punch waits to be played.
					if(actionDelay > 0 && punchWaiting == 0)
						actionDelay--;
					
					// Clearing inCombat on even ticks lets digit keys queue punches again.
					inCombat = 0;
				}
				
				damageNow = 0;
				moveMode = 1;
				blockType = 0;
				
				restoreBackground();
											
				// A queued punch takes the whole tick. When actionDelay has reached 0 the
				// opponent's attack goes first and the punch stays queued.
				if(punchWaiting == 1 && actionDelay != 0)
				{
					playMove();
					break;
				}			
		
				tmpValue = stripIndex;
				
				// The background strip follows the head centre: left of panelLeft + 40 shows strip
				// 0, up to panelLeft + 80 strip 1, and beyond that strip 2. A change redraws the
				// whole arena.
				if(partXs[0] + partWidths[0] / 2 < panelLeft + 40)
					stripIndex = 0;
				else if(partXs[0] + partWidths[0] / 2 >= panelLeft + 40 && partXs[0] + partWidths[0] / 2 <= panelLeft + 80)
					stripIndex = 1;
				else if(partXs[0] + partWidths[0] / 2 > panelLeft + 80)
					stripIndex = 2;
				
				if(tmpValue != stripIndex)
				{
					for(int i = 0; i <= super.screenWidth; i += 2)
					{
						drawImage(i, 0, bgImgs[2]);
					}
					
					drawImage((super.screenWidth - 144) / 2 - 1, panelTop + 24, stripImages[stripIndex]);					
							
					if(tickCount % 2 != 0)
						drawBottomBar();
					
					drawBackground2();
					drawPlayerHealth();
					drawOpponentHealth();
					drawHud();
					drawHealthBars();
					saveBackground();
				}

				if(tickCount % 2 == 0)
				{
					drawBackground2();
					drawPlayerHealth();
					drawOpponentHealth();
					drawHud();
					drawHealthBars();
					saveBackground();
				}
				
				// The order matters: charge and rhythm grow, the body moves, the head jitters, the
				// gloves bob, and only then does evaluateOpponent read the new positions.
				advanceTimers();
				moveOpponents();
				randomizeDefenderPos();
				flipDirection();
				evaluateOpponent();
				
				if(actionDelay == 0)
				{
					moveKind = randomRange(1, 3);
					
					// A counter chance found by evaluateOpponent is armed when the opponent's
					// countdown expires.
					if(bonusState == 1)
						bonusState = 2;

					rhythm = 0;
					enemyDamage = 0;
				}

				// opponent's special counter attack
				if(bonusState == 2
					&& counterCount < maxCounters			
					&& roundTimer < lastCounterTime - counterGap)
				{
					lastCounterTime = roundTimer;
					
					counterGap = randomRange(10, 16);
					
					stopMusic();
					playClip(sounds[3]);
					
					// Each counter costs the purse 2000.
					opponentStats[6] -= 2000;
					counterCount++;
					
					inCombat = 1;
					moveKind = randomRange(1, 3);
					
					punchCount = 4;
					dodgeRow = 0;
					heightBand = 0;
					
					// Base damage is enemyPunchDamage[4][0] = 12. Offense 1 makes it 8 and offense
					// 3 makes it 16, and every power rank adds 3, so the range is 11 to 19, capped
					// at the player's health.
					switch(opponentStats[2])
					{
						case 1:
							enemyDamage = enemyPunchDamage[punchCount][dodgeRow] * 7 / 10;
							break;
						case 2:
							enemyDamage = enemyPunchDamage[punchCount][dodgeRow];
							break;
						case 3:
							enemyDamage = enemyPunchDamage[punchCount][dodgeRow] + enemyPunchDamage[punchCount][dodgeRow] / 3;
							break;
						default:
							break;
					}
					
					switch(opponentStats[4])
					{
						case 1:
							enemyDamage += enemyPunchDamage[punchCount][dodgeRow] * 3 / 10;
							break;
						case 2:
							enemyDamage += enemyPunchDamage[punchCount][dodgeRow] * 3 / 10;
							break;
						case 3:
							enemyDamage += enemyPunchDamage[punchCount][dodgeRow] * 3 / 10;
							break;
						default:
							break;
					}
					
					if(enemyDamage > playerHealth)
						enemyDamage = playerHealth;
					
					// A counter is drained on the secondary timer; the primary timer stops until
					// onFrame event 1 restarts it.
					fightState = 2;			
					
					drawAttack();
					requestRedraw();
					cancelPrimary();
					
					scheduleSecondary(100, 1);
					vibrate(1);
				}
				else if(actionDelay == 0)
				{
					moveKind = randomRange(1, 3);
					
					// A regular opponent punch: damage, then the punch image if the opponent still
					// stands, then a new random delay, then the knockout check.
					applyEnemyPunch();
					drawPlayerHealth();
					saveBackground();

					drawOpponentBody();
					drawOpponentHead();
					drawOpponentGloves();	

					if(opponentHealth > 0)
					{
						drawOpponentPunch();					
						stopMusic();
						playClip(sounds[6]);
					}
					
					drawPlayerGloves();

					actionDelay = randomRange(2, attackInterval);

					checkRoundEnd();
				}
				else
				{			
					drawOpponentBody();
					drawOpponentHead();
					drawOpponentGloves();		
					drawPlayerGloves();
				}				

				redrawIfNeeded();
				drawChargeMeter();
				
				if(roundOver == 1)
				{
					cancelPrimary();
					endRound();					
				}
				else
					requestRedraw();

				// These are recomputed on the next tick by evaluateOpponent.
				dodgeRow = 0;
				punchCount = 0;
				
				// moveKind returns to 4 (not punching) except during a counter, whose glove image
				// depends on it.
				if(fightState != 2)
					moveKind = 4;
				break;
				
			case 1:	
				restoreBackground();

				// Each step drains damageStep from the fighter being hit. When the pending damage
				// reaches 0, the exchange state is cleared and the arena is redrawn, or the round
				// ends.
				if(fightState == 1)
				{
					tmpValue = updateOwnCountdown();
					drawOpponentHealth();
					if(opponentHealth <= 0)
						roundOver = 1;					
				}
				else if(fightState == 2)
				{
					tmpValue = updateEnemyCountdown();
					drawPlayerHealth();
					if(playerHealth <= 0)
						roundOver = 1;					
				}						

				if(tmpValue > 0)
				{													
					cancelSecondary();

					inCombat = 0;
					fightState = 0;
					actionDelay = randomRange(2, attackInterval);
					moveKind = 4;
					target = 0;
					distanceBand = 4;
					damageNow = 0;
					punchCharge = 0;
					enemyDamage = 0;	
					rhythm = 0;
					dodgeRow = 0;
					punchCount = 0;
					frameCounter = 0;
					lastHitRow = 0;
					distanceBand = 4;
					attackX = 0;
					attackY = 0;
					rangeBand = 4;
					bonusState = 0;

					if(roundOver != 1)
					{				
						fillWhite();
						for(int i = 0; i <= super.screenWidth; i += 2)
						{
							drawImage(i, 0, bgImgs[2]);
						}
					
						drawImage((super.screenWidth - 144) / 2 - 1, panelTop + 24, stripImages[stripIndex]);						
						
						drawHud();
						drawBottomBar();	
						drawPlayerHealth();
						drawOpponentHealth();
						drawHealthBars();
						drawBackground2();
						saveBackground();
					}
					else
					{
						cancelPrimary();
						endRound();	
					}
					
					// Regular ticks resume only while the opponent stands; otherwise endRound has
					// already moved on.
					if(opponentHealth > 0)
					{
						schedulePrimary(waitDelay, 1);
					}
					break;
				}

				redrawIfNeeded();
				requestRedraw();				
				break;

			default: 
				break;
		}
	}
	
	void computeDistances()
	{		
		distance = 0;
		pattern = 0;

		// Distance from the head centre to the key centre (x + 10), banded by bandWidth 4: 0..4 is
		// band 0, 5..7 band 1, 8..11 band 2, 12..16 band 3 and more is band 4.
		distance = abs(partXs[0] + partWidths[0] / 2 - (padXs[target] + 10));
	
		if(distance >= 0 && distance <= bandWidth)
		{
			distanceBand = 0;
		}
		else if(distance >= bandWidth + 1 && distance <= bandWidth * 2 - 1)
		{
			distanceBand = 1;
		}
		else if(distance >= bandWidth * 2 && distance <= bandWidth * 3 - 1)
		{
			distanceBand = 2;
		}
		else if(distance >= bandWidth * 3 && distance <= bandWidth * 4)
		{
			distanceBand = 3;
		}
		else {
			distanceBand = 4;
		}
		
		// Vertical bands with bandHeight 5: 0..5 is band 0, 6..8 band 1, 9..10 band 2, 11..12 band
		// 3 and more is band 4.
		distanceY = abs(partYs[0] + partHeights[0] / 2 - (padYs[target] + 7));
								
		if(distanceY >= 0 && distanceY <= bandHeight)
		{
			rangeBand = 0;
		}
		else if(distanceY >= bandHeight + 1 && distanceY <= bandHeight * 2 - 2)
		{
			rangeBand = 1;
		}
		else if(distanceY >= bandHeight * 2 - 1 && distanceY <= bandHeight * 2)
		{
			rangeBand = 2;
		}
		else if(distanceY >= bandHeight * 2 + 1 && distanceY <= bandHeight * 2 + 2)
		{
			rangeBand = 3;
		}
		else 
		{
			rangeBand = 4;
		}
		
		setTextStyle(8, COLOR_WHITE, COLOR_BLACK, 0);

		// Charge sets the pattern only within the defense's vertical reach. Charge 11 gives (11 +
		// 3) / 5 - 1 = 1, charge 15 gives 2, and charge 18 gives 3, which is promoted to 4 because
		// the charge is above 17.
		if(punchCharge > 1 && rangeBand < maxRange)
		{
			pattern = (punchCharge + 3) / 5 - 1;

			if(pattern > 4)
				pattern = 4;

			if(pattern == 3 && punchCharge > 17)
				pattern = 4;

			if(punchCharge < 2 || pattern < 0)
				pattern = 0;
		}
		else 
			pattern = 0;		
		
		// A full-power punch centred in both directions becomes a special punch.
		if(pattern == 4 && distanceBand == 0 && rangeBand == 0)
			fightState = 1;
		
		if(padYs[target] >= partYs[0] + partHeights[0]
			&& padYs[target] >= partXs[1]
			&& padYs[target] <= partXs[1] + partWidths[1]
			&& rangeBand == 4)
		{					
			// When this test holds, the opponent answers with a punch from the matching side after
			// nextAction ticks.
			if(target != 1 && target != 4 && target != 7)
				moveKind = 2;
			else
				moveKind = 1;

			actionDelay = nextAction;		
		}	
	}

	void applyDamage()
	{
		// Applies damageTable[pattern][distanceBand] to opponentHealth and clamps it at 0. For
		// example pattern 2 at band 1 removes 2.
		if(opponentHealth > 0)
		{
			// A full-power punch centred horizontally but not vertically uses the vertical band as
			// its column instead, and any damage adds 3000 to the purse.
			if(pattern == 4 && distanceBand == 0)
			{
				if(rangeBand == 0)
				{
					fightState = 1;
				}
				else
				{
					damageNow = damageTable[pattern][rangeBand];
					opponentHealth -= damageNow;

					if(damageNow > 0)
						opponentStats[6] += 3000;
				}
			}
			else if((target == 7 || target == 8 || target == 9)
				&& punchCharge > 17 && distanceBand <= 3)
			{
				// Sets damageNow to 1 without lowering health, which shows the hit face.
				damageNow = 1;
			}
			else
			{
				damageNow = damageTable[pattern][distanceBand];
				opponentHealth -= damageNow;
			}

			if (opponentHealth < 0)
			{
				opponentHealth = 0;
			}
		} 
		else
		{
			opponentHealth = 0;
		}
	}

	void evaluateOpponent()
	{
		// Finds the pad key horizontally nearest the head, within 20 px, and bands its distance.
		// Together with rhythm and the opponent's rank mix, this decides whether a counter is
		// armed.
		shouldDodge = 1;
		closestDist = 20;
		heightBand = 4;

		idx = 1;
		while (idx < 10)
		{
			// closestDy is only updated when a nearer key is found, so with none within 20 px it
			// keeps its previous value.
			if(abs(partXs[0] + partWidths[0] / 2 - padXs[idx]) < closestDist)
			{
				closestDist = abs(partXs[0] + partWidths[0] / 2 - padXs[idx]);
				closestDy = abs(partYs[0] + partHeights[0] / 2 - padYs[idx]);
			}
			idx++;
		}

		if(closestDist >= 0 && closestDist <= bandWidth - 1)
		{
			dodgeRow = 0; 	
		}
		else if(closestDist >= bandWidth && closestDist <= bandWidth * 2 - 1)
		{
			dodgeRow = 1; 	
		}
		else if(closestDist >= bandWidth * 2 && closestDist <= bandWidth * 3 - 1)	
		{
			dodgeRow = 2; 	
		}
		else if(closestDist >= bandWidth * 3 && closestDist <= bandWidth * 4 - 1)
		{
			dodgeRow = 3; 	
		}
		else {
			dodgeRow = 4;
		}
				
		if(closestDy >= 0 && closestDy <= bandHeight - 2)
			heightBand = 0;
		else if(closestDy >= bandHeight - 1 && closestDy <= bandHeight + 1)
			heightBand = 1;
		else if(closestDy >= bandHeight + 2 && closestDy <= bandHeight * 2)
			heightBand = 2;
		else if(closestDy >= bandHeight * 2 + 1 && closestDy <= bandHeight * 3 + 1)	
			heightBand = 3;
		else 
			heightBand = 4;
		
		// Rhythm 14 gives 14 / 5 - 1 = 1; the cap of 25 gives 4.
		punchCount = rhythm / 5 - 1;

		if(punchCount > 4)
			punchCount = 4;		
			
		if(punchCount < 0)
			punchCount = 0;
		
		matchCounts[0] = countMatches(3);
		matchCounts[1] = countMatches(2);
		
		// Opponents with three or more rank-3 attributes, or two rank-3 and two rank-2, get the
		// widest counter zone. The others need the nearest key closer to the head.
		if(matchCounts[0] < 3 && (matchCounts[0] != 2 || matchCounts[1] != 2))
		{
			if((matchCounts[0] == 1 && matchCounts[1] <= 1) || matchCounts[1] >= 2)
			{
				if(dodgeRow <= 1 && heightBand == 0
					|| dodgeRow == 0 && heightBand <= 1)
					shouldDodge = 0;
			}
			else if(dodgeRow == 0 && heightBand == 0 && punchCount > 0)
			{
				shouldDodge = 0;
			}
		}
		else if(dodgeRow <= 2 && heightBand <= 1 || dodgeRow <= 1 && heightBand <= 2)
		{
			shouldDodge = 0;
		}
		
		// Setting actionDelay to 1 makes the opponent act on the next countdown step, when onFrame
		// turns bonusState 1 into 2.
		if (shouldDodge == 0 && rhythm > 10)
		{
			bonusState = 1;
			actionDelay = 1;
			target = 0;
		} 		
	}
	
	void applyEnemyPunch()
	{
		enemyDamage = 0;
		
		// Base damage is enemyPunchDamage[punchCount][dodgeRow], scaled by offense and power. For
		// example 5, from row 2 and column 1, becomes 5 + 2 at offense 2, and power 3 adds 2 more,
		// for 9 in total.
		if(bonusState == 0 || opponentStats[2] <= 3 && opponentStats[4] < 2)
		{
			if(punchCount < 4 && dodgeRow >= 0 && heightBand < 4
				|| punchCount == 4 && dodgeRow > 0 && heightBand < 4)
			{
				enemyDamage = enemyPunchDamage[punchCount][dodgeRow];

				if(enemyDamage == 0)
				{
					enemyDamage = 2;
				}
	
				if(enemyDamage > 1)
				{
					if(enemyDamage == 1 && opponentStats[2] == 1)
						enemyDamage = 2;
					
					switch(opponentStats[2])
					{
						case 1:
							playerHealth -= enemyDamage + enemyDamage * 2 / 10;
							break;
						case 2:
							playerHealth -= enemyDamage + enemyDamage * 4 / 10;
							break;
						case 3:
							playerHealth -= enemyDamage + enemyDamage / 2;
							break;
						default:
							break;
					}

					switch(opponentStats[4])
					{
						case 1:
							playerHealth -= enemyDamage * 2 / 10;
							break;
						case 2:
							playerHealth -= enemyDamage * 3 / 10;
							break;
						case 3:
							playerHealth -= enemyDamage / 2;
							break;
						default:
							break;
					}

					// Each punch the player survives costs the purse 1000.
					if(playerHealth > 0)
						opponentStats[6] -= 1000;
				}
				
				if(playerHealth < 0)
					playerHealth = 0;
				
				blockType = 0;				
			}
			else 
			{
				// A punch outside that reach still takes 1 health.
				enemyDamage = 1;
				playerHealth -= enemyDamage;
			}
		}
	}
	
	void checkRoundEnd()
	{
		// A landed exchange restarts the rhythm build-up, which delays the next counter chance.
		rhythmStep = 0; 										
		rhythm = 0; 										

		if(playerHealth <= 0 || opponentHealth <= 0)
		{
			roundOver = 1;
		}

		if(opponentHealth <= 0 || playerHealth <= 0) 
		{
			// The phase leaves fighting, so later key presses and timer ticks no longer reach the
			// fight code.
			gameState = phasePause;
		}

		distance = 0;				
	}

	// picks an opponent row and shuffles its four attributes into opponentStats[2..5]
	void randomizeOpponent()
	{
		// Picks one of the 15 rank rows, then builds a random order of the columns 0..3. Each draw
		// that repeats an earlier slot is marked 9 and drawn again, so the loop only advances on a
		// new value.
		selectedStat = randomRange(0, 15);
		
		idx = 0;		
		
		while (idx < 4)
		{				
			tempIndex = randomRange(0, 4);

			if(idx == 0)
			{
				shuffled[idx] = tempIndex;
				idx++;
				continue;
			}

			tmpValue = 0;
			while (tmpValue < idx)
			{
				if (shuffled[tmpValue] == tempIndex)
				{
					shuffled[idx] = 9;
					break;
				}
				shuffled[idx] = tempIndex;
				tmpValue++;
			}
			if(shuffled[idx] != 9) 
				idx++;
		}

		// Row 6 {1, 1, 3, 3} with the order {2, 0, 3, 1} gives offense 3, defense 1, power 3 and
		// health 1, with a purse of prizeTable[6] = 100000.
		idx = 2;
		
		while (idx <= 5)
		{
			tempIndex = shuffled[idx - 2];
			
			opponentStats[idx] = statTable[selectedStat][tempIndex];

			idx++;
		}

		opponentStats[6] = prizeTable[selectedStat];
		
		// Higher offense shortens the longest random wait between opponent punches: 8, 7 or 6.
		switch(opponentStats[2])
		{
			case 1:
				attackInterval = 8;
				break;
			case 2:
				attackInterval = 7;
				break;
			case 3:
				attackInterval = 6;
				break;
			default:
				break;
		}

		// Higher defense lets the head dodge punches that land closer to its centre.
		switch(opponentStats[3])
		{
			case 1:
				maxHitsAllowed = 4;
				maxRange = 3;
				break;
			case 2:
				maxHitsAllowed = 3;
				maxRange = 4;
				break;
			case 3:
				maxHitsAllowed = 2;				
				maxRange = 3;
				break;
			default:
				break;
		}
	}
	
	int countMatches(int value)
	{
		// Counts the attribute slots 2..5 equal to value. It uses the shared idx, so it must not
		// run inside another loop over idx.
		matchCount = 0;
		idx = 2;
		
		while (idx < 6)
		{
			if (opponentStats[idx] == value)
				matchCount++;
			idx++;
		}

		return matchCount;
	}

	void randomizeDefenderPos()
	{
		// The head jitters a few pixels around the body every tick, using a different range for
		// opponents 1 and 3.
		if(opponent != 1 && opponent != 3)
			lockX = randomRange(partXs[1] - 4, partXs[1] + 1);
		else
			lockX = randomRange(partXs[1] - 9, partXs[1] - 1);
		
		partXs[0] = lockX;			

		partYs[0] = partYs[1] - partHeights[0] + randomRange(0, 4);
	}

	void moveOpponents()
	{
		// Only the body (index 1) takes a random step; the gloves are then placed relative to it.
		moveDY = randomRange(-7, 10);		
		
		swayDir *= -1;
		bobDir *= -1;

		idx = 1;
		while (idx < 4)
		{
			switch(idx)
			{
				case 1:	
					// The step range depends on where the head is: near the left edge the range
					// -4..16 leans right, and near the right edge -16..4 leans left, so the
					// opponent drifts back toward the middle.
					if(panelLeft + 30 >= partXs[0] + partWidths[0] / 2)
						moveDX = randomRange(-4, 16);
					else if(panelLeft + 30 < partXs[0] + partWidths[0] / 2 && panelLeft + 60 >= partXs[0] + partWidths[0])
						moveDX = randomRange(-6, 14);
					else if(panelLeft + 60 < partXs[0] + partWidths[0] / 2 && panelLeft + 90 >= partXs[0] + partWidths[0])
						moveDX = randomRange(-12, 8);
					else if(panelLeft + 90 < partXs[0] + partWidths[0] / 2 && panelLeft + 120 > partXs[0] + partWidths[0])
						moveDX = randomRange(-16, 4);
							
					// Small steps are enlarged: -3..0 becomes -3, and 1..3 becomes 2, or 20 where
					// the step would cross the right edge.
					if(moveDX > -4 && moveDX <= 0)
						moveDX = -3;
					else if(moveDX > 0 && moveDX < 4)
					{
						if(partXs[idx] + moveDX > panelLeft + 120 - partWidths[idx])
							moveDX = 20;
						else
							moveDX = 2;
					}
					
					// A step that would leave the panel is reversed instead, and the vertical step
					// is bounded the same way.
					if(partXs[idx] + moveDX > panelLeft + 120 - partWidths[idx])
						partXs[idx] -= moveDX;
					else if(partXs[idx] + moveDX < panelLeft)
						partXs[idx] -= moveDX;
					else
						partXs[idx] += moveDX;			
				
					if(partYs[idx] + moveDY < panelTop + 5 + partHeights[0])
						partYs[idx] -= moveDY;
					else if(partYs[idx] + moveDY > panelTop + 80 - partHeights[0] * 3 / 4)
						partYs[idx] -= moveDY;
					else				
						partYs[idx] += moveDY;	
					break;
					
				case 2:
					// The left glove sits 4..7 px left of the body and 9..12 px above it, and the
					// right glove follows the left with a one-pixel sway and bob.
					partXs[idx] = partXs[1] - randomRange(4, 7);
					partYs[idx] = partYs[1] - randomRange(9, 12);
					break;

				case 3:			
					if(opponent != 1 && opponent != 3)
					{
						partXs[idx] = partXs[2] + 23 + swayDir;
						partYs[idx] = partYs[2] - 2 + bobDir;	
					}
					else
					{						
						partXs[idx] = partXs[2] + 18 + swayDir;
						partYs[idx] = partYs[2] + bobDir;	
					}	
					break;

				default:
					break;
			}
			idx++;
		}
	}

	void flipDirection()
	{
		// guardDir alternates on every tick, so the player's gloves bob.
		guardDir *= -1;

		isAttacking = 0;				
	}

	void advanceTimers()
	{
		// The charge after a punch grows 1, 4, 8, 11, 15, 18, 22, 25, 29 over nine ticks, reaching
		// pattern 4 at the sixth tick.
		stepNum++;
		
		if(stepNum == 1)
			punchCharge = 1;
		else if (stepNum % 2 == 0) 
			punchCharge += 3;
		else
			punchCharge += 4;
		
		if(punchCharge > 29)
			punchCharge = 29;

		beatCounter++;

		// With every stage 1, rhythm adds 4 and then 5 on each tick (4, 9, 14, 19, 24, then 25 as
		// the cap); past step 5 it stays at step 4.
		if(rhythmStep < 5 && beatCounter == rhythmStages[opponentLevel][rhythmStep])
		{
			rhythmStep++;
			beatCounter = 0;
			rhythm += rhythmIncr[opponentLevel][rhythmStep];
		} 
		else if(rhythmStep >= 5)
		{	
			rhythmStep = 4;
			beatCounter = 0;
			rhythm += rhythmIncr[opponentLevel][rhythmStep];
		}

		if (rhythm > 25)
			rhythm = 25;
	}
	
	protected boolean isGameOver()
	{
		// Phases numbered from phaseMain (11) upward count as in game.
		if(gameState >= phaseMain)
		{
			return true;
		}
		
		return false;
	}
	
	protected void startGame()
	{		
		// Does the same work as a key press on the main menu.
		backgroundImg = null;
		stopMusic();
		setOkCommands();
		showResumeOption();
		opponent = randomRange(0, 4);
		gameState = phaseProfile;
		setState();
	}
	
	protected void resetGame()
	{	
		opponent = randomRange(0, 4);
		gameState = phaseProfile;
		showResumeOption();
		setState();
	}
	
	protected void returnToGame()
	{
		showResumeOption();
		
		// Resuming on the match screen keeps the opponent already loaded; any other phase is
		// rebuilt by setState.
		if(gameState == phaseMatch)
		{
			keepOpponent = true;
		}
		else
		{
			keepOpponent = false;	
		}

		setState();
	}
	
	protected String getInstructionsText()
	{
		return "Fight different o-\n" +
			"pponents using a\n" +
			"variety of differe-\n" +
			"nt punches whilst\n" +
			"also varying the\n" +
			"power of your pu-\n" +
			"nches.\n\n" +
			"To punch to the left use keys 1, 4 and 7\n\n" +
			"To punch in the middle use keys 2, 5 and 8\n\n" +
			"To punch to the right use keys 3, 6 and 9";
	}
	
	protected boolean hasVibration()
	{
		return true;
	}
	
	protected boolean isMenuEnabled()
	{
		return true;
	}
	
	protected int getFrameType() 
	{
		return gameState;	
	}
}
