/*
 * Read-only controller details such as serial number, firmware, free memory, machine type,
 * description and license code. A constructor loads the "controllerInfo" type definitions and then
 * either reads values from a stream or sets only the serial number. Public setProperty is blocked,
 * and the getters convert the stored strings to typed values.
 */
import java.io.IOException;
import java.io.InputStream;

public class ControllerInfo extends Configuration {

    private static final boolean DEBUG = false;

    public static final String DEFINITIONS = "controllerInfo";
    public static final String PROP_SERIAL_NO = "serialNo";
    public static final String PROP_FIRMWARE = "firmwareVer";
    public static final String PROP_FREE_RAM = "freeRam";
    public static final String PROP_FREE_FLASH = "freeFlash";
    public static final String PROP_MACHINE_TYPE = "machineType";
    public static final String PROP_DESCRIPTION = "description";
    public static final String PROP_LICENSE = "licenseCode";
    private final String _serialInfo;

    public ControllerInfo(InputStream in) throws IOException {
        initialize(DEFINITIONS);
        if (in != null) {
            // No listener is set during construction, so readValues stores values directly and
            // never reaches the overridden setProperty, which would throw.
            readValues(in);
        }
        // Here the serial info is the serial-number string itself, or its default when the stream
        // gave none.
        _serialInfo = getProperty(PROP_SERIAL_NO);
    }

    public ControllerInfo(int serialNo, String serialInfo) {
        initialize(DEFINITIONS);
        // Calls the superclass setter directly because this class's own setProperty always throws.
        super.setProperty(PROP_SERIAL_NO, serialNo + "");
        _serialInfo = serialInfo;
    }

    /**
     * Not supported, controller info is read-only.
     */
    public final void setProperty(String key, String value) {
        throw new UnsupportedOperationException();
    }

    public int getSerialNumber() {
        return getIntegerProperty(PROP_SERIAL_NO);
    }

    public String getSerialNumberInfo() {
        return _serialInfo;
    }

    public String getFirmwareVersion() {
        return getProperty(PROP_FIRMWARE);
    }

    public int getFreeRam() {
        return getIntegerProperty(PROP_FREE_RAM);
    }

    public int getFreeFlash() {
        return getIntegerProperty(PROP_FREE_FLASH);
    }

    public String getMachineTypeName() {
        int id = getIntegerProperty(PROP_MACHINE_TYPE);
        MachineConfiguration cfg = MachineConfiguration.getMachineConfig(id);
        // An unknown machine id, including the -1 returned for a missing or non-numeric value,
        // becomes an empty name.
        if (cfg == null) {
            return "";
        } else {
            return cfg.toString();
        }
    }

    public String getConfigDescription() {
        return getProperty(PROP_DESCRIPTION);
    }

    public String getLicenseCode() {
        return getProperty(PROP_LICENSE);
    }
}
