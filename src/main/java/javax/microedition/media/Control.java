/*
 * Controls bind to a player through attach, which returns the usable control or null.
 */
package javax.microedition.media;

public interface Control
{
	Control attach(Player player);
}
