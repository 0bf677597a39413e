/*
 * Runs one HTTP request on a background thread with Apache HttpClient and reports the outcome to
 * an Android Handler. The constructor stores the request and logs it in debug mode, and
 * onPreExecute builds the response handler. doInBackground builds the GET, POST or DELETE request,
 * loads the shared cookies from HttpManager and sends the request, retrying on timeout.
 * onPostExecute packs mResultCode, mStatusCode, mErrorMsg and mResponse, written by the earlier
 * steps, into a Bundle. An AsyncTask can be executed only once, so each request needs a new
 * HttpTask.
 */
package com.fenvimex.platform.api.http;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.api.JsonUtilities;
import com.fenvimex.platform.api.http.HttpConst.ParameterEncoding;
import com.fenvimex.platform.api.http.HttpManager.HttpMethod;
import com.fenvimex.platform.config.NPConst;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpTask extends AsyncTask<Void, Void, Void> {

	private HttpMethod mMethod = HttpMethod.METHOD_GET;
	private String mUrl = null;
	private Handler mHandler = null;
	private List<NameValuePair> mHeaders = null;
	private List<NameValuePair> mParams = null;
	private ParameterEncoding mParamEncoding = null;
	private ResponseHandler<Void> mResponseHandler = null;
	/**
	 * This starts as RESULT_OK and changes only when a step fails, so a result that no step
	 * touched counts as success.
	 */
	private int mResultCode = NPConst.RESULT_OK;
	private int mStatusCode = 0;
	private String mErrorMsg = null;
	private byte[] mResponse = null;
	/**
	 * This is set in doInBackground before the request is sent; the response handler reads it to
	 * copy cookies back into HttpManager.
	 */
	private CookieStore m_cookieStore = null;
	private String mUserAgent;


	public HttpTask(HttpMethod method, String url, List<NameValuePair> headers,
			List<NameValuePair> formParams, ParameterEncoding encoding, Handler handler) {
		mMethod = method;
		mUrl = url;
		mHandler = handler;
		mUserAgent = FenvimexPlatform.getConfig().getUserAgent();
		mHeaders = headers;
		mParams = formParams;
		mParamEncoding = encoding;

    	if(FenvimexPlatform.getConfig().isDebug()){
    		NPLog.d("Platform", "url: "+url);
    		NPLog.d("Platform", "user_agent: "+mUserAgent);
    		if(mHeaders != null){
	    		for(int i = 0; i < mHeaders.size(); i++)
	    		{
	    		    NameValuePair param = mHeaders.get(i);
	    		    // The Authorization value is logged as *** regardless of how the header name
	    		    // is capitalized.
	    		    String value = HttpConst.HEADER_AUTHORIZATION.equalsIgnoreCase(param.getName()) ? "***" : param.getValue();
	    		    NPLog.d("Platform", "header["+i+"]: "+param.getName()+" = "+value);
	    		}
    		}
    		if(mParams != null){

	    		for(int i = 0; i < mParams.size(); i++)
	    		{
	    		    NameValuePair param = mParams.get(i);
	    		    NPLog.d("Platform", "param["+i+"]: "+param.getName()+" = "+param.getValue());
	    		}
    		}
    	}

	}

	@Override
    protected void onPreExecute() {
        NPLog.i("Platform", "HttpTask.onPreExecute()");

        // This is built in onPreExecute, which runs on the main thread before doInBackground, so
        // it exists before the first execute call.
        mResponseHandler = new ResponseHandler<Void>(){
        	public Void handleResponse(HttpResponse response) throws IOException {
        		mStatusCode = response.getStatusLine().getStatusCode();
        		NPLog.i("Platform", "getStatusCode:" + mStatusCode);

        		// Only a 200 response stores a body and saves cookies. A 404 or any other status
        		// sets RESULT_ERROR_SERVER with a message holding the code, and mResponse stays
        		// null.
        		switch (mStatusCode) {
        		case HttpStatus.SC_OK:
        			NPLog.i("Platform", "response OK");
        			HttpEntity entity = response.getEntity();
                    mResponse = EntityUtils.toByteArray(entity);

                    // check cookie
                    List<Cookie> cookies = m_cookieStore.getCookies();
                    for (Cookie cookie : cookies) {
                    	NPLog.d("Platform", "Cookie: "+cookie.getName() );
                    }
                    //save cookie to httpManager
                    HttpManager.setCookies(cookies);

        			break;
            	case HttpStatus.SC_NOT_FOUND:
            		NPLog.i("Platform", "response 404 Not found");
            		mResultCode = NPConst.RESULT_ERROR_SERVER;
            		mErrorMsg = "404 Not Found"+NPLog.getMetaInfo();
            		break;
            	default:
            		NPLog.i("Platform", "response error");
            		mResultCode = NPConst.RESULT_ERROR_SERVER;
            		mErrorMsg = mStatusCode + " error"+NPLog.getMetaInfo();
            		break;

        		}
				return null;
        	}
        };
    }

	@Override
    protected Void doInBackground(Void... arg0) {
        NPLog.i("Platform", "HttpPostTask.doInBackground()");

        HttpUriRequest httpMethodObj = null;
        String params = "";

        switch(mMethod) {
        case METHOD_POST:
        	try {
        		HttpPost httpPost  = new HttpPost(mUrl);
    			// JSON_PARAMETER sends the parameters as one JSON string body; any other encoding,
    			// including null, sends a UTF-8 URL-encoded form.
    			if (mParamEncoding  == ParameterEncoding.JSON_PARAMETER) {
    				String jsonString = JsonUtilities.convertToJsonString(mParams);
    				HttpEntity entity = new StringEntity(jsonString, HttpConst.ENCODING_REQUEST);
    				httpPost.setEntity(entity);
    			}
    			else {
    				HttpEntity entity = new UrlEncodedFormEntity(mParams, HttpConst.ENCODING_REQUEST);
    				httpPost.setEntity(entity);
    			}
    			httpMethodObj  = httpPost;
        	} catch (UnsupportedEncodingException e) {
        		e.printStackTrace();
        		mResultCode = NPConst.RESULT_ERROR_CLIENT_INTERNAL;
        		mErrorMsg = "Unsupported encoding: " + e.toString() + NPLog.getMetaInfo(e);
        		return null;
        	}
        	break;
        case METHOD_DELETE:
        	// The builder has an empty path, so its string is only the query, such as
        	// ?id=5&q=a%20b for id=5 and q=a b, and it is appended to mUrl as is; with no
        	// parameters the URL is sent unchanged.
        	if (mParams != null) {
        		Uri.Builder uriBuilder = new Uri.Builder();
        		uriBuilder.path("");
        		for (NameValuePair param : mParams) {
        			uriBuilder.appendQueryParameter(param.getName(), param.getValue());
        		}
        		params = uriBuilder.toString();
        	}
        	httpMethodObj = new HttpDelete(mUrl + params);
        	break;
        // METHOD_GET falls here, and its parameters are added to the URL the same way as for
        // DELETE.
        default:
        	if (mParams != null) {
        		Uri.Builder uriBuilder = new Uri.Builder();
        		uriBuilder.path("");
        		for (NameValuePair param : mParams) {
        			uriBuilder.appendQueryParameter(param.getName(), param.getValue());
        		}
        		params = uriBuilder.toString();
        	}
        	httpMethodObj  = new HttpGet(mUrl + params);
        	break;
        }


        if (mHeaders != null) {
            for (NameValuePair header : mHeaders) {
                // setHeader replaces an earlier header of the same name, so for duplicate names
                // the last one wins.
                httpMethodObj.setHeader(header.getName(), header.getValue());
            }
        }

        // HttpClientの作成
    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	HttpParams httpParams = httpClient.getParams();
        // The client waits 5 seconds to connect and 10 seconds without data on the socket before
        // throwing a timeout exception.
        HttpConnectionParams.setConnectionTimeout(httpParams, HttpConst.TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParams, HttpConst.TIMEOUT_SOCKET);
        httpParams.setParameter(HttpConst.HTTP_USER_AGENT, mUserAgent);

        // cookieStore 作成
        HttpContext httpContext = new BasicHttpContext();

        // The client's own cookie store is put in the context and filled with the cookies saved by
        // earlier tasks, so those cookies are sent with this request.
        m_cookieStore = httpClient.getCookieStore();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, m_cookieStore);

        // restore saved cookies
        List<Cookie> cookies = HttpManager.getCookies();
        if(cookies!=null) {
            for (Cookie cookie : cookies) {
                m_cookieStore.addCookie(cookie);
            }
        }

        int retryCount = 0;
        boolean retry;
    	do {
    		retry = false;
            NPLog.i("Platform", "Start "+mMethod+"http["+retryCount+"]"+mUrl);
	        try {
	        	// The response handler runs inside this call and sets the status, body or server
	        	// error.
	        	httpClient.execute(httpMethodObj, mResponseHandler, httpContext);
	        } catch (ClientProtocolException e) {
				e.printStackTrace();
				mResultCode = NPConst.RESULT_ERROR_CLIENT_INTERNAL;
	        	mErrorMsg = e.toString() + NPLog.getMetaInfo(e);
			} catch (IOException e) {
				// Only connect and socket timeouts are retried, using the same request object; any
				// other IOException ends the loop with RESULT_ERROR_TIMEOUT.
				if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
					NPLog.d("Platform", "HttpTask: timeout " + e.toString(), e);
					retry = true;
				} else {
					e.printStackTrace();
					mResultCode = NPConst.RESULT_ERROR_TIMEOUT;
	        		mErrorMsg = e.toString() + NPLog.getMetaInfo(e);
				}
			}
	        if (retry) {
				retryCount++;
				// Trace: timeouts raise retryCount to 1, 2, then 3, which reaches
				// TIMEOUT_RETRY_COUNT and ends the loop with RESULT_ERROR_TIMEOUT. A timeout
				// followed by a successful attempt leaves mResultCode at RESULT_OK, because
				// timeouts set it only here.
				if (retryCount >= HttpConst.TIMEOUT_RETRY_COUNT) {
					retry = false;
					mResultCode = NPConst.RESULT_ERROR_TIMEOUT;
	        		mErrorMsg = "timeout"+NPLog.getMetaInfo();
				}
	        }
	        if (!retry) {
	        	// The client is shut down only when no further attempt follows, so retries reuse
	        	// the same connection manager.
	        	httpClient.getConnectionManager().shutdown();
	        }
        } while (retry);

        return null;
    }

	@Override
    protected void onPostExecute(Void nothing) {
        NPLog.i("Platform", "HttpPostTask.onPostExecute()");

        Message message = new Message();

        Bundle bundle = new Bundle();
        bundle.putInt(HttpConst.HTTP_RESULT_CODE, mResultCode);
        bundle.putInt(HttpConst.HTTP_STATUS_CODE, mStatusCode);
        bundle.putByteArray(HttpConst.HTTP_RESPONSE, mResponse);
        bundle.putString(HttpConst.HTTP_ERROR_MSG, mErrorMsg);
        message.setData(bundle);

        // This runs on the main thread; when there is no handler, the result is dropped.
        if (mHandler != null) {
        	mHandler.sendMessage(message);
        }
    }
}
