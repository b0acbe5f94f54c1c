package valvadex.agent.api.weaving;

/** Stand-in for the agent's weaving annotation. */
public @interface Weaving {
}
