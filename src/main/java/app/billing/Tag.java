/*
 * Declares an interface with no members, so any class can implement it as a marker.
 */
package app.billing;

public abstract interface Tag
{
}
