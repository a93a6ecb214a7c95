package com.lanviza.session;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.lanviza.config.SessionConfig;
import com.lanviza.utils.Constants;
import com.lanviza.utils.ManifestUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One session of the app: what the app hands in through the constructor, and what Android tells
 * about the device, the app and the network.
 */
public class SessionInfo {

    private final Context context;
    private final long startTime = System.currentTimeMillis();
    private final Recorder recorder;
    private final SessionConfig config;
    private final String serverUrl;
    private final String appToken;
    private final String userId;
    private final Map<String, String> attributes;
    private final String screenName;
    private final String projectId;
    private final Class surfaceProvider;

    /**
     * @param surfaceProvider the class of the app's GL view, whose frames are read from its GL
     *                        queue, or null
     */
    public SessionInfo(Context context, Recorder recorder, SessionConfig config, String serverUrl,
                       String appToken, String userId, Map<String, String> attributes,
                       String screenName, String projectId, Class surfaceProvider) {
        this.context = context.getApplicationContext();
        this.recorder = recorder;
        this.config = config;
        this.serverUrl = serverUrl;
        this.appToken = appToken;
        this.userId = userId;
        this.attributes = attributes;
        this.screenName = screenName;
        this.projectId = projectId;
        this.surfaceProvider = surfaceProvider;
    }

    public long getStartTime() {
        return startTime;
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public SessionConfig getConfig() {
        return config;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getProjectId() {
        return projectId;
    }

    public UUID getDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getAppVersion() {
        return ManifestUtils.getVersionName(context);
    }

    public String getSdkVersion() {
        return Constants.SDK_VERSION;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * The active network's type name, such as WIFI or MOBILE; null when no network is up.
     */
    public String getNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? null : info.getTypeName();
    }

    /**
     * A session records while it holds a recorder with a token from the service.
     */
    public boolean isRecording() {
        return recorder != null && recorder.getToken() != null;
    }

    public Class getSurfaceProvider() {
        return surfaceProvider;
    }
}
