package com.PelreTo.bestsongsi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric: it runs the services that the app starts (one instance each,
 * as Android keeps them), hands out AudioCacheService's binder, and idles the loopers.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        // the app's statics outlive a test in Robolectric's sandbox
        Audio540415_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run their background part at once; their results reach the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    private ServiceController<? extends Service> controller(String className) {
        return services.computeIfAbsent(className, name ->
                Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class)).create());
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    /** A new instance of the service in place of the one the host kept, which is destroyed. */
    <T extends Service> T restart(Class<T> type) {
        services.remove(type.getName()).destroy();
        return service(type);
    }

    static Looper worker(IntentService service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Runs whatever the app has started until nothing is left to run. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Service service = controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId).get();
            if(service instanceof IntentService) shadowOf(worker((IntentService) service)).idle();
        }
    }

    /** The local broadcasts of these actions, as they arrive. */
    List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for(String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** The last part of each action, e.g. "SAVED". */
    static List<String> events(List<Intent> intents) {
        List<String> events = new ArrayList<>();
        for(Intent intent : intents) events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return events;
    }
}
