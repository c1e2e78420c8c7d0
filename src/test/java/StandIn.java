import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the controller stand-in (stubs/controller.py) on a pseudo-terminal, and the
 * program's own main class in a child JVM against it.
 */
class StandIn implements AutoCloseable {
	final Path state;
	final String link;
	private final Process _process;

	StandIn(Path state, String link, String... options) throws IOException {
		this.state = state;
		this.link = link;
		List<String> cmd = new ArrayList<>(Arrays.asList("python3",
				System.getProperty("basedir", "..") + "/stubs/controller.py", link, state.toString()));
		cmd.addAll(Arrays.asList(options));
		_process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// the stand-in prints one line once the port is there
		new BufferedReader(new InputStreamReader(_process.getInputStream())).readLine();
	}

	/** A file of the stand-in's state folder, or "" while there is none. */
	String file(String name) throws IOException {
		Path p = state.resolve(name);
		return Files.exists(p) ? Files.readString(p, StandardCharsets.ISO_8859_1) : "";
	}

	/** Sends one command to the stand-in through the program's CommunicationPort; the reply lines. */
	String[] command(String command) throws IOException {
		try (FileInputStream in = new FileInputStream(link); FileOutputStream out = new FileOutputStream(link)) {
			NBInputStream is = new NBInputStream(in);
			try {
				return CommunicationPort.splitLines(new CommunicationPort(is, out).executeCommand(null, command, 5000));
			} finally {
				is.close();
			}
		}
	}

	/** Runs Beamicon with these arguments in dir, with the serial library pointed at the link. */
	Result beamicon(Path dir, String... args) throws Exception {
		return start(dir, link, args).finish(120);
	}

	/** Starts Beamicon in a child JVM in dir; the serial library lists the given ports. */
	static Run start(Path dir, String ports, String... args) throws IOException {
		return startClass(dir, ports, "Beamicon", args);
	}

	static Run startClass(Path dir, String ports, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java",
				"-Dgnu.io.rxtx.SerialPorts=" + ports, "-cp", System.getProperty("java.class.path"),
				mainClass));
		cmd.addAll(Arrays.asList(args));
		File out = dir.resolve("stdout").toFile(), err = dir.resolve("stderr").toFile();
		return new Run(new ProcessBuilder(cmd).directory(dir.toFile())
				.redirectOutput(out).redirectError(err).start(), out, err);
	}

	public void close() throws InterruptedException {
		_process.destroy();
		_process.waitFor();
	}

	static class Run {
		final Process process;
		private final File _out, _err;

		Run(Process process, File out, File err) {
			this.process = process;
			_out = out;
			_err = err;
		}

		Result finish(int seconds) throws Exception {
			if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
				process.destroy();
				process.waitFor();
			}
			return new Result(process.exitValue(), Files.readString(_out.toPath()),
					Files.readString(_err.toPath()));
		}
	}

	static class Result {
		final int status;
		final String out, err;

		Result(int status, String out, String err) {
			this.status = status;
			this.out = out;
			this.err = err;
		}
	}
}
