/*
 * Records each MongoDB command sent through this connection as a traced SQL-style statement.
 * command and commandAsync time the call in milliseconds around OriginMethod.call(). Afterward, if
 * a trace context exists, they pass sqlAndParamBuild's text and getMongoAddress's server label to
 * TxSql.sql. sqlAndParamBuild renders the command document, using toString for each value, and
 * static address fields shared by all instances decide the label. Failures inside the recording
 * step are logged rather than thrown, so callers see the command's own result or exception.
 */
package com.mongodb.internal.connection;

import com.mongodb.ReadPreference;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ServerDescription;
import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.internal.binding.BindingContext;
import com.mongodb.lang.Nullable;

import java.util.Arrays;
import java.util.Set;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.FieldNameValidator;
import org.bson.codecs.Decoder;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.mongodb4_11.WeaveConf;

@Weaving
public class DefaultServerConnection {
	/**
	 * Connection used as the key for finding the trace context of asynchronous commands.
	 */
	private InternalConnection wrapped;
	
	/**
	 * Shared by every instance. getMongoAddress uses the cluster description first, this address
	 * second, and the literal "mongodb" when both are null.
	 */
	public static String weaveDatabaseAddress;
	public static ClusterDescription weaveClusterDescription;
	
	public <T> T command(final String database, final BsonDocument command, final FieldNameValidator commandFieldNameValidator,
            final @Nullable ReadPreference readPreference, final Decoder<T> commandResultDecoder,
            final BindingContext context, final boolean responseExpected, final @Nullable SplittablePayload payload,
            final @Nullable FieldNameValidator payloadFieldNameValidator) {
		
		// The thread-local context is the one to record against here; with none, the command runs
		// untraced.
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Milliseconds from a monotonic clock; elapsed is the difference narrowed to int.
		long stime = System.nanoTime() / 1000000;
		
		try {
			// run and tracing value
			return (T) OriginMethod.call();
		} finally {
			// Running in finally records the statement whether the command returned or threw.
			if (ctx != null) {
				long etime = System.nanoTime() / 1000000;
				int elapsed = (int) (etime - stime);

				try {
					String[] sqlParam = sqlAndParamBuild(database, command);

					TxSql.sql(ctx, getMongoAddress(), sqlParam[0], sqlParam[1], elapsed, null);
					ctx.rs_async_sql = null;
				} catch (Throwable t) {
					Logger.println("mongodb-4.11", t.getMessage());
				}
			}
		}
	}
	
	public <T> void commandAsync(final String database, final BsonDocument command,
            final FieldNameValidator commandFieldNameValidator,
            final @Nullable ReadPreference readPreference,
            final Decoder<T> commandResultDecoder, final BindingContext context,
            final boolean responseExpected, final @Nullable SplittablePayload payload,
            final @Nullable FieldNameValidator payloadFieldNameValidator,
            final SingleResultCallback<T> callback) {

		// The context is looked up by the wrapped connection rather than taken from the current
		// thread.
		TraceContext ctx = DefaultConnectionPool.getContext(wrapped);
		long stime = System.nanoTime() / 1000000;
		
		try {
			OriginMethod.call();
		} finally {
			// Only callbacks whose class simple name begins with one of these three prefixes are
			// recorded; others pass through untraced. Elapsed here covers the time until
			// commandAsync returns.
			if ((callback.getClass().getSimpleName().startsWith("AsyncOperationHelper") || callback.getClass().getSimpleName().startsWith("MixedBulkWriteOperation") || callback.getClass().getSimpleName().startsWith("CommandOperationHelper")) && ctx != null) {
				long etime = System.nanoTime() / 1000000;
				int elapsed = (int) (etime - stime);

				try {
					String[] sqlParam = sqlAndParamBuild(database, command);

					TxSql.sql(ctx, getMongoAddress(), sqlParam[0], sqlParam[1], elapsed, null);
					ctx.rs_async_sql = null;
				} catch (Throwable t) {
					Logger.println("mongodb-4.11", t.getMessage());
				}
			}
		}
	}

	public String getMongoAddress() {
		StringBuilder mongoAddress = new StringBuilder();

		if (weaveClusterDescription != null) { // mongos cluster
			int size = weaveClusterDescription.getServerDescriptions().size();

			// Example: two servers give
			// "a:27017[REPLICA_SET_PRIMARY],b:27017[REPLICA_SET_SECONDARY]"; an empty list gives
			// an empty string.
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					ServerDescription serverDescription = weaveClusterDescription.getServerDescriptions().get(i);

					if (serverDescription != null) {
						if (i > 0) {
							mongoAddress.append(",");
						}
						mongoAddress.append(serverDescription.getAddress()).append("[").append(serverDescription.getType()).append("]");

					}
				}
			}
		} else if (weaveDatabaseAddress != null) { // direct mongo node
			mongoAddress = new StringBuilder(weaveDatabaseAddress);
		} else {
			mongoAddress = new StringBuilder("mongodb");
		}

		return mongoAddress.toString();
	}

	/**
	 * Strings, regex patterns, code and symbols come out bare without quotes, documents as JSON
	 * and binary as a byte list. Any other type, such as NULL, becomes "Unsupported type: NULL".
	 */
	public String toString(BsonValue bv) {
		BsonType type = bv.getBsonType();

		switch (type) {
		case DOUBLE:
			return Double.toString(bv.asDouble().getValue());
		case STRING:
			return bv.asString().getValue();
		case DOCUMENT:
			return bv.asDocument().toJson();
		case ARRAY:
			return bv.asArray().getValues().toString();
		case BINARY:
			return Arrays.toString(bv.asBinary().getData());
		case OBJECT_ID:
			return bv.asObjectId().toString();
		case BOOLEAN:
			return Boolean.toString(bv.asBoolean().getValue());
		case DATE_TIME:
			return Long.toString(bv.asDateTime().getValue());
		case REGULAR_EXPRESSION:
			return bv.asRegularExpression().getPattern();
		case JAVASCRIPT:
			return bv.asJavaScript().getCode();
		case SYMBOL:
			return bv.asSymbol().getSymbol();
		case INT32:
			return Integer.toString(bv.asInt32().getValue());
		case INT64:
			return Long.toString(bv.asInt64().getValue());
		default:
			return new StringBuilder("Unsupported type: ").append(type).toString();
		}
	}

	/**
	 * Returns {statement, parameters}. With parameter tracing on, each top-level key is written in
	 * the document's key order, the filter value moves to the parameter string as "?", and other
	 * values are inlined. Example: database "shop" and {find:"orders", filter:{qty:5}} give shop
	 * {"find":orders, "filter":?} with parameter {"qty": 5}. With tracing off only the first key
	 * is written, shop {"find":orders}, and parameters stay empty; an empty command then fails on
	 * keyArray[0].
	 */
	public String[] sqlAndParamBuild(String database, BsonDocument command) {
		Set<String> keySet = command.keySet();
		Object[] keyArray = keySet.toArray();
		
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder paramBuilder = new StringBuilder();
		
		sqlBuilder.append(database).append(" ");
		
		sqlBuilder.append("{");
		
		// The flag is read on every call, so a configuration change applies from the next command.
		if (WeaveConf.trace_mongodb_param_enabled) {
			for (int i = 0; i < keyArray.length; i++) {
				if (i > 0) {
					sqlBuilder.append(", ");
				}
				
				BsonValue param = command.get(keyArray[i]);

				String p = toString(param);
				
				if ("filter".equals(keyArray[i])) {
					paramBuilder.append(p);
					sqlBuilder.append("\"").append(keyArray[i]).append("\"").append(":?");
				} else {
					sqlBuilder.append("\"").append(keyArray[i]).append("\"").append(":").append(p);
				}
				
				
			}
		} else {
			BsonValue param = command.get(keyArray[0]);
			
			String p = toString(param);
			
			sqlBuilder.append("\"").append(keyArray[0]).append("\"").append(":").append(p);
		}
		
		sqlBuilder.append("}");
		
		String[] result = new String[2];
		
		result[0] = sqlBuilder.toString();
		result[1] = paramBuilder.toString();

		return result;
	}
	
}
