/*
 * Woven into the driver's cluster class: after the original updateDescription body runs, it
 * publishes the new topology in static fields of DefaultServerConnection. In single mode that is
 * the first server's address string; otherwise it is the whole description.
 */
package com.mongodb.internal.connection;

import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterDescription;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

/**
 * Hands each new cluster description on to DefaultServerConnection: a direct node's address, or
 * the whole description of any other cluster.
 */
@Weaving
public class BaseCluster {

	protected void updateDescription(final ClusterDescription newDescription) {
		OriginMethod.call();

		if (newDescription.getConnectionMode() == ClusterConnectionMode.SINGLE) {
			DefaultServerConnection.weaveDatabaseAddress = newDescription.getServerDescriptions().get(0).getAddress().toString();
		} else {
			// Neither branch clears the other field, so both fields can hold values at once.
			DefaultServerConnection.weaveClusterDescription = newDescription;
		}
	}
}
