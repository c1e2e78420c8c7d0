/*
 * Checks that CommunicationPort.waitForPrompt gives up and returns false when the device sends a
 * prompt followed by H and a line end, using a pipe for the device's output and a byte buffer for
 * what is written to it.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The prompt rules of the communication port, over streams that stand for the device.
 */
class CommunicationPortTest {
	@Test
	void aLastLineWithHAfterThePromptGivesUpAtTheDeadline() throws Exception {
		PipedOutputStream device = new PipedOutputStream();
		CommunicationPort port = new CommunicationPort(new NBInputStream(new PipedInputStream(device)),
				new ByteArrayOutputStream());
		device.write(">H\r\n".getBytes(StandardCharsets.US_ASCII));
		// assertTimeoutPreemptively aborts after 10 s, so a wait that ignores its 1000 ms deadline
		// fails instead of hanging the build.
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> port.waitForPrompt(1000)));
	}
}
