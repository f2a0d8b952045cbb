/*
 * Wraps the private btp_config SharedPreferences file that the SDK and its tests share. Writes use
 * apply, so they reach disk asynchronously but are visible in memory at once.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	private final SharedPreferences preferences;
	
	public PreferenceStore(Context context) {
		// Each instance opens the same named file, so a value written through one instance can be
		// read through any other.
		preferences = context.getSharedPreferences("btp_config", Context.MODE_PRIVATE);
	}
	
	public void putString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}
	
	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}
	
	public String getValue(String key, String defValue) {
		return preferences.getString(key, defValue);
	}
}
