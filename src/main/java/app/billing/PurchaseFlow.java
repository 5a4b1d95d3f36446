/*
 * Runs billing as a polled state machine. Each action sets state to BUSY and hands a callback to
 * the BillingConnection, and the callback later sets state to IDLE or CHECK_PURCHASE. The host
 * then calls advance repeatedly until isBusy is false. advance walks the held purchases and then
 * the history items, asking the PurchaseStateSource to verify each item not yet marked consumed.
 * setup must run first, because the other methods use connection.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class PurchaseFlow {
	public static final int BUSY = 1;
	public static final int CHECK_PURCHASE = 10;
	public static final int CHECK_PURCHASE_2 = 11;
	public static final int CHECK_PURCHASE_3 = 12;
	public static final int CHECK_HISTORY = 13;
	public static final int CHECK_HISTORY_2 = 14;
	
	public int state;
	/**
	 * Set when the source returns -9; the next launchPurchase then reruns the check instead of
	 * buying.
	 */
	private boolean pendingError;
	
	public int errorCode;
	public String errorMessage;
	
	public BillingConnection connection;
	
	/**
	 * Positions in the purchase and history lists; both are reset at CHECK_PURCHASE and after that
	 * are only increased.
	 */
	private int queryIndex;
	private int historyIndex;
	
	private PurchaseStateSource statusSource;
	
	// initialization
	public Context context;
	public boolean setupSucceeded;
	public int setupResponse;
	
	// purchase
	public int resultCode;
	int purchaseRequestCode;
	
	// check purchase
	int checkResult;
	
	public PurchaseFlow(Context context, PurchaseStateSource statusSource) {
		this.context = context;
		this.statusSource = statusSource;
		state = IDLE;
	}
	
	/** Binds the store's billing service; the flow is busy until the connection reports its setup. */
	public final void setup() {
		state = BUSY;
		connection = new BillingConnection(context.getPackageName(), new SetupCallback(this, (byte) 0));
		// Binding is asynchronous: state stays BUSY until onServiceConnected runs its checks and
		// SetupCallback sets IDLE.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	
	public final boolean launchPurchase(Activity activity, String type, String productId, String message) {
		if (pendingError) {
			// Returns true as if a purchase were launched, but only restarts the check so the
			// unresolved item is tried again.
			state = CHECK_PURCHASE;
			return true;
		}
		state = BUSY;
		// On a false return the listener has already run synchronously and set state to IDLE.
		return connection.purchase(activity, type, productId, message, new PurchaseCallback(this, (byte) 0));
	}
	
	public final boolean loadInventory() {
		state = BUSY;
		// initialize is synchronous and calls ConsumeCallback before it returns, so on return the
		// state is already CHECK_PURCHASE or IDLE.
		return connection.initialize(new ConsumeCallback(this, (byte) 0));
	}
	
	public final boolean isBusy() {
		return state != IDLE;
	}
	
	public final String getToken() {
		// These three read the first held purchase and throw IndexOutOfBoundsException when none
		// is held.
		return connection.purchaseHistory.getPurchase(0).purchaseToken;
	}
	
	public final boolean isPurchaseConsumed() {
		return connection.purchaseHistory.getPurchase(0).consumed;
	}
	
	public final String getPurchasedProductId() {
		return connection.purchaseHistory.getPurchase(0).sku;
	}
	
	// advance the state machine
	public final void advance() {
		// Each call does one step and returns; in IDLE, or in BUSY, which has no case, it does
		// nothing.
		switch (state) {
			case IDLE:
				return;
			case CHECK_PURCHASE:
				queryIndex = 0;
				historyIndex = 0;
				pendingError = false;
				state = CHECK_PURCHASE_2;
				return;
			case CHECK_PURCHASE_2:
				if (queryIndex >= connection.getPurchaseCount()) {
					state = CHECK_HISTORY;
				} else {
					PurchaseData purchase = connection.getPurchase(queryIndex);
					// A consumed item is skipped without asking the source, so a rerun after -9
					// passes over items already verified.
					if (purchase.consumed) {
						queryIndex++;
					} else {
						// A result of 1 marks the item consumed and moves on, and -1 moves on
						// without marking it. A result of 0 polls in CHECK_PURCHASE_3. A result of
						// -9 stops with resultCode 6 and the source's error details. Any other
						// value leaves the state unchanged, so the same item is asked again.
						switch (statusSource.checkPurchase(purchase)) {
							case -9:
								pendingError = true;
								resultCode = 6;
								errorCode = statusSource.getResultCode();
								errorMessage = statusSource.getErrorMessage();
								state = IDLE;
								break;
							case 0:
								// not decided yet, poll the state
								state = CHECK_PURCHASE_3;
								break;
							case 1:
								purchase.consumed = true;
								// fall through
							case -1:
								queryIndex++;
								break;
						}
					}
				}
				return;
			case CHECK_PURCHASE_3: {
				PurchaseData purchase = connection.getPurchase(queryIndex);
				if (purchase.consumed) {
					queryIndex++;
					state = CHECK_PURCHASE_2;
				} else {
					// A poll result of 0, or any unlisted value, keeps polling the same item; 1,
					// -1 and -9 act as in CHECK_PURCHASE_2.
					switch (statusSource.getState()) {
						case -1:
							queryIndex++;
							state = CHECK_PURCHASE_2;
							break;
						case 1:
							purchase.consumed = true;
							queryIndex++;
							state = CHECK_PURCHASE_2;
							break;
						case -9: {
							pendingError = true;
							resultCode = 6;
							errorCode = statusSource.getResultCode();
							errorMessage = statusSource.getErrorMessage();
							state = IDLE;
						}
					}
				}
				return;
			}
			case CHECK_HISTORY:
				if (historyIndex >= connection.getHistoryCount()) {
					// The end of history completes the whole check successfully.
					resultCode = BillingConnection.RESULT_OK;
					state = IDLE;
				} else {
					PurchaseData purchase = connection.getHistoryItem(historyIndex);
					if (purchase.consumed) {
						historyIndex++;
					} else {
						// Same rules as for purchases, applied to history items through
						// historyIndex.
						switch (statusSource.checkPurchase(purchase)) {
							case -9:
								pendingError = true;
								resultCode = 6;
								errorCode = statusSource.getResultCode();
								errorMessage = statusSource.getErrorMessage();
								state = IDLE;
								break;
							case 0:
								// not decided yet, poll the state
								state = CHECK_HISTORY_2;
								break;
							case 1:
								purchase.consumed = true;
								// fall through
							case -1:
								historyIndex++;
								break;
						}
					}
				}
				return;
			case CHECK_HISTORY_2: {
				PurchaseData purchase = connection.getHistoryItem(historyIndex);
				if (purchase.consumed) {
					historyIndex++;
					state = CHECK_HISTORY;
				} else {
					switch (statusSource.getState()) {
						case -9:
							pendingError = true;
							resultCode = 6;
							errorCode = statusSource.getResultCode();
							errorMessage = statusSource.getErrorMessage();
							state = IDLE;
							break;
						case -1:
							historyIndex++;
							state = CHECK_HISTORY;
							break;
						case 1:
							purchase.consumed = true;
							historyIndex++;
							state = CHECK_HISTORY;
					}
				}
				return;
			}
		}
	}
	
	public static final int IDLE = 0;
}
