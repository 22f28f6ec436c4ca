package lanrivel.app.install;

import android.os.AsyncTask;

/**
 * Yields true only when the first argument is non-null and the fetch got HTTP 200.
 */
class ReferralSender extends AsyncTask<String, Void, Boolean> {

	/** The tracker's base URL; the referral path is appended to it. */
	static String trackerUrl = "https://b.tracker.example/cpa/android";

	protected Boolean doInBackground(String... referrals) {
		if (referrals == null || referrals.length == 0) {
			return false;
		}
		
		String appUrl = referrals[0];
		
		if (appUrl == null) {
			return false;
		}
		
		String response = HttpFetcher.fetch(trackerUrl, appUrl);
		if (response == null) {
			return false;
		}
		
		return true;
	}
		
	 
} // end ReferralSender
