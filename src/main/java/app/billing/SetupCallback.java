/*
 * Records the setup outcome on the flow and sets it to IDLE, so after polling isBusy a caller can
 * read setupSucceeded and setupResponse.
 */
package app.billing;

public final class SetupCallback implements SetupListener {
	final PurchaseFlow owner;
	
	private SetupCallback(PurchaseFlow owner) {
		this.owner = owner;
	}
	
	public SetupCallback(PurchaseFlow owner, byte unused) {
		this(owner);
	}
	
	@Override
	public final void onSetupResult(boolean success, int response) {
		owner.setupSucceeded = success;
		owner.setupResponse = response;
		owner.state = PurchaseFlow.IDLE;
	}
}
