/*
 * Gives the tests one place to set up Robolectric's application: manifest entries and requested
 * permissions through the shadow PackageManager, a WIFI network or none, a StandInServer, and
 * SessionConfig and SessionInfo objects with fixed tokens, user and attributes that the tests
 * later look for in uploads. It also supplies a tag-driven ViewFilter, a Sink that keeps every
 * message, and await, which drives the main looper while it polls a condition. The activity
 * provider has to be registered before activities are built so that their lifecycle reaches it.
 */
package com.lanviza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.lanviza.config.SessionConfig;
import com.lanviza.dispatch.Sink;
import com.lanviza.messages.Message;
import com.lanviza.modules.views.ViewFilter;
import com.lanviza.session.ActivityProvider;
import com.lanviza.session.Recorder;
import com.lanviza.session.SessionInfo;
import com.lanviza.stubs.StandInServer;
import com.lanviza.utils.Cipher;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: the host's part (manifest entries), the stand-in service and a session.
 */
public class TestSupport {

    /**
     * Sixteen bytes, the length of an AES-128 key; session(..., true, ...) encrypts with it, and
     * the tests decrypt uploads with the same bytes.
     */
    public static final byte[] KEY = "0123456789abcdef".getBytes();

    /** Hides views tagged "hidden" and ignores touches on views tagged "ignored". */
    public static final ViewFilter FILTER = new ViewFilter() {
        @Override
        public boolean isHidden(View view) {
            return "hidden".equals(view.getTag());
        }

        @Override
        public boolean isTouchIgnored(View view) {
            return "ignored".equals(view.getTag());
        }
    };

    public static class RecordingSink implements Sink {
        /**
         * A copy-on-write list, so tests can read or iterate it while other threads are still
         * adding messages.
         */
        public final List<Message> messages = new CopyOnWriteArrayList<>();

        @Override
        public void dispatch(Message message) {
            messages.add(message);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What an app's manifest declares: the activity, and the permissions it requests. */
    public static void declare(Class<? extends Activity> activity, String... permissions) {
        Application app = app();
        ActivityInfo info = new ActivityInfo();
        info.name = activity.getName();
        info.packageName = app.getPackageName();
        // With this entry in place, ManifestUtils.isActivityDeclared finds the activity; a test
        // can drop the entry again with removeActivity.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Replaces the whole requested list: calling with no permissions leaves an empty array, so
        // the install-packages check answers false.
        pkg.requestedPermissions = permissions;
    }

    public static ComponentName component(Class<?> cls) {
        return new ComponentName(app(), cls);
    }

    /** The device's network: WIFI, or none. */
    public static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection so that the info reports the type name WIFI, which uploads carry as
        // their network value.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Passing null makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
    }

    public static StandInServer startServer(int port) throws Exception {
        // Tests pass port 0 for a new server, or a port they saved earlier to restart a server at
        // the same URL.
        StandInServer server = new StandInServer(port, null);
        server.start();
        return server;
    }

    public static SessionConfig config(float scale, boolean restricted, int maxPrompts) {
        return new SessionConfig(0, 80, scale, restricted, true, maxPrompts, new JSONObject(), FILTER);
    }

    public static SessionInfo session(String serverUrl, SessionConfig config, boolean encrypted, Class surfaceProvider) {
        // The token token-1 and this session URL are what the tests expect to see in uploads and
        // feedback links; without encryption the recorder gets no cipher.
        Recorder recorder = new Recorder("token-1", "https://lanviza.example/s/1", encrypted ? new Cipher(KEY) : null);
        return new SessionInfo(app(), recorder, config, serverUrl, "app-token", "user-7",
                Collections.singletonMap("plan", "pro"), "Home", "project-3", surfaceProvider);
    }

    public static ActivityProvider activityProvider() {
        ActivityProvider provider = new ActivityProvider();
        // Registers for lifecycle callbacks, so the provider sees the lifecycle of activities
        // built after this call; tests therefore call it before building any.
        app().registerActivityLifecycleCallbacks(provider);
        return provider;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // Idling runs whatever background work has posted to the main thread, which the
            // condition may depend on; the sleep gives the other threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more pass after the condition holds, so that work posted at the same moment has run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
