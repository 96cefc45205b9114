package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Worker thread running one request at a time. request() stores the parameters and notifies, and
 * run() performs them and reports to the listener.
 */
public class HttpRequestThread
	extends Thread
{
  private String url;
  private String body;
  private boolean post;
  private boolean quiet;

	private NetworkListener listener;
	private HttpConnection connection;
  private volatile boolean running;
  private boolean requested;

	public int state;

	public HttpRequestThread(NetworkListener listener)
	{
		this.listener = listener;
		running = true;
		quiet = false;
	}

	/**
	 * Loads the file at the given url.
	 */
	private void performRequest()
	{
		byte[] data;

		InputStream input = null;
		DataOutputStream output = null;
    // State is 0 while waiting, 1 while connecting or sending, 2 while reading and 3 once reading
    // ends.
    state = 1;
		try
		{
			int bytesRead = 0;

      if(post)
      {
        connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length", "" + body.length());
        System.out.println("length = " + body.length());
        output = connection.openDataOutputStream();
        output.write(body.getBytes());
        output.close();
      }
      else
      {
        // A GET sends the body as the query string after '?'.
        connection = (HttpConnection)Connector.open(url + "?" + body, Connector.READ, true);
      }
			if(connection == null)
				throw new IOException();

			input = connection.openInputStream();
			if(input == null)
				throw new IOException();

			// run() is synchronized, so this wait briefly releases the monitor; a request stored now
			// is kept by requested and performed after this one.
			synchronized (this)
			{
				try
				{
					wait(10);
				}
				catch (Exception e)
				{
				}
			}

      state = 2;
			int contentLength = (int)connection.getLength();
			// When no length is given, at most 16 KB is read and the rest is dropped.
			if(contentLength == -1)
				contentLength = 1024 * 16;

			data = new byte[contentLength];
			while(bytesRead < contentLength)
			{
				int read = input.read(data, bytesRead, contentLength - bytesRead);
				if(read == -1)
					break;
				bytesRead += read;
			}
      state = 3;

			input.close();
			connection.close();

			byte[] result;
			// Only the 16 KB fallback buffer is trimmed to the bytes actually read.
			if(contentLength == 1024 * 16)
			{
				result = new byte[bytesRead];
				System.arraycopy(data, 0, result, 0, bytesRead);
			}
			else
				result = data;
      
			listener.onResponse(result);
		}
		catch (Exception e)
		{
  		// quiet skips both the cleanup and onError. It is reset after every failure.
  		if(!quiet)
  		{
        try
        {
          if(input != null)
            input.close();
          // the connection is only closed if closing the input succeeded
          try
          {
            if(connection != null)
              connection.close();
          }
          catch(IOException ex)
          {
          }
        }
        catch(IOException ex)
        {
        }
        listener.onError(e);
      }
      quiet = false;
		}
		connection = null;
	}

	/**
	 * Sets up a request to the given URL and wakes the thread to perform it.
	 */
	public final synchronized void request(String url, String body, boolean isPost)
	{
		this.url = url;
    this.body = body;
    quiet = false;
    post = isPost;
    requested = true;
		notify();
	}

	/**
	 * Ends the thread once the request in hand, if any, is done. It takes no monitor, so the
	 * caller does not wait for that request.
	 */
	public final void close()
	{
		running = false;
		interrupt();
	}

	/**
	 * Waits for requests and performs them while running.
	 */
	@Override
	public final synchronized void run()
	{
		// run() holds the monitor except inside wait(), so request() can store new parameters only
		// while this thread waits. A request stored before the wait is performed without one.
		while (running)
		{
			state = 0;
      try
      {
        while(running && !requested)
          wait();
      }
      catch(InterruptedException e)
      {
      }
			requested = false;
			// Checked again after waking so that a shutdown wake-up performs no request.
			if(running)
				performRequest();
		}
	}

}
