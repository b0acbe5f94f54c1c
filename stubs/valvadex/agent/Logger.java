package valvadex.agent;

/** Stand-in for the agent's Logger: to standard error. */
public class Logger {
	public static void println(String id, String message) {
		System.err.println("[" + id + "] " + message);
	}
}
