/*
 * Runs a tabbed traffic-alert screen. A worker thread downloads three XML feeds, merges them into
 * one list and shows it through an inner adapter. The other tabs show a web FAQ page, alert
 * toggles kept in shared preferences, and a form for posting a new alert. Network writes go
 * through two AsyncTask subclasses that send URL-encoded form posts, and results reach the UI
 * thread through the handler, onPostExecute or a blocking get. Startup also registers for GCM push
 * messages and a receiver that toasts pushed text, so onCreate must run before any other callback
 * reads the tabs, prefs, adapter or speech engine.
 */
package com.dalnovan.trafficalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Tab indexes used by the menu code follow the order in which onCreate adds the tabs: 0 alerts, 1
 * FAQ, 2 settings, 3 submit.
 */
public class TrafficAlert extends Activity implements TabHost.OnTabChangeListener,TextToSpeech.OnInitListener {

    /**
     * Menu ids start at Menu.FIRST and step by one, so each case in onOptionsItemSelected matches
     * exactly one option.
     */
    public static final int MENU_RELOAD = Menu.FIRST;
    public static final int MENU_FEEDBACK = Menu.FIRST + 1;
    public static final int MENU_GPS_LOCATION = Menu.FIRST + 2;
    public static final int MENU_TELL_A_FRIEND = Menu.FIRST + 3;
    /**
     * Request codes checked in onActivityResult; REQ_CODE_RATE is the code passed when a row's
     * detail screen is opened.
     */
    private static final int SPEECH = 1;
    private static final int REQ_CODE_RATE = 16;
    boolean done = false;

    /**
     * Backing list of the adapter. readAlerts swaps in a new list object on the UI thread, so code
     * must read the field each time rather than keep an old reference.
     */
    protected ArrayList<Alert> alertList = new ArrayList<Alert>();
    protected ArrayList<Alert> ltaList = new ArrayList<Alert>();

    ListView listview;
    AlertAdapter m_adapter;
    TabHost tabs;
    static String app_ver;
    WebView faqview;
    private ProgressDialog progressBar;
    /**
     * These static flags outlive a single instance; onCreate sets isRunning before the first
     * onResume, so the first resume does not start a second load.
     */
    private static boolean isRunning=false;
    private static boolean showingDetail = false;
    /**
     * Index of the row whose detail screen is open, read back in onActivityResult to apply the
     * vote to that row.
     */
    int curListIndex;
    /**
     * Written by the loader thread and read in updateResultsInUi; each load sets it true first and
     * any exception during the load turns it false.
     */
    private static boolean gotConnection=false;

    LocationManager lm;
    LocationListener mlocListener;

    String imei;
    AdView adView;
    
    protected ArrayList<Alert> userList = new ArrayList<Alert>();
    SharedPreferences prefs;
    
    TextToSpeech tts;
    
    ToggleButton policeAlert, policeAudio, jamAlert, jamAudio, ltaAlert, ltaAudio, vibrateBtn;
    
    /**
     * Created on the UI thread, so runnables posted from the loader thread run there one after
     * another, in posting order.
     */
    final Handler mHandler = new Handler();

    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    /**
     * Runs after every load, failed or not, so the progress dialog opened by readAlerts is always
     * closed; notifyDataSetChanged redraws from whatever alertList holds at that moment.
     */
    private void updateResultsInUi() { progressBar.dismiss();
        m_adapter.notifyDataSetChanged();
        if (!gotConnection) dlgAlert("Internet connection through LTE/3G/GPRS/wifi is needed.",1);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    /* Builds the menu for the current tab */
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Clearing first keeps items of the previous tab from piling up, since this runs each time
        // the menu opens; index 2, the settings tab, matches no branch.
        if (tabs.getCurrentTab()==0) {
            menu.clear();
            menu.add(0, MENU_RELOAD, 0, "Reload")
            .setIcon(R.drawable.reload);
        }
        else if (tabs.getCurrentTab()==1) {
            menu.clear();
            menu.add(0, MENU_FEEDBACK, 0, "Email your feedback")
            .setIcon(android.R.drawable.ic_dialog_email);
            menu.add(0, MENU_TELL_A_FRIEND, 0, "Tell a friend")
            .setIcon(android.R.drawable.ic_dialog_email);
        }
        else if (tabs.getCurrentTab()==3) {
            menu.clear();
            menu.add(0, MENU_GPS_LOCATION, 0, "Current GPS location")
            .setIcon(android.R.drawable.ic_menu_mylocation);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks the item as handled; ids not listed fall through to false so the
        // framework may handle them.
        switch (item.getItemId()) {
        case MENU_RELOAD:
            if (tabs.getCurrentTab()==0) this.readAlerts();
            return true;
        case MENU_FEEDBACK:
            Intent i = new Intent(Intent.ACTION_SEND);
            String[] tos = {"feedback@alert-service.example"};
            i.putExtra(Intent.EXTRA_EMAIL, tos);
            i.putExtra(Intent.EXTRA_TEXT, "Hi, ");
            i.putExtra(Intent.EXTRA_SUBJECT, "Android Traffic Alert v"+ app_ver);
            i.setType("message/rfc822");
            startActivity(Intent.createChooser(i,"Send email"));
            return true;
        case MENU_GPS_LOCATION:
            // Any listener from an earlier request is removed before the new one is made, so at
            // most one GPS listener is registered at a time.
            lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
            if (mlocListener != null) lm.removeUpdates(mlocListener);
            mlocListener = new MyLocationListener();
            startListening();
            return true;
        case MENU_TELL_A_FRIEND:
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String[] to = {""};
            shareIntent.putExtra(Intent.EXTRA_EMAIL, to);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\n\nCheck out this Android Traffic Alert app at http://www.alert-service.example/traffic/android/");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Traffic Alert");
            shareIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(shareIntent, "Send email"));
            return true;
        }

        return false;
    }

    /**
     * Puts the street name of the first GPS fix into the road field of the submit tab, then stops
     * listening.
     */
    public class MyLocationListener implements LocationListener
    {
        public void onLocationChanged(Location loc)
        {
            if( loc != null )
            {
                double lat = loc.getLatitude ();
                double lng = loc.getLongitude ();
                // Removing itself here makes the listener one-shot, even though startListening
                // asks for updates with no minimum time or distance.
                lm.removeUpdates(this);
                Geocoder gc = new Geocoder(getApplication());
                List<Address> addresses;
                try
                {
                    // Asks for at most one address; if the lookup throws or returns an empty list,
                    // get(0) throws and the empty catch leaves the field unchanged.
                    addresses = gc.getFromLocation(lat, lng, 1);
                    EditText tv1 = (EditText)findViewById(R.id.txtAlong);
                    tv1.setText(addresses.get(0).getThoroughfare());
                } catch(Exception e) { }
            }
        }

        @Override
        public void onProviderDisabled( String provider ) {
            Toast.makeText( getBaseContext(), "Please turn on GPS", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras ) { }

    }

    /**
     * A minimum time and distance of 0 ask for every update the GPS provider sends, until the
     * listener removes itself.
     */
    private void startListening() {
        lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
    }

    /**
     * Shared by all seven toggles: it saves only the tapped toggle's state, then works out again
     * which toggles may be used.
     */
    public void onToggle (View v) {

        SharedPreferences.Editor prefEditor = prefs.edit();
        
        if (v == policeAlert) {
            prefEditor.putBoolean("policeAlert",policeAlert.isChecked());
        } else if (v == policeAudio) {
            prefEditor.putBoolean("policeAudio",policeAudio.isChecked());
        } else if (v == jamAlert) {
            prefEditor.putBoolean("jamAlert",jamAlert.isChecked());
        } else if (v == jamAudio) {
            prefEditor.putBoolean("jamAudio",jamAudio.isChecked());
        } else if (v == ltaAlert) {
            prefEditor.putBoolean("ltaAlert",ltaAlert.isChecked());
        } else if (v == ltaAudio) {
            prefEditor.putBoolean("ltaAudio",ltaAudio.isChecked());
        } else if (v == vibrateBtn) {
            prefEditor.putBoolean("vibrateBtn",vibrateBtn.isChecked());
        }
        prefEditor.commit();
        // Each audio toggle is usable only while its alert toggle is on, and vibrate while any
        // alert toggle is on. Example: police off, jam on, LTA off disables policeAudio and
        // ltaAudio and enables jamAudio and vibrate.
        vibrateBtn.setEnabled(false);
        if (policeAlert.isChecked()) {
            policeAudio.setEnabled(true);
            vibrateBtn.setEnabled(true);
        }
        else {
            policeAudio.setEnabled(false);
        }
        if (jamAlert.isChecked()) {
            jamAudio.setEnabled(true);
            vibrateBtn.setEnabled(true);
        }
        else {
            jamAudio.setEnabled(false);
        }
        if (ltaAlert.isChecked()) {
            ltaAudio.setEnabled(true);
            vibrateBtn.setEnabled(true);
        }
        else {
            ltaAudio.setEnabled(false);
        }
    }


    /**
     * Sends the device id and all seven toggle states as the strings true or false, eight pairs in
     * all; the local preferences were already written by onToggle.
     */
    public void onSaveSettings (View view) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
        nameValuePairs.add(new BasicNameValuePair("id", imei));
        nameValuePairs.add(new BasicNameValuePair("policeAlert", String.valueOf(policeAlert.isChecked())));
        nameValuePairs.add(new BasicNameValuePair("policeAudio", String.valueOf(policeAudio.isChecked())));
        nameValuePairs.add(new BasicNameValuePair("jamAlert", String.valueOf(jamAlert.isChecked())));
        nameValuePairs.add(new BasicNameValuePair("jamAudio", String.valueOf(jamAudio.isChecked())));
        nameValuePairs.add(new BasicNameValuePair("ltaAlert", String.valueOf(ltaAlert.isChecked())));
        nameValuePairs.add(new BasicNameValuePair("ltaAudio", String.valueOf(ltaAudio.isChecked())));
        nameValuePairs.add(new BasicNameValuePair("vibrateBtn", String.valueOf(vibrateBtn.isChecked())));
        new SaveSettingsTask().execute(nameValuePairs);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.main);

        adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest();
       adView.loadAd(adRequest);

        Button btnSubmit = (Button) findViewById(R.id.btn1);
        btnSubmit.setOnClickListener (new btnSubmitHandler());
        Button btnClearAll = (Button) findViewById(R.id.btn2);
        btnClearAll.setOnClickListener (new btnClearAllHandler());

        policeAlert = (ToggleButton)findViewById(R.id.policeAlertBtn);
        policeAudio = (ToggleButton)findViewById(R.id.policeAudioBtn);
        jamAlert = (ToggleButton)findViewById(R.id.jamAlertBtn);
        jamAudio = (ToggleButton)findViewById(R.id.jamAudioBtn);
        ltaAlert = (ToggleButton)findViewById(R.id.ltaAlertBtn);
        ltaAudio = (ToggleButton)findViewById(R.id.ltaAudioBtn);
        vibrateBtn = (ToggleButton)findViewById(R.id.vibrateBtn);

        // If the package lookup fails, app_ver keeps its previous value, which is null on a first
        // start.
        try { // Get version
            app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
        } catch ( PackageManager.NameNotFoundException e1) { }

        TelephonyManager mgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        imei = mgr.getDeviceId();
        // Private preference file holding the toggle states and the last GCM registration id; each
        // toggle starts off when no value has been saved.
        prefs = getSharedPreferences("UserDefaults",MODE_PRIVATE);
        policeAlert.setChecked(prefs.getBoolean("policeAlert",false));
        policeAudio.setChecked(prefs.getBoolean("policeAudio",false));
        jamAlert.setChecked(prefs.getBoolean("jamAlert",false));
        jamAudio.setChecked(prefs.getBoolean("jamAudio",false));
        ltaAlert.setChecked(prefs.getBoolean("ltaAlert",false));
        ltaAudio.setChecked(prefs.getBoolean("ltaAudio",false));
        vibrateBtn.setChecked(prefs.getBoolean("vibrateBtn",false));

        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        // The receiver stays registered for the life of the activity and is unregistered in
        // onDestroy.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));

        // Get GCM registration id
        String regId = GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {

                // Registration is not present, register now with GCM
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } else {
            	// Device is already registered on GCM
            		final String curRegId = prefs.getString("regID", "");
            		// The stored id is rewritten and ServerUtilities.updateRegID called only when
            		// GCM returns an id that differs from the last saved one, so an unchanged id
            		// causes no update call.
            		if (curRegId.equals(regId)) {
                    	// No need to update registration ID from server
                    } else {
                    	// Store new reg ID
                    	SharedPreferences.Editor prefEditor = prefs.edit();
                    	prefEditor.putString("regID",regId);
                    	prefEditor.commit();
                    	
                    	// Update regid from server
                    	Toast.makeText(getBaseContext(), "Updating server with new registration ID.", Toast.LENGTH_SHORT).show();
                    	ServerUtilities.updateRegID(imei, regId);
                    }
            		
            		// Independent of the update above, this toast appears on every start once
            		// GCMRegistrar reports the device registered on the server.
            		if (GCMRegistrar.isRegisteredOnServer(this)) {
            			Toast.makeText(getApplicationContext(), "Your device has already been registered for push notification", Toast.LENGTH_LONG).show();
            		}
            }


        faqview =(WebView) findViewById(R.id.faqview);
        faqview.getSettings().setJavaScriptEnabled(true);
        faqview.setWebViewClient(new WebViewClient()
        {
            // load pages up in the same view
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return true;
            }
            // Any load error, including one on a followed link, replaces the page with a fixed
            // notice that a connection is needed.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String summary = "<html><body>This application requires an Internet connection either through wifi,LTE/3G/GPRS.</body></html>";
                view.loadData(summary, "text/html", "utf-8");
            }

            public void onPageFinished(WebView view, String url) {
            }
        });
          faqview.loadUrl("http://www.alert-service.example/traffic/FAQ/faq_android.html");
 

       
        // setup() must be called before adding tabs when the TabHost is found by id rather than
        // supplied by a TabActivity.
        tabs = (TabHost) this.findViewById(R.id.tabhost);
        tabs.setup();
        tabs.setOnTabChangedListener(this);
        
        TabHost.TabSpec alertsTab = tabs.newTabSpec("alerts");
        alertsTab.setContent(R.id.alertlist);
        alertsTab.setIndicator("Alerts",
                getResources().getDrawable(R.drawable.alert));
        tabs.addTab(alertsTab);

        TabHost.TabSpec faqTab = tabs.newTabSpec("faq");
        faqTab.setContent(R.id.faqview);
        faqTab.setIndicator("FAQ",
                getResources().getDrawable(R.drawable.faq));
        tabs.addTab(faqTab);

        TabHost.TabSpec settingsTab = tabs.newTabSpec("settings");
        settingsTab.setContent(R.id.settings);
        settingsTab.setIndicator("Settings",
                getResources().getDrawable(android.R.drawable.ic_dialog_info));
        tabs.addTab(settingsTab);

        TabHost.TabSpec submitTab = tabs.newTabSpec("submit");
        submitTab.setContent(R.id.submit);
        submitTab.setIndicator("Submit",
                getResources().getDrawable(android.R.drawable.ic_dialog_info));
        tabs.addTab(submitTab);

        listview = (ListView) findViewById(R.id.alertlist);
        m_adapter = new AlertAdapter(this);
        listview.setAdapter(m_adapter);

        // Only police (type 1) and jam (type 2) rows open the detail screen; the alert's fields go
        // as string extras, and the vote comes back through onActivityResult under REQ_CODE_RATE.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView adapterView, View v, int index, long rowId) {

                if (alertList.get(index).getType()==1 || alertList.get(index).getType()==2) { // a police or jam row
                    showingDetail = true;
                    curListIndex = index;
                    Intent myIntent = new Intent(TrafficAlert.this, DetailView.class);
                    myIntent.putExtra ("msg", alertList.get(index).toString());
                    myIntent.putExtra ("udid",alertList.get(index).getUDID());
                    myIntent.putExtra ("datetime", String.valueOf(alertList.get(index).getDatetime()));
                    myIntent.putExtra ("type", String.valueOf(alertList.get(index).getType()));
                    myIntent.putExtra ("device", String.valueOf(alertList.get(index).getDevice()));
                    startActivityForResult(myIntent,REQ_CODE_RATE);
                }
            }
        });

        // The first load starts here; isRunning is set afterwards but still before onResume, and
        // the speech engine is made last, with onInit setting its language once ready.
        this.readAlerts();
        tabs.setCurrentTab(0);
        isRunning=true;
        
        // TTS Engine
        tts = new TextToSpeech(this, this);
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate and the GPS menu set up: the broadcast receiver, any location
        // listener and the speech engine.
        unregisterReceiver(mHandleMessageReceiver);
        if (mlocListener != null) lm.removeUpdates(mlocListener);
        tts.shutdown();
        super.onDestroy();
    }

    public void onTabChanged(String tabId) {
        if (tabId.equals("alerts")) {
            // INVISIBLE hides the ad but keeps its space, so the layout does not jump when the
            // user switches tabs.
            adView.setVisibility(AdView.INVISIBLE);
        }
        else {
            adView.setVisibility(AdView.VISIBLE);
        }
    }

    // To speak
    private void say(String text) {
        // QUEUE_ADD places the text after anything already being spoken instead of cutting it off.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the vote counts of the row opened last. Result code 1 (RESULT_FIRST_USER) adds a
        // negative vote and 2 adds a positive one; any other code changes nothing. Example:
        // positive 3 and result 2 gives 4, and the redraw shows new percentages.
        int positive = alertList.get(curListIndex).getPositive(); int negative = alertList.get(curListIndex).getNegative();
        switch (requestCode) {
        case SPEECH: break;
        case REQ_CODE_RATE:
            // If rating has changed
            if (resultCode==RESULT_FIRST_USER) { // dislike it
                negative++;
                alertList.get(curListIndex).setNegative(negative);
            } else if (resultCode==2) { // like it
                positive++;
                alertList.get(curListIndex).setPositive(positive);
            }
            break;
        }

        m_adapter.notifyDataSetChanged();
    }

    /**
     * Once a load has already run, a resume, for example on return from the detail screen, only
     * clears showingDetail and keeps the current list.
     */
    protected void onResume() {
        if (!isRunning) {
            readAlerts();
            isRunning=true;
        } else showingDetail = false;
        super.onResume();
    }

    /**
     * Empties the shown list, then loads on a new thread in order: user alerts, admin messages,
     * then the LTA feed. A failure at any step drops all three and leaves the list empty.
     */
    public void readAlerts() {
        alertList.clear();

        // The final false makes the dialog non-cancelable, so it closes only in updateResultsInUi.
        progressBar = ProgressDialog.show(this, "", "Loading. Please wait ...", true, false);
        Thread t = new Thread() {
            
            // These initializers run when the thread object is built, on the UI thread, before
            // start is called.
            TelephonyManager mgr = (TelephonyManager)TrafficAlert.this.getSystemService(TELEPHONY_SERVICE);
            String imei = mgr.getDeviceId();
            
            public void run () {
                gotConnection=true;
                try {

                    // Read user list
                    URL url = new URL ("http://www.alert-service.example/traffic/android_getalllocations144.php?ver="+app_ver + "&id="+ imei); 

                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    XMLHandler myXMLHandler = new XMLHandler();
                    xr.setContentHandler(myXMLHandler);
                    xr.parse(new InputSource(url.openStream()));
                    // userList and ltaList are replaced from this thread; the adapter reads only
                    // alertList, which changes on the UI thread.
                    userList = myXMLHandler.getParsedData();

					// Get admin alert
            		url = new URL("http://www.alert-service.example/traffic/android_readadminmsg.php?ver="+app_ver);
                    spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    sp = spf.newSAXParser();
                    xr = sp.getXMLReader();
                	AdminMsgReader myAdminMsgReader = new AdminMsgReader();
                	xr.setContentHandler(myAdminMsgReader);
                	xr.parse(new InputSource(url.openStream()));
                	// The admin message list becomes the head of the merged list, giving: admin
                	// messages, first marker row, user alerts, second marker row, LTA alerts.
                	// Example: 1 message, 3 user and 2 LTA alerts give 8 rows.
                	final ArrayList<Alert> list = myAdminMsgReader.getParsedData();
    				
    				// Get LTA alert
    				url = new URL("http://www.alert-service.example/traffic/lta.php");
    				spf = SAXParserFactory.newInstance();
    				spf.setNamespaceAware(true);
                    sp = spf.newSAXParser();
                    xr = sp.getXMLReader();
    				LTAReader myLTAReader = new LTAReader();
					xr.setContentHandler(myLTAReader);
					xr.parse(new InputSource(url.openStream()));
					ltaList = myLTAReader.getParsedData();
					
					
					// Add header
					list.add(new Alert(4,"","","","",0,0,0,2,0,0));
					list.addAll(userList);
					list.add(new Alert(6,"","","","",0,0,0,2,0,0));
					list.addAll(ltaList);
					// The list is handed to the adapter on the UI thread
					mHandler.post(new Runnable() { public void run() { alertList = list; } });
					
				} catch (Exception e) {gotConnection=false;
				}

                // Post the results to the UI thread
                mHandler.post(mUpdateResults);

            }
        };
        t.start();
    }


    /**
     * Requires a road in the along field, then asks for confirmation; only Yes builds and sends
     * the post.
     */
    public void postData() {

        EditText along = (EditText)findViewById(R.id.txtAlong);
        EditText towards = (EditText)findViewById(R.id.txtTowards);
        EditText at = (EditText)findViewById(R.id.txtAt);
        RadioButton radJam = (RadioButton) findViewById(R.id.radJam);
        RadioButton radCop = (RadioButton) findViewById(R.id.radCop);

        if (along.getText().toString().length()==0) {
            dlgAlert("Please enter the main road ALONG which this alert is for.",1);
            along.requestFocus();
        } else {

            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setMessage("Do you confirm submitting this alert? ");
            dlg.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    TelephonyManager mgr = (TelephonyManager)TrafficAlert.this.getSystemService(TELEPHONY_SERVICE);
                    String imei = mgr.getDeviceId();

                    // A type pair is added only for the checked radio button, so with neither
                    // checked no type is sent; device is always sent as 2.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
                    nameValuePairs.add(new BasicNameValuePair("id", imei));
                    if (radCop.isChecked())
                        nameValuePairs.add(new BasicNameValuePair("type","1"));
                    if (radJam.isChecked())
                        nameValuePairs.add(new BasicNameValuePair("type","2"));
                    nameValuePairs.add(new BasicNameValuePair("device","2"));
                    nameValuePairs.add(new BasicNameValuePair("version",app_ver));
                    nameValuePairs.add(new BasicNameValuePair("road",along.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("towards",towards.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("at",at.getText().toString()));

                    PostTask task = new PostTask();
                    try {
                        String result;
                        // get() makes this click handler wait until the post finishes, so the
                        // dialog that follows reflects the server's answer.
                        result = task.execute(nameValuePairs).get();
                        if (result == null) {
                            dlgAlert("Internet connection through LTE/3G/GPRS/wifi is needed.",1);
                            return;
                        }
                        // PostTask ends every line with a newline, so a one-line OK reply reads as
                        // OK plus a newline, in any letter case; any other non-null text,
                        // including a longer reply, shows the banned message.
                        if (result.equalsIgnoreCase("OK\n")) {
                            dlgAlert("Alert has been submitted. Thank you.",1);
                        } else {
                            dlgAlert("This device has been banned from submitting an alert.",1);
                        }
                        // Fields are cleared after either answer, but not when the result is null
                        // or get throws.
                        along.setText(""); towards.setText(""); at.setText("");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            });

            dlg.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // show() builds a new dialog from the builder, so the title and icon set after
            // create() still appear.
            dlg.create();
            dlg.setTitle("Traffic Alert");
            dlg.setIcon(R.drawable.icon);
            dlg.show();
        }

    }

    /**
     * Posts the form pairs and returns the whole reply body, or null when sending or reading
     * throws.
     */
    public class PostTask extends AsyncTask<List<NameValuePair>, Void, String> {

        @Override
        protected String doInBackground(List<NameValuePair> ... nameValuePairs) {
            try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("http://www.alert-service.example/traffic/android_updatelocation.php");
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs[0]));
                HttpResponse response = httpclient.execute(httppost);
                String s="";
                // The reply is read as ISO-8859-1 through an 8-char buffer; the first line is
                // appended without a null check, so an empty body yields the text null plus a
                // newline.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                s = reader.readLine() + "\n";
                sb.append(s);
                while((s = reader.readLine()) != null) {
                    s += "\n";
                    sb.append(s);
                }
                reader.close();

                return sb.toString();

            } catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String f) {
        }
    }

    /**
     * Returns true whenever the post completes without an exception, whatever the reply says;
     * onPostExecute then reports the outcome on the UI thread.
     */
    public class SaveSettingsTask extends AsyncTask<List<NameValuePair>, Void, Boolean> {


        @Override
        protected Boolean doInBackground(List<NameValuePair>... nameValuePairs) {

            try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("http://www.alert-service.example/traffic/android_updatesettings.php");
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs[0]));
                httpclient.execute(httppost);
                return true;
            } catch(Exception e){ }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            if (saved) Toast.makeText( getBaseContext(), "Settings have been saved", Toast.LENGTH_SHORT).show();
            else dlgAlert("Internet connection through LTE/3G/GPRS/wifi is needed.",1);
        }
    }
    
    /**
     * Called by the speech engine once it has started; English is set only when status is SUCCESS.
     */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) tts.setLanguage(Locale.ENGLISH);
    }

    /**
     * Passing 2 for buttons adds a No button that cancels the dialog; any other value gives only
     * OK, whose handler does nothing beyond closing it.
     */
    public void dlgAlert(String message, int buttons) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setMessage(message);
        dlg.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        if (buttons==2) {
            dlg.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        dlg.create();
        dlg.setTitle("Traffic Alert");
        dlg.setIcon(R.drawable.icon);
        dlg.show();

    }

    /**
     * getItem returns the position rather than the Alert, so callers index alertList directly;
     * every getView call inflates a fresh row and ignores convertView.
     */
    private class AlertAdapter extends BaseAdapter {
        Context context;

        AlertAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return alertList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = null;

            LayoutInflater inflater = getLayoutInflater();
            // The alert type picks the layout: 4, 5 and 6 are section headers, 1 police, 2 jam, 3
            // LTA and 0 an admin message.
            if (alertList.get(position).getType()==4) {
            	row = inflater.inflate(R.layout.header_police, parent, false);
            } else if (alertList.get(position).getType()==5) {
            	row = inflater.inflate(R.layout.header_jam, parent, false);
            }  else if (alertList.get(position).getType()==6) {
            	row = inflater.inflate(R.layout.header_lta, parent, false);
            } else if (alertList.get(position).getType()==1) {
            	row = inflater.inflate(R.layout.police_row, parent, false);
            	
            	LinearLayout rowLayout = (LinearLayout) row.findViewById(R.id.row);
				// Shading uses the position in the whole list, headers included: even positions
				// are white and odd ones an opaque light grey.
				if (position % 2 == 0) rowLayout.setBackgroundColor(Color.WHITE);
				else rowLayout.setBackgroundColor(0xFFEEEEEE);
				
                TextView tv = (TextView) row.findViewById(R.id.policeview);
                TextView up = (TextView) row.findViewById(R.id.police_up);
                TextView down = (TextView) row.findViewById(R.id.police_down);
                
                tv.setText(alertList.get(position).toString());
                ImageView deviceIcon = (ImageView) row.findViewById(R.id.img);
                // Device codes 1 to 3 each pick an icon; any other code leaves the image set in
                // the layout.
                switch (alertList.get(position).getDevice()) {
                case 1: deviceIcon.setImageResource(R.drawable.iphone);
                    break;
                case 2: deviceIcon.setImageResource(R.drawable.android);
                    break;
                case 3: deviceIcon.setImageResource(R.drawable.wm);
                    break;
                }
    			int pos = alertList.get(position).getPositive();
    			int neg = alertList.get(position).getNegative();
    			// total is a float so the divisions keep fractions. Example: 1 up and 2 down show
    			// 33.33 % and 66.67 %; 3 and 1 show 75 % and 25 %. With no votes both show ---.
    			float total = pos+neg;
    			DecimalFormat dec = new DecimalFormat("###.##");
    			
    			if (total>0) {
    				float upPercent = pos/total*100;
    				float downPercent = neg/total*100;

    				String upText = dec.format(upPercent);
    				up.setText(upText + " %");
    				String downText = dec.format(downPercent);
    				down.setText(downText + " %");
    			} else {
    				up.setText("---");
        			down.setText("---");
    			}
            } else if (alertList.get(position).getType()==2) {
            	row = inflater.inflate(R.layout.jam_row, parent, false);
            	
				LinearLayout rowLayout = (LinearLayout) row.findViewById(R.id.row);
				if (position % 2 == 0) rowLayout.setBackgroundColor(Color.WHITE);
				else rowLayout.setBackgroundColor(0xFFEEEEEE);

                TextView tv = (TextView) row.findViewById(R.id.jamview);
                TextView up = (TextView) row.findViewById(R.id.jam_up);
                TextView down = (TextView) row.findViewById(R.id.jam_down);

                tv.setText(alertList.get(position).toString());

                ImageView deviceIcon = (ImageView) row.findViewById(R.id.img);
                switch (alertList.get(position).getDevice()) {
                case 1: deviceIcon.setImageResource(R.drawable.iphone);
                    break;
                case 2: deviceIcon.setImageResource(R.drawable.android);
                    break;
                case 3: deviceIcon.setImageResource(R.drawable.wm);
                    break;
                }
    			// Same vote percentage steps as the police row, drawn into the jam row's own
    			// views.
    			int pos = alertList.get(position).getPositive();
    			int neg = alertList.get(position).getNegative();
    			float total = pos+neg;
    			DecimalFormat dec = new DecimalFormat("###.##");
    			String upText, downText;
    			
    			if (total>0) {
    				float upPercent = pos/total*100;
    				float downPercent = neg/total*100;

    				upText = dec.format(upPercent);
    				up.setText(upText + " %");
    				downText = dec.format(downPercent);
    				down.setText(downText + " %");
    			} else {
    				up.setText("---");
        			down.setText("---");
    			}
            } else if (alertList.get(position).getType()==3) {
            	// LTA rows show text and shading only; they have no vote counts or device icon.
            	row = inflater.inflate(R.layout.lta_row, parent, false);

                TextView tv = (TextView) row.findViewById(R.id.ltaview);
				LinearLayout rowLayout = (LinearLayout) row.findViewById(R.id.row);
				if (position % 2 == 0) rowLayout.setBackgroundColor(Color.WHITE);
				else rowLayout.setBackgroundColor(0xFFEEEEEE);
                tv.setText(alertList.get(position).toString());
            } else if (alertList.get(position).getType()==0) {
            	// Admin rows show only their text, with no shading, icon or votes.
            	row = inflater.inflate(R.layout.admin_row, parent, false);
                TextView tv = (TextView) row.findViewById(R.id.adminview);
                tv.setText(alertList.get(position).toString());

            }

            return row;
        }
    }

    /**
     * Opens the same feedback email chooser as the menu option and then finishes at once.
     */
    public class MyEmail extends Activity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent i = new Intent(Intent.ACTION_SEND);
            String[] tos = {"feedback@alert-service.example"};
            i.putExtra(Intent.EXTRA_EMAIL, tos);
            i.putExtra(Intent.EXTRA_TEXT, "Hi, ");
            i.putExtra(Intent.EXTRA_SUBJECT, "Android Traffic Alert v"+ app_ver);
            i.setType("message/rfc822");
            startActivity(Intent.createChooser(i,"Send email"));
            
            finish();
        }
        
    }

    /**
     * The submit button hands off to postData, which checks the road field and asks for
     * confirmation.
     */
    class btnSubmitHandler implements View.OnClickListener {
        public void onClick(View v) {
            postData();
        }
    }

    /**
     * Clears the three road fields at once, without confirmation.
     */
    class btnClearAllHandler implements View.OnClickListener {
        public void onClick(View v) {
            EditText along = (EditText)findViewById(R.id.txtAlong); along.setText("");
            EditText towards = (EditText)findViewById(R.id.txtTowards); towards.setText("");
            EditText at = (EditText)findViewById(R.id.txtAt); at.setText("");
        }
    }
    
    /**
     * Shows text delivered with DISPLAY_MESSAGE_ACTION as a long toast, holding the WakeLocker
     * lock only while the toast is queued.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
                    // Waking up mobile if it is sleeping
                    WakeLocker.acquire(getApplicationContext());

                    Toast.makeText(getApplicationContext(), newMessage, Toast.LENGTH_LONG).show();

                    // Releasing wake lock
                    WakeLocker.release();
                }
            };
}
