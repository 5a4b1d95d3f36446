/*
 * Stores a check result on the flow and sets it to IDLE, so isBusy turns false once the result can
 * be read.
 */
package app.billing;

public final class CheckCallback implements CheckListener {
	final PurchaseFlow owner;
	
	private CheckCallback(PurchaseFlow owner) {
		this.owner = owner;
	}
	
	public CheckCallback(PurchaseFlow owner, byte unused) {
		this(owner);
	}
	
	@Override
	public final void onCheckResult(int response) {
		owner.checkResult = response;
		owner.state = PurchaseFlow.IDLE;
	}
}
