import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of play and what follows a level, on level 0 (walking) unless a test says otherwise,
 * each run from the start as a user plays it.
 */
public class LevelRulesTest extends GameSession {
	/**
	 * Every launch in this class, including a relaunch on the same home, passes through this wait
	 * for state 5.
	 */
	@Override
	Phone launch(File home) throws Exception {
		super.launch(home);
		// On a loaded machine the data can take longer to load than the harness waits for.
		phone.waitForState(5, 120000);
		return phone;
	}

	/**
	 * Holds Right until the check passes. A release and a new press of a key in one frame leave it
	 * released, so the key is let go for a while before the next press.
	 */
	private void runRight(String what, Phone.Check until) throws Exception {
		phone.key("keyPressed", Phone.RIGHT);
		try {
			phone.waitFor(what, until, 15000);
		} finally {
			// The release sits in finally so that a timed-out check leaves no key held for the
			// steps after it.
			phone.key("keyReleased", Phone.RIGHT);
			frames(2);
		}
	}

	/** Runs from the start, jumps the pit (Up, then Right again) and runs on into the end cut-scene. */
	private void runToTheFinish() throws Exception {
		final Phone p = phone;
		phone.key("keyPressed", Phone.RIGHT);
		try {
			// A posX of 500 is where the jump takes off to clear the pit.
			p.waitFor("the run-up to the pit", () -> p.player("posX") >= 500, 15000);
			phone.key("keyPressed", Phone.UP);
			// The Up press must be taken by a frame before Up is released, or the press and
			// release fall in one frame and the jump is lost.
			phone.frameTakes("keyPressedBits");
			// Right is pressed anew after the jump starts, and stays held until the finally.
			phone.key("keyPressed", Phone.RIGHT);
			phone.key("keyReleased", Phone.UP);
			// The end cut-scene is recognised by the scene actor turning to face left.
			p.waitFor("the end cut-scene", () -> (Boolean) p.get(p.get("Actor", "sceneActor"), "facingLeft"),
					15000);
		} finally {
			phone.key("keyReleased", Phone.RIGHT);
		}
	}

	/** Hides the game as an incoming call does (another screen on the MIDlet's display), then shows it again. */
	private void phoneCall() throws Exception {
		final Phone p = phone;
		// The lcdui classes come from the game's class loader, since a Form from the test's loader
		// would not match setCurrent's parameter type.
		Class<?> display = p.game("javax.microedition.lcdui.Display");
		Object current = p.midletDisplay();
		Method setCurrent = display.getMethod("setCurrent", p.game("javax.microedition.lcdui.Displayable"));
		setCurrent.invoke(current, p.game("javax.microedition.lcdui.Form").getConstructor(String.class)
				.newInstance("Incoming call"));
		// The canvas is shown again only after the game has marked itself paused.
		p.waitFor("the game to be hidden", () -> (Boolean) p.get("GameCanvas", "paused"), 5000);
		// Showing the canvas again leaves the game in its pause menu rather than resuming play, as
		// the test then expects.
		setCurrent.invoke(current, p.get("GloftSUUP", "controller"));
	}

	/** Waits for the game to run n more frames. */
	private void frames(int n) throws Exception {
		// The count starts from the frame now current, so this waits for n frames after this call.
		final int end = phone.getInt("GameCanvas", "frameCount") + n;
		phone.waitFor(n + " frames", () -> phone.getInt("GameCanvas", "frameCount") >= end, 10000);
	}

	/** Waits for what a key has to bring about; a loaded phone may take some frames. */
	private void expect(String what, Phone.Check check) throws Exception {
		phone.waitFor(what, check, 10000);
	}

	/** Moves down the menu to the item with this text, one frame-confirmed step at a time. */
	private void pointAt(int textId) throws Exception {
		// The loop takes at most 8 steps, so a missing item fails at the assert instead of looping
		// on.
		for (int i = 0; i < 8 && selectedItem() != textId; i++) {
			final int index = phone.getInt("GameCanvas", "selectedIndex");
			phone.press(Phone.DOWN);
			// Each press waits for the index to change, so the next press cannot land in the same
			// frame.
			expect("the selection to move", () -> phone.getInt("GameCanvas", "selectedIndex") != index);
		}
		assertEquals(textId, selectedItem());
	}

	private boolean flag(String field) throws Exception {
		return (Boolean) phone.get("GameCanvas", field);
	}

	private int[] ints(String field) throws Exception {
		return (int[]) phone.get("GameCanvas", field);
	}

	private int selectedItem() throws Exception {
		// Items are stored as pairs with the text id first, so selected index 2 reads items[4].
		return ((short[]) phone.get("GameCanvas", "items"))[phone.getInt("GameCanvas", "selectedIndex") * 2];
	}

	@Test
	public void itemsCountHealAndSpellWhileEnemiesHurtAndTheCheckpointSaves() throws Exception {
		final Phone p = launch();
		p.play(0);
		final Object player = p.player();
		// This is a one-element array so that the lambda can update it.
		final int[] furthest = { 0 };
		phone.key("keyPressed", Phone.RIGHT);
		// While health is still 3 the furthest posX is tracked; after the hit, the wait passes
		// only once the player is behind that point.
		p.waitFor("the enemy's hit and its knock-back", () -> {
			if (p.upgrades()[1] == 3) {
				furthest[0] = Math.max(furthest[0], p.player("posX"));
				return false;
			}
			return p.player("posX") < furthest[0];
		}, 15000);
		// The enemy's hit takes one of the three health points.
		assertEquals(2, p.upgrades()[1]);
		int[] params = (int[]) p.get(player, "params");
		assertTrue(params[5] > 0 && params[5] <= 27);
		// The hurt anim holds the blink back for the frame of the hit; the next frame's paint starts it.
		p.waitFor("the hurt blink", () -> (Boolean) p.get(player, "hurtFlash"), 3000);
		// A messageTimer of 0 or more means the message is on screen, and 185 is the checkpoint's
		// message.
		p.waitFor("the checkpoint's message", () -> p.getInt("GameCanvas", "messageIndex") == 185
				&& p.getInt("GameCanvas", "messageTimer") >= 0, 15000);
		assertTrue(p.getInt("GameCanvas", "messageTimer") <= 10);
		// The checkpoint saves (224, 175), the same point a lost life respawns at.
		assertEquals(Arrays.asList(224, 175), Arrays.asList(ints("savedState")[0], ints("savedState")[1]));
		// Touching the checkpoint restores health to 3.
		assertEquals(3, p.upgrades()[1]);
		p.waitFor("the first letter", () -> ints("rewards")[1] > 0, 15000);
		phone.key("keyReleased", Phone.RIGHT);
		p.waitFor("the player to stop", () -> p.player("speedX") == 0, 5000);
		// Bit 2 of upgrades[3] is set only once the letter has arrived at the HUD.
		p.waitFor("the letter to reach the HUD", () -> (p.upgrades()[3] & 2) != 0, 5000);
		int[] up = p.upgrades();
		int[] rewards = ints("rewards");
		assertTrue(rewards[0] > 0);
		assertEquals(1, rewards[2]);
		// Items are the coins plus 5 for each big coin; for example, 12 coins and 1 big coin give
		// 17.
		assertEquals(rewards[0] + 5 * rewards[2], up[2]);
		// upgrades() returns the game's own array, so this write changes the live count.
		up[2] = 99;
		// With 99 items, the next item reaches 100 and raises lives from 3 to 4.
		runRight("a life for 100 items", () -> p.upgrades()[0] == 4);
		// The count drops back below 100 once the life has been given.
		assertTrue(p.upgrades()[2] < 99);
	}

	@Test
	public void aPhoneCallOrTheLeftSoftKeyPausesAndTheMenuResumesSwitchesSoundShowsHelpAndQuits() throws Exception {
		final Phone p = launch();
		p.play(0);
		phoneCall();
		p.waitForState(21, 5000);
		assertEquals(1, p.menu());
		// returnState 17 means that leaving the pause menu goes back to play.
		assertEquals(17, p.getInt("GameCanvas", "returnState"));
		assertEquals(Arrays.asList(172, 176, 141, 173, 174, 138), p.items());
		// On the pause menu the right soft key resumes play, and in play the left soft key opens
		// the pause menu.
		p.press(Phone.SOFT_RIGHT);
		p.waitForState(17, 5000);
		p.press(Phone.SOFT_LEFT);
		p.waitForState(21, 5000);
		pointAt(176);
		p.press(Phone.SELECT);
		// Once sound is on, the item's text changes from 176 to 175.
		expect("sound on", () -> flag("soundOn") && selectedItem() == 175);
		pointAt(141);
		p.press(Phone.SELECT);
		expect("the help pages", () -> flag("helpOpen"));
		p.press(Phone.SOFT_RIGHT);
		expect("the help pages to close", () -> !flag("helpOpen"));
		pointAt(172);
		p.press(Phone.SELECT);
		p.waitForState(17, 5000);
		p.press(Phone.SOFT_LEFT);
		p.waitForState(21, 5000);
		pointAt(174);
		p.press(Phone.SELECT);
		expect("the quit question", () -> flag("popupOpen"));
		// The left soft key answers yes, and the quit unloads the level before the main menu,
		// hence the 30-second wait.
		p.press(Phone.SOFT_LEFT);
		p.waitForState(8, 30000);
		assertEquals(0, p.menu());
	}

	@Test
	public void restartAndExitFromThePauseMenuAskFirst() throws Exception {
		final Phone p = launch();
		p.play(0);
		// Reaching the checkpoint first shows that a restart also resets the saved state back to
		// the start.
		runRight("the checkpoint", () -> ints("savedState")[0] == 224);
		p.press(Phone.SOFT_LEFT);
		p.waitForState(21, 5000);
		pointAt(173);
		p.press(Phone.SELECT);
		expect("the restart question", () -> flag("popupOpen"));
		// The right soft key answers no and leaves the pause menu open.
		p.press(Phone.SOFT_RIGHT);
		expect("the answer no", () -> !flag("popupOpen"));
		assertEquals(21, p.state());
		p.press(Phone.SELECT);
		expect("the restart question", () -> flag("popupOpen"));
		p.press(Phone.SOFT_LEFT);
		p.waitForState(17, 5000);
		// After a restart the player is at x 24 with 3 lives, 3 health, no items and no letter
		// bits, and the intro text 186 shows again.
		assertEquals(24, p.player("posX"));
		assertEquals(Arrays.asList(3, 3, 0, 0), Arrays.asList(p.upgrades()[0], p.upgrades()[1], p.upgrades()[2],
				p.upgrades()[3]));
		assertEquals(24, ints("savedState")[0]);
		assertEquals(186, p.getInt("GameCanvas", "currentTextId"));
		p.press(Phone.SOFT_LEFT);
		p.waitForState(21, 5000);
		pointAt(138);
		p.press(Phone.SELECT);
		expect("the exit question", () -> flag("popupOpen"));
		p.press(Phone.SOFT_LEFT);
		p.waitFor("the MIDlet to end", () -> p.get("GloftSUUP", "instance") == null, 5000);
	}

	@Test
	public void losingALifeContinuesFromTheCheckpointAndTheRightSoftKeyQuits() throws Exception {
		final Phone p = launch();
		p.play(0);
		// Falling into the pit gives state 19, then 18 after the fall.
		runRight("a fall into the pit", () -> p.state() == 19);
		p.waitForState(18, 15000);
		assertEquals(2, p.upgrades()[0]);
		// rewards[3] counts lives lost, and each one costs 100 from the score.
		assertEquals(Arrays.asList(4, 1), Arrays.asList(ints("rewards")[1], ints("rewards")[3]));
		int before = p.upgrades()[2];
		p.press(Phone.SOFT_LEFT);
		p.waitForState(17, 5000);
		// These frames let the respawn settle before its values are read.
		frames(3);
		int[] saved = ints("savedState");
		int[] rewards = ints("rewards");
		int[] up = p.upgrades();
		assertEquals(Arrays.asList(224, 175), Arrays.asList(p.player("posX"), p.player("posY")));
		assertEquals(Arrays.asList(2, 3, saved[6]), Arrays.asList(up[0], up[1], up[3]));
		assertEquals(Arrays.asList(saved[10], saved[9], 1), Arrays.asList(rewards[1], rewards[2], rewards[3]));
		// Only coins lie before the checkpoint, so its counter is its coin count.
		assertEquals(saved[8], saved[5]);
		// The respawn point touches the coins either side of the checkpoint, which count again.
		int picked = rewards[0] - saved[8];
		assertTrue(picked >= 0 && picked <= 2);
		assertEquals(saved[5] + picked, up[2]);
		// Items go back to the checkpoint's count, which is below what was held at the fall.
		assertTrue(up[2] < before);
		runRight("a second fall", () -> p.state() == 19);
		p.waitForState(18, 15000);
		// The right soft key quits from state 18 to the main menu.
		p.press(Phone.SOFT_RIGHT);
		p.waitForState(8, 30000);
		assertEquals(0, p.menu());
	}

	@Test
	public void noLivesLeftIsGameOverThenTheMainMenu() throws Exception {
		final Phone p = launch();
		p.play(0);
		// With one life left, the fall leaves 0 lives and leads to game over (state 20).
		p.upgrades()[0] = 1;
		runRight("a fall into the pit", () -> p.state() == 19);
		p.waitForState(20, 15000);
		assertEquals(0, p.upgrades()[0]);
		p.press(Phone.SOFT_RIGHT);
		p.waitForState(8, 30000);
		assertEquals(0, p.menu());
	}

	@Test
	public void finishingLevelZeroSavesTheScoreUnlocksLevelOneAndOpensItsBonus() throws Exception {
		// A fresh home means the saved score can only come from this run, and the relaunch reads
		// it back.
		File home = Files.createTempDirectory("home").toFile();
		final Phone p = launch(home);
		p.play(0);
		runToTheFinish();
		p.waitForState(22, 15000);
		p.waitForState(24, 30000);
		int[] rewards = ints("rewards");
		// For example, 30 coins, 4 letters, 1 big coin and no lives lost score 300 + 400 + 50 =
		// 750.
		int score = rewards[0] * 10 + rewards[1] * 100 + rewards[2] * 50 - rewards[3] * 100;
		assertEquals(Arrays.asList(4, 1, 0), Arrays.asList(rewards[1], rewards[2], rewards[3]));
		assertEquals(rewards[0] + 5 * rewards[2], p.upgrades()[2]);
		// 34 coins and a big coin worth 5: the grade is the share of these taken
		assertEquals(39, p.getInt("GameCanvas", "rewardTotal"));
		assertEquals(score, ints("scores")[0]);
		assertEquals(2, p.getInt("GameCanvas", "unlockedLevels"));
		// Bit 0 of collectedBits is the bonus that finishing level 0 opens.
		assertEquals(1, p.getInt("GameCanvas", "collectedBits") & 1);
		assertEquals(99, p.getInt("GameCanvas", "hintId"));
		p.press(Phone.SELECT);
		expect("the hint to close", () -> p.getInt("GameCanvas", "hintTimer") < 0);
		p.press(Phone.SOFT_LEFT);
		p.waitForState(17, 30000);
		// Bonus levels are indexed from 11, so the next level played is the bonus at 11 +
		// levelOrder[0].
		assertEquals(11 + ((int[]) p.get("GameCanvas", "levelOrder"))[0], p.getInt("GameCanvas", "levelIndex"));
		Phone again = launch(home);
		again.toMainMenu();
		assertEquals(score, ((int[]) again.get("GameCanvas", "scores"))[0]);
		assertEquals(2, again.getInt("GameCanvas", "unlockedLevels"));
	}

	@Test
	public void cheatsInPlayGiveLivesAndFinishTheLevelAndTheLastLevelEndsInTheCredits() throws Exception {
		final Phone p = launch();
		p.play(9);
		// Pound gives 99 lives and star finishes the level.
		p.press(Phone.POUND);
		expect("99 lives", () -> p.upgrades()[0] == 99);
		p.press(Phone.STAR);
		p.waitForState(22, 5000);
		p.waitForState(24, 30000);
		// Finishing level 9 unlocks all 11 levels, and the next is level 10, whose end leads to
		// the credits.
		assertEquals(11, p.getInt("GameCanvas", "unlockedLevels"));
		p.press(Phone.SOFT_LEFT);
		p.waitForState(17, 30000);
		assertEquals(10, p.getInt("GameCanvas", "levelIndex"));
		p.press(Phone.STAR);
		p.waitForState(24, 30000);
		p.press(Phone.SOFT_LEFT);
		expect("the credits", () -> flag("showingCredits"));
		p.press(Phone.SOFT_RIGHT);
		p.waitForState(8, 30000);
		assertEquals(0, p.menu());
	}
}
