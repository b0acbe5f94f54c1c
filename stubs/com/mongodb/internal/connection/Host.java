package com.mongodb.internal.connection;

import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ServerConnectionState;
import com.mongodb.connection.ServerDescription;
import com.mongodb.connection.ServerType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonInt32;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

/** Stand-in host doing the agent's part: args are servers (host:port), stdin lines "database {json}" commands. */
public class Host {
	public static void main(String[] args) throws Exception {
		report(args);
		OriginMethod.set(() -> new BsonDocument("ok", new BsonInt32(1)));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			ConfObserver.run();
			String[] parts = line.split(" ", 2);
			BsonDocument command;
			try {
				command = BsonDocument.parse(parts[1]);
			} catch (RuntimeException e) { // no space, or no JSON document after it
				System.out.println("error: expected 'database {json}': " + e.getMessage());
				continue;
			}
			TraceContextManager.setLocalContext(new TraceContext());
			BsonDocument result = new DefaultServerConnection().command(parts[0], command, null, null, null, null, true, null, null);
			TraceContextManager.setLocalContext(null);
			System.out.println("result " + result.toJson());
		}
	}

	/** As the driver does when it learns the topology. */
	static void report(String... addresses) {
		boolean single = addresses.length == 1;
		List<ServerDescription> servers = new ArrayList<ServerDescription>();
		for (String address : addresses) {
			servers.add(ServerDescription.builder().address(new ServerAddress(address)).state(ServerConnectionState.CONNECTED)
					.type(single ? ServerType.STANDALONE : ServerType.SHARD_ROUTER).build());
		}
		if (addresses.length > 0) {
			new BaseCluster().updateDescription(new ClusterDescription(single ? ClusterConnectionMode.SINGLE : ClusterConnectionMode.MULTIPLE,
					single ? ClusterType.STANDALONE : ClusterType.SHARDED, servers));
		}
	}
}
