/*
 * On a successful purchase result, the flow's purchase check starts; on failure the code is
 * stored, the error fields are cleared and the flow goes idle.
 */
package app.billing;

final class PurchaseCallback implements PurchaseListener {
	final PurchaseFlow owner;
	
	private PurchaseCallback(PurchaseFlow owner) {
		this.owner = owner;
	}
	
	PurchaseCallback(PurchaseFlow owner, byte unused) {
		this(owner);
	}
	
	@Override
	public final void onResult(boolean success, int response) {
		if (success) {
			owner.state = PurchaseFlow.CHECK_PURCHASE;
		} else {
			owner.resultCode = response;
			owner.errorCode = 0;
			owner.errorMessage = "";
			owner.state = PurchaseFlow.IDLE;
		}
	}
}
