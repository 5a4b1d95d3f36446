/*
 * Receives the single response code from a purchase query or a consumption.
 */
package app.billing;

public interface CheckListener {
	public void onCheckResult(int response);
}
