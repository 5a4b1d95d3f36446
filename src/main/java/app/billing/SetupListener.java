/*
 * Receives the setup outcome: whether billing is supported, and the response code.
 */
package app.billing;

public interface SetupListener {
	public void onSetupResult(boolean succeeded, int response);
}
