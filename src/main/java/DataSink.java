/**
 * Receives a byte array of result data; callers may pass null.
 */
public interface DataSink {
	public void consumeData(byte[] data);
}
