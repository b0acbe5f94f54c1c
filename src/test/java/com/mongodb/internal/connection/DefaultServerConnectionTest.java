/*
 * Tests the woven command paths of DefaultServerConnection, with OriginMethod.set supplying the
 * body the weave calls and a per-thread TraceContext collecting steps as {address, text,
 * parameter}. setUp resets the parameter switch, both cluster fields written by BaseCluster, and
 * this thread's context, because these are static or thread-local and would otherwise leak between
 * tests. The tests cover synchronous recording, asynchronous recording through the context
 * DefaultConnectionPool stored, the address taken from cluster updates, the configuration reload
 * and BSON value rendering.
 */
package com.mongodb.internal.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.mongodb.internal.async.SingleResultCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonRegularExpression;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.mongodb4_11.WeaveConf;

public class DefaultServerConnectionTest {
	/**
	 * The step expected for find when no cluster was reported has the default address "mongodb".
	 * In the text, the filter's document is replaced by ? while limit 5 stays literal, and the
	 * filter is rendered as the parameter.
	 */
	private static final String[] FIND_ON = { "mongodb", "shop {\"find\":orders, \"filter\":?, \"limit\":5}", "{\"a\": 1}" };
	private final BsonDocument find = BsonDocument.parse("{\"find\": \"orders\", \"filter\": {\"a\": 1}, \"limit\": 5}");
	private final BsonDocument ok = BsonDocument.parse("{\"ok\": 1}");
	private final TraceContext ctx = new TraceContext();
	private final DefaultServerConnection connection = new DefaultServerConnection();

	/** Named as a driver operation helper's callback. */
	static class AsyncOperationHelperCallback implements SingleResultCallback<Object> {
		public void onResult(Object result, Throwable t) {
		}
	}

	@Before
	public void setUp() {
		WeaveConf.trace_mongodb_param_enabled = true;
		DefaultServerConnection.weaveDatabaseAddress = null;
		DefaultServerConnection.weaveClusterDescription = null;
		TraceContextManager.setLocalContext(ctx);
		// Every command returns ok unless a test sets another body.
		OriginMethod.set(() -> ok);
	}

	/**
	 * Only the database and command matter to these tests; the other driver arguments are null.
	 */
	private Object command(BsonDocument command) {
		return connection.command("shop", command, null, null, null, null, true, null, null);
	}

	@Test
	public void commandRecordsStepAndPassesResultOrException() {
		// With no transaction on the thread, the call records nothing, so of the three calls only
		// the last two become steps.
		TraceContextManager.setLocalContext(null);
		command(find);
		TraceContextManager.setLocalContext(ctx);
		assertSame(ok, command(find));
		final IllegalStateException failure = new IllegalStateException();
		OriginMethod.set(() -> {
			throw failure;
		});
		// The original exception reaches the caller unchanged and is still recorded, as step 1.
		try {
			command(find);
			fail();
		} catch (IllegalStateException e) {
			assertSame(failure, e);
		}
		assertEquals(2, ctx.steps.size());
		assertArrayEquals(FIND_ON, ctx.steps.get(1));
	}

	@Test
	public void commandAsyncRecordsInTransactionOfThreadThatAskedThePool() throws Exception {
		// WeakHashMap asks a connection its hash code only
		InternalConnection pooled = (InternalConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { InternalConnection.class }, (proxy, method, args) -> 1);
		final InternalConnection[] handedOn = new InternalConnection[1];
		// ctx is captured here, on this thread; onResult then maps pooled to it and hands the same
		// connection on.
		DefaultConnectionPool.keepContext((c, t) -> handedOn[0] = c).onResult(pooled, null);
		assertSame(pooled, handedOn[0]);

		// Cleared so that commandAsync can reach ctx only through the pool's map, keyed by the
		// wrapped connection.
		TraceContextManager.setLocalContext(null);
		Field wrapped = DefaultServerConnection.class.getDeclaredField("wrapped");
		wrapped.setAccessible(true);
		// wrapped is private, so it is set by reflection to make commandAsync look up the pooled
		// connection.
		wrapped.set(connection, pooled);
		connection.commandAsync("shop", find, null, null, null, null, true, null, null, (r, t) -> {
		});
		connection.commandAsync("shop", find, null, null, null, null, true, null, null, new AsyncOperationHelperCallback());
		// Two calls yield one step, so commandAsync records for only one of these two callbacks.
		assertEquals(1, ctx.steps.size());
		assertArrayEquals(FIND_ON, ctx.steps.get(0));
	}

	@Test
	public void clusterWeaveSetsStepAddress() {
		command(find);
		Host.report("localhost:27017");
		command(find);
		// The earlier single address is still set, yet step 2 shows both routers, so a reported
		// multi-server description takes precedence.
		Host.report("a:27017", "b:27018");
		command(find);
		// With no report the address is "mongodb". A single server gives its host:port, and two
		// servers give each address with its type in brackets, comma-separated.
		assertEquals("mongodb", ctx.steps.get(0)[0]);
		assertEquals("localhost:27017", ctx.steps.get(1)[0]);
		assertEquals("a:27017[SHARD_ROUTER],b:27018[SHARD_ROUTER]", ctx.steps.get(2)[0]);
	}

	@Test
	public void paramSwitchIsReadAgainWhenObserversRun() throws Exception {
		Path conf = Files.createTempFile("valvadex", ".conf");
		conf.toFile().deleteOnExit();
		// Configure reads this file on each call, so later writes to it are seen without
		// restarting.
		System.setProperty("valvadex.config", conf.toString());
		Files.write(conf, "trace_mongodb_param_enabled=false".getBytes());
		// Running the observers makes them read trace_mongodb_param_enabled from the file again.
		ConfObserver.run();
		command(find);
		// off, an empty command throws: logged, and the result still passes
		assertSame(ok, command(new BsonDocument()));
		Files.write(conf, "trace_mongodb_param_enabled=true".getBytes());
		ConfObserver.run();
		command(find);
		// With the switch off, filter and limit are dropped from the text and the parameter is
		// empty. The empty command left no step, hence two steps in all.
		assertArrayEquals(new String[] { "mongodb", "shop {\"find\":orders}", "" }, ctx.steps.get(0));
		assertArrayEquals(FIND_ON, ctx.steps.get(1));
		assertEquals(2, ctx.steps.size());
	}

	@Test
	public void bsonValuesRenderByType() {
		// A date renders as its epoch milliseconds and a regex as its pattern without options.
		// Other types give "Unsupported type:" followed by the BSON type name.
		assertEquals("5", connection.toString(new BsonDateTime(5)));
		assertEquals("^a", connection.toString(new BsonRegularExpression("^a", "i")));
		assertEquals("Unsupported type: NULL", connection.toString(BsonNull.VALUE));
	}
}
