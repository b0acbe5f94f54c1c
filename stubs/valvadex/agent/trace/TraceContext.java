package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the agent's transaction: its steps, each {address, text, parameter}. */
public class TraceContext {
	public Object rs_async_sql;
	public final List<String[]> steps = new CopyOnWriteArrayList<String[]>();
}
