/*
 * Sends game API calls to a server over HTTP on background threads and hands each parsed response
 * back on the UI thread. Calls that isBlockingCall marks as blocking go into a shared queue that
 * this thread's run loop takes one at a time; other calls each get a short-lived thread of their
 * own. Both paths use executeApiCall, which serializes the parameters to JSON, signs them with the
 * native hash, sends the request with retries, wakes any synchronous caller and passes the result
 * to receivedApiCallResult. HttpClient instances come from a shared pool that holds at most five.
 */
package com.belratix.base;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StormApiBase extends Thread
{
    public static final boolean useCompression = true;
    public static final boolean usePost = true;
    /**
     * Retries after the first attempt, so one call makes at most three requests.
     */
    private static final int RETRIES = 2;
    private static final int RETRY_INTERVAL = 1000;
    
    private static final int MAX_NUM_HTTP_CLIENTS = 5;
    /**
     * Pool of idle clients shared by every instance and guarded by its own monitor; it holds at
     * most MAX_NUM_HTTP_CLIENTS entries.
     */
    private static final Queue<HttpClient> httpClients = new LinkedList<HttpClient>();
    
    /**
     * Listener told before and after every delivery that has a server response, around the
     * per-call delegate.
     */
    public StormApiDelegate delegate;
    /**
     * Pending blocking calls, guarded by its own monitor; the run loop takes from it and callers
     * add to it with notify.
     */
    protected Queue<ApiCall> queue = new LinkedList<ApiCall>();
    
    public StormApiBase()
    {
        start();
    }
    
    /**
     * Takes a pooled client if one is idle, otherwise makes a new one, so callers never wait for a
     * client.
     */
    protected HttpClient checkOutHttpClient()
    {
        HttpClient result;
        synchronized (httpClients) 
        {
            result = httpClients.poll();
        }
        if (result == null) 
        {
            result = new DefaultHttpClient();
        }
        return result;
    }
    
    /**
     * A client returned while five are already pooled is dropped.
     */
    protected void checkInHttpClient(HttpClient httpClient)
    {
        synchronized (httpClients) 
        {
            if (httpClients.size() < MAX_NUM_HTTP_CLIENTS) 
            {
                httpClients.offer(httpClient);
            }
            // Otherwise leave the httpClient for garbage collection.
        }
    }

    /**
     * Native signing function; executeApiCall sends its result as the sh parameter.
     */
    public static native String calculateHash(String sessionToken, String method, String params, String context);
    
    /**
     * Called in executeApiCall before the parameters are serialized, so anything it adds to
     * apiCall.parameters is sent and signed.
     */
    protected abstract void addPiggyBackedParameters(ApiCall apiCall);
    
    // true: blocking call (queued on this thread), false: non-blocking call (run on its own thread).
    protected abstract boolean isBlockingCall(String method);
    
    /**
     * Returns at once; the result arrives later through delegate.apiCalledWithResult on the UI
     * thread.
     */
    public void asyncCallMethod(String method, StormHashMap parameters, StormApiRequestDelegate delegate)
    {
        final ApiCall apiCall = new ApiCall(method, parameters, delegate);
        apiCall.synchronously = false;
        if (isBlockingCall(method))
        {
            // notify wakes the run loop if it is waiting on an empty queue.
            synchronized (queue)
            {
                queue.offer(apiCall);
                queue.notify();
            }
        }
        else
        {
            new Thread()
            {
                ApiCall call;
                {
                    call = apiCall;
                }
                public void run()
                {
                    HttpClient httpClient = checkOutHttpClient();
                    executeApiCall(httpClient, call);
                    checkInHttpClient(httpClient);
                }
            }.start();
        }
    }
    
    /**
     * Blocks the caller until the request has finished; the notify comes before the UI-thread
     * delivery, so this can return before the delegate has run.
     */
    public void syncCallMethod(String method, StormHashMap parameters, StormApiRequestDelegate delegate)
    {
        final ApiCall apiCall = new ApiCall(method, parameters, delegate);
        apiCall.synchronously = true;
        if (isBlockingCall(method))
        {
            // The call's monitor is held from before it is queued until wait releases it, so the
            // worker's notify in executeApiCall cannot fire before this thread is waiting.
            synchronized (apiCall)
            {
                synchronized (queue)
                {
                    queue.offer(apiCall);
                    queue.notify();
                }
                // Wait for the API call run its turn and then get back to this thread.
                try
                {
                    apiCall.wait();
                }
                catch (InterruptedException ex){ }
            }
        }
        else
        {
            // Same locking as the blocking branch: the new thread cannot notify until wait
            // releases the monitor.
            synchronized (apiCall)
            {
                new Thread()
                {
                    ApiCall call;
                    {
                        call = apiCall;
                    }
                    public void run()
                    {
                        HttpClient httpClient = checkOutHttpClient();
                        executeApiCall(httpClient, call);
                        checkInHttpClient(httpClient);
                    }
                }.start();
                try
                {
                    apiCall.wait();
                }
                catch (InterruptedException ex){ }
            }
        }
    }
    
    /*
     * Main loop
     *  (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @SuppressWarnings("serial")
	public void run()
    {
    	// Serves blocking calls one after another for the life of the process.
    	while (true)
        {
    		ApiCall apiCall;
    		synchronized (queue) 
        	{
	        	apiCall = queue.poll();
	        	if (apiCall == null)
	        	{
	        		// There is no pending API call, just wait
	        		try
	        		{
	        			// An interrupt or wakeup with nothing queued leaves apiCall null and the
	        			// loop waits again.
	        			queue.wait();
	        		}
	        		catch (InterruptedException e) { }
	        		// the queue.notify() will trigger an apiCall to be polled
	        		apiCall = queue.poll();
	        	}
        	}
    		if (apiCall != null)
    		{
    			HttpClient httpClient = checkOutHttpClient();
    			// A false return means a missing response, an error code or success false; every
    			// call still queued is then cancelled.
    			if (!executeApiCall(httpClient, apiCall))
    			{
    				synchronized (queue) 
                	{
		                AppBase.runOnUiThread(new Runnable() 
		                {
		                		// Copies the queue when the Runnable is created, inside the lock,
		                		// because the queue is cleared below before the UI thread runs
		                		// this.
		                		Queue<ApiCall> pendingCalls = new LinkedList<ApiCall>(queue);
		                		public void run()
		                    	{
		                    	    StormHashMap fakeCallResult = new StormHashMap();
		                    	    // Cancelled calls get only success=false, without the
		                    	    // connectionError flag that receivedApiCallResult adds.
		                    	    fakeCallResult.put("success", false);
		                    	    
		                            //Rethrow the call result for every single queued call, since they are about to be canceled
		                            for (final ApiCall tempApiCall : pendingCalls)
		                            {
		                            	if (tempApiCall.delegate != null) 
		                            	{
		                            		tempApiCall.delegate.apiCalledWithResult(fakeCallResult);
		                                }
		                            }
		                    	}
		                });
		                // The calls after the first failure will be dropped since they are going to return false anyway.
		                for (ApiCall pendingCall : queue)
		                {
		                	// Synchronous callers waiting on cancelled calls are woken so they do
		                	// not block forever.
		                	if (pendingCall.synchronously)
		                	{
		                		synchronized (pendingCall)
		                		{
		                			pendingCall.notify();
		                		}
		                	}
		                }
		                queue.clear();
                	}
    			}
    			checkInHttpClient(httpClient);
    		}
        }
    }
    
    //Can be overwritten
    protected void updateGameData(StormHashMap newGameData)
    { }
    
    protected abstract String getApiContext();
    
    protected boolean executeApiCall(HttpClient httpClient, ApiCall apiCall)
    {
        String ctx = getApiContext();
        String nflrt = "";
        String st = "";
        // With no session the token stays empty.
        if (GameContext.instance().session != null) 
        {
            st = GameContext.instance().session.getString("token");
        	if(st == null)
        	{
        		st = "";
        	}
        }
        String method = apiCall.method;
        String pstr = "";
        // Must run before pstr is built or the added parameters would be neither sent nor included
        // in the hash.
        addPiggyBackedParameters(apiCall);
        if (apiCall.parameters != null) 
        {
            // A null parameter map is sent as an empty object, "{}".
            JSONObject jsonObj = new JSONObject(apiCall.parameters);
            pstr = jsonObj.toString();
        }
        else {
            JSONObject jsonObj = new JSONObject();
            pstr = jsonObj.toString();
        }
        
        String sh = "";
        String shFromNative = "";
        // login is always signed with an empty st, whatever session exists.
        if(method.equals("login"))
        {
            st = "";
            sh = calculateHash(st, method, pstr, ctx);
            shFromNative = calculateHash(st, method, pstr, ctx);
        }
        else
        {
            sh = calculateHash(st, method, pstr, ctx);
            shFromNative = calculateHash(st, method, pstr, ctx);
        }
        if(!sh.equals(shFromNative))
        {
            Log.d("ApiClient", "The new hash function doesn't match. Got: "+shFromNative+", expected: "+sh);
            Log.d("ApiClient", "Input: "+method+", "+pstr+", "+ctx);
            System.exit(1);
        }
        // ctx, nflrt, st and sh are URL-encoded; method goes in as given.
        String fast_url = AppConfig.API_URL + "?cv=1.2.3.5"
        		+ "&method=" + method
        		+ "&ctx=" + URLEncoder.encode(ctx)
        		+ "&nflrt=" + URLEncoder.encode(nflrt)
        		+ "&st=" + URLEncoder.encode(st)
        		+ "&sh=" + URLEncoder.encode(sh);
        
        // Null when every attempt failed or a non-retried error occurred.
        StormHashMap result = executeHttpRequest(httpClient, apiCall, fast_url, pstr, RETRIES);
        // When we get here, we know the response is back
        // Trigger the API call specific delegate method
        
        if (apiCall.synchronously)
        {
            // Wakes the thread waiting in syncCallMethod, which holds no lock on apiCall at this
            // point.
            synchronized (apiCall)
            {
                apiCall.notify();
            }
        }
        
        // Always rethrow the response on UI thread
        AppBase.runOnUiThread(new Runnable() 
        {
        		// Copies the call and response into fields so the UI thread reads them after this
        		// method returns.
        		ApiCall call;
        		StormHashMap response;
        		{
        			call = apiCall;
        			response = result;
    			}
            public void run()
            {
            	receivedApiCallResult(call, response);
            }
        });
        // True only with a callResult that has requestErrorCode 0, no sessionTimeOut code and
        // success true.
        return result != null && result.getDictionary("callResult") != null && callSucceeded(result.getDictionary("callResult")) && result.getDictionary("callResult").getBoolean("success");
    }
    
    /**
     * Execute HTTP request with retry.
     */            
    protected StormHashMap executeHttpRequest(HttpClient httpClient, ApiCall apiCall, String urlStr, String paramStr, int retries)
    {
        // retries counts down from RETRIES; below zero the attempts are used up.
        if (retries < 0)
        {
            return null;
        }
        
        // Exponential back-off between retries.
        int delay = (RETRIES - retries <= 0) ? 0 : RETRY_INTERVAL * (1 << (RETRIES - retries - 1));
        // With RETRIES = 2: retries 2 gives no delay, 1 gives 1000 * (1 << 0) = 1000 ms, 0 gives
        // 1000 * (1 << 1) = 2000 ms.
        if (delay > 0)
        {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException ex)
            {
            }
        }
        StringBuffer jsonBuffer = new StringBuffer();
        
        try
        {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
            nvps.add(new BasicNameValuePair("p", paramStr));
            HttpUriRequest method = null;
            // Parameters of 100 or more characters go as a form-encoded POST body; shorter ones,
            // such as "{}", go in the query as p.
            if ((paramStr.length() >= 100) && usePost)
            {
                method = new HttpPost(urlStr);
                if (useCompression)
                    method.setHeader("Accept-Encoding", "gzip,deflate");

                ((HttpPost) method).setEntity(new UrlEncodedFormEntity(nvps));
            } 
            else
            {
                method = new HttpGet(urlStr + "&" + URLEncodedUtils.format(nvps, "ISO-8859-1"));
                if (useCompression)
                    method.setHeader("Accept-Encoding", "gzip,deflate");
            }
            
            // Issue the HTTP request
            HttpResponse response = httpClient.execute(method);
            HttpEntity entity = response.getEntity();
            
            // Check the response and build a JSONObject
            if (entity != null)
            {
                InputStream is = entity.getContent();
                // Only gzip and deflate are unwrapped; any other encoding is read as is.
                Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) 
                {
                    if (contentEncoding.getValue().equals("gzip")) 
                    {
                        is = new GZIPInputStream(is);
                    } 
                    else if (contentEncoding.getValue().equals("deflate")) 
                    {
                        is = new InflaterInputStream(is);
                    }
                }
                
                // Lines are joined without separators; that leaves JSON content unchanged.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8*1024);
                String line = null;
                while ((line = reader.readLine()) != null) 
                {
                    jsonBuffer.append(line);
                }
                is.close();
                JSONObject jsonObj = new JSONObject(jsonBuffer.toString());
                // Only a response with an entity is parsed; an entity with bad JSON ends in the
                // JSONException branch without a retry.
                return (new ModelObjectManager()).parseHashMap(jsonObj);
            }
            else
            {
                // response with no entity, retry
                return executeHttpRequest(httpClient, apiCall, urlStr, paramStr, retries - 1);
            }
        }
        catch (JSONException e)
        {
            // JSON, encoding, protocol and unknown-host or no-route errors are logged and end with
            // null, without retrying.
            Log.e("ApiClient", "StormApi JSONException buffer:" + jsonBuffer.toString(), e);
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("ApiClient", "", e);
        }
        catch (ClientProtocolException e)
        {
            Log.e("ApiClient", "", e);
        }
        catch (IllegalStateException e)
    	{
        	Log.e("ApiClient", "", e);
	        // Retried with one fewer attempt left, after the back-off delay.
	        return executeHttpRequest(httpClient, apiCall, urlStr, paramStr, retries - 1);
    	}
        catch (UnknownHostException e)
        {
        	Log.e("ApiClient", "", e);
        }
        catch (NoRouteToHostException e) 
        {
        	Log.e("ApiClient", "", e);
        }
        catch (Exception e)
        {
        	// The session token part of the URL is left out of the log.
        	Log.e("ApiClient", "StormApi IOException URL:" + urlStr.split("&st=")[0], e);
	        // Any other exception, such as an IOException other than the two host errors caught
	        // above, is retried.
	        return executeHttpRequest(httpClient, apiCall, urlStr, paramStr, retries - 1);
        }
        return null;
    }
    
    protected void receivedApiCallResult(ApiCall apiCall, StormHashMap result)
    {
        StormHashMap callDelegateResult = null;
        // A null result is reported as success=false with connectionError=true, and only to the
        // per-call delegate, not to the shared delegate.
        if (result == null)
        {
            if (apiCall.delegate != null)
            {
                StormHashMap fakeCallResult = new StormHashMap();
                fakeCallResult.put("success", new Boolean(false));
                fakeCallResult.put("connectionError", new Boolean(true));
                apiCall.delegate.apiCalledWithResult(fakeCallResult);
            }
        }
        else
        {
            // handle the callResult
            StormHashMap gameData = result.getDictionary("gameData");
            if (gameData != null)
            {
                // Server game data is merged into the shared context before any delegate sees the
                // call result.
                GameContext.instance().mergeChanges(gameData);
                updateGameData(gameData);
                if (gameData.containsKey("userInfo"))
                {
                    GameContext.instance().userInfo.cacheSettings();
                }
            }
            
            callDelegateResult = result.getDictionary("callResult");
            // A response without callResult is passed on as success=false.
            if (callDelegateResult == null)
            {
                callDelegateResult = new StormHashMap();
                callDelegateResult.put("success", new Boolean(false));
            }
            
            // Order: shared delegate's willReceiveResult, then the call's own delegate, then
            // didReceiveResult.
            if (delegate != null)
            {
                delegate.willReceiveResult(callDelegateResult);
            }
            if (apiCall.delegate != null)
            {
                apiCall.delegate.apiCalledWithResult(callDelegateResult);
            }
            if (delegate != null)
            {
                delegate.didReceiveResult(callDelegateResult);
            }
            
        }
    }        
    
    // check if the server reports a success or failure of this api call
    public static boolean callSucceeded(StormHashMap callResult)
    {
        // getInt returns 0 for a missing key, so a result without requestErrorCode counts as no
        // error.
        if (callResult.getInt("requestErrorCode") != 0)
            return false;
        String serverErrorCode = callResult.getString("serverErrorCode");
        if (serverErrorCode != null && serverErrorCode.equals("sessionTimeOut"))
            return false;
        return true;
    }
    public static native String calculateHmac(String data, String key); 
}
