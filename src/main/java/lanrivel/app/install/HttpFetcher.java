/*
 * Performs a blocking HTTP GET of a base URL joined with a path and returns the response body only
 * when the status is 200, otherwise null. It is called from ReferralSender's background task, so
 * the network work stays off the main thread. Every exception is caught and logged here, so
 * callers only ever see a body or null.
 */
package lanrivel.app.install;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

final class HttpFetcher {
    
    
	static String fetch(String url, String link) {
	
	String responseFromServer = null;	

	try {
		final String appUrl = url + link;
        // Only spaces are escaped. For example, "/id/?a b" becomes "/id/?a%20b", and every other
        // character passes through unchanged.
        final String urlWithEncodingApplied = appUrl.replaceAll(" ", "%20");

		final HttpGet httpGet = new HttpGet(urlWithEncodingApplied);
        
		BasicHttpParams httpParams = new BasicHttpParams();
		// The connection timeout is 15000 ms and the read timeout is 30000 ms. A timeout throws,
		// is caught below, and ends in null.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpResponse response = httpClient.execute(httpGet);
		// The body is read before the status check so the debug log can show it even for error
		// responses.
		responseFromServer = EntityUtils.toString(response.getEntity());
		
		if(LanrivelConnect.DEBUG_HTTP) {
			Log.i("LanrivelAppListener", "--------------------");
			Log.i("LanrivelAppListener", "request url: " + urlWithEncodingApplied);
			Log.i("LanrivelAppListener", "response status: " + response.getStatusLine().getStatusCode());
			Log.i("LanrivelAppListener", "response size: " + responseFromServer.length());
			Log.i("LanrivelAppListener", "response: ");
			Log.i("LanrivelAppListener", responseFromServer);
			Log.i("LanrivelAppListener", "--------------------");
		}
		
		// Any other status, such as 404, falls through to return null even though a body was read.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			return responseFromServer;
		}

	} catch (Exception e) {
		// This log is not gated by a debug flag.
		Log.e("LanrivelAppListener", "Exception: " + e.toString());
	}

	return null;
	}
    
	
} // end HttpFetcher
