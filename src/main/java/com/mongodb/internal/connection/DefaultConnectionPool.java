/*
 * Carries a transaction across the pool's asynchronous checkout. getAsync wraps the caller's
 * callback before the original body runs. The wrapper captures the asking thread's TraceContext,
 * and once a connection arrives it maps that connection to the context in a shared map that
 * getContext reads later.
 */
package com.mongodb.internal.connection;

import com.mongodb.internal.async.SingleResultCallback;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Remembers the asking thread's transaction for each connection handed out asynchronously, for
 * DefaultServerConnection.commandAsync; connections are held weakly.
 */
@Weaving
public class DefaultConnectionPool {
	/**
	 * Weak keys let a connection the pool no longer holds be collected along with its entry. The
	 * map is synchronized because callbacks write it while commands read it, possibly on different
	 * threads.
	 */
	private static final Map<InternalConnection, TraceContext> contexts = Collections.synchronizedMap(new WeakHashMap<InternalConnection, TraceContext>());

	public void getAsync(final OperationContext operationContext, SingleResultCallback<InternalConnection> callback) {
		// The weaver hands the original body the callback as it stands when OriginMethod.call() runs.
		callback = keepContext(callback);
		OriginMethod.call();
	}

	static SingleResultCallback<InternalConnection> keepContext(final SingleResultCallback<InternalConnection> callback) {
		// This is read now, on the thread calling getAsync, not inside onResult. It may be null,
		// and a null context is then stored as the value.
		final TraceContext ctx = TraceContextManager.getLocalContext();

		return new SingleResultCallback<InternalConnection>() {
			public void onResult(InternalConnection connection, Throwable t) {
				// A failed checkout brings a null connection, so nothing is stored, but the error
				// still reaches the original callback.
				if (connection != null) {
					// A connection handed out again replaces its earlier entry with the newer
					// context.
					contexts.put(connection, ctx);
				}
				callback.onResult(connection, t);
			}
		};
	}

	/**
	 * Gives null for a connection that never came through getAsync, or one mapped while no context
	 * was set.
	 */
	public static TraceContext getContext(InternalConnection connection) {
		return contexts.get(connection);
	}
}
