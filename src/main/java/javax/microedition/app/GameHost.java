package javax.microedition.app;

/**
 * The program's host, which app.App extends; exit() ends the program.
 */
public abstract class GameHost
{
	public static void exit()
	{
		// Ends the whole JVM with status 0; this call never returns.
		System.exit(0);
	}
}
