/*
 * On success from inventory loading, the flow moves into checking purchases; on failure it stores
 * the code in purchaseRequestCode and goes idle.
 */
package app.billing;

final class ConsumeCallback implements ConsumeListener {
	final PurchaseFlow owner;
	
	private ConsumeCallback(PurchaseFlow owner) {
		this.owner = owner;
	}
	
	ConsumeCallback(PurchaseFlow owner, byte unused) {
		this(owner);
	}

	@Override
	public final void onConsumeResult(boolean success, int response) {
		if (success) {
			owner.state = PurchaseFlow.CHECK_PURCHASE;
		} else {
			owner.purchaseRequestCode = response;
			owner.state = PurchaseFlow.IDLE;
		}
	}
}
