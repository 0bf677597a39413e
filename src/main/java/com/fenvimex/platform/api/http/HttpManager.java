/*
 * Starts HttpTask requests and keeps one static cookie list shared by every task: each task loads
 * it before sending and merges into it after a 200 response.
 */
package com.fenvimex.platform.api.http;

import android.os.Handler;

import com.fenvimex.platform.api.http.HttpConst.ParameterEncoding;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;

public class HttpManager {

    public static enum HttpMethod {
        METHOD_GET,
        METHOD_POST,
        METHOD_DELETE
    }

    private static List<Cookie> sCookies = null;

    public static List<Cookie> getCookies() {
    	return sCookies;
    }

    /**
     * Merges by cookie name only. Stored cookies keep their order, a stored cookie is replaced in
     * place by every incoming cookie with the same name, and unmatched incoming cookies go at the
     * end; stored a=1, b=2 plus incoming b=3, c=4 gives a=1, b=3, c=4. The first call keeps the
     * given list itself.
     */
    public static void setCookies(List<Cookie> addCookies) {
    	if (sCookies == null) {
    		sCookies = addCookies;
    		return;
    	}

    	List<Cookie> cookies = new LinkedList<Cookie>(addCookies);
    	List<Cookie> newCookies = new LinkedList<Cookie>();
        for (Cookie cookie : sCookies) {
    		boolean found = false;
    		for (Iterator<Cookie> i = cookies.iterator(); i.hasNext(); ) {
    			Cookie add = i.next();
    			if (cookie.getName().equals(add.getName())) {
    				found = true;
    				newCookies.add(add);
    				i.remove();
    			}
    		}
    		if (!found) {
    			newCookies.add(cookie);
    		}
    	}
        for (Cookie add : cookies) {
        	newCookies.add(add);
        }
        sCookies = newCookies;
    }

    public static void exec(HttpMethod method, String url, List<NameValuePair> headers,
    		List<NameValuePair> formParams, ParameterEncoding encoding, Handler handler) {
        HttpTask task = new HttpTask(method, url, headers, formParams, encoding, handler);
        task.execute();
    }

    /**
     * Same as the other exec with FORM_URL_PARAMETER, so a POST body is URL-encoded.
     */
    public static void exec(HttpMethod method, String url, List<NameValuePair> headers,
    		List<NameValuePair> formParams, Handler handler) {
        HttpTask task = new HttpTask(method, url, headers, formParams,
        		ParameterEncoding.FORM_URL_PARAMETER, handler);
        task.execute();
    }
}
