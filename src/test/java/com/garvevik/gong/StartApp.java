/*
 * Launches the manifest's launcher activity and prints its action bar title and the visible texts
 * of each shown list row. The two services the screen binds are built first and their binders
 * registered, so binding reaches the same instances that later receive start intents. Services are
 * created once per class name and cached in services; runServices then feeds every recorded start
 * to its service until the app stays quiet.
 */
package com.garvevik.gong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host, as Android would: the manifest's launcher activity, with the
 * services it binds and starts, then prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class name, so a bind and a later start reach the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Kept so runServices can tell bind records from real starts.
     */
    private final List<Intent> bindIntents = new ArrayList<>();

    @Test
    public void start() throws Exception {
        // The services the screen binds in onStart, each handed its own binder
        bindable(new Intent("com.garvevik.gong.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the launch intent's component.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume, which is where the screen binds the services
        // registered above.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        runServices();
        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // getChildCount counts only the rows laid out, not the whole adapter.
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + String.join(" ", texts(list.getChildAt(i), new ArrayList<String>())));
        }
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        Service service = service(intent.getComponent());
        // Registers this service's binder so a bindService with a matching intent returns it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                // Created lazily on first use.
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    // Delivers each startService intent to its service until the app is quiet (workers run on their own threads)
    private void runServices() throws InterruptedException {
        int startId = 1;
        // Ends after 10 empty polls in a row, 50 ms apart, about half a second of quiet; any
        // delivered intent resets the count.
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(50);
                continue;
            }
            quiet = 0;
            if (bound(intent)) {
                continue; // Robolectric records a bindService as a start too; Android doesn't start it
            }
            // Start ids count up from 1 across all delivered intents.
            service(intent.getComponent()).onStartCommand(intent, 0, startId++);
        }
    }

    private boolean bound(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, class, package and categories, but not
            // extras.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first; only TextViews check visibility, so children of a hidden ViewGroup are still
     * collected.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
