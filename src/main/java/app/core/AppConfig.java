package app.core;

/**
 * App-wide configuration values.
 */
public final class AppConfig {

	/** Read by AppUtils.isUrlWhitelisted; no configuration is set in this build. */
	public static int configValue = 0;

	private AppConfig() {
	}
}
