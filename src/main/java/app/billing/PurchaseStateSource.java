/*
 * Lets PurchaseFlow verify purchases, poll pending results and read error details.
 */
package app.billing;

public interface PurchaseStateSource {
	public int checkPurchase(PurchaseData purchase);
	public int getResultCode();
	public String getErrorMessage();
	public int getState();
}
