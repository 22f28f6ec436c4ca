/*
 * Sends the stored install referral to the tracker. It reads a status flag from the shared
 * preferences file and builds a path from manifest meta-data and the stored referral.
 * ReferralSender then sends that path on a background thread, and the flag is marked as sent when
 * the send succeeds. The flag and the referral are written by LanrivelReceiver.saveReferrer, so a
 * send only starts after the receiver has stored them.
 */
package lanrivel.app.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Sends the stored install referrer once, gated by a status string kept in the "LanrivelPrefrences"
 * file.
 */
public final class LanrivelConnect {
	/**
	 * With LOG_LEVEL 2, both DEBUG_INFO (2 > 1) and DEBUG_HTTP (2 > 0) are true.
	 */
	static final int LOG_LEVEL = 2;
	/**
	 * DEBUG_ERRORS does not depend on LOG_LEVEL. While it is false, the error logs in
	 * buildReferralUrl never print.
	 */
	static final boolean DEBUG_ERRORS = false;
	static final boolean DEBUG_INFO = (LOG_LEVEL > 1);
	static final boolean DEBUG_HTTP = (LOG_LEVEL > 0);

	public static void getConnectInstance(Context context) {

		final SharedPreferences sp = context.getSharedPreferences(
				"LanrivelPrefrences", Context.MODE_PRIVATE);
		String receiverDone = sp.getString("LanrivelReceiverDone",
				null);

		if (DEBUG_INFO) {
			Log.i("LanrivelAppListener", "receiverDone = " + receiverDone);
		}

		// Only the "needSendReferrerToLanrivel" state starts a send. A success changes it to
		// "sentReferrerToLanrivel", so later calls do nothing until the receiver sets it back.
		if (receiverDone != null && receiverDone.equals("needSendReferrerToLanrivel")) {

			if (DEBUG_INFO) {
				Log.i("LanrivelAppListener", "Sending to tracker");
			}

			// This can be null. ReferralSender then returns false, the flag stays at
			// "needSendReferrerToLanrivel", and a later call tries again.
			String appUrl = buildReferralUrl(context);
			ReferralSender referralSender = new ReferralSender(){
				// onPostExecute runs on the main thread after doInBackground finishes. A false
				// result writes nothing, which leaves the send pending.
				protected void onPostExecute(Boolean result) {
					if (result) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("LanrivelReceiverDone", "sentReferrerToLanrivel");
						// commit writes synchronously, so the new flag is on disk before the log
						// line runs.
						editor.commit();
						if (DEBUG_INFO) {
							Log.i("LanrivelAppListener", "Finished sending to tracker");
						}
					}
				}
			};
			// AsyncTask.execute returns at once, so getConnectInstance does not wait for the
			// request. AsyncTask requires this call to be made from the main thread.
			referralSender.execute(appUrl);
			
		} else {
			if (DEBUG_INFO) {
				// This branch is reached when the flag is null, meaning nothing has been received
				// yet, or when it is "sentReferrerToLanrivel".
				Log.i("LanrivelAppListener", "Re Referral yet - deferring..");
			}
		}
	}

	
	/**
	 * Returns a path such as "/<trackingId>/?referrer=...", or null when APP_NAME,
	 * LANRIVEL_TRACKING_ID or the stored referral is missing or empty.
	 */
	private static String buildReferralUrl(Context context) {
		try {

			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Missing meta-data skips everything and reaches the final return null.
			if (ai != null && ai.metaData != null) {
				String appName = ai.metaData.getString("APP_NAME");
				if (appName == null || appName.equals("")) {
					if (DEBUG_ERRORS) {
						Log.e("LanrivelAppListener",
								"APP_NAME can't be empty.");
					}
					return null;
				} else {
					appName = appName.trim();
				}
				String trackingId = ai.metaData
						.getString("LANRIVEL_TRACKING_ID");
				if (trackingId == null || trackingId.equals("")) {
					if (DEBUG_ERRORS) {
						Log.e("LanrivelAppListener",
								"LANRIVEL_TRACKING_ID can't be empty.");
					}
					return null;
				} else {
									trackingId = trackingId.trim();
				}

				SharedPreferences sp = context.getSharedPreferences(
						"LanrivelPrefrences", Context.MODE_PRIVATE);
				String referral = sp.getString("LanrivelInstallReferral",
						null);

				
				if (referral == null || referral.equals("")) {
					if (DEBUG_ERRORS) {
						Log.e("LanrivelAppListener",
								"referral can't be empty.");
					}
					return null;
				}

				// For example, tracking id "abc" and referral "referrer=x" give
				// "/abc/?referrer=x". ReferralSender then prepends trackerUrl to this path.
				String appUrl = "/" + trackingId + "/?" + referral;

				if (DEBUG_ERRORS) {
					Log.d("LanrivelAppListener", appUrl);
				}

				return appUrl;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The stack trace prints whatever the debug flags are set to, and the method then
			// returns null.
			e.printStackTrace();
			if (DEBUG_ERRORS) {
				Log.e("LanrivelAppListener",
						"Add APP_ID to AndroidManifest.xml file. For more detail integration document.");
			}
		}
		return null;
	}
}
