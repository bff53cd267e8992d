/*
 * Stores app settings, service run times and status flags in one private SharedPreferences file
 * through a single lazily created instance. Each setter puts one value on a shared editor and
 * commits it at once, and each getter reads the same key with a fixed default. Per-account values
 * get the username appended to the key, so accounts on one device keep separate entries. Defaults
 * are 0 for colors, null for strings, -1 for block times, and false for flags, except the
 * payment-methods flag, which defaults to true.
 */
package tr.net.lorlabex.instagramanalysis.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	/**
	 * Opened once in the constructor; every getter reads through it.
	 */
	private SharedPreferences prefs;

	/**
	 * One editor is shared by all setters, and each setter calls commit(), which writes to storage
	 * synchronously before returning.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Created by the first getInstance call and returned to every later caller.
	 */
	private static AppPreferences instance;

	private AppPreferences(Context context) {
		prefs = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * Only the first call's Context opens the preferences file; later calls return the same object
	 * whatever Context they pass.
	 */
	public static AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}

		return instance;
	}

	public void setLastMediaUrl(String value) {
		editor.putString("last_media_url", value);
		editor.commit();
	}

	public void setColor1(int value) {
		editor.putInt("color1", value);
		editor.commit();
	}

	public int getColor1() {
		// Returns 0 until a color has been stored, and the same holds for color2 and color3.
		return prefs.getInt("color1", 0);
	}

	public void setColor2(int value) {
		editor.putInt("color2", value);
		editor.commit();
	}

	public int getColor2() {
		return prefs.getInt("color2", 0);
	}

	public void setUpdateInProgress(boolean value) {
		// This flag uses an upper-case key, unlike the other keys, so reads must use this exact
		// spelling; it defaults to false.
		editor.putBoolean("INSTAGRAM_UPDATE_IN_PROGRESS", value);
		editor.commit();
	}

	public boolean isUpdateInProgress() {
		return prefs.getBoolean("INSTAGRAM_UPDATE_IN_PROGRESS", false);
	}

	public void setColor3(int value) {
		editor.putInt("color3", value);
		editor.commit();
	}

	public int getColor3() {
		return prefs.getInt("color3", 0);
	}

	/**
	 * LoginDialog stores the logged-in user's pk here after a successful login.
	 */
	public void setCurrentUserId(String value) {
		editor.putString("current_user_id", value);
		editor.commit();
	}

	public String getCurrentUserId() {
		// Null means no login has stored a user id yet.
		return prefs.getString("current_user_id", null);
	}

	public void setLastUnfollowServiceRunTime(String value) {
		editor.putString("last_unfollow_service_run_time", value);
		editor.commit();
	}

	public String getLastUnfollowServiceRunTime() {
		return prefs.getString("last_unfollow_service_run_time", null);
	}

	public void setApiRateLimitServiceRunTime(String value) {
		editor.putString("api_rate_limit_service_run_time", value);
		editor.commit();
	}

	public String getApiRateLimitServiceRunTime() {
		return prefs.getString("api_rate_limit_service_run_time", null);
	}

	public void setApiRateLimitServiceRunning(boolean value) {
		editor.putBoolean("api_rate_limit_service_running", value);
		editor.commit();
	}

	public boolean isApiRateLimitServiceRunning() {
		return prefs.getBoolean("api_rate_limit_service_running", false);
	}

	public void setShowPaymentMethodsChanged(boolean value) {
		editor.putBoolean("show_payment_methods_changed", value);
		editor.commit();
	}

	public boolean isShowPaymentMethodsChanged() {
		// Defaults to true, so this reads true until false has been stored.
		return prefs.getBoolean("show_payment_methods_changed", true);
	}

	public void setVersionCode(String value) {
		editor.putString("version_code", value);
		editor.commit();
	}

	public String getVersionCode() {
		return prefs.getString("version_code", null);
	}

	public void setBulkOperationsServiceRunTime(String username, String value) {
		// The key is suffixed with the username, e.g. username "u1" gives
		// "bulk_operations_service_run_time_u1", so each account keeps its own run time.
		editor.putString("bulk_operations_service_run_time_" + username,
				value);
		editor.commit();
	}

	public String getBulkOperationsServiceRunTime(String username) {
		return prefs.getString("bulk_operations_service_run_time_" + username,
				null);
	}

	public void setBulkUnfollowOperationsServiceRunTime(String username, String value) {
		editor.putString("bulk_unfollow_operations_service_run_time_" + username,
				value);
		editor.commit();
	}

	public String getBulkUnfollowOperationsServiceRunTime(String username) {
		return prefs.getString("bulk_unfollow_operations_service_run_time_" + username,
				null);
	}

	/**
	 * A single device-wide flag, unlike the per-username run times above.
	 */
	public void setBulkOperationsServiceRunning(boolean value) {
		editor.putBoolean("bulk_operations_service_running", value);
		editor.commit();
	}

	public boolean isBulkOperationsServiceRunning() {
		return prefs.getBoolean("bulk_operations_service_running", false);
	}

	public void setBulkOperationsFollowLastBlockTime(String username, int value) {
		editor.putInt("bulk_operations_follow_last_block_time_" + username, value);
		editor.commit();
	}

	public int getBulkOperationsFollowLastBlockTime(String username) {
		// Returns -1 when no block time was stored for that user, which keeps it apart from a
		// stored 0.
		return prefs.getInt("bulk_operations_follow_last_block_time_" + username, -1);
	}

	public void setBulkOperationsUnfollowLastBlockTime(String username, int value) {
		editor.putInt("bulk_operations_unfollow_last_block_time_" + username, value);
		editor.commit();
	}

	public int getBulkOperationsUnfollowLastBlockTime(String username) {
		return prefs.getInt("bulk_operations_unfollow_last_block_time_" + username, -1);
	}

	public void setApplicationFirstRunTime(String value) {
		editor.putString("application_first_run_time", value);
		editor.commit();
	}

	public String getApplicationFirstRunTime() {
		return prefs.getString("application_first_run_time", null);
	}

	public void setBulkFollowPrepareRunning(String username, boolean value) {
		// Per-username flag; an account that was never set reads false.
		editor.putBoolean("bulk_follow_prepare_running_" + username, value);
		editor.commit();
	}

	public boolean isBulkFollowPrepareRunning(String username) {
		return prefs.getBoolean("bulk_follow_prepare_running_" + username, false);
	}

	public void setBulkFollowPrepareRunTime(String username, String value) {
		editor.putString("bulk_follow_prepare_run_time_" + username, value);
		editor.commit();
	}

	public String getBulkFollowPrepareRunTime(String username) {
		return prefs.getString("bulk_follow_prepare_run_time_" + username, null);
	}

	public void setCancelBulkFollowOperations(boolean value) {
		// Device-wide cancel flag, not keyed by username.
		editor.putBoolean("cancel_bulk_follow_operations", value);
		editor.commit();
	}

	public boolean isCancelBulkFollowOperations() {
		return prefs.getBoolean("cancel_bulk_follow_operations", false);
	}

}
