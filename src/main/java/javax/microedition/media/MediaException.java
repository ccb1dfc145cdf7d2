package javax.microedition.media;

/**
 * Thrown when a player can't be made for a type or its media can't be moved.
 */
public class MediaException extends Exception
{
	public MediaException(String message)
	{
		// The message becomes the detail that getMessage returns.
		super(message);
	}
}
