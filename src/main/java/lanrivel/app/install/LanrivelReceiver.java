/*
 * Handles the install referrer broadcast. It URL-encodes the "referrer" extra and stores it as
 * "referrer=<encoded>", or stores "referrer=organic" when the intent has no extras. It then marks
 * the referral as needing a send and calls LanrivelConnect.getConnectInstance at once. Finally, in
 * every case, it passes the same intent to the receivers listed in this receiver's manifest
 * meta-data.
 */
package lanrivel.app.install;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class LanrivelReceiver extends BroadcastReceiver {


  public void onReceive(Context context, Intent intent) {
	if( LanrivelConnect.DEBUG_INFO ) {
		Log.i("LanrivelReceiver", "Received Referrral Intent");
	}

    Bundle extras = intent.getExtras();
    String referrer = null;
    String uriString = null;
    if (extras != null) {
      referrer = extras.getString("referrer");
      // If extras exist but have no "referrer", uriString stays null. saveReferrer then keeps any
      // earlier stored referral but still sets the flag.
      if(referrer!=null) {
        try {
          // Encoding keeps the whole referrer as one query value. For example, "utm_source=a&b=c"
          // becomes "utm_source%3Da%26b%3Dc".
          referrer = URLEncoder.encode(referrer,"utf-8");
          uriString = "referrer=" + referrer;
        } catch (UnsupportedEncodingException e) { uriString = "referrer=bad_encode";}
      }
	  
		if( LanrivelConnect.DEBUG_INFO ) {
			Log.i("LanrivelReceiver", "Referral URI: " + uriString);
			Log.i("LanrivelReceiver", "Cached Referral URI: " + uriString);
		}
		saveReferrer(context,uriString);
		// This runs after saveReferrer's commit, so getConnectInstance reads the flag that was
		// just written.
		LanrivelConnect.getConnectInstance(context);

		if(LanrivelConnect.DEBUG_INFO )  {
			Log.i("LanrivelReceiver", "End");
		}
    }
    else {
      uriString = "referrer=organic";
		if( LanrivelConnect.DEBUG_INFO ) {
			Log.i("LanrivelReceiver", "Referral URI: " + uriString);
			Log.i("LanrivelReceiver", "Cached Referral URI: " + uriString);
		}
      saveReferrer(context,uriString);
	  LanrivelConnect.getConnectInstance(context);

    }

    // Forwarding happens after this receiver's own handling, in both branches.
    forwardInstallIntent(context, intent);
  }

	

	/**
	 * The referral and the flag are written in a single commit.
	 */
	private static void saveReferrer(Context context,String referrer) {
		
		SharedPreferences sp = context.getSharedPreferences("LanrivelPrefrences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		if(referrer!=null) {
			editor.putString("LanrivelInstallReferral", referrer);
		}
	
		// The flag is reset even if an earlier referral was already sent, so each broadcast
		// triggers another send.
		editor.putString("LanrivelReceiverDone","needSendReferrerToLanrivel");
		editor.commit();
	}

	

	/**
	 * Checks for LanrivelReceiver intents redirections and forwards the notification intent.
	 */
	private static void forwardInstallIntent(Context context, Intent intent) {

		try {

			// This method uses the meta-data stored in
			// the AndroidManifest.xml to identify
			// which other broadcast receivers might need to know that 
			// an install happened.
			String forwardClass="";
			PackageManager manager = context.getPackageManager();
			if (manager != null) {
				// The class name is fixed, so the meta-data comes from this receiver's own
				// manifest entry.
				ComponentName receiver = new ComponentName(context,
				"lanrivel.app.install.LanrivelReceiver");
				ActivityInfo receiverInfo = manager
				.getReceiverInfo(receiver, PackageManager.GET_META_DATA);
				if (receiverInfo != null && receiverInfo.metaData != null) {

					// Key names are ignored. Each value is treated as a class name, created with
					// its no-argument constructor, and called directly with the same context and
					// intent.
					Set<String> forwards = receiverInfo.metaData.keySet();
					if (forwards != null) {
						for (String strKey : forwards) {
							try {
								// A value that is not a string gives null here.
								// Class.forName(null) then throws and is caught for that entry
								// only.
								forwardClass= receiverInfo.metaData.getString(strKey);
								BroadcastReceiver r = (BroadcastReceiver) 
								Class.forName(forwardClass)
								.newInstance();

								r.onReceive(context, intent);
								String message="Successfully forwarded install notification to "+forwardClass;
								
								if( LanrivelConnect.DEBUG_INFO) {
									Log.d("LanrivelReceiver", message);
								}

							} catch (Exception e) {							
								// Because the catch is inside the loop, one failing class does not
								// stop forwarding to the rest.
								String message="Could not forward Market's INSTALL_REFERRER intent to "+forwardClass;
								if(LanrivelConnect.DEBUG_INFO) {
									Log.w("LanrivelReceiver", message, e);
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
				// This catches failures outside the loop, such as getReceiverInfo not finding the
				// receiver. It is logged without a debug check.
				Log.w("LanrivelReciever", "Unhandled exception while forwarding install intents.  Possibly lost some install information.",e);
		}
	}

}
