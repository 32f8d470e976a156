package man.favlapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs the screen named by -Dscreen (MainActivity when none is given) in
 * Robolectric against the site stand-in and prints the texts that it shows. Its name matches no
 * test pattern, so only -Dtest=StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws ClassNotFoundException {
        App.startSite();
        String screen = System.getProperty("screen", "MainActivity");
        Class<? extends Activity> type = Class.forName("man.favlapp." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        App.settle();
        System.out.println("== " + screen + " ==");
        for (String text : App.texts(activity)) {
            System.out.println(text);
        }
    }
}
