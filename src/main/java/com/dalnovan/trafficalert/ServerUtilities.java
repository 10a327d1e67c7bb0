/*
 * Posts the device id and its GCM registration id as a form to SERVER_URL, and counts only a body
 * of OK, once surrounding whitespace is trimmed, as success. register records that success with
 * GCMRegistrar and tells the user the outcome either way through displayMessage. updateRegID sends
 * the same form and ignores the answer.
 */
package com.dalnovan.trafficalert;

import static com.dalnovan.trafficalert.CommonUtilities.SERVER_URL;
import static com.dalnovan.trafficalert.CommonUtilities.displayMessage;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Registers the device's GCM registration id with the server.
 */
public final class ServerUtilities {

    /** Registers the id, marks the device registered on the server and tells the user. */
    static void register(Context context, String imei, String regId) {
        if (post(imei, regId)) {
            GCMRegistrar.setRegisteredOnServer(context, true);
            displayMessage(context, context.getString(R.string.server_registered));
        } else {
            displayMessage(context, context.getString(R.string.server_register_error));
        }
    }

    /** Sends a new registration id of the device to the server. */
    static void updateRegID(String imei, String regId) {
        // The boolean is dropped here, so neither the registered-on-server flag nor any message
        // changes.
        post(imei, regId);
    }

    private static boolean post(String imei, String regId) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("imei", imei));
        nameValuePairs.add(new BasicNameValuePair("regId", regId));
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(SERVER_URL);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            // The whole trimmed body must be exactly OK: "OK\n" passes, while "ok" or "OK done"
            // does not.
            return EntityUtils.toString(response.getEntity()).trim().equals("OK");
        } catch (Exception e) {
            // Any failure, whether encoding the form, reaching the network or reading the body,
            // counts as not registered.
            return false;
        }
    }
}
