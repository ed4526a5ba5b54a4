/*
 * Sends one JSON POST to the chat service on a thread started by the constructor, then reports
 * through the subclass's onSuccess or onError. run takes one permit of a shared fair semaphore, so
 * at most two requests run at once, and it polls connectivity before calling post. post turns the
 * HTTP exchange into an ApiResult. run then passes the object under "d" to onSuccess, or the
 * status to onError when there is none. When the context is an Activity, the callbacks are posted
 * to its UI thread; otherwise they run on the worker thread.
 */
package com.ixtadex.aicn.chatservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public abstract class ApiCallTask extends ApiRequest implements Runnable {
	/**
	 * Static, so every task shares the two permits; fairness admits waiting requests in arrival
	 * order.
	 */
	private static final Semaphore requestSemaphore = new Semaphore(2, true);
	private int waitAttempts = 20;

	public ApiCallTask(Context context, String endpoint, JSONObject params) throws Exception {
		super(context, endpoint, null, params);
        
		new Thread(this).start();
    	Feedback.logDebug("HttpSvcCaller", endpoint);
	}
	
	/**
	 * Result status is YES for a 200 reply that was read and parsed, NO for socket errors, non-200
	 * codes or unparsable bodies, and UNSURE when the connection could not be opened.
	 */
	private static ApiResult post(final String url, final JSONObject params) {
		try {
			HttpURLConnection httpConn = (HttpURLConnection)new URL(url).openConnection();

		    // timeout in milliseconds    
			httpConn.setConnectTimeout(5000);
			httpConn.setReadTimeout(20000);

			try {
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("Accept", "application/json");
				httpConn.setRequestProperty("Content-type", "application/json; charset=utf-8");
				httpConn.setRequestProperty("Accept-Encoding", "gzip");
				httpConn.setDoOutput(true);
				if (authHeader.length() > 0) {
					httpConn.setRequestProperty("Authorization", authHeader);
				}
				
				if (params != null) {
                    Feedback.logDebug("HttpPost ", url);
                    httpConn.getOutputStream().write(params.toString().getBytes("UTF-8"));
				}

				int status = httpConn.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					InputStream httpStream = httpConn.getInputStream(); 

					// The request only allows gzip, so the stream is unwrapped only when the reply
					// says it used it.
					if ("gzip".equals(httpConn.getContentEncoding())) {
						httpStream = new GZIPInputStream(httpStream);
					}

					BufferedReader reader = new BufferedReader(new InputStreamReader(httpStream), 65536);
					StringBuilder builder = new StringBuilder();
					String buffer;
					// Lines are trimmed and joined with no separator, so line breaks in the body
					// are lost.
					while ((buffer = reader.readLine()) != null) {
						builder.append(buffer.trim());
					}
					httpStream.close();
			    	
					String json = builder.toString();
					JSONObject jsonReturn = null;
					
					// An empty body still counts as YES, but with no JSON, so run finds no data
					// and calls onError(YES).
					if (json.isEmpty()) {
						return new ApiResult(null, ResultStatus.YES);
						
					} else {
						if (json.startsWith("{")) {
							jsonReturn = new JSONObject(json);
							return new ApiResult(jsonReturn, ResultStatus.YES);
						} else {
							// A non-object body is wrapped as {"d":{"message":body}}, so a body of
							// OK becomes {"d":{"message":"OK"}} and getData still finds an object.
							jsonReturn = new JSONObject();
							jsonReturn.put("message", json);
							return new ApiResult(new JSONObject().put("d", jsonReturn), ResultStatus.YES);
						}
						
					}
				}
				else {
					// Caught by the handler below, which logs it and leaves the method to return
					// NO.
					throw new Exception("Statuscode returned != 200: " + status);
				}			
			}
	    	catch (SocketException ex) {
                Feedback.logException(ex);
                return new ApiResult(null, ResultStatus.NO);
			}
	    	catch (Exception ex) {
                Feedback.logException(ex);
			}
			finally {
				httpConn.disconnect();
			}
	    } catch (Exception ex) {
            Feedback.logException(ex);
			// Reached when building the URL or opening the connection fails.
			return new ApiResult(null, ResultStatus.UNSURE);
	    }

        return new ApiResult(null, ResultStatus.NO);
	}
	
	// allow some time for the connectivity manager to return a valid state
	private boolean waitForNetwork(int attempts) {
		// With 20 attempts the loop checks up to 20 times with 19 sleeps of 250 ms, giving up
		// after about 4.75 seconds; an interrupt is printed and checking goes on.
		if (attempts < 1) {
			attempts = 1; // minimal one test
		}
		while (!isNetworkAvailable(context)) {
			attempts--;
			if (attempts != 0) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
				if (info.isConnected()) {
					return true;
				}
			}
		} catch (Exception ex) {
            Feedback.logException(ex);
		}
		return false;
	}

	@Override
	public void run() {
		try {
			// Acquired outside the inner try, so the finally below releases only a permit that was
			// actually taken.
			requestSemaphore.acquire();
			try {
				final ApiResult result = waitForNetwork(waitAttempts) ? post(url, params) : new ApiResult(null, ResultStatus.NO);
				// data is null when the request failed, the body was empty, or the reply had no
				// object under "d".
				final JSONObject data = getData(result.json);

				if (activity == null) {
					if (data == null) {
						onError(result.status);
					} else {
						onSuccess(data);
					}
				} else {
					// The permit is released as soon as this is posted, before the callback runs.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (data == null) {
								onError(result.status);
							} else {
								onSuccess(data);
							}
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				requestSemaphore.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
