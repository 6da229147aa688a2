/*
 * Sends the device's GCM token to the app's servers. register first stores the token in
 * "MyPreferences" under gcmTokenId and then posts it with retries. sendUserIdToServer and
 * sendFavoriteNodes read that stored token later and do nothing without it. postToServer performs
 * the form post for register, sendUserIdToServer and unregister, and keeps GCMRegistrar's
 * on-server flag in step with the reply. postForm sends the favourite-node list and ignores the
 * reply.
 */
package jaltetix.phone.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.gcm.GCMRegistrar;

import jaltetix.phone.account.AccountGroup;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.utils.Settings2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public final class ServerUtilities {

    /**
     * Attempt limit and base delay for the retry loop in register.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    static String TAG = "ServerUtilities";
    /**
     * Adds up to 999 ms of random jitter to the first backoff delay.
     */
    private static final Random random = new Random();
    // application server
    private static Map<String, String> params;

    /**
     * Register this account/device pair within the server.
     *
     */
	public static boolean sendUserIdToServer(Context context, String userId) {
		String url = AppConfig.gcmServer;
		SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// An empty token means register has not stored one yet; the method then returns false
		// without posting.
		String regId = prefs.getString("gcmTokenId", "");

		params = new HashMap<String, String>();
		boolean un = false;
		if (regId.length() > 0) {
			params.put("regId", regId);
			params.put("userId", userId);
			try {
				// Only an I/O error is caught here. A malformed gcmServer URL raises
				// IllegalArgumentException out of postToServer, and that exception passes through.
				un = postToServer(context, url, params);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return un;
	}
    
    public static void sendFavoriteNodes(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		String regId = prefs.getString("gcmTokenId", "");
    		if (regId.length() ==0 )
    			// no gcm token
    			return;
			Settings2.load(context);
			// Settings2.load fills the static group list that is scanned below. If there are no
			// groups, nothing is sent.
			if (Settings2.groups == null || Settings2.groups.size() <=0)
				return;
			int groupCount = Settings2.groups.size();
			AccountGroup group = null;
			String key = "";
			for (int i=0;i<groupCount; i++) {
				group = Settings2.groups.get(i);
				key = group.key;
				// Only the first group keyed "notification_nodes" is sent, and the method returns
				// right after starting the post.
				if (key.equals("notification_nodes")) {
					// favorite nodes
					String nodes = "";
					
					int itemCount = group.items.size();
					for (int t=0;t<itemCount;t++) {
						if (group.items.get(t).enabled) {
							// Joins the keys of enabled items with commas. For items a (on), b
							// (off) and c (on), this gives "a,c".
							nodes += nodes.length() > 0? ("," + group.items.get(t).key) : group.items.get(t).key;
						}
					}
					// This local map hides the static params field, so the shared map is left
					// alone. The background thread captures this local map.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("deviceToken", regId);
					params.put("nodes", nodes);
					Resources rs = context.getResources();
					String apiUrl = rs.getString(R.string.register_favorite_nodes_url);
			    	try {
			    		final String url = apiUrl;   		
						// The post runs on a new thread, so this method returns before the request
						// finishes, and failures are never reported.
						new Thread(new Runnable() {
							@Override
							public void run() {
								postForm(url, params);
							}
				    	}).start();
			    		return;
			    	} catch (NumberFormatException ne) {
			    		return;
			    	}
				}
			}
    	}  	
    }
    
    public static boolean register(Context context, String regId) {

    	// store the device token returned by GCM
    	SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("gcmTokenId", regId);
    	// commit writes synchronously, so the token is stored before the network attempts and
    	// before any later read by the other methods.
    	editor.commit();
    	
    	String url = AppConfig.gcmServer;
        params = new HashMap<String, String>();
        params.put("regId", regId);
        AppConfig.gcmRegistrationId = regId;

        // Example: if the jitter is 500, the waits are 2500, 5000, 10000 and 20000 ms. The fifth
        // failure breaks out without sleeping.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Once GCM returns a registration id, register it on our server,
        // retrying with exponential backoff on I/O errors.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
        		Boolean ret = postToServer(context, url, params);
                // Any result, true or false, returns at once. Only an IOException leads to another
                // attempt, and a non-200 reply is not retried.
                return ret;
            } catch (IOException e) {
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                long sleepTime = backoff;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        sendFavoriteNodes(context);
        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static void unregister(final Context context, final String regId) {
        // The unregister endpoint is gcmServer with "/unregister" appended. It takes the same form
        // fields as registration.
        String url = AppConfig.gcmServer + "/unregister";
        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        try {
        	postToServer(context, url, params);
            // Runs after any returned result, so the flag ends cleared even when postToServer had
            // just set it. On an I/O error, postToServer has already cleared it.
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (IOException e) {
        }
    }
    
	public static void postForm(String url, Map<String,String> params) {
		try {
			new URL(url);
		} catch (MalformedURLException e) {
		}
		HttpPost request = new HttpPost(url);      		
  		HttpParams httpParams = new BasicHttpParams();   		
  		// Both the connect timeout and the read timeout are 5 seconds.
  		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
  		HttpConnectionParams.setSoTimeout(httpParams, 5000);
  		DefaultHttpClient client = new DefaultHttpClient(httpParams);
  		
  		try {
  		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
  		    String key, value;
  		    for (Map.Entry<String, String> entry : params.entrySet())
  		    {
  		    	key = entry.getKey();
  		    	value = entry.getValue();
  		    	// Each comma-separated value becomes its own nodes[] field: "a,c" is sent as
  		    	// nodes[]=a&nodes[]=c. An empty list splits to one empty value, so a single empty
  		    	// nodes[] field is still posted.
  		    	if (key.equals("nodes")) {
  		    		// each node is sent as its own nodes[] field
  		    		String[] nodes = entry.getValue().split(",");
  		    		for (int i=0; i < nodes.length; i++)
  		    			nameValuePairs.add(new BasicNameValuePair("nodes[]", nodes[i]));
  		    	} else
  		    		nameValuePairs.add(new BasicNameValuePair(key, value));
  		    }
  		    // Entries are form-encoded as UTF-8. A failure to send or read is swallowed, so the
  		    // caller never learns the outcome.
  		    request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
    		HttpResponse response = client.execute(request);
    		int statusCode = response.getStatusLine().getStatusCode();
    		if (statusCode == 200) {
    			String returnResult = EntityUtils.toString(response.getEntity());
    		}
		} catch (IOException e) {
		}  		
	}
    

    /**
     * Throws IllegalArgumentException, not IOException, for a malformed url. Success needs HTTP
     * 200 and a body that is exactly OK or contains "success":"YES", and it sets the on-server
     * flag. A non-200 status returns false without changing the flag; every other failure clears
     * it, and an I/O error is then thrown on, so that register retries.
     */
    private static Boolean postToServer(Context context, String url, Map<String, String> params)  throws IOException {
        URL apiUrl;
        try {
            apiUrl = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + url);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Entry<String, String> param = iterator.next();
            if (param.getKey().equals("regId")) {
            	bodyBuilder.append("token" + "=").append(param.getValue());
            }

            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        HttpPost request = new HttpPost(url);      		
  		HttpParams httpParams = new BasicHttpParams();   		
  		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
  		HttpConnectionParams.setSoTimeout(httpParams, 5000);
  		DefaultHttpClient client = new DefaultHttpClient(httpParams);
  		
  		// The form always carries userId, OS, app_id, the app id from resources, and the token
  		// twice, as deviceToken and as token.
  		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
 		String userId = params.get("userId");
 		if (userId != null) {
 			nameValuePairs.add(new BasicNameValuePair("userId", userId));
 		} else {
  		    // userId is always sent, empty when missing
 			nameValuePairs.add(new BasicNameValuePair("userId", ""));
 		}
      	nameValuePairs.add(new BasicNameValuePair("OS","Android"));
      	nameValuePairs.add(new BasicNameValuePair("app_id","1"));
      	nameValuePairs.add(new BasicNameValuePair("AppId", context.getString(R.string.gcm_application_id)));
  		nameValuePairs.add(new BasicNameValuePair("deviceToken", params.get("regId")));
  		nameValuePairs.add(new BasicNameValuePair("token", params.get("regId")));
        // add payload
        try {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        //      handle the response
            int status = 0;            	
           	HttpResponse response2 = client.execute(request);
           	status = response2.getStatusLine().getStatusCode();
   			if (status != 200) {
                return Boolean.valueOf(false);
   			}
   			String returnResult = EntityUtils.toString(response2.getEntity());
   			// An exact body of OK counts as success.
   			if (returnResult.equals("OK")) {
   				GCMRegistrar.setRegisteredOnServer(context, true);
   				return Boolean.valueOf(true);
   			}
   				
   			// The success marker must match exactly, with no spaces. {"success":"YES","id":3}
   			// succeeds, but {"success": "YES"} falls to the else branch.
   			if (returnResult.indexOf("\"success\":\"YES\"") >= 0) {
   				GCMRegistrar.setRegisteredOnServer(context, true);
   				return Boolean.valueOf(true);
   			} else {
   				GCMRegistrar.setRegisteredOnServer(context, false);
   			}
        } catch (ClientProtocolException e) {
        	GCMRegistrar.setRegisteredOnServer(context, false);
        	return Boolean.valueOf(false);
      } catch (IOException e) {
        	GCMRegistrar.setRegisteredOnServer(context, false);
        	throw e;
      } catch (Exception e) {
        	GCMRegistrar.setRegisteredOnServer(context, false);
      	e.printStackTrace();
      	return Boolean.valueOf(false);
      }    
      // Reached only after a 200 reply without a success marker, which has already cleared the
      // flag.
      return Boolean.valueOf(false);
    }
}
