/*
 * Collects a support request's email, description and category, adds the platform name, device
 * model and language, and packs them as one JSON string under a single form parameter named
 * ticket. Callers fill the public fields and then call toParameter; description must be set,
 * because toParameter calls replaceAll on it.
 */
package com.fenvimex.platform.api;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Ticket {

    /* Specify names of form parameters */
    private static final String PARAM_NAME_TICKET = "ticket";
    private static final String PARAM_NAME_EMAIL = "emails";
    private static final String PARAM_NAME_DESCRIPTION = "description";
    private static final String PARAM_NAME_CATEGORY = "category";
    private static final String PARAM_NAME_PLATFORM = "platform";
    private static final String PARAM_NAME_DEVICE_NAME = "device_name";
    private static final String PARAM_NAME_LOCALE = "locale";
    private static final String PARAM_VALUE_PLATFORM = "Android";

    /**
     *  Ticket:
     *  Please give your e-mail address.
     */
    public String email = null;
    /**
     *  Ticket: required
     *  Your comment of user
     */
    public String description = null;
    /**
     *  Ticket:
     *  Classification name associated with ticket messages.
     */
    public String category = null;

    /**
     * Convert to parameter.
     * @return Convert to List<NameValuePair>.
     */
    public List<NameValuePair> toParameter() {
        List<NameValuePair> ticket = new ArrayList<NameValuePair>();
        ticket.add(new BasicNameValuePair(PARAM_NAME_EMAIL, email));
        // Each newline becomes two backslashes followed by n, and the whole text is wrapped in
        // double quotes, so a, newline, b turns into "a\\nb" including the quotes before it goes
        // into the JSON string.
        String quotedDescription = "\"" + description.replaceAll( "\n", "\\\\\\\\n") + "\"";
        ticket.add(new BasicNameValuePair(PARAM_NAME_DESCRIPTION, quotedDescription));
        ticket.add(new BasicNameValuePair(PARAM_NAME_CATEGORY, category));
        ticket.add(new BasicNameValuePair(PARAM_NAME_PLATFORM, PARAM_VALUE_PLATFORM));
        ticket.add(new BasicNameValuePair(PARAM_NAME_DEVICE_NAME, Build.MODEL));
        ticket.add(new BasicNameValuePair(PARAM_NAME_LOCALE, ApiUtilities.getLanguage()));
        // The six pairs are serialized into one JSON string, which becomes the value of the only
        // returned parameter, so none of the fields appears as a separate form parameter.
        String jsonString = JsonUtilities.convertToJsonString(ticket);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_NAME_TICKET, jsonString));
        return params;
    }
}
