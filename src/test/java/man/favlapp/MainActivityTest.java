/*
 * Checks that each of the main menu's four screen buttons starts its screen, which App.open
 * asserts by class name. It also checks that the web button opens fix_url with ACTION_VIEW, and
 * that ReglamentoActivity shows its text and handles its own menu item.
 */
package man.favlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuButtonsOpenTheScreensAndTheWebSite() {
        App.open("Pilotos", BusquedaPilotos.class);
        App.open("Biplazas", Biplazas.class);
        App.open("Instructores", Instructores.class);
        App.open("Escuelas", Escuelas.class);

        // A fresh menu is built because App.open does not return the menu it clicked through.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.find(menu, "Web de la federación").performClick();
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(menu.getString(R.string.fix_url), web.getDataString());
    }

    @Test
    public void reglamentoShowsItsLayoutAndMenuItem() {
        ReglamentoActivity activity = Robolectric.buildActivity(ReglamentoActivity.class).setup().get();
        // Reglamento's layout has no tabla, unlike the table screens.
        assertNull(activity.findViewById(R.id.tabla));
        App.find(activity, "Reglamento");
        // RoboMenu lets onCreateOptionsMenu inflate the menu without a real action bar; the item
        // must then be found and handled, with both calls returning true.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem item = menu.findItem(R.id.action_reglamento);
        assertNotNull(item);
        assertTrue(activity.onOptionsItemSelected(item));
    }
}
