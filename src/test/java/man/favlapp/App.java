package man.favlapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import site.FederationSite;

/** Starts the site stand-in and drives the app in Robolectric as a user would. */
final class App {
    private static HttpServer site;
    private static final ExecutorService workers = Executors.newCachedThreadPool();
    private static final AtomicInteger tasks = new AtomicInteger();

    /** Starts the stand-in once and points the JVM's HTTP proxy at it, so fix_url reaches it. */
    static synchronized void startSite() {
        if (site == null) {
            try {
                site = FederationSite.start(Paths.get("stubs/site"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // The app's network tasks run on their own threads, counted until each is done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            workers.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
    }

    /** Opens the main menu, taps the button with that word and starts the screen it asks for. */
    static <T extends Activity> T open(String button, Class<T> screen) {
        startSite();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(menu, button).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until no network task is left, for at most ten seconds. */
    static void settle() {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The texts that the screen shows, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (TextView v : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
            out.add(v.getText().toString());
        }
        return out;
    }

    /** The shown view, a button among them, whose text is that word. */
    static TextView find(Activity activity, String text) {
        for (TextView v : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (v.getText().toString().equals(text)) {
                return v;
            }
        }
        throw new AssertionError("not shown: " + text);
    }

    private static List<TextView> shown(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                shown(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
