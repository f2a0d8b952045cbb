/*
 * Reads the appKey from the btp_config preferences, giving an empty string when none was stored.
 */
package config;

import android.content.Context;

public final class AppConfig {
	/** 应用存入的appKey */
	public static String getAppKey(Context context) {
		return new PreferenceStore(context).getValue("appKey", "");
	}
}
