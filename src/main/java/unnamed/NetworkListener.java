package unnamed;

/**
 * Receives the outcome of a request made through HttpRequestThread.
 */
public interface NetworkListener
{
	void onResponse(byte[] data);

	void onError(Exception e);
}
