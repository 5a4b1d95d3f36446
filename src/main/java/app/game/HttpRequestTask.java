/*
 * Runs one HTTP GET or POST on a worker thread and keeps the response body for polling. startGet
 * or startPost records the request and starts the thread. run performs the request and moves state
 * from 1 to 2, 3 or 4, and callers poll getState and then read getResponse. To affect a POST,
 * setHeader and setParams must be called before the start call. The thread object is created once,
 * so a second start on the same instance throws IllegalThreadStateException.
 */
package app.game;

import com.a.net.HttpConnection;
import com.a.net.HttpConnectionImpl;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HttpRequestTask implements Runnable
{

	private String url;
	private byte[] response;
    private HttpConnection connection;
    private InputStream input = null;
    private OutputStream output = null;
    private byte[] requestBody;
    private byte[] responseBuffer = null;
    private Thread workerThread = new Thread(this);
    // 0: idle, 1: running, 2: done, 3: error, 4: security error
    private int state = 0;

	public final synchronized int getState() {
		return state;
	}
    /**
     * The last HTTP status, -1 until a response arrives; any value other than 200 ends the request
     * in state 3.
     */
    private int responseCode = -1;

    private String method;

    /**
     * The single header sent only on POST; it defaults to plain text.
     */
    private String headerName = "Content-Type";

    private String headerValue = "text/plain";

    /**
     * Maps names to lists of String values; on POST each value is set as a request property, and a
     * null list is skipped.
     */
    private Map params = null;

    /**
     * Only records the request on the caller's thread; the network work happens in run.
     */
    public final void startGet(String url)
    {
        this.url = url;
        this.method = "GET";
        this.requestBody = null;
        workerThread.start();
    }

    public final synchronized void setHeader(String key, String value)
    {
        headerName = key;
        headerValue = value;
    }

    public final void startPost(String url, byte[] body)
    {
        this.url = url;
        this.method = "POST";
        this.requestBody = body;
        workerThread.start();
    }
    
    public final synchronized void setParams(Map params_)
    {
        this.params = params_;
    }

    /**
     * Returns null until state is 2, and also when a finished request had no body.
     */
    public final synchronized byte[] getResponse() {
    	if (state != 2) {
    		return null;
    	}
        return response;
    }

    /**
     * The length of the kept body, or 0 when there is none.
     */
    public final synchronized int getResponseLength()
    {
        if (response == null) {
            return 0;
        }
        return response.length;
    }

    /**
     * Closes the stream and connection, ignoring close failures, then publishes the body. Only a
     * request still in state 1 becomes done (2) with response set from the buffer, so an earlier 3
     * or 4 keeps response null. run's finally calls this on every path.
     */
    public final void cleanup()
    {
        try {
            if (null != input) {
                input.close();
                input = null;
            }
        } catch (Exception e) {
        }
        try {
            if (null != output) {
                output.close();
                output = null;
            }
        } catch (Exception e) {
        }
        try {
            if (null != connection) {
            	connection.disconnect();
                connection = null;
            }
        } catch (Exception e) {
        }
        try {
            synchronized (this) {
            	if (state == 1) {
            		if (responseBuffer != null) {
            			response = responseBuffer;
            		} else {
            			response = null;
            		}
            		state = 2;
            	}
			}
        } catch (Exception e) {
            synchronized (this) {
            	state = 3;
			}
        }
		// The buffer reference is dropped; the body lives on only through response.
		responseBuffer = null;
    }

    @Override
    public final void run()
    {
    	connection = null;
    	input = null;
    	output = null;
    	responseBuffer = null;

        // State moves to 1 under the lock before any network work, so pollers see it running.
        synchronized (this) {
			state = 1;
		}
        try {
        	String url2 = url;
        	connection = new HttpConnectionImpl(url2);

            connection.setRequestMethod(this.method);
            // Headers and the body are sent only for POST.
            if (this.method.compareTo("POST") == 0) {
            	connection.setRequestProperty(headerName, headerValue);
            	if (params != null) {
            		Set keys = this.params.keySet();
            		for (Iterator ite = keys.iterator(); ite.hasNext(); ) {
            			String key = (String)ite.next();
            			List<String> val_list = (List<String>)params.get(key);
                        if (val_list != null) {
							for (Iterator val_ites = val_list.iterator(); val_ites.hasNext(); ) {
								String val = (String)val_ites.next();
			            		connection.setRequestProperty(key, val);
			            	}
						}
            		}
            	}
            	
                // The body is written and closed before connect; output is nulled so cleanup does
                // not close it again.
                output = connection.getOutputStream();
                output.write(requestBody);
                output.close();
                output = null;
            }

            connection.connect();

            responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                synchronized (this) {
                	state = 3;
				}
                return;
            }
            
            String status = connection.getHeaderField("transfer-encoding");
            // Any transfer-encoding value takes this path. An empty body makes readLine return
            // null, so getBytes throws and the request ends in state 3. getBytes uses the platform
            // default charset.
            if (status != null) {
            	// chunked responses: only the first line is kept
            	input = connection.getInputStream();
            	InputStreamReader isr = new InputStreamReader(input);
            	BufferedReader reader = new BufferedReader(isr);
                String line = reader.readLine();
            	responseBuffer = line.getBytes();
            } else {
            	input = connection.getInputStream();

                // The buffer is sized from the content length. An unknown (negative) length
                // reads the stream to its end first. A zero length leaves after the first
                // read.
                if (connection.getContentLength() < 0) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int n;
                    while ((n = input.read(chunk)) != -1) {
                        bos.write(chunk, 0, n);
                    }
                    responseBuffer = bos.toByteArray();
                } else {
                    responseBuffer = new byte[(int)connection.getContentLength()];
                }
                // After the unknown-length path the stream is already at its end, so the first
                // read returns -1 and the collected bytes stand. With a known length, a stream
                // that ends early leaves the tail zero-filled, and the request still ends as done.
                int count = 0;
                while (true) {
                    int read = input.read(responseBuffer, count, responseBuffer.length
                            - count);
                    if (read == -1) {
                        break;
                    }
                    count += read;
                    if (count >= responseBuffer.length) {
                        break;
                    }
                    Thread.yield();
                    try {
                        Thread.sleep(10);
                    } catch (Throwable ex) {
                    }
                }
            }
        } catch (SecurityException e) {
            synchronized (this) {
            	state = 4;
			}
        } catch (Exception e) {
            synchronized (this) {
            	state = 3;
			}
        } finally {
			cleanup();
		}
    }

}
