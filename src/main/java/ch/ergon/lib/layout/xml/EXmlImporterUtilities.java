/*
 * Reads a whole input stream into a byte array for the XML parser.
 */
package ch.ergon.lib.layout.xml;

import java.io.IOException;
import java.io.InputStream;

public class EXmlImporterUtilities {

	
	static byte[] getBytes(InputStream aStream) throws IOException {
		// start with at least 32 kbytes, grow as needed
		byte[] data = new byte[Math.max(32768, aStream.available())];
		int len, pos=0;
		
		// Reading goes on until the stream returns -1. Whenever the buffer fills, it is doubled,
		// for example from 32768 to 65536 bytes.
		while((len = aStream.read(data, pos, data.length-pos))!=-1) {
			pos += len;
			if(pos == data.length) {
				// double the array
				byte[] hData = new byte[data.length * 2];
				System.arraycopy(data, 0, hData, 0, data.length);
				data = hData;
			}
		}
		return data;
	}

}
