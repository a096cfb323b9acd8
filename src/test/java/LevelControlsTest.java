import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a level: the controls of each level kind, the HUD, dialogs, messages and cut-scenes. */
public class LevelControlsTest extends GameSession {
	/** Presses the key again and again, as a user holds it, until the check holds. */
	private void holdUntil(int key, Phone.Check check) throws Exception {
		// Gives up after 40 s.
		long end = System.currentTimeMillis() + 40000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("holding key " + key + " did not get there");
			}
			// Short repeated holds re-check in between, so the key stops soon after the check
			// holds.
			phone.hold(key, 70);
		}
	}

	private Phone.Check below(final String field, final int value) {
		return new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.player(field) < value;
			}
		};
	}

	private Phone.Check above(final String field, final int value) {
		return new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.player(field) > value;
			}
		};
	}

	private int camera(String axis) throws Exception {
		return phone.getInt("GameCanvas", "camera" + axis);
	}

	private int frame() throws Exception {
		return phone.getInt("GameCanvas", "frameCount");
	}

	private boolean facingLeft() throws Exception {
		return (Boolean) phone.get(phone.player(), "facingLeft");
	}

	private void waitFrames(final int frames) throws Exception {
		final int end = frame() + frames;
		phone.waitFor(frames + " frames", new Phone.Check() {
			public boolean ok() throws Exception {
				return frame() >= end;
			}
		}, 10000);
	}

	/**
	 * Waits until the HUD has drawn the part behind this redrawFlags bit, and the health icon if it
	 * was marked.
	 */
	private void drawn(final int bit) throws Exception {
		phone.waitFor("the HUD to draw bit " + bit, new Phone.Check() {
			public boolean ok() throws Exception {
				// The bit clears once drawn. animFrame returns to 0 or more only when the health
				// icon is redrawn after being marked -1.
				return (phone.getInt("GameCanvas", "redrawFlags") & bit) == 0
						&& phone.getInt("GameCanvas", "animFrame") >= 0;
			}
		}, 5000);
	}

	/**
	 * Once the HUD is drawn, marks the health icon's frame with -1, which only a redraw of the icon
	 * resets: a change of lives (a whole HUD) or health asks for one within its frame.
	 */
	private void markHealthIcon() throws Exception {
		// 31 covers bits 1, 2, 4, 8 and 16, the whole HUD, so the mark is not overwritten by a
		// pending draw.
		drawn(31);
		phone.set("GameCanvas", "animFrame", -1);
	}

	@Test
	public void walkingLevelWalksBothWaysAndJumpsWithTheCameraFollowing() throws Exception {
		final Phone p = launch();
		p.play(0);
		// Feet on the floor, whose top is 176.
		assertEquals(175, p.player("posY"));
		holdUntil(Phone.RIGHT, above("posX", 70)); // short of the enemy at 144
		assertFalse(facingLeft());
		p.waitFor("the player to stop", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.player("speedX") == 0;
			}
		}, 5000);
		final int right = camera("X");
		// The camera followed the walk right.
		assertTrue("camera " + right, right > 20);
		p.press(Phone.UP);
		p.waitFor("a jump", below("posY", 140), 3000);
		p.waitFor("the landing", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.player("posY") == 175 && p.player("speedY") >= 0 && p.player("anim") != 13;
			}
		}, 5000);
		// a running jump to the left: Up replaces the held key, so Left is pressed again
		p.hold(Phone.LEFT, 300);
		p.press(Phone.UP);
		// The hold runs on its own thread so the jump can be watched while Left is held.
		Thread keys = new Thread() {
			public void run() {
				try {
					p.hold(Phone.LEFT, 400);
				} catch (Exception e) {
				}
			}
		};
		keys.start();
		p.waitFor("a running jump", below("posY", 160), 3000);
		int x = p.player("posX");
		p.waitFor("the landing", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.player("posY") == 175 && p.player("anim") != 13;
			}
		}, 5000);
		// Waits for the key thread to finish before checking where the player ended up.
		keys.join();
		assertTrue(p.player("posX") < x - 10);
		assertTrue(facingLeft());
		assertTrue(camera("X") < right);
		// the attack combo: each Select during a hit queues the next one
		for (final int hit : new int[] { 18, 19, 20 }) {
			p.press(Phone.SELECT);
			p.waitFor("hit " + hit, new Phone.Check() {
				public boolean ok() throws Exception {
					return p.player("anim") == hit;
				}
			}, 3000);
		}
		// a run (anim 9) blocked at the level's left edge; Select attacks from it
		p.key("keyPressed", Phone.LEFT);
		p.waitFor("the run to reach the edge", new Phone.Check() {
			public boolean ok() throws Exception {
				// The box's left edge is at or past world x 0.
				return p.player("anim") == 9 && ((int[]) p.get(p.player(), "box"))[0] <= 0;
			}
		}, 10000);
		p.press(Phone.SELECT);
		p.waitFor("the attack from the run", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.player("anim") == 18;
			}
		}, 3000);
	}

	@Test
	public void autoScrollingLevelScrollsAtCruiseSpeedChangesLaneAndSpeedsUpOrBrakes() throws Exception {
		final Phone p = launch();
		p.play(1);
		int frame = frame(), camera = camera("X");
		waitFrames(20);
		// the camera scrolls on its own at speedByGear[0], 1792/256 = 7 px a frame
		int speed = (camera("X") - camera) / (frame() - frame);
		// The range allows for frames counted while the camera moved.
		assertTrue("camera speed " + speed, speed >= 5 && speed <= 9);
		assertEquals(2, p.player("row"));
		p.press(Phone.UP);
		// Up moves to a lower row number.
		p.waitFor("a lane further up", below("row", 2), 3000);
		final int row = p.player("row");
		final int ahead = p.player("posX") - camera("X");
		holdUntil(Phone.RIGHT, new Phone.Check() {
			public boolean ok() throws Exception {
				// Measured against the camera, since the camera scrolls on its own.
				return p.player("posX") - camera("X") > ahead + 30;
			}
		});
		final int fast = p.player("posX") - camera("X");
		holdUntil(Phone.LEFT, new Phone.Check() {
			public boolean ok() throws Exception {
				return p.player("posX") - camera("X") < fast - 30;
			}
		});
		p.press(Phone.DOWN);
		p.waitFor("a lane further down", above("row", row), 3000);
	}

	@Test
	public void autoScrollingLevelLaunchesOffTheRampAndDoesTheAirTrickOnSelect() throws Exception {
		final Phone p = launch();
		p.play(1); // runs along lane 2 to the ramp at 592 on its own
		final StringBuilder seen = new StringBuilder();
		p.waitFor("the launch off the ramp", new Phone.Check() {
			public boolean ok() throws Exception {
				int anim = p.player("anim");
				// Collects each new anim once, for the failure message.
				if (!seen.toString().endsWith(" " + anim)) {
					seen.append(" ").append(anim);
				}
				return anim == 38;
			}
		}, 30000);
		// Still rising, so Select does the trick rather than a fresh jump.
		assertTrue("speedY " + p.player("speedY"), p.player("speedY") < 0);
		p.press(Phone.SELECT); // the jump key, while still rising
		p.waitFor("the air trick after anims" + seen, new Phone.Check() {
			public boolean ok() throws Exception {
				return p.player("anim") == 55;
			}
		}, 3000);
	}

	@Test
	public void freeMovingLevelSwimsUpDownLeftRightAndDashesOnSelect() throws Exception {
		final Phone p = launch();
		p.play(2);
		assertEquals(112, p.player("posY"));
		int cameraY = camera("Y");
		holdUntil(Phone.UP, below("posY", 80));
		assertTrue(camera("Y") < cameraY);
		cameraY = camera("Y");
		holdUntil(Phone.DOWN, above("posY", 130)); // under the enemy at 144
		assertTrue(camera("Y") > cameraY);
		holdUntil(Phone.RIGHT, above("posX", 110));
		assertFalse(facingLeft());
		p.waitFor("the player to stop", new Phone.Check() {
			public boolean ok() throws Exception {
				// Both speeds must settle before the camera position is read.
				return p.player("speedX") == 0 && p.player("speedY") == 0;
			}
		}, 5000);
		int cameraX = camera("X");
		assertTrue("camera " + cameraX, cameraX > 0);
		// the dash (action 63) runs past the swimming speed cap of 6 px a frame
		int x = p.player("posX");
		p.press(Phone.SELECT);
		p.waitFor("a dash", above("posX", x + 30), 3000);
		holdUntil(Phone.LEFT, below("posX", x - 20));
		assertTrue(facingLeft());
		assertTrue(camera("X") < cameraX);
		// under the coins (fewer than the pool's 25 objects) to the far end and back: each coin
		// that comes back onto the screen takes a pool slot that has an actor
		holdUntil(Phone.RIGHT, above("posX", 680));
		holdUntil(Phone.LEFT, below("posX", 100));
		Object[] pool = (Object[]) p.get("Actor", "pool");
		int[] slots = (int[]) p.get("Actor", "poolSlots");
		for (int s = 0; s < slots.length; s++) {
			// A slot marked in use (not -1) must hold an actor.
			assertTrue("pool slot " + s, slots[s] == -1 || pool[s] != null);
		}
	}

	@Test
	public void launcherTakesThePlayerInAndSelectLaunchesItToATargetAsHighAsItsTop() throws Exception {
		final Phone p = launch();
		p.play(3); // the launcher at 72, its target before it in the level's table
		final Object[] actors = (Object[]) p.get("Actor", "actors");
		int at = 0;
		// The first type-39 actor is the target, added just before the launcher, so the launcher
		// is at + 1.
		while (actors[at] == null || ((Number) p.get(actors[at], "type")).intValue() != 39) {
			at++;
		}
		final int[] target = (int[]) p.get(actors[at], "params");
		final int[] launcher = (int[]) p.get(actors[at + 1], "params");
		holdUntil(Phone.RIGHT, new Phone.Check() {
			public boolean ok() throws Exception {
				return launcher[0] == 3;
			}
		});
		p.press(Phone.SELECT);
		p.waitFor("the launch", new Phone.Check() {
			public boolean ok() throws Exception {
				return target[0] >= 4;
			}
		}, 3000);
		assertEquals(1, launcher[0]);
	}

	@Test
	public void hudRedrawsLivesHealthCounterAndLettersAsTheyChange() throws Exception {
		final Phone p = launch();
		p.play(1); // runs along lane 2 through coins and the four letters (320-416) on its own
		markHealthIcon();
		p.press(Phone.POUND); // cheat: 99 lives, two digits; the key's frame has run and drawn the HUD
		assertEquals(99, p.upgrades()[0]);
		// The cheat redrew the health icon, which reset the -1 mark.
		assertEquals(0, p.getInt("GameCanvas", "animFrame"));
		// Bit 1 is lives, now two digits.
		drawn(1);
		p.waitFor("coins", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.upgrades()[2] >= 10;
			}
		}, 10000);
		// Bit 4 is the coin counter.
		drawn(4);
		// past the last letter, down into the lane of the hazards at 544 and 768
		p.waitFor("the last letter", above("posX", 404), 10000);
		p.press(Phone.DOWN);
		p.waitFor("the four letters", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.upgrades()[3] == 30;
			}
		}, 5000);
		// Bit 8 is the letters.
		drawn(8);
		markHealthIcon();
		p.waitFor("a hit", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.upgrades()[1] == 2;
			}
		}, 10000);
		// Bit 2 is health.
		drawn(2);
		// the icon of the last health is animated: redrawn every frame
		p.waitFor("1 health", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.upgrades()[1] == 1;
			}
		}, 10000);
		for (int i = 0; i < 4; i++) {
			waitFrames(1);
			// At 1 health, bit 2 is set again every frame.
			assertTrue((p.getInt("GameCanvas", "redrawFlags") & 2) != 0);
		}
	}

	/** From the start to level 2 at Normal, with its intro dialog still open. */
	private void reachLevel2(final Phone p) throws Exception {
		p.toMainMenu();
		p.cheat();
		p.press(Phone.POUND, 2);
		p.choose(92);
		p.press(Phone.SELECT);
		p.choose(147);
		p.waitFor("the difficulty menu", new Phone.Check() {
			public boolean ok() throws Exception {
				// State 8 with menu 10 is the difficulty menu.
				return p.state() == 8 && p.menu() == 10;
			}
		}, 5000);
		p.choose(117);
		p.waitForState(17, 30000);
	}

	/** Sends the key on a freshly turned dialog page and waits for the given text. */
	private void page(final Phone p, int key, final int text) throws Exception {
		p.waitFor("a fresh page", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.getInt("GameCanvas", "textTimer") > 40;
			}
		}, 5000);
		p.press(key);
		p.waitFor("text " + text, new Phone.Check() {
			public boolean ok() throws Exception {
				return p.getInt("GameCanvas", "currentTextId") == text;
			}
		}, 2000);
	}

	@Test
	public void introDialogPagesAndSkipsThenTheGoalMessageAndTheFinishCutSceneWhichSkips() throws Exception {
		final Phone p = launch();
		reachLevel2(p);
		assertEquals(188, p.getInt("GameCanvas", "currentTextId")); // texts 188-193
		page(p, Phone.SELECT, 189);
		page(p, Phone.SELECT, 190);
		// Soft right skips the rest of the dialog.
		page(p, Phone.SOFT_RIGHT, -1);
		assertEquals(-1, p.getInt("GameCanvas", "textTimer"));
		p.waitFor("the goal message", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.getInt("GameCanvas", "messageTimer") >= 0;
			}
		}, 3000);
		assertEquals(241, p.getInt("GameCanvas", "messageIndex"));
		p.hold(Phone.RIGHT, 300); // play waits while the message is shown
		// Still at the start x 24: the held key did nothing while the message showed.
		assertEquals(24, p.player("posX"));
		p.press(Phone.SELECT);
		p.waitFor("the message to go", new Phone.Check() {
			public boolean ok() throws Exception {
				return p.getInt("GameCanvas", "messageTimer") < 0;
			}
		}, 3000);
		// swim under the enemy to the finish, which starts the end cut-scene
		holdUntil(Phone.DOWN, above("posY", 130));
		final Object scene = p.get("Actor", "sceneActor");
		holdUntil(Phone.RIGHT, new Phone.Check() {
			public boolean ok() throws Exception {
				return (Boolean) p.get(scene, "facingLeft");
			}
		});
		int start = frame();
		p.press(Phone.SOFT_RIGHT);
		p.waitForState(22, 5000);
		assertFalse((Boolean) p.get(scene, "facingLeft"));
		// 4 black frames, not the scene's 24
		assertTrue("frames " + (frame() - start), frame() - start < 16);
	}
}
