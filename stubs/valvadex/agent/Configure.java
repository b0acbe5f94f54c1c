package valvadex.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Stand-in for the agent's configuration: valvadex.conf, or the file -Dvalvadex.config names, read on each call. */
public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public boolean getBoolean(String key, boolean def) {
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("valvadex.config", "valvadex.conf"))) {
			conf.load(in);
		} catch (IOException e) {
			return def;
		}
		return Boolean.parseBoolean(conf.getProperty(key, Boolean.toString(def)).trim());
	}
}
