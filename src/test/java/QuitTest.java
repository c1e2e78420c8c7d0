import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Closing the main window stores beamicon.config and exits; the next start connects to the same
 * port. The program runs in child JVMs, since quitting ends the process.
 */
class QuitTest {
	@TempDir
	Path dir;

	@Test
	void closingStoresTheConfigurationThatTheNextStartUses() throws Exception {
		try (StandIn controller = Gui.standIn(dir.resolve("state"))) {
			Path work = Files.createDirectory(dir.resolve("work"));
			Path files = Files.createDirectory(dir.resolve("files"));
			Path a = Files.writeString(files.resolve("a.nc"), "%\nG01 X1\n");

			StandIn.Result first = StandIn.startClass(work, Gui.PORT, "QuitRun", a.toString()).finish(120);
			assertEquals(0, first.status, first.err);
			String config = Files.readString(work.resolve("beamicon.config"));
			assertTrue(config.contains("port = " + Gui.PORT + "\r\n"), config);
			assertTrue(config.contains("dirCommands = " + files + "\r\n"), config);
			assertTrue(config.matches("(?s).*boundsMain = \\(-?\\d+;-?\\d+;\\d+;\\d+\\)\r\n.*"), config);

			StandIn.Result next = StandIn.startClass(work, Gui.PORT, "QuitRun").finish(120);
			assertEquals(0, next.status, next.err);
			assertTrue(next.out.contains("connected: BEAMICON 0.99p - 4711"), next.out);
		}
	}
}
