/*
 * Refreshes smart-home data from a router web interface on a worker thread, and can first send one
 * thermostat-temperature or outlet-switch command. Each intent reschedules the next alarm and may
 * stop early at a stored-readings cap. Otherwise it builds Retrofit clients from preferences,
 * fetches a login challenge and answers it in login, then runs any command and updateDevices,
 * which rewrites the device table and appends power and temperature readings.
 * fetchFallbackTemperatures fills in target temperatures when the XML device list lacks thermostat
 * data. State is shared through fields set in onHandleIntent and login, and progress and errors go
 * out as EventBus events and main-thread toasts.
 */
package com.tk.android.fbsmart.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.bus.EventBus;
import com.tk.android.fbsmart.bus.events.DataUpdatedEvent;
import com.tk.android.fbsmart.resources.LocalizedString;
import com.tk.android.fbsmart.bus.events.RefreshFinishedEvent;
import com.tk.android.fbsmart.bus.events.RefreshStartedEvent;
import com.tk.android.fbsmart.model.DeviceList;
import com.tk.android.fbsmart.model.SessionInfo;
import com.tk.android.fbsmart.model.SetTemperatureResponse;
import com.tk.android.fbsmart.network.FBJSONClient;
import com.tk.android.fbsmart.network.FBXMLClient;
import com.tk.android.fbsmart.network.RequestInterceptor;
import com.tk.android.fbsmart.provider.device.DeviceCursor;
import com.tk.android.fbsmart.provider.device.DeviceQueryBuilder;
import com.tk.android.fbsmart.provider.device.DeviceValues;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingQuery;
import com.tk.android.fbsmart.provider.powermeter.PowerMeterReadingValues;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingQuery;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingValues;
import com.tk.android.fbsmart.provider.widget.WidgetCursor;
import com.tk.android.fbsmart.provider.widget.WidgetQuery;
import com.tk.android.fbsmart.ui.DeviceCard;
import com.tk.android.fbsmart.widget.TemperatureAppWidgetConfigure;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the instance
 * fields below are set and read within one onHandleIntent call without overlapping runs.
 */
public class RefreshService extends IntentService {

    /**
     * Command parameters, copied from the current intent's extras in onHandleIntent before login
     * reads them; both flags are reassigned on every intent.
     */
    private boolean hasTargetTemperature;
    /**
     * Shared by the temperature and the switch command, since both start methods store it under
     * the same extra key.
     */
    private String targetDeviceIdentifier;
    private int targetTemperature;
    private boolean hasTargetSwitchState;
    private boolean targetSwitchState;

    /**
     * Assigned in onHandleIntent before login runs, and read by login for the credentials.
     */
    private SharedPreferences sp;
    /**
     * Static clients are rebuilt on every intent, so a changed IP or scheme preference takes
     * effect on the next run.
     */
    private static FBXMLClient xmlclient;
    private static FBJSONClient jsonclient;

    /**
     * Set by login from the router's reply and then embedded in every later request of the run,
     * including the raw OkHttp URLs.
     */
    public static String sessionId;
    /**
     * Scheme plus host only, with no trailing slash; every request path is appended to it.
     */
    private String baseurl;

    /**
     * isRunning is true from the start of onHandleIntent until one of its normal exits, and other
     * classes can poll it.
     */
    public static boolean isRunning = false;
    /**
     * Reset at the start of each intent; fetchFallbackTemperatures appends each scraped response
     * line under a numbered header.
     */
    public static String log = "";
    public static int logcounter = 1;

    public RefreshService() {
        // Used to name the worker thread, important only for debugging.
        super("RefreshService");
    }

    /**
     * A new client is built on every call, for both Retrofit instances and for each raw switch or
     * overview request.
     */
    private static OkHttpClient createHttpClient() {
        try {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            }

            @Override
            public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            }

            @Override
            public final X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory).hostnameVerifier(new HostnameVerifier() {
                @Override
                public final boolean verify(final String hostname, final SSLSession session) {
                    return true;
                }
            });

            // Every request sent through this client, Retrofit or raw, passes through
            // RequestInterceptor.
            builder.addInterceptor(new RequestInterceptor());

            return builder.build();
        } catch (final Exception ex) {
            // Wrapping turns checked setup exceptions into an unchecked one, which
            // onHandleIntent's IllegalArgumentException catch does not handle.
            throw new RuntimeException(ex);
        }
    }

    /**
     * With no extras, only the login and device refresh run.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RefreshService.class);
        context.startService(intent);
    }

    /**
     * The presence of the temperature extra turns on setThermostatTemperatures; passing
     * "ALL_THERMOSTATES" as identifier addresses every stored heating controller.
     */
    public static void startWithTargetTemperature(Context context, int targetTemperatureValue, String targetDeviceIdentifier) {
        Intent intent = new Intent(context, RefreshService.class);
        intent.putExtra("key_target_temperature", targetTemperatureValue);
        intent.putExtra("key_device_identifier", targetDeviceIdentifier);
        context.startService(intent);
    }

    /**
     * The presence of the switch extra turns on switchOutlets; passing "ALL_OUTLETS" as identifier
     * addresses every stored device.
     */
    public static void startWithTargetSwitchState(Context context, boolean switchOnOrOff, String targetDeviceIdentifier) {
        Intent intent = new Intent(context, RefreshService.class);
        intent.putExtra("key_switch_on_or_off", switchOnOrOff);
        intent.putExtra("key_device_identifier", targetDeviceIdentifier);
        context.startService(intent);
    }

    /**
     * Answers the router's challenge with "challenge-" plus the lowercase MD5 hex of the UTF-16LE
     * bytes of "challenge-password". A valid session runs the requested commands and then
     * updateDevices; every failure posts one LocalizedString error and returns without touching
     * stored data.
     */
    private void login(String challenge) {

        String password = sp.getString("pref_password", "");

        // Replace characters > 255 with "." before encoding to UTF-16LE
        for (int i = 0; i < password.length(); i++) {
            // String.replace swaps every occurrence of the char and keeps the length unchanged, so
            // the index i stays aligned with the loop.
            char charat = password.charAt(i);
            if (charat > 255) {
                password = password.replace(charat,'.');
            }
        }

        // For example, challenge "abc" and password "pw" hash the string "abc-pw".
        String encodeableString = challenge + "-" + password;

        byte[] encoded = encodeUtf16Le(encodeableString);
        String md5hash = "";
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_md5, 109));
            return;
        }
        final byte[] digested = md.digest(encoded);
        final StringBuilder sb = new StringBuilder();
        for (final byte b : digested) {
            // Formatter prints a negative byte in two's complement, so byte -1 gives "FF", which
            // becomes "ff" below, and 16 digest bytes give 32 hex chars.
            sb.append(String.format("%02X", b));
        }
        md5hash = sb.toString().toLowerCase();


        Call<SessionInfo> call;
        // Check if user wants to use username
        if (sp.getBoolean("pref_loginwithusername", false)) {
            call = xmlclient.login(sp.getString("pref_username", ""),challenge + "-" + md5hash);
        } else {
            call = xmlclient.login(challenge + "-" + md5hash);
        }
        SessionInfo sessionInfo;
        try {
            // Runs synchronously on the worker thread, and network or XML conversion failures all
            // land in the catch.
            final retrofit2.Response<SessionInfo> response = call.execute();
            sessionInfo = response.body();
        } catch (final Exception exception) {
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection, 103));
            return;
        }
        // Retrofit leaves body() null for a non-success HTTP status or an empty reply.
        if (sessionInfo == null) {
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection, 104));
        } else {
            sessionId = sessionInfo.getSID();
            // A session id equal to this fixed zero string is taken as a rejected login, so no
            // command or update runs.
            if (sessionId.equals("0000000000000000")) {
                EventBus.getInstance().post(new LocalizedString(this, R.string.error_loginfailed, 200));
            } else {
                // Commands run before updateDevices so the refreshed table reflects them; when
                // both extras are present the temperature is set first.
                if (hasTargetTemperature) {
                    setThermostatTemperatures();
                }
                if (hasTargetSwitchState) {
                    switchOutlets();
                    try {
                        // Wait before reading the device states again
                        if (targetSwitchState) {
                            // Waits 6 s after switching on and 2 s after switching off before the
                            // device list is read again; an interrupt only shortens the wait.
                            Thread.sleep(6000);
                        } else {
                            Thread.sleep(2000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                updateDevices(); // Update devices after giving commands to thermostats/switches
            }
        }
    }

    /**
     * Sends the switch command per device from the stored device table; no device-type check is
     * made in this loop.
     */
    private void switchOutlets() {
        DeviceCursor deviceCursor = new DeviceQueryBuilder().queryDevices(getContentResolver());
        if (!targetDeviceIdentifier.equals("ALL_OUTLETS")) {
            // The all-devices cursor is closed before being replaced by the single-identifier
            // query.
            deviceCursor.close();
            deviceCursor =  new DeviceQueryBuilder().whereIdentifierIn(new String[]{targetDeviceIdentifier}).queryDevices(getContentResolver());
        }
        while (deviceCursor.moveToNext()) {
            String currentDeviceid = deviceCursor.getFbId();
            String currentDeviceidentifier = deviceCursor.getIdentifier();
            String switchState;
            if (targetSwitchState) {
                switchState = "setswitchon";
            } else {
                switchState = "setswitchoff";
            }

            final OkHttpClient httpClient = createHttpClient();
            // The command is a plain GET to homeautoswitch.lua using the device identifier as ain,
            // not the fb id.
            final Request request = new Request.Builder().url(baseurl + "/webservices/homeautoswitch.lua?ain=" + currentDeviceidentifier + "&switchcmd=" + switchState + "&sid=" + sessionId).build();
            try {
                httpClient.newCall(request).execute();
            } catch (final Exception exception) {
                // The first failed request stops the remaining devices; the cursor is closed here
                // because the close after the loop is skipped.
                EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection_3, 108));
                deviceCursor.close();
                return;
            }

            // Toasts must be shown on the main thread, so one per switched device is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.switchstateset, Toast.LENGTH_LONG).show();
                }
            });

        }
        deviceCursor.close();
    }

    /**
     * UTF-16LE is a charset every Java platform must support, so the checked exception is rethrown
     * as an AssertionError rather than handled.
     */
    private static byte[] encodeUtf16Le(final String string) {
        try {
            return string.getBytes("UTF-16LE");
        } catch (final UnsupportedEncodingException e) {
            final AssertionError error = new AssertionError("Could not encode UTF-16LE");
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Uses the same cursor choice as switchOutlets, with "ALL_THERMOSTATES" as the all-devices
     * key. Devices whose bitmask is not a heating controller are skipped, so naming an outlet's
     * identifier sends nothing.
     */
    private void setThermostatTemperatures() {
        DeviceCursor deviceCursor = new DeviceQueryBuilder().queryDevices(getContentResolver());
        if (!targetDeviceIdentifier.equals("ALL_THERMOSTATES")) {
            deviceCursor.close();
            deviceCursor =  new DeviceQueryBuilder().whereIdentifierIn(new String[]{targetDeviceIdentifier}).queryDevices(getContentResolver());
        }
        while (deviceCursor.moveToNext()) {
            if (!DeviceList.Device.isDeviceTypeHeizkostenregler(deviceCursor.getFunctionBitmask())) {
                continue;
            }
            String currentDeviceid = deviceCursor.getFbId();
            String targettemperaturestring = DeviceCard.formatTemperature(targetTemperature, false);
            // Unlike the switch command, this request goes through the JSON client and addresses
            // the device by its fb id.
            Call<SetTemperatureResponse> call = jsonclient.setTemperature(sessionId, currentDeviceid, targettemperaturestring,"1");

            try {
                call.execute();
            } catch (final Exception exception) {
                // As in switchOutlets, one failure aborts the remaining devices and closes the
                // cursor before returning.
                EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection_3, 108));
                deviceCursor.close();
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.temperatureset, Toast.LENGTH_LONG).show();
                }
            });

        }
        deviceCursor.close();
    }

    /**
     * Fetches the XML device list and checks it before replacing stored rows. The device table is
     * then rebuilt from heating controllers and outlets, while power and temperature rows are
     * appended, never deleted.
     */
    private void updateDevices() {
        // Get DeviceDatalist
        DeviceList deviceList;
        Call<DeviceList> call;
        try {
            final retrofit2.Response<DeviceList> response;
            call = xmlclient.getDeviceList(sessionId);
            response = call.execute();
            deviceList = response.body();
        } catch (final Exception exception) {
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection, 105));
            return;
        }
        if (deviceList == null) {
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_devicelist, 110));
            return;
        }

        boolean returnedError = false;

        // One heating controller without its hkr block is enough to need the scraped fallback
        // temperatures.
        if (deviceList.getDevices() != null) {
            for (DeviceList.Device device : deviceList.getDevices()) {
                if (device.isDeviceTypeHeizkostenregler() && !device.hasHkr()) {
                    returnedError = true;
                }
            }
        }
        Map<String, Integer> fallbackTemperatures = null;
        if (returnedError && deviceList.getDevices() != null) {
            fallbackTemperatures = fetchFallbackTemperatures();
        }

        // Aborts with the table untouched if the fallback was needed but failed, or if the list
        // has no device element. An empty but non-null list passes, which empties the table.
        if ((fallbackTemperatures == null && returnedError) ||  deviceList.getDevices() == null){
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_devicelist, 110));
            return;
        }

        // Deletion runs only after every check passes, and devices no longer reported by the
        // router disappear from the table.
        new DeviceQueryBuilder().delete(getContentResolver());

        for (DeviceList.Device device : deviceList.getDevices()) {
            if (device.isDeviceTypeHeizkostenregler() || device.isDeviceTypeOutlet()) {
                DeviceValues deviceValues = new DeviceValues();
                String fbId = device.getId();
                if (fbId == null) {
                    // A missing required field throws out of onHandleIntent, leaving the rows
                    // inserted so far. The widget update, final events and wake-lock release below
                    // are not reached.
                    throw new IllegalArgumentException("fbId must not be null");
                }
                deviceValues.contentValues.put("fb_id", fbId);
                String functionbitmask = device.getFunctionbitmask();
                if (functionbitmask == null) {
                    throw new IllegalArgumentException("functionbitmask must not be null");
                }
                deviceValues.contentValues.put("functionbitmask", functionbitmask);
                String fwversion = device.getFwversion();
                if (fwversion == null) {
                    throw new IllegalArgumentException("fwversion must not be null");
                }
                deviceValues.contentValues.put("fwversion", fwversion);
                String identifier = device.getIdentifier();
                if (identifier == null) {
                    throw new IllegalArgumentException("identifier must not be null");
                }
                deviceValues.contentValues.put("identifier", identifier);
                String manufacturer = device.getManufacturer();
                if (manufacturer == null) {
                    throw new IllegalArgumentException("manufacturer must not be null");
                }
                deviceValues.contentValues.put("manufacturer", manufacturer);
                String productname = device.getProductname();
                if (productname == null) {
                    throw new IllegalArgumentException("productname must not be null");
                }
                deviceValues.contentValues.put("productname", productname);
                // Stored as a boolean, true only when the router reports exactly 1.
                deviceValues.contentValues.put("present", device.getPresent() == 1);
                String name = device.getName();
                if (name == null) {
                    throw new IllegalArgumentException("name must not be null");
                }
                deviceValues.contentValues.put("name", name);
                // Switch mode, lock and state columns are filled only for devices with the outlet
                // capability.
                if (device.hasDeviceCapability(DeviceList.Device.DEVICE_CAPABILITY_SCHALTSTECKDOSE)) {
                    deviceValues.contentValues.put("mode", device.getOutletSwitch().getMode());
                    deviceValues.contentValues.put("lock", device.getOutletSwitch().getLock());
                    deviceValues.contentValues.put("state", device.getOutletSwitch().getState());
                }
                deviceValues.insert(getContentResolver());

                // Each refresh appends a new power row stamped with the current time, so history
                // grows per run.
                if (device.hasDeviceCapability(DeviceList.Device.DEVICE_CAPABILITY_ENERGIEMESSGERÄT)) {
                    PowerMeterReadingValues powerMeterReadingValues = new PowerMeterReadingValues();
                    String powerMeterIdentifier = device.getIdentifier();
                    if (powerMeterIdentifier == null) {
                        throw new IllegalArgumentException("identifier must not be null");
                    }
                    powerMeterReadingValues.contentValues.put("identifier", powerMeterIdentifier);
                    powerMeterReadingValues.contentValues.put("energy", device.getPowermeter().getEnergy());
                    powerMeterReadingValues.contentValues.put("power", device.getPowermeter().getPower());
                    Date timestamp = new Date();
                    powerMeterReadingValues.contentValues.put("timestamp", timestamp.getTime());
                    powerMeterReadingValues.insert(getContentResolver());
                }

                if (device.hasDeviceCapability(DeviceList.Device.DEVICE_CAPABILITY_TEMPERATURSENSOR)) {
                    TemperatureReadingValues temperatureReadingValues = new TemperatureReadingValues();
                    String temperatureIdentifier = device.getIdentifier();
                    if (temperatureIdentifier == null) {
                        throw new IllegalArgumentException("identifier must not be null");
                    }
                    temperatureReadingValues.contentValues.put("identifier", temperatureIdentifier);
                    DeviceList.Temperature temperatureValue = device.getTemperature();
                    temperatureReadingValues.contentValues.put("temperature_current", temperatureValue.getCelsius());
                    temperatureReadingValues.contentValues.put("temperature_offset", temperatureValue.getOffset());
                    // Priority is the scraped value by fb id, then hkr tsoll times 5, then 0. For
                    // example, tsoll 43 stores 215, the same scale the scraper yields for "21.5".
                    if (fallbackTemperatures != null && fallbackTemperatures.keySet().contains(device.getId())) {
                        temperatureReadingValues.putTargetTemperature(fallbackTemperatures.get(device.getId()));
                    } else if (device.hasHkr()) {
                        temperatureReadingValues.putTargetTemperature(device.getHkr().getTsoll() * 5);
                    } else {
                        temperatureReadingValues.putTargetTemperature(0);
                    }
                    Date timestamp = new Date();
                    temperatureReadingValues.contentValues.put("timestamp", timestamp.getTime());
                    temperatureReadingValues.insert(getContentResolver());
                }
            }
        }
    }

    /**
     * Scrapes home_auto_overview.lua line by line for TSOLL input fields and maps each fb id to
     * its parsed target value. It returns null on any request, stream or parse failure (posting an
     * error, except a null body) and an empty map if no line matches.
     */
    private Map<String, Integer> fetchFallbackTemperatures() {
        // Workaround: Fetch target temperatures from home_auto_overview.lua
        Map<String, Integer> fallbackTemperatures = new HashMap<>();
        BufferedReader buffreader;
        String thisLine;

        final OkHttpClient httpClient = createHttpClient();
        Request request = new Request.Builder().url(baseurl + "/net/home_auto_overview.lua?sid=" + sessionId + "&update=uiTables&view=&xhr=1").build();
        Response response;

        try {
            response = httpClient.newCall(request).execute();
        } catch (final Exception exception) {
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection_2, 106));
            return null;
        }
        if (response == null || response.body() ==null) {
            return null;
        }

        ResponseBody body = response.body();
        buffreader = new BufferedReader(new InputStreamReader(body.byteStream()));
        // Adds a header such as "-1-" and advances the counter, so several fetches in one run stay
        // apart in the log.
        log = log + "\n\n-" + logcounter++ + "-\n";

        try {
            while ((thisLine = buffreader.readLine()) != null) {
                log = log + "\n" + thisLine;
                if (thisLine.contains("<input id=\"uiNum:TSOLL")) {
                    try {
                        // 12 is the length of the name="TSOLL_ prefix, so the rest starts at the
                        // fb id, which ends at the next quote.
                        String substring = thisLine.substring(thisLine.indexOf("name=\"TSOLL_") + 12);
                        // substring now starts with the device id

                        String fbid = substring.substring(0, substring.indexOf("\""));

                        // 7 is the length of value=" in the same way.
                        substring = substring.substring(substring.indexOf("value=\"") + 7);
                        // substring now starts with the temperature value
                        String degreesString = substring.substring(0, substring.indexOf("\""));
                        String temperatureString;
                        // The decimal point is dropped or a 0 appended, so "21.5" gives 215 and
                        // "21" gives 210.
                        if (degreesString.contains(".")) {
                            temperatureString = degreesString.replace(".","");
                        } else {
                            temperatureString = degreesString + "0";
                        }
                        int temperature = Integer.parseInt(temperatureString);

                        // Only these two exact parsed values are remapped; all others are stored
                        // as parsed.
                        if (temperature == 75) {
                            temperature = 1265; // special value 126.5
                        } else if (temperature == 285) {
                            temperature = 1270; // special value 127.0
                        }

                        // A later line with the same fb id overwrites the earlier value.
                        fallbackTemperatures.put(fbid,temperature);
                    } catch (Exception ex) {
                        EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection_2, 107));
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection_2, 107));
            return null;
        }
        // The body is closed once the stream has been read to its end.
        body.close();


        return fallbackTemperatures;
    }

    /**
     * Runs per intent in this order: status reset, alarm reschedule, reading-cap check, client
     * setup, challenge, login with commands and update, widget refresh, final events.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        isRunning = true;
        log = "";
        // Clears the scrape log and restarts its numbering for this run.
        logcounter = 1;
        EventBus.getInstance().post(new RefreshStartedEvent());
        // Update alarm
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The interval is in minutes, so the default 15 schedules the next run 900000 ms from now.
        int updateInterval = defaultSharedPreferences.getInt("pref_updateinterval", 15);
        // The fixed request code and FLAG_UPDATE_CURRENT yield the same PendingIntent each run, so
        // setting the alarm replaces the pending one rather than adding another.
        PendingIntent sender = PendingIntent.getBroadcast(this, 27428, new Intent(getApplicationContext(), RefreshAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KITKAT on, set may be delivered inexactly, so setExact keeps the interval.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * updateInterval, sender);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * updateInterval, sender);
        }

        // Check if too many readings are stored in the sqlite db and stuff needs to be cleared
        final SharedPreferences proPreference = PreferenceManager.getDefaultSharedPreferences(this);
        // Unless the "p" preference is true, more than 450 stored temperature or power readings
        // end the run here, before any network access, still posting both completion events.
        if (!proPreference.getBoolean("p", false)) {

            int tempValues = new TemperatureReadingQuery().count(getContentResolver());
            int powerMeterValues = new PowerMeterReadingQuery().count(getContentResolver());
            if (tempValues > 450 || powerMeterValues > 450) {
                EventBus.getInstance().post(new DataUpdatedEvent());
                EventBus.getInstance().post(new RefreshFinishedEvent());
                isRunning = false;
                // Close Wakelock
                RefreshAlarmReceiver.completeWakefulIntent(intent);
                return;
            }
        }

        // Create retrofit in current thread using SharedPreferences
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean useHttps = sp.getBoolean("pref_usehttps", false);
        String ip = sp.getString("pref_ip", "192.168.178.1");

         // Combines the scheme chosen by the HTTPS preference with the stored host.
         baseurl = ((useHttps) ? "https" : "http") + "://" + ip;


        // Retrofit.Builder.baseUrl throws IllegalArgumentException for a malformed URL, which is
        // reported as an invalid address. The two instances differ only in their converters, XML
        // and Gson.
        try {
            final Retrofit retrofit = new Retrofit.Builder().baseUrl(baseurl)
                    .client(createHttpClient())
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();

            final Retrofit jsonretrofit = new Retrofit.Builder().baseUrl(baseurl)
                    .client(createHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            xmlclient = retrofit.create(FBXMLClient.class);
            jsonclient = jsonretrofit.create(FBJSONClient.class);
        } catch (IllegalArgumentException ex) {
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_invalidurl, 111));
            EventBus.getInstance().post(new RefreshFinishedEvent());
            isRunning = false;
            RefreshAlarmReceiver.completeWakefulIntent(intent);
            return;
        }

        // Both extras may be present on one intent, and then login runs both commands.
        if (intent.hasExtra("key_target_temperature")) {
            hasTargetTemperature = true;

            targetDeviceIdentifier = intent.getStringExtra("key_device_identifier");
            targetTemperature = intent.getIntExtra("key_target_temperature", 0);
        } else {
            hasTargetTemperature = false;
        }

        if (intent.hasExtra("key_switch_on_or_off")) {
            hasTargetSwitchState = true;

            targetDeviceIdentifier = intent.getStringExtra("key_device_identifier");
            targetSwitchState = intent.getBooleanExtra("key_switch_on_or_off", false);
        } else {
            hasTargetSwitchState = false;
        }

        Call<SessionInfo> call;
        SessionInfo sessionInfo = null;
        boolean requestFailed = false;
        // preLogin supplies the challenge; login runs only if the call succeeds and returns a
        // body, with connection and empty-reply errors reported separately.
        call = xmlclient.preLogin();
        try {
            final retrofit2.Response<SessionInfo> response = call.execute();
            sessionInfo = response.body();
        } catch (final Exception exception) {
            EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection, 101));
            requestFailed = true;
        }
        if (!requestFailed) {
            if (sessionInfo == null) {
                EventBus.getInstance().post(new LocalizedString(this, R.string.error_connection, 102));
            } else {
                login(sessionInfo.getChallenge());
            }
        }

        // Widgets are refreshed from whatever is stored, even after a failed login or update.
        WidgetCursor widgetCursor = new WidgetQuery().query(getContentResolver());
        while (widgetCursor.moveToNext()) {
            Integer widgetid = widgetCursor.getIntegerByName("widget_id");
            if (widgetid == null) {
                // A null widget id throws before the final events, leaving isRunning true.
                throw new NullPointerException("The value of 'widget_id' in the database was null, which is not allowed according to the model definition");
            }
            TemperatureAppWidgetConfigure.updateWidget(this, widgetid.intValue());
        }
        widgetCursor.close();

        // The widget refresh and both events are posted whether or not the login and update
        // succeeded.
        EventBus.getInstance().post(new DataUpdatedEvent());
        EventBus.getInstance().post(new RefreshFinishedEvent());
        isRunning = false;
        // Close Wakelock
        Log.i("SimpleWakefulReceiver", "Completed service @ " + SystemClock.elapsedRealtime());
        RefreshAlarmReceiver.completeWakefulIntent(intent);
    }
}
