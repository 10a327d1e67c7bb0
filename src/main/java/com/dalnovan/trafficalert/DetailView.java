/*
 * Shows one traffic alert passed in through intent extras and lets the user rate it as still valid
 * or no longer valid. onCreate fills the screen and decides whether the rating buttons are
 * enabled, using the device id and SQLHelper's record of earlier votes. A button opens a confirm
 * dialog. On Yes it sets the shared rating field and starts a PostTask, whose onPostExecute
 * records the vote locally, sets the activity result and reports through dlgAlert. The OK button
 * of dlgAlert closes the database and finishes the activity. The options menu shares the alert
 * text by email or SMS.
 */
package com.dalnovan.trafficalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DetailView extends Activity {

    Button btnUp;
    Button btnDown;
	/**
	 * Menu ids offset from Menu.FIRST; onOptionsItemSelected switches on these same values.
	 */
	public static final int MENU_SMS = Menu.FIRST +1;
	public static final int MENU_EMAIL = Menu.FIRST +2;

	long datetime;
	/**
	 * Created in onCreate only when the alert comes from another device, then used by PostTask and
	 * dlgAlert.
	 */
	private SQLHelper mysql = null;
	/**
	 * Stays empty when TelephonyManager gives no device id; it is sent as the voter and compared
	 * with udid.
	 */
	String imei = "";
	String msg;
	String udid;
	/**
	 * Set by the dialog just before posting, 2 for still valid and 1 for no longer valid; read
	 * after the post to pick the thank-you text and the activity result.
	 */
	int rating;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);
        
        AdView adView = (AdView)this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest());

    	TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	String deviceId = mgr.getDeviceId();
    	if (deviceId != null) imei = deviceId;
    	
        // The caller must supply msg, udid, datetime and type as string extras; a missing datetime
        // or type makes the parse calls throw and the activity fails to start.
        Bundle bundle = getIntent().getExtras();
        msg = bundle.getString("msg");
        udid = bundle.getString("udid");
        datetime = Long.parseLong(bundle.getString("datetime"));
        int type = Integer.parseInt(bundle.getString("type"));
    	
        TextView tvBody = (TextView) findViewById(R.id.body);
    	
        btnUp = (Button) findViewById(R.id.btnup);
        btnUp.setOnClickListener(new btnUpHandler());
        btnDown = (Button) findViewById(R.id.btndown);
        btnDown.setOnClickListener(new btnDownHandler());
        
        tvBody.setText(msg);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainview);
        
        TextView tvTitle = (TextView) findViewById(R.id.title);
       tvTitle.setTextColor(Color.BLACK);
        tvBody.setTextColor(Color.BLACK);
        
        // Type 1 is labelled a police alert; every other value, including 0 and 3, gets the jam
        // title and colour.
        if (type==1) {
            tvTitle.setText("Traffic Police alert");
            layout.setBackgroundColor(0xFF99CCFF);
        } else {
            tvTitle.setText("Traffic Jam alert");
            layout.setBackgroundColor(0xFFCCFF99);
        }

        btnUp.setEnabled(true);
        btnDown.setEnabled(true);
        
        // Rating is disabled for the device's own alerts and for alerts it already rated
        if(!imei.equalsIgnoreCase(udid)) {
            // Only this branch creates the helper, and only this branch can leave the buttons
            // enabled, so the rating path never runs with mysql unset.
            if(mysql==null) {
                mysql = new SQLHelper(getApplicationContext()); }
            // Looks up an earlier vote by voter id and alert time, the same pair that is inserted
            // after a server OK.
            if(mysql.hasBeenRated(imei, datetime)) {
            	btnUp.setEnabled(false);
            	btnDown.setEnabled(false);
            } 
        } else {
        	btnUp.setEnabled(false);
        	btnDown.setEnabled(false); 
        }
    }
    
    public void postThumbsUp() {

		AlertDialog.Builder dlg = new AlertDialog.Builder(DetailView.this);
		dlg.setMessage("Is this alert still valid?");
        // Yes sends voter, votee, type and datetime; type "2" here and rating 2 both mean still
        // valid.
        dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
    			rating = 2;
    			
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("voter", imei));
                nameValuePairs.add(new BasicNameValuePair("votee", udid));
                nameValuePairs.add(new BasicNameValuePair("type", "2"));
                nameValuePairs.add(new BasicNameValuePair("datetime", String.valueOf(datetime)));
                
	            PostTask postTask = new PostTask();
	            postTask.execute(nameValuePairs);
            } 
          }); 
        // Cancelling only closes the dialog; nothing is posted and the buttons stay enabled.
        dlg.setNegativeButton("I don't know", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel(); 
                } 
            }); 
        dlg.create();     
        dlg.setTitle("Traffic Alert");
        dlg.setIcon(R.drawable.icon);
        dlg.show();
    }
    
    public void postThumbsDown() {

		AlertDialog.Builder dlg = new AlertDialog.Builder(DetailView.this);
		dlg.setMessage("Is this alert NO LONGER valid?");
        dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { 

    			// Mirrors postThumbsUp, with type "1" and rating 1 meaning no longer valid.
    			rating = 1;
    			
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("voter", imei));
                nameValuePairs.add(new BasicNameValuePair("votee", udid));
                nameValuePairs.add(new BasicNameValuePair("type", "1"));
                nameValuePairs.add(new BasicNameValuePair("datetime", String.valueOf(datetime)));
                
	            PostTask postTask = new PostTask();
	            postTask.execute(nameValuePairs);

            }
            }); 
        dlg.setNegativeButton("I don't know", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) { 
                dialog.cancel(); 
                } 
            }); 
        dlg.create();     
        dlg.setTitle("Traffic Alert");
        dlg.setIcon(R.drawable.icon);
        dlg.show();        

    }

    /**
     * Runs the vote POST off the UI thread and hands the response text, or null on any failure, to
     * onPostExecute on the UI thread.
     */
    public class PostTask extends AsyncTask<List<NameValuePair>, Void, String> {

      protected String doInBackground(List<NameValuePair>... params) {
	    try {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost("http://www.alertsvc.example/traffic/android_ratealert.php");

	        // Only the first argument list is sent; every execute call here passes exactly one.
	        httppost.setEntity(new UrlEncodedFormEntity(params[0]));
	        HttpResponse response = httpclient.execute(httppost);
	
	        // Decodes the response as ISO-8859-1 with an 8-character buffer. Each line read gets a
	        // trailing newline, so a one-line body "OK" becomes "OK\n".
	        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "iso-8859-1"), 8);
	        StringBuilder sb = new StringBuilder();
	        sb.append(in.readLine() + "\n");
	        String line="0";
	//** Read the rest of the server response
	        while ((line = in.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	        in.close();
	        return sb.toString();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    // Reached only after an exception, which onPostExecute reports as a missing connection.
	    return null;
      }

      protected void onPostExecute(String result) {
        if(result == null) {
        	dlgAlert("Internet connection through LTE/3G/GPRS/wifi is needed.", 1);
        } else if(result.equalsIgnoreCase("OK\n")) {
        	   // Recording the voter and the alert time is what makes onCreate disable the buttons
        	   // the next time this alert is opened.
        	   mysql.insert(imei,
    	        		datetime);
    	        // The cutoff is in epoch seconds: milliseconds divided by 1000, minus 7200. At
    	        // 1,000,000 s the cutoff is 992,800 s, and it goes to mysql.delete to prune older
    	        // records.
    	        long twoHrsAgo = (System.currentTimeMillis() / 1000L) - 7200L;
    	        mysql.delete(twoHrsAgo);        			
                // The rating, 1 or 2, becomes the result code that the starting activity receives.
                DetailView.this.setResult(rating);
                if(rating==1) {
                	  dlgAlert("This alert has been rated as NO LONGER VALID. Thank you.", 1);                	
                } else {
                    dlgAlert("This alert has been rated as STILL VALID. Thank you.", 1); }
        } else {
        	dlgAlert("This device has been banned.", 1); }
      }
    }

    class btnUpHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	postThumbsUp();
        }
    }
    
    class btnDownHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	postThumbsDown();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

            super.onCreateOptionsMenu(menu);
            menu.add(0, MENU_SMS, 0, "SMS").setIcon(android.R.drawable.sym_action_chat);
            menu.add(0, MENU_EMAIL, 0, "Email").setIcon(android.R.drawable.ic_dialog_email);
            return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            boolean handled = false;
            switch (item.getItemId()) {
    		case MENU_EMAIL:
    			// Falls back to an empty version if the package lookup fails, so the subject then
    			// ends in a bare v.
    			String my_ver ="";
                try {
                        PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                        my_ver = pi.versionName;
                } catch (PackageManager.NameNotFoundException e1) {
                }
    			String subject = "Android Traffic Alert v" + my_ver;
    			final Intent mesg = new Intent(android.content.Intent.ACTION_SEND);
            	String[] recipients = new String[]{""};
            	mesg.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                // The body reuses the alert text; a msg of "JAM along X" gives "There is JAM along
                // X".
                mesg.putExtra(android.content.Intent.EXTRA_TEXT, "Hi," + "\n" + "There is " + msg);
                mesg.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    	        mesg.setType("message/rfc822");
                startActivity(Intent.createChooser(mesg, "Send email"));
                handled = true;
                break;
    		case MENU_SMS:
        		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // Prefixes the alert text with Traffic for the SMS body, which is handed to the
                // messaging app through its MIME type.
                sendIntent.putExtra("sms_body", "Traffic " + msg);
                sendIntent.setType("vnd.android-dir/mms-sms");
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Returns false for any other id so the system handles it.
            return handled;
        }
    
    /**
     * A cnt of 2 adds a No button that only closes the dialog; every caller here passes 1, so only
     * OK appears.
     */
    public void dlgAlert(String str, int cnt) {
    	AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    	dlg.setMessage(str);

        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// OK is the exit path after a rating attempt: it closes the database and ends the
        		// activity.
        		mysql.closeDB();
        		finish();
        	}
        });

        if(cnt==2) {
            dlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.cancel();
            	}
            });        	
        }
	    dlg.create();     
	    dlg.setTitle("Traffic Alert");
	
	    dlg.setIcon(R.drawable.icon);
	    dlg.show();
    }

}
