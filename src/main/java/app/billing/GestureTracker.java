package app.billing;

/**
 * The object a TouchArea keeps for its owner's drag state; the owner casts it back to its own type.
 */
public interface GestureTracker {
}
