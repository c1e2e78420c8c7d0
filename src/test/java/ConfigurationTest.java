/*
 * Builds BeamiConfiguration and ControllerInfo from ISO-8859-1 text streams and checks their
 * reading, validation, write-and-read-back round trip and derived values. It also checks the
 * DECIMAL+ ValueChecker and the French entry of the lookup bundle.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The rules of the configurations that the jobs rest on, with the program's own bundles.
 */
class ConfigurationTest {
	/**
	 * ISO-8859-1 matches the charset used to turn toByteArray back into text in
	 * writtenValuesReadBackEqual.
	 */
	private static ByteArrayInputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static BeamiConfiguration parameters(String s) throws IOException {
		return new BeamiConfiguration(text(s));
	}

	@Test
	void readingDropsInvalidValuesSkipsCommentsAndNormalises() throws Exception {
		// The commented line and the line without = are skipped; pumpRel = x is invalid, so
		// pumpRel keeps 11, and inverted = 0101 is replaced by twenty zeros.
		BeamiConfiguration c = parameters("# pumpRel = 5\nno delimiter here\n"
				+ "pumpRel = x\nmotorBackRel = 104\ninverted = 0101\n");
		assertEquals("11", c.getProperty("pumpRel"));
		assertEquals("104", c.getProperty("motorBackRel"));
		assertEquals("00000000000000000000", c.getProperty("inverted"));

		c.setPropertyChangeListener(e -> { });
		// Vectors are padded to five components with one decimal each: (1.;2) becomes
		// (1.0;2.0;0.0;0.0;0.0). The space after 105 is dropped.
		c.readValues(text("refOffset = (1.;2)\nL54 = (3;.5;1.;0;0)\nmotorForwRel = 105 \n"));
		assertEquals("(1.0;2.0;0.0;0.0;0.0)", c.getProperty("refOffset"));
		assertEquals("(3.0;0.5;1.0;0.0;0.0)", c.getProperty("L54"));
		assertEquals("105", c.getProperty("motorForwRel"));
	}

	@Test
	void writtenValuesReadBackEqual() throws Exception {
		// The licence 7/AB/c matches serial 7 but not 4711, and it enables feature B.
		BeamiConfiguration c = parameters("machineType = 2\ngeometry = XYZA\nhoming = XA\nlicenseCode = 7/AB/c\n");
		c.setVectorValue("L55", 3, "2.5");
		c.setInverted("Alarm", "1");
		// Writing with toByteArray and parsing again must give an equal configuration, including
		// the changed L55 component and the Alarm inversion.
		BeamiConfiguration back = parameters(new String(c.toByteArray(), StandardCharsets.ISO_8859_1));
		assertEquals(c, back);
		assertEquals("2.5", back.getVectorValue("L55", 3));
		assertEquals("1", back.getInverted("Alarm"));
		assertTrue(back.getLicenseFeature("B"));
		assertTrue(back.licenseMatchesSerial(7));
		assertFalse(back.licenseMatchesSerial(4711));
	}

	@Test
	void theMachineTypeIsDerivedFromGeometryAndLaserFlag() throws Exception {
		// The expected types: XYZ gives 1, XYYZ gives 1 with the second Y as gantry named Y2 at
		// axis index 3, XYZZA gives 2, and XY with dacOutputMode 1 gives 3. XY alone and
		// machineType 9 are refused.
		assertEquals("1", parameters("geometry = XYZ\n").getMachineType().getType());
		BeamiConfiguration gantry = parameters("geometry = XYYZ\n");
		assertEquals("1", gantry.getMachineType().getType());
		assertTrue(gantry.getGantry(1));
		assertEquals("Y2", gantry.getAxesWithGantry()[3]);
		assertEquals("2", parameters("geometry = XYZZA\n").getMachineType().getType());
		assertEquals("3", parameters("geometry = XY\ndacOutputMode = 1\n").getMachineType().getType());
		assertThrows(IllegalArgumentException.class, () -> parameters("geometry = XY\n"));
		assertThrows(IllegalArgumentException.class, () -> parameters("machineType = 9\n"));
	}

	@Test
	void referenceModeEncodesTheThreeFlags() throws Exception {
		// With 3, only YInverse is set. Setting ReferenceDrive stores 4 and then setting TestMode
		// stores 0; read alone, 0 means test mode and 2 means reference drive.
		BeamiConfiguration c = parameters("referenceMode = 3\n");
		assertFalse(c.getTestMode());
		assertTrue(c.getYInverse());
		assertFalse(c.getReferenceDrive());
		c.setReferenceDrive(true);
		assertEquals("4", c.getProperty("referenceMode"));
		c.setTestMode(true);
		assertEquals("0", c.getProperty("referenceMode"));
		assertTrue(parameters("referenceMode = 0\n").getTestMode());
		assertTrue(parameters("referenceMode = 2\n").getReferenceDrive());
	}

	@Test
	void aControllerReplyParsesIntoItsInformation() throws Exception {
		// The reply starts with an empty CRLF line, which the parser skips; machineType 3 is named
		// Laser XY.
		ControllerInfo info = new ControllerInfo(text("\r\nserialNo = 4711\r\nfirmwareVer = 2.1\r\n"
				+ "freeRam = 1000\r\nfreeFlash = 2000\r\nmachineType = 3\r\n"));
		assertEquals(4711, info.getSerialNumber());
		assertEquals("4711", info.getSerialNumberInfo());
		assertEquals(1000, info.getFreeRam());
		assertEquals(2000, info.getFreeFlash());
		assertEquals("Laser XY", info.getMachineTypeName());
		// The no-port and error markers carry serial numbers -1 and -2.
		assertEquals(-1, AppController.CTRLINFO_NO_PORT.getSerialNumber());
		assertEquals(-2, AppController.CTRLINFO_ERROR.getSerialNumber());
		// ControllerInfo is read-only, and a missing key reads as -1.
		assertThrows(UnsupportedOperationException.class, () -> info.setProperty("serialNo", "1"));
		assertEquals(-1, info.getIntegerProperty("noSuchValue"));
	}

	@Test
	void aNonNegativeDecimalRefusesEveryNegativeValue() {
		// DECIMAL+ accepts 0.5 and refuses both negatives, whether their magnitude is below 1 or
		// above it.
		ValueChecker checker = ValueChecker.getValueChecker("DECIMAL+");
		assertTrue(checker.checkValue("0.5"));
		assertFalse(checker.checkValue("-0.5"));
		assertFalse(checker.checkValue("-1.5"));
	}

	@Test
	void theStringTableFollowsTheLocale() {
		// The lookup bundle with the French locale gives Fermer for LBL_CLOSE.
		PropertiesLookupTable table = new PropertiesLookupTable("lookup");
		table.setLocale(Locale.FRENCH);
		assertEquals("Fermer", table.getValue("LBL_CLOSE"));
	}
}
