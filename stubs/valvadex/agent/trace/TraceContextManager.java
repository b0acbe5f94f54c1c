package valvadex.agent.trace;

/** Stand-in: the current thread's transaction, set by the host. */
public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static void setLocalContext(TraceContext ctx) {
		local.set(ctx);
	}
}
