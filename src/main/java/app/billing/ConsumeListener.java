/*
 * Receives the outcome of loading purchases: a success flag and a response code.
 */
package app.billing;

public interface ConsumeListener {
	public void onConsumeResult(boolean succeeded, int response);
}
