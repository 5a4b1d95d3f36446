/*
 * Holds one text line of an AnimatedWidget and whether it is drawn.
 */
package app.billing;

final class TextSlot {
	String text;
	boolean visible;
	final AnimatedWidget owner;

	public TextSlot(AnimatedWidget owner2) {
		text = "";
		visible = false;
		this.owner = owner2;
	}
}
