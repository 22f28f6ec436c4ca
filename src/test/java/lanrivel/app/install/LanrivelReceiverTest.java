/*
 * Drives the install receiver under Robolectric by sending its broadcast and then checking the
 * stored shared preferences and what a local HTTP tracker recorded. Each test first points the
 * static ReferralSender.trackerUrl at a fresh StandInTracker, so the report the receiver starts
 * goes to that local server. The helper settle runs queued main-thread work, waits for the
 * AsyncTask queue and then runs the posted results, so assertions see the report's final state.
 * Stopping the tracker or pointing at a wrong path makes the send fail, which leaves the flag
 * "needSendReferrerToLanrivel" visible.
 */
package lanrivel.app.install;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tracker.StandInTracker;
import tracker.StandInTracker.Conversion;

@RunWith(RobolectricTestRunner.class)
public class LanrivelReceiverTest {
	static final String ACTION = "com.android.vending.INSTALL_REFERRER";

	final Context context = RuntimeEnvironment.getApplication();
	StandInTracker tracker;

	@Before
	public void pointAtStandInTracker() throws Exception {
		tracker = new StandInTracker();
		// trackerUrl is static and shared by every test, so it is reset here before each one;
		// otherwise a test would report to the port of a tracker that an earlier test already
		// stopped.
		ReferralSender.trackerUrl = tracker.url() + "/cpa/android";
	}

	@After
	public void stopTracker() {
		tracker.stop();
	}

	/** Sends the intent as Android does, then lets the report that the receiver starts finish. */
	void broadcast(Intent intent) throws Exception {
		// setPackage limits delivery to receivers of this app's own package.
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
		settle();
	}

	/** Runs what is posted to the main thread, waits for the AsyncTask queue, then runs onPostExecute. */
	static void settle() throws Exception {
		// The first idle delivers the broadcast, so onReceive runs and can queue its AsyncTask.
		shadowOf(Looper.getMainLooper()).idle();
		FutureTask<Void> queued = new FutureTask<>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so once this empty task has finished,
		// every task queued before it has finished too; if that takes over 60 seconds, get throws
		// TimeoutException.
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		queued.get(60, TimeUnit.SECONDS);
		// The second idle runs the onPostExecute work that the finished tasks posted to the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	SharedPreferences prefs() {
		return context.getSharedPreferences("LanrivelPrefrences", Context.MODE_PRIVATE);
	}

	@Test
	public void storesEncodedReferrerAndArmsSend() throws Exception {
		tracker.stop(); // the send fails, so the armed flag stays to be seen
		broadcast(new Intent(ACTION).putExtra("referrer", "utm_source=a b&c=d"));
		// The stored value is the referrer form-encoded with a "referrer=" prefix: the space
		// becomes "+", "=" becomes "%3D" and "&" becomes "%26".
		assertEquals("referrer=utm_source%3Da+b%26c%3Dd", prefs().getString("LanrivelInstallReferral", null));
		assertEquals("needSendReferrerToLanrivel", prefs().getString("LanrivelReceiverDone", null));
	}

	@Test
	public void noExtrasIsOrganicAndExtrasWithoutReferrerKeepIt() throws Exception {
		tracker.stop();
		broadcast(new Intent(ACTION));
		assertEquals("referrer=organic", prefs().getString("LanrivelInstallReferral", null));
		// The flag is set to sent here so that the second broadcast setting it back to "need" can
		// be seen.
		prefs().edit().putString("LanrivelReceiverDone", "sentReferrerToLanrivel").commit();
		broadcast(new Intent(ACTION).putExtra("other", "x"));
		assertEquals("referrer=organic", prefs().getString("LanrivelInstallReferral", null));
		assertEquals("needSendReferrerToLanrivel", prefs().getString("LanrivelReceiverDone", null));
	}

	@Test
	public void reportsReferrerToTrackerOnce() throws Exception {
		broadcast(new Intent(ACTION).putExtra("referrer", "utm_source=a b&c=d"));
		// The tracker decodes the query, so the recorded referrer equals the raw extra.
		assertEquals(List.of(new Conversion("my-tracking-id", "utm_source=a b&c=d")), tracker.conversions());
		assertEquals("sentReferrerToLanrivel", prefs().getString("LanrivelReceiverDone", null));
		// After a successful send, getConnectInstance must not report again, so the count stays at
		// 1.
		LanrivelConnect.getConnectInstance(context);
		settle();
		assertEquals(1, tracker.conversions().size());
	}

	@Test
	public void failedReportStaysPendingAndNextCallSendsIt() throws Exception {
		String url = ReferralSender.trackerUrl;
		ReferralSender.trackerUrl = tracker.url() + "/wrong";
		broadcast(new Intent(ACTION));
		assertEquals(List.of(), tracker.conversions());
		assertEquals("needSendReferrerToLanrivel", prefs().getString("LanrivelReceiverDone", null));
		ReferralSender.trackerUrl = url;
		// getConnectInstance retries the pending report using the stored "referrer=organic".
		LanrivelConnect.getConnectInstance(context);
		settle();
		assertEquals(List.of(new Conversion("my-tracking-id", "organic")), tracker.conversions());
		assertEquals("sentReferrerToLanrivel", prefs().getString("LanrivelReceiverDone", null));
	}

	@Test
	public void emptyTrackingIdSendsNothing() throws Exception {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString("LANRIVEL_TRACKING_ID", "");
		broadcast(new Intent(ACTION).putExtra("referrer", "x"));
		// requests() counts every request, even rejected ones, so 0 shows that no HTTP call was
		// made at all.
		assertEquals(0, tracker.requests());
		assertEquals("needSendReferrerToLanrivel", prefs().getString("LanrivelReceiverDone", null));
	}

	@Test
	public void forwardsToReceiversInMetaDataSkippingOneThatFails() throws Exception {
		// The receiver's own manifest metadata names the receiver classes that it forwards the
		// intent to.
		for (ActivityInfo info : shadowOf(context.getPackageManager())
				.getInternalMutablePackageInfo(context.getPackageName()).receivers) {
			if (info.name.equals(LanrivelReceiver.class.getName())) {
				info.metaData = new Bundle();
				// A Bundle lists its keys by hash: "broken" comes before "target".
				info.metaData.putString("broken", "lanrivel.app.install.NoSuchReceiver");
				info.metaData.putString("target", ForwardTarget.class.getName());
			}
		}
		ForwardTarget.received.clear();
		broadcast(new Intent(ACTION).putExtra("referrer", "x"));
		// A single delivery shows that the failing class was skipped and forwarding went on to the
		// next one.
		assertEquals(1, ForwardTarget.received.size());
		assertEquals("x", ForwardTarget.received.get(0).getStringExtra("referrer"));
	}

	public static class ForwardTarget extends BroadcastReceiver {
		/**
		 * The list is static, so it lives across tests and is cleared before it is used.
		 */
		static final List<Intent> received = new ArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	}
}
