/*
 * Opens each table screen through the main menu and compares its table row by row: a header row
 * first, then one row per entry in the site's reply. The last test checks that a reply with no
 * entries leaves the table as it was.
 */
package man.favlapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TablasTest {

    /** Each row of tabla, its cells joined by " / ". */
    private static List<String> rows(Activity activity) {
        // Each child of tabla is taken to be a row of TextViews; any other kind of child would
        // throw ClassCastException here.
        TableLayout tabla = activity.findViewById(R.id.tabla);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tabla.getChildCount(); i++) {
            ViewGroup fila = (ViewGroup) tabla.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < fila.getChildCount(); j++) {
                cells.add(((TextView) fila.getChildAt(j)).getText().toString());
            }
            rows.add(String.join(" / ", cells));
        }
        return rows;
    }

    @Test
    public void biplazasListsTheTandemPilots() {
        // The expected rows show licence numbers as four digits, in the site's order.
        assertEquals(Arrays.asList("Licencia / Piloto", "0042 / Ana Pérez", "0107 / Carlos Pérez",
                "2001 / Luis Gómez"), rows(App.open("Biplazas", Biplazas.class)));
    }

    @Test
    public void instructoresListsTheInstructors() {
        assertEquals(Arrays.asList("Licencia / Piloto", "0107 / Carlos Pérez", "1350 / José Muñoz"),
                rows(App.open("Instructores", Instructores.class)));
    }

    @Test
    public void escuelasListsTheSchools() {
        assertEquals(Arrays.asList("Escuela", "Escuela Alas del Sur", "Escuela Cóndor", "Escuela Vuelo Libre"),
                rows(App.open("Escuelas", Escuelas.class)));
    }

    @Test
    public void anEmptyReplyKeepsTheTable() {
        Escuelas escuelas = App.open("Escuelas", Escuelas.class);
        List<String> before = rows(escuelas);
        // The site answers an unknown kind of pilot with nothing.
        escuelas.sqlExecute("escuelas", "ANDROID_List_n.php?tipo=X");
        App.settle();
        assertEquals(before, rows(escuelas));
        // Four rows means the header plus the three schools, which confirms the earlier table was
        // really filled.
        assertEquals(4, before.size());
    }
}
