package valvadex.agent.api.weaving;

import java.util.concurrent.Callable;

/** Stand-in: call() runs the original body the host set for this thread (if any), passing on its result or exception. */
public class OriginMethod {
	private static final ThreadLocal<Callable<?>> original = new ThreadLocal<Callable<?>>();

	public static void set(Callable<?> body) {
		original.set(body);
	}

	public static Object call() {
		Callable<?> body = original.get();
		try {
			return body == null ? null : body.call();
		} catch (Exception e) {
			throw OriginMethod.<RuntimeException>passOn(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E passOn(Exception e) throws E {
		throw (E) e;
	}
}
