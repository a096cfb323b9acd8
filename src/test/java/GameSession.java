import java.io.File;
import java.nio.file.Files;

import org.junit.After;

/** A test class whose tests each launch the game and stop it afterwards. */
abstract class GameSession {
	Phone phone;

	/** Launches the game; home holds its record store, so launches on one home share progress. */
	Phone launch(File home) throws Exception {
		// Only one game runs at a time: a second launch in the same test closes the first.
		if (phone != null) {
			phone.close();
		}
		return phone = new Phone(home);
	}

	Phone launch() throws Exception {
		// A fresh home shares no progress with other launches.
		return launch(Files.createTempDirectory("home").toFile());
	}

	@After
	public void close() throws Exception {
		// Null when the test never launched.
		if (phone != null) {
			phone.close();
		}
	}
}
