import java.io.IOException;
import java.io.OutputStream;

/**
* Ymodem library
*/
public class Ymodem {

    public static boolean DEBUG = false;
    private static final boolean FULLDEBUG = false;
    static final byte NUL = 0x00;
    /** Start of header (128 byte blocks) */
    static final byte SOH = 0x01;
    /** Start of data (1024 byte blocks ymodem) */
    static final byte STX = 0x02;
    static final byte BRK = 0x03;
    static final byte EOT = 0x04;
    static final byte ACK = 0x06;
    static final byte NAK = 0x15;
    static final byte SYN = 0x16;
    static final byte CAN = 0x18;
    static final byte SUB = 0x1a;
    static final byte EOF = 0x1c;
    static final byte CRC = 67;
    static final byte X = 'X';

    private final int HEADER_SIZE = 3;
    private final int TAIL_SIZE = 2;
    private final int ACK_TIMEOUT = 10000;
    private final int NAK_TIMEOUT = 10000;

    /**
     * Room for the largest block: 3 header bytes (SOH/STX, block number, its complement), 1024
     * data bytes and the 2-byte CRC.
     */
    private final byte[] _block = new byte[1024 + HEADER_SIZE + TAIL_SIZE];
    private int _blockNumber;
    private int _pos;

    private NBInputStream _is;
    private OutputStream _os;

    /**
     * Read only in doSendData; while set, a SYN from the receiver is answered with SUB.
     */
    private static boolean _beneMode = true;

    /**
     * Constructor for the Ymodem library
     *
     * @param os OutputStream for sending data
     * @param is NBInputStream for receiving data
     */
    public Ymodem(OutputStream os, NBInputStream is) {
        _os = os;
        _is = is;
        _pos = 0;
        // Data is always written after the 3 header bytes; sendBlock fills in the header last.
        _pos += HEADER_SIZE;
    }

    /**
     * Sends the file. Set DEBUG to true for logging.
     *
     * @param pi a valid progress indicator
     * @param name name of the file (ymodem can transfer the name)
     * @param data the file data
     * @throws IOException  thrown by the implemented input-/outputStream if there is a problem with the streams.
     */
    public void send(ProgressIndicator pi, String name, byte[] data) throws IOException {
        byte nak;
        name = name.replace(' ', '_');

        // wait for initial 'C' (the first response is discarded)
        getNak();
        // Only 'C' is accepted, since sendBlock always appends a CRC. A NAK or a timeout (-1,
        // returned as 0xFF) cancels the transfer.
        nak = getNak();
        if (nak != CRC) {
            sendCancel();
            throw new IOException("requested checksum mode not CRC");
        }

        _blockNumber = 0;

        // send file name an length
        if (DEBUG) System.out.println("Ymodem sending header");
        // Block 0 carries name, NUL, decimal length, NUL, padded with NUL. For example "a.bin" of
        // 300 bytes gives "a.bin\0300\0". A header longer than 128 bytes goes out as a 1024-byte
        // block.
        write(name + (char) 0x0 + data.length + (char) 0x0);
        sendBlock(NUL);

        // wait for initial 'C'
        nak = getNak();
        if (nak != CRC) {
            sendCancel();
            throw new IOException("requested checksum mode not CRC");
        }

        // send file
        if (DEBUG) System.out.println("Ymodem sending file");
        int sent = 0;
        // Chunks are 1024 bytes while that much is left, else 128, else the rest padded with EOF.
        // For example 1300 bytes go as 1024, 128, 128 and 20 (padded to 128). Empty data sends no
        // data block, so the progress division never sees a zero length.
        while (sent < data.length) {
            int len = data.length - sent;

            if (len >= 1024) {
                write(data, sent, 1024);
                sent += 1024;
            } else if (len >= 128) {
                write(data, sent, 128);
                sent += 128;
            } else {
                write(data, sent, len);
                sent += len;
            }

            sendBlock(EOF);
            pi.updateProgress(null, (int) ((100L * sent) / data.length));
        }

        // send EOT
        if (DEBUG) System.out.println("Ymodem sending EOT");
        // doSendData repeats the EOT on NAK or 'C' until it gets an ACK, up to 10 times. The
        // result is not checked here.
        sendEOT();

        // wait for final 'C'
        nak = getNak();
        if (nak != CRC) {
            sendCancel();
            throw new IOException("requested checksum mode not CRC");
        }

        // send empty header to close
        if (DEBUG) System.out.println("Ymodem send final header");
        // The closing header is again a block 0, so the number restarts.
        _blockNumber = 0;
        sendBlock(NUL);
    }

    /**
     * Waits for a NAK or 'C' from the receiver.
     *
     * @return the character received, or -1 on timeout
     * @throws IOException  if the receiver cancels or the stream fails
     */
    private byte getNak() throws IOException {
        int c;

        if (DEBUG) {
            System.out.println("Ymodem.getNak");
            _is.startDebug();
        }

        // Bytes other than NAK, 'C' and CAN are skipped. Each read waits up to NAK_TIMEOUT ms, so
        // a steady flow of other bytes keeps this loop waiting.
        do {
            c = _is.readWithTimeout(NAK_TIMEOUT);
            if (c == CAN) {
                throw new IOException("receiver canceled sending");
            }
        } while (c != -1 && c != NAK && c != CRC);

        if (DEBUG) System.out.println(" nak= 0x" + Integer.toHexString(c));

        // -1 becomes (byte) 0xFF, which never equals NAK or CRC.
        return (byte) c;
    }

    /**
     * Copies data into the current block
     *
     * @param b a byte array to copy from
     * @param off read position of the array
     * @param len length
     */
    private void write(byte[] b, int off, int len) {
        // Only this call's len is checked. Callers write at most one block's worth between
        // sendBlock calls.
        if (len < 0 || len > 1024)
            throw new IllegalArgumentException("len must be <= 1024");

        System.arraycopy(b, off, _block, _pos, len);
        _pos += len;
    }

    /**
     * Copies a string into the current block
     *
     * @param s
     */
    private void write(String s) {
        // Each char keeps only its low 8 bits.
        for (int i = 0; i < s.length(); i++) {
            _block[_pos++] = (byte) s.charAt(i);
        }
    }

    /**
     * Sends a block to the stream, using the given protocol (in private
     * variables). Whenever sending fails, an exception is thrown.
     *
     * @param padding can be NUL or EOF
     * @throws IOException  thrown by the streams used
     */
    private void sendBlock(byte padding) throws IOException {
        int blockLg = 128;

        // check padding
        if (padding != EOF && padding != NUL)
            throw new IllegalArgumentException("padding must be NUL or EOF");

        // More than 128 data bytes needs the 1024-byte STX block; up to 128 bytes uses SOH.
        if (_pos > HEADER_SIZE + 128) {
            blockLg = 1024;
        }

        // send header
        if (blockLg == 128) {
            _block[0] = SOH;
        } else {
            _block[0] = STX;
        }
        // Block numbers wrap at 256 through the byte cast. Byte 2 is the one's complement, e.g.
        // block 1 sends 0x01, 0xFE.
        _block[1] = (byte) _blockNumber;
        _block[2] = (byte) (~_blockNumber);

        // pad block
        while (_pos < blockLg + HEADER_SIZE) {
            _block[_pos++] = padding;
        }

        // clear checksum
        _block[_pos++] = NUL;
        _block[_pos++] = NUL;

        // calculate and put checksum at end
        int crc = calculateCRC(_block, HEADER_SIZE, blockLg + TAIL_SIZE);
        // The CRC goes out high byte first.
        _block[_pos - 2] = (byte) ((crc >> 8) & 0xff);
        _block[_pos - 1] = (byte) (crc & 0xff);

        if (DEBUG) System.out.println("Ymodem.sendBlock #" + _blockNumber + " CRC=0x" + Integer.toHexString(crc & 0xffff) + " blockSize=" + blockLg + " len=" + _pos);
        int res = doSendData(_block, 0, _pos);

        // State is reset before the ACK check, so a failed block still advances the block number.
        _pos = HEADER_SIZE;
        _blockNumber++;

        if (res != ACK) {
            // transmission failed
            throw new IOException("transmission failed");
        }
    }

    /**
     * Send EOT to the given output stream
     *
     * @throws IOException Exception is thrown when EOT cannot be sent
     */
    private void sendEOT() throws IOException {
        if (DEBUG) System.out.println("Ymodem.sendEOT");

        byte[] b = new byte[1];
        b[0] = EOT;
        doSendData(b, 0, 1);
    }

    /**
     * Send abort signal (CAN) to the given output stream.
     *
     * @throws IOException  Exception is thrown when CAN cannot be sent
     */
    private void sendCancel() throws IOException {
        if (DEBUG) System.out.println("Ymodem.sendCAN");

        // first wait a bit
        try {
            // Waits a second before CAN. If interrupted, it returns without sending CAN and keeps
            // the interrupt flag set.
            Thread.sleep(1000);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
            return;
        }

        // now send CAN
        byte[] buf = new byte[8];
        // Eight CAN bytes are sent. Write errors are ignored, so the caller's own IOException is
        // the one that surfaces.
        for (int i = 0; i < buf.length; i++)
            buf[i] = CAN;

        try {
            _os.write(buf);
        } catch (IOException exc) {
            // ignore
        }
    }

    /**
     * Sends data and waits for the receiver's response, retrying up to 10 times
     * until it is acknowledged.
     *
     * @param b the data to send
     * @param off offset into the data
     * @param len number of bytes to send
     * @return the last response read from the receiver
     * @exception IOException  if the receiver does not respond, cancels, or the stream fails
     */
    private int doSendData(byte[] b, int off, int len) throws IOException {
        int res = -1;
        int retry;
        int repeats = 0;

        // make sure to clear input stream before starting
        clearInputStream(false);

        if (DEBUG) _is.startDebug();

        // Stale input was dropped above, so an old ACK cannot answer this send. NAK or 'C'
        // triggers a resend, and after the tenth try the last reply is returned for the caller to
        // reject.
        for (retry = 0; retry < 10; retry++) {
            _os.write(b, off, len);

            do {
                // SYN and other bytes are read past without resending. Each wait is ACK_TIMEOUT
                // ms, and a timeout ends the whole transfer.
                switch (res = _is.readWithTimeout(ACK_TIMEOUT)) {
                case -1:
                    // receiver ceases to respond
                    sendCancel();
                    throw new IOException("receiver does not respond");

                case SYN:
                    // receiver wants SUB char
                    if (_beneMode) {
                        _os.write(SUB);
                    }
                    break;

                case CAN:
                    // receiver wants to cancel
                    throw new IOException("receiver canceled sending");

                case ACK:
                case NAK:
                case CRC:
                    break;

                default:
                    break;
                }
            } while (res != ACK && res != NAK && res != CRC);

            if (res == ACK) {
                break;
            }
        }

        return res;
    }

    /**
     * Calculates the CRC-16 checksum (polynomial 0x1021) over the given range.
     *
     * @param b the data
     * @param off start offset
     * @param len number of bytes
     * @return the checksum
     */
    private int calculateCRC(byte b[], int off, int len) {
        int crc;
        int index;

        crc = 0;
        // Bits are fed most significant first: ch < 0 tests bit 7. A carry into bit 16 applies
        // polynomial 0x1021 and keeps 16 bits.
        for (index = off; index < off + len; index++) {
            byte ch = b[index];

            for (int i = 0; i < 8; i++) {
                crc = crc << 1;
                if (ch < 0)
                    crc += 1;

                ch = (byte) (ch << 1);

                if (crc > 0xffff)
                    crc = (crc ^ 0x1021) & 0xffff;
            }
        }

        return crc;
    }

    /**
     * Discards pending input, optionally waiting until no more input arrives.
     */
    private void clearInputStream(boolean wait) throws IOException {
        int c;

        // Skips whatever is buffered. With wait, it then reads until 500 ms pass with no byte.
        while ((c = _is.available()) > 0) {
            _is.skip(c);
        }

        if (wait) {
            while (_is.readWithTimeout(500) > -1) {
                // wait
            }
        }
    }
}
