/*
 * Runs each beamicon job through StandIn.beamicon, which returns the exit status together with the
 * captured out and err text. Each job's effect is checked in the files StandIn keeps under the
 * state folder, or in its replies to command("L") and command("P"). startController gives every
 * test a fresh state folder and a port name of its own, and stopController closes the controller
 * afterwards, so no test sees another's uploads. Every failing case here expects status 255, and
 * argument errors also print the usage text to err.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs of Beamicon, each run in a child JVM against the controller stand-in.
 */
class BeamiconCommandLineTest {
	/**
	 * JUnit injects a new temporary directory for each test; it holds the state folder, the port
	 * name and the input files.
	 */
	@TempDir
	Path dir;
	/**
	 * Built before each test and closed after it, even when the test fails; every job in the test
	 * talks to it.
	 */
	private StandIn controller;
	/**
	 * Only a path name made unique per test. The StandIn is built with it, and jobs receive it
	 * through -port.
	 */
	private String port;

	@BeforeEach
	void startController() throws Exception {
		// The state folder exists before StandIn is built over it, and the tests read uploads back
		// from it, such as state/rom/cncprg/b.nc.
		Files.createDirectory(dir.resolve("state"));
		// The nanoTime suffix keeps the port names of successive tests in the same JVM apart.
		port = dir.resolve("ttyCli" + System.nanoTime()).toString();
		controller = new StandIn(dir.resolve("state"), port);
	}

	@AfterEach
	void stopController() throws Exception {
		controller.close();
	}

	/**
	 * Writes text as a file under the temporary directory and returns its path, which serves as
	 * the input to the upload jobs.
	 */
	private Path nc(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	@Test
	void usageAndIllegalOptionsExitWith255() throws Exception {
		// -help is treated like an error: status 255, with the usage text on err.
		StandIn.Result help = controller.beamicon(dir, "-help");
		assertEquals(255, help.status);
		assertTrue(help.err.contains("Usage: beamicon"));

		StandIn.Result unknown = controller.beamicon(dir, "-frobnicate");
		assertEquals(255, unknown.status);
		assertTrue(unknown.err.contains("# unknown parameter -frobnicate"));
		assertTrue(unknown.err.contains("Usage: beamicon"));

		// 4800 is refused, while 9600 is accepted in quietSilencesProgressAndBaudrateIsTaken.
		StandIn.Result baud = controller.beamicon(dir, "-baudrate", "4800");
		assertEquals(255, baud.status);
		assertTrue(baud.err.contains("# illegal baudrate 4800"));
		assertTrue(baud.err.contains("Usage: beamicon"));
	}

	@Test
	void infoPrintsTheSerialNumberAndNeedsAnExistingPort() throws Exception {
		// Success prints the serial number to out; err is passed as the failure message so that a
		// broken run shows why.
		StandIn.Result info = controller.beamicon(dir, "-port", port, "-info");
		assertEquals(0, info.status, info.err);
		assertTrue(info.out.contains("BEAMICON serial number: 4711"));

		// A command given without a preceding -port is refused.
		StandIn.Result noPort = controller.beamicon(dir, "-info");
		assertEquals(255, noPort.status);
		assertTrue(noPort.err.contains("COM-port must be specified before commands!"));

		// A port path that does not exist is reported as unknown instead of being opened.
		StandIn.Result missing = controller.beamicon(dir, "-port", "/tmp/no-such-tty", "-info");
		assertEquals(255, missing.status);
		assertTrue(missing.err.contains("COM-port /tmp/no-such-tty unknown"));
	}

	@Test
	void uploadsGoToRamRomAndMacro() throws Exception {
		// a.nc is 9 bytes and b.nc is 12 bytes (1 + 1 + 9 + 1), the sizes that the listing below
		// shows.
		Path a = nc("a.nc", "%\nG01 X1\n"), b = nc("b.nc", "%\nG01 Y2 Z3\n");
		// One invocation carries three jobs: -u sends to RAM, -urom to ROM and -umacro to the
		// macro folder, each taking the file names that follow it.
		StandIn.Result r = controller.beamicon(dir, "-port", port, "-u", a.toString(), b.toString(),
				"-urom", a.toString(), b.toString(), "-umacro", b.toString());
		assertEquals(0, r.status, r.err);
		// ROM uploads land under state/rom/cncprg with their content unchanged.
		assertEquals("%\nG01 Y2 Z3\n", Files.readString(dir.resolve("state/rom/cncprg/b.nc")));
		assertTrue(Files.exists(dir.resolve("state/rom/cncprg/a.nc")));
		assertTrue(Files.exists(dir.resolve("state/rom/macro/b.nc")));
		// Only b.nc was given to -umacro, so a.nc must not appear in the macro folder.
		assertFalse(Files.exists(dir.resolve("state/rom/macro/a.nc")));
		// RAM lives in the stand-in's memory: its listing shows both files
		assertEquals(Arrays.asList(" (dir) ram", "  (dir) cncprg", "   9 a.nc", "   12 b.nc",
				" (dir) rom", "  (dir) cncprg", "   9 a.nc", "   12 b.nc", "  (dir) macro", "   12 b.nc"),
				Arrays.asList(controller.command("L")));
	}

	@Test
	void uploadRefusesSpecialAndMissingFiles() throws Exception {
		// The upload is refused by the file name parameters.txt, before anything is sent.
		Path special = nc("parameters.txt", "x = 1\n");
		StandIn.Result r = controller.beamicon(dir, "-port", port, "-u", special.toString());
		assertEquals(255, r.status);
		assertTrue(r.err.contains("upload of special file denied"));

		// 2 + 10000 × 7 = 70002 bytes, more than the 65536 bytes of free RAM that the main window
		// shows for StandIn; the controller cancels the transfer and the job fails with 255.
		Path big = nc("big.nc", "%\n" + "G01 X1\n".repeat(10000));
		StandIn.Result full = controller.beamicon(dir, "-port", port, "-u", big.toString());
		assertEquals(255, full.status);
		assertTrue(full.err.contains("error while sending file: receiver canceled sending"), full.err);

		// A missing input file is an argument error, so the usage text follows it, unlike the
		// transfer failure above.
		StandIn.Result missing = controller.beamicon(dir, "-port", port, "-urom", "nothere.nc");
		assertEquals(255, missing.status);
		assertTrue(missing.err.contains("# file 'nothere.nc' does not exist"));
		assertTrue(missing.err.contains("Usage: beamicon"));
	}

	@Test
	void executeSendsTheFilesWithQ() throws Exception {
		Path a = nc("run.nc", "%\nG00 X0\n");
		StandIn.Result r = controller.beamicon(dir, "-port", port, "-execute", a.toString());
		assertEquals(0, r.status, r.err);
		// StandIn logs each executed file by name and byte count; "%\nG00 X0\n" is 9 bytes.
		assertEquals("run.nc 9\n", controller.file("executed.log"));
	}

	@Test
	void parameterMergesTheFileIntoTheControllersParameters() throws Exception {
		// The controller's existing parameters use CRLF line ends, as the merged result must too.
		Files.writeString(dir.resolve("state/Parameters.txt"), "machineType = 2\r\ngeometry = XYZA\r\n");
		Path p = nc("p.txt", "refOffset = (1;2;3;4;5)\nlicenseCode = 4711/AB/x\n");
		StandIn.Result r = controller.beamicon(dir, "-port", port, "-quiet", "-parameter", p.toString());
		assertEquals(0, r.status, r.err);
		// The reply lines are joined with CRLF, plus a trailing one, so that each contains check
		// below matches a whole line with its ending.
		String stored = String.join("\r\n", controller.command("P")) + "\r\n";
		// Existing keys survive the merge and the keys from p.txt are added.
		assertTrue(stored.contains("machineType = 2\r\n"), stored);
		assertTrue(stored.contains("geometry = XYZA\r\n"), stored);
		assertTrue(stored.contains("refOffset = (1;2;3;4;5)\r\n"), stored);
		assertTrue(stored.contains("licenseCode = 4711/AB/x\r\n"), stored);
	}

	@Test
	void firmwareStreamsTheRecords() throws Exception {
		Path f = nc("fw.hex", ":0300300002337A1E\n:00000001FF\n");
		StandIn.Result r = controller.beamicon(dir, "-port", port, "-ufirmware", f.toString());
		assertEquals(0, r.status, r.err);
		// The records reach the controller exactly as they stand in the file.
		assertEquals(":0300300002337A1E\n:00000001FF\n", controller.file("firmware.hex"));
	}

	@Test
	void spoolUploadsValidFilesAndReportsTheOthersOnce() throws Exception {
		// The spool folder holds a subfolder, a valid program with a header before %, and a text
		// file without a program.
		Path spool = Files.createDirectory(dir.resolve("spool"));
		Files.createDirectory(spool.resolve("sub"));
		Files.writeString(spool.resolve("job.nc"), "(header)\n%\nG01 X5\n");
		Files.writeString(spool.resolve("notes.txt"), "no program here\n");
		// StandIn.start returns the job while it is still spooling; run.finish later yields its
		// Result.
		StandIn.Run run = StandIn.start(dir, port, "-port", port, "-spool", spool.toString());
		// Polls up to 300 times at 100 ms (30 s) until job.nc disappears, which marks it as
		// uploaded.
		for (int i = 0; i < 300 && Files.exists(spool.resolve("job.nc")); i++)
			Thread.sleep(100);
		// Gives the spooler time for more passes over the folder, so that the counts below show
		// each report made only once.
		Thread.sleep(2500);
		StandIn.Result r = run.finish(0);
		assertFalse(Files.exists(spool.resolve("job.nc")));
		assertTrue(Files.exists(spool.resolve("notes.txt")));
		assertTrue(Files.isDirectory(spool.resolve("sub")));
		assertTrue(r.out.contains("spooling file " + spool.resolve("job.nc")));
		// With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
		// counts the occurrences: text with one report splits into 2 pieces.
		assertEquals(1, r.err.split("spooler found invalid file", -1).length - 1, r.err);
		assertEquals(1, r.err.split("spooler found directory", -1).length - 1, r.err);
	}

	@Test
	void quietSilencesProgressAndBaudrateIsTaken() throws Exception {
		Path a = nc("q.nc", "%\nG01 X1\n");
		// Without -quiet, progress messages with the MSG_ prefix go to out.
		StandIn.Result loud = controller.beamicon(dir, "-port", port, "-baudrate", "9600", "-u", a.toString());
		assertEquals(0, loud.status, loud.err);
		assertTrue(loud.out.contains("MSG_SEND_DATA"));
		// -quiet given before -port works as well and removes every MSG_ line.
		StandIn.Result quiet = controller.beamicon(dir, "-quiet", "-port", port, "-u", a.toString());
		assertEquals(0, quiet.status, quiet.err);
		assertFalse(quiet.out.contains("MSG_"), quiet.out);
	}
}
