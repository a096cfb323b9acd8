/*
 * Drives the game through a Phone the way a player does, pressing keys, picking menu items by
 * their text id and waiting for the game's state number. After each step it reads GameCanvas
 * statics to check the state, the menu, the visible items, the unlocked levels and the flags. The
 * tests on what lasts between launches launch twice on one temporary home directory, and check
 * that the second launch shows what the first one chose. Unlocking uses the cheat sequence, then
 * STAR or POUND.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/** The jobs outside play, each run from the start as a user does it. */
public class MenuJobsTest extends GameSession {

	@Test
	public void startUpRunsFromTheLogoToTheMainMenu() throws Exception {
		final Phone p = launch();
		// The set keeps each state once, in the order first seen, so the assertion checks the
		// order of the pages and not how long each one lasted.
		final Set<Integer> seen = new LinkedHashSet<Integer>();
		p.waitFor("the language menu", new Phone.Check() {
			public boolean ok() throws Exception {
				int state = p.state();
				seen.add(state);
				// State 5 waits for a key, so the check presses SOFT_RIGHT each time it sees that
				// state until the language menu (state 10) appears.
				if (state == 5) {
					p.press(Phone.SOFT_RIGHT);
				}
				return state == 10;
			}
		}, 60000);
		seen.remove(0); // state 0 lasts a single frame, often over before the first look
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 10), Arrays.asList(seen.toArray()));
		assertEquals(9, p.menu());
		p.press(Phone.SELECT);
		p.waitForState(9, 10000);
		// At the sound prompt (state 9) this presses SOFT_LEFT, where toMainMenu presses
		// SOFT_RIGHT, and the assertion below shows that SOFT_LEFT turns sound on.
		p.press(Phone.SOFT_LEFT);
		p.waitForState(12, 5000);
		assertTrue((Boolean) p.get("GameCanvas", "soundOn"));
		p.press(Phone.SELECT);
		p.waitForState(8, 5000);
		assertEquals(0, p.menu());
	}

	/** The language in use: its index and its texts (each generated text ends in " L" and the index). */
	private void assertLanguage(Phone p, int language) throws Exception {
		assertEquals(language, p.getInt("GameCanvas", "languageIndex"));
		assertTrue(((String[]) p.get("GameCanvas", "texts"))[0].endsWith(" L" + language));
	}

	@Test
	public void theChosenLanguageIsSavedAndCanBeChangedInOptions() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Phone p = launch(home);
		p.waitForState(5, 60000);
		// The home directory is new, so two SOFT_RIGHT presses lead from state 5 to the language
		// menu.
		p.press(Phone.SOFT_RIGHT, 2);
		p.waitForState(10, 10000);
		// Item 71 selects the language with index 2, as the next assertion checks.
		p.choose(71);
		p.waitForState(9, 10000);
		assertLanguage(p, 2);
		p = launch(home);
		p.toMainMenu();
		assertLanguage(p, 2);
		// Options (140), then item 104, opens the language menu (menu 9) again; item 74 sets index
		// 5 and returns to the main menu.
		p.choose(140);
		p.choose(104);
		assertEquals(9, p.menu());
		p.choose(74);
		p.waitForState(8, 10000);
		assertLanguage(p, 5);
		p = launch(home);
		p.toMainMenu();
		assertLanguage(p, 5);
	}

	@Test
	public void newGameAsksBeforeOverwritingThenLoadsTheLevelAtTheChosenDifficulty() throws Exception {
		Phone p = launch();
		p.toMainMenu();
		// The cheat followed by STAR unlocks all 11 levels, so a new game has progress to
		// overwrite and first asks with a single item, 107.
		p.cheat();
		p.press(Phone.STAR);
		p.choose(93);
		assertEquals(4, p.menu());
		assertEquals(Arrays.asList(107), p.items());
		p.press(Phone.SOFT_RIGHT);
		assertEquals(0, p.menu());
		assertEquals(11, p.getInt("GameCanvas", "unlockedLevels"));
		p.choose(93);
		p.press(Phone.SOFT_LEFT);
		assertEquals(10, p.menu());
		assertEquals(1, p.getInt("GameCanvas", "unlockedLevels"));
		// This is item 116, where Phone.play chooses 117; a new game started this way gives the
		// player 5 lives.
		p.choose(116);
		p.waitForState(16, 5000);
		p.waitForState(17, 60000);
		assertEquals(0, p.getInt("GameCanvas", "levelIndex"));
		assertEquals(5, ((int[]) p.get(p.get("Actor", "player"), "upgrades"))[0]);
		assertEquals(186, p.getInt("GameCanvas", "currentTextId"));
	}

	@Test
	public void continueListsOnlyUnlockedLevelsAndStartsTheChosenOne() throws Exception {
		Phone p = launch();
		p.toMainMenu();
		// Continue (92) only appears once a level past the first is unlocked; one POUND press
		// after the cheat brings it, listing two levels (145, 146).
		assertFalse(p.items().contains(92));
		p.cheat();
		p.press(Phone.POUND);
		p.choose(92);
		assertEquals(Arrays.asList(145, 146), p.items());
		p.press(Phone.SELECT);
		p.choose(146);
		p.waitFor("the difficulty menu", new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.state() == 8 && phone.menu() == 10;
			}
		}, 5000);
		p.choose(117);
		p.waitForState(17, 60000);
		assertEquals(1, p.getInt("GameCanvas", "levelIndex"));
	}

	@Test
	public void bonusMenuListsUnlockedBonusesAndStartsOneWithOneLife() throws Exception {
		Phone p = launch();
		p.toMainMenu();
		assertFalse(p.items().contains(95));
		p.cheat();
		p.press(Phone.POUND);
		// The bonus gives both the item text and the level. For example, if levelOrder[1] is 3,
		// the item is 159 and levelIndex becomes 14.
		int bonus = ((int[]) p.get("GameCanvas", "levelOrder"))[1];
		p.choose(95);
		assertEquals(Arrays.asList(156 + bonus), p.items());
		p.press(Phone.SELECT);
		p.waitForState(17, 60000);
		assertEquals(11 + bonus, p.getInt("GameCanvas", "levelIndex"));
		assertEquals(1, ((int[]) p.get(p.get("Actor", "player"), "upgrades"))[0]);
	}

	@Test
	public void bestScoresListOpensAndGoesBack() throws Exception {
		Phone p = launch();
		p.toMainMenu();
		p.choose(97);
		assertEquals(11, p.menu());
		p.press(Phone.SOFT_RIGHT);
		assertEquals(0, p.menu());
	}

	@Test
	public void soundIsSwitchedFromOptions() throws Exception {
		Phone p = launch();
		p.toMainMenu();
		p.choose(140);
		// The sound item shows 176 while sound is off and 175 while it is on, so each SELECT
		// toggles it.
		assertEquals(Arrays.asList(176, 104, 105), p.items());
		p.press(Phone.SELECT);
		assertTrue((Boolean) p.get("GameCanvas", "soundOn"));
		assertEquals(Arrays.asList(175, 104, 105), p.items());
		p.press(Phone.SELECT);
		assertFalse((Boolean) p.get("GameCanvas", "soundOn"));
	}

	@Test
	public void resetProgressAsksFirstAndKeepsOnNo() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Phone p = launch(home);
		p.toMainMenu();
		p.cheat();
		p.press(Phone.STAR);
		p.choose(140);
		p.choose(105);
		assertEquals(Arrays.asList(108), p.items());
		p.press(Phone.SOFT_RIGHT);
		assertEquals(11, p.getInt("GameCanvas", "unlockedLevels"));
		// Answering yes resets to one level and stage 0. After the next launch the main menu again
		// lacks Continue (92) and Bonus (95).
		p.choose(105);
		p.press(Phone.SOFT_LEFT);
		assertEquals(5, p.menu());
		assertEquals(1, p.getInt("GameCanvas", "unlockedLevels"));
		assertEquals(0, p.getInt("GameCanvas", "campaignStage"));
		p = launch(home);
		p.toMainMenu();
		assertEquals(Arrays.asList(93, 97, 140, 141, 98, 138), p.items());
	}

	@Test
	public void helpPagesTurnWithLeftRightAndAboutPagesWithUpDown() throws Exception {
		Phone p = launch();
		p.toMainMenu();
		p.choose(141);
		assertEquals(7, p.menu());
		p.press(Phone.RIGHT);
		assertEquals(1, p.getInt("GameCanvas", "helpPage"));
		// Two presses of LEFT from page 1 go through 0 to 2, so turning left from the first page
		// wraps round.
		p.press(Phone.LEFT, 2);
		assertEquals(2, p.getInt("GameCanvas", "helpPage"));
		p.press(Phone.SOFT_RIGHT);
		p.choose(98);
		assertEquals(6, p.menu());
		assertTrue(((String[]) p.get("GameCanvas", "texts"))[76].contains("1.0.0"));
		p.press(Phone.DOWN, 2);
		assertEquals(2, p.getInt("GameCanvas", "cursor"));
		// Three presses of UP from 2 pass 1 and 0 and wrap to 13.
		p.press(Phone.UP, 3);
		assertEquals(13, p.getInt("GameCanvas", "cursor"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone p = launch();
		p.toMainMenu();
		p.press(Phone.UP);
		p.choose(138);
		assertEquals(Arrays.asList(179), p.items());
		p.press(Phone.SOFT_LEFT);
		p.waitFor("the MIDlet to end", new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.get("GloftSUUP", "instance") == null;
			}
		}, 5000);
		assertFalse((Boolean) p.get("GameCanvas", "running"));
	}

	@Test
	public void progressIsKeptAcrossLaunches() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Phone p = launch(home);
		p.toMainMenu();
		// A new game reaches loading (state 16). On the next launch the sound prompt (state 9)
		// appears without the language menu, and the saved campaignStage of 2 shows Continue.
		p.choose(93);
		p.choose(117);
		p.waitForState(16, 5000);
		p = launch(home);
		p.waitForState(5, 60000);
		p.press(Phone.SOFT_RIGHT, 2);
		p.waitForState(9, 10000);
		p.press(Phone.SOFT_RIGHT);
		p.press(Phone.SELECT);
		p.waitForState(8, 5000);
		assertEquals(2, p.getInt("GameCanvas", "campaignStage"));
		assertTrue(p.items().contains(92));
	}

	@Test
	public void cheatModeTogglesAndUnlocksEverything() throws Exception {
		Phone p = launch();
		p.toMainMenu();
		p.cheat();
		assertTrue((Boolean) p.get("GameCanvas", "cheatMode"));
		p.press(Phone.STAR);
		assertEquals(11, p.getInt("GameCanvas", "unlockedLevels"));
		// The value 255 sets all eight bits in collectedBits.
		assertEquals(255, p.getInt("GameCanvas", "collectedBits"));
		p.cheat();
		assertFalse((Boolean) p.get("GameCanvas", "cheatMode"));
	}
}
