/*
 * Receives a purchase outcome: a success flag and a service or local response code.
 */
package app.billing;

public interface PurchaseListener {
	public void onResult(boolean succeeded, int response);
}
