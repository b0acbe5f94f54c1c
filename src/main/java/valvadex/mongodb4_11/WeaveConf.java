/*
 * Holds the trace_mongodb_param_enabled switch, false by default. It is loaded from the agent
 * configuration at class load and again whenever ConfObserver runs the callback registered under
 * weaving_plugin_title.
 */
package valvadex.mongodb4_11;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

	/** ################################################################################################################################
	 *  # trace_mongodb_param_enabled
	 *  ##############################################################################################################################*/
	public static String weaving_plugin_title = "weaving@mongodb-4.11";
	public static boolean trace_mongodb_param_enabled = false;


	static {
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				WeaveConf.config();
			}
		});
	}
	
	protected static void config() {
		Configure conf = Configure.getInstance();

		trace_mongodb_param_enabled = conf.getBoolean("trace_mongodb_param_enabled", false);
	}
}
