/*
 * Shared fixture for the plug-in tests. Each test gets a fresh backend with BstConfig.DOMAIN
 * pointing at it and a Robolectric activity. Afterwards, settle() drains pending work before the
 * backend stops, and reflection nulls the PluginManager and OrderPayQueueManager singletons.
 * init() gives PluginManager an Application whose only assets are a temporary zip holding
 * assets/bst_params.json, so each test chooses its channel settings. waitFor, logged and logs let
 * tests check what reached the backend and what was logged under a tag.
 */
package com.norriria.usrcck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.os.Looper;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.plugin.BasePlugin;
import com.norriria.usrcck.plugin.PluginManager;
import com.norriria.usrcck.units.BstConfig;
import com.norriria.usrcck.units.OrderPayQueueManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.BackendServer;

/**
 * Starts the backend replacement for each test and points BstConfig.DOMAIN at it; afterwards lets
 * the reports finish and drops the singletons, so no state reaches the next test.
 */
public abstract class PluginTestBase {
    protected BackendServer backend;
    protected Activity activity;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0);
        BstConfig.DOMAIN = backend.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void dropState() throws Exception {
        // Settling comes before backend.stop so that reports still queued reach a live backend.
        settle();
        backend.stop();
        // Restores the empty start value so no later test reaches this test's stopped backend.
        BstConfig.DOMAIN = "";
        resetPluginManager();
        // The singleton is found by its field name "instance"; renaming that field makes every
        // teardown throw NoSuchFieldException.
        Field instance = OrderPayQueueManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static void resetPluginManager() throws Exception {
        // The same name lookup applies here: the static field must stay named pluginManager.
        Field pluginManager = PluginManager.class.getDeclaredField("pluginManager");
        pluginManager.setAccessible(true);
        pluginManager.set(null, null);
    }

    /**
     * Inits PluginManager as a game does, with the given "plugin" object as bst_params.json, or
     * with no such file for null.
     */
    protected static PluginManager init(String plugin) throws Exception {
        // A new AssetManager with no paths, so for null settings bst_params.json is absent, as for
        // a game that ships none.
        AssetManager assets = new AssetManager();
        if (plugin != null) {
            // The temp file is a zip laid out like an apk with the JSON under assets/, so
            // addAssetPath can serve it; plugin {"tag":"gdt"} is written as
            // {"plugin":{"tag":"gdt"}}.
            File apk = File.createTempFile("settings", ".apk");
            apk.deleteOnExit();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("assets/bst_params.json"));
                zip.write(("{\"plugin\":" + plugin + "}").getBytes(StandardCharsets.UTF_8));
            }
            assets.addAssetPath(apk.getPath());
        }
        // Wraps Robolectric's application through attachBaseContext in the instance initializer
        // and overrides only getAssets, so the plug-in reads the custom settings while everything
        // else comes from the real application.
        Application application = new Application() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication());
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        PluginManager.getInstance().init(application);
        return PluginManager.getInstance();
    }

    /**
     * Lets every queued report reach the backend and every callback on the main thread run.
     */
    protected static void settle() throws Exception {
        // BasePlugin's private static executor is read by reflection. Waiting on an empty task
        // there and then idling the main looper lets work on both sides proceed. Two rounds cover
        // work that one side queues for the other, such as a report whose reply posts to the main
        // thread, which then queues the next request.
        Field executor = BasePlugin.class.getDeclaredField("AD_CALLBACK_EXECUTOR");
        executor.setAccessible(true);
        for (int i = 0; i < 2; i++) {
            ((ExecutorService) executor.get(null)).submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 12 s exceeds HttpUnit's 10 s timeouts. This wait fails the test on timeout and does not
        // idle the looper, so it only suits conditions met off the main thread.
        long deadline = System.currentTimeMillis() + 12000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static boolean logged(String tag, String text) {
        return logs(tag, text) > 0;
    }

    protected static long logs(String tag, String text) {
        // Matches by substring, so logs("ActionUtils", "onPurchase") also counts a longer
        // onPurchase line.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /**
     * Fixed role-1 on server s1 with name hero; tests vary only the event name and the level.
     */
    protected static ProxyRole role(String eventname, String rolelevel) {
        ProxyRole role = new ProxyRole();
        role.setEventname(eventname);
        role.setRoleid("role-1");
        role.setRolename("hero");
        role.setRolelevel(rolelevel);
        role.setServerid("s1");
        role.setServername("server one");
        return role;
    }
}
