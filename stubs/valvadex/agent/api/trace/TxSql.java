package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

/** Stand-in: adds the step to the transaction and prints it. */
public class TxSql {
	public static void sql(TraceContext ctx, String address, String text, String param, int elapsed, Throwable error) {
		ctx.steps.add(new String[] { address, text, param });
		System.out.println("step " + address + " " + text + " [" + param + "] " + elapsed + " ms");
	}
}
