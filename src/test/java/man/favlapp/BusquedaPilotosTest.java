/*
 * Drives the pilot search screen the way a user would and checks what it shows. Each test opens
 * the screen from the main menu, fills one of the two fields and taps search. It then calls
 * App.settle so the reply from the local FederationSite and the photo download have reached the
 * views before anything is asserted. The tests cover the record text, the current and expired
 * licence markers, the photo, the list of name matches, the form's enable and clearing rules, and
 * the photo notice.
 */
package man.favlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BusquedaPilotosTest {
    private BusquedaPilotos activity;
    private EditText licnum;
    private EditText licnombre;
    private Button buscar;
    private TextView resultado;

    /**
     * App.open has already started the site and settled, so the views looked up below exist and
     * the screen's start-up work is finished.
     */
    @Before
    public void openSearch() {
        activity = App.open("Pilotos", BusquedaPilotos.class);
        licnum = activity.findViewById(R.id.licnum);
        licnombre = activity.findViewById(R.id.licnombre);
        buscar = activity.findViewById(R.id.buscar2);
        resultado = activity.findViewById(R.id.resultado);
    }

    /** A tap gives the field focus; Robolectric's getCurrentFocus reports it only when told. */
    private void tap(EditText field) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
    }

    /** Taps the field, types the text and taps the search button. */
    private void search(EditText field, String text) {
        tap(field);
        field.setText(text);
        buscar.performClick();
        // The search runs on a worker thread; without settling, the asserts that follow would read
        // the text from before the reply arrived.
        App.settle();
    }

    /**
     * Returns the visibility constant rather than a boolean, so callers can tell INVISIBLE from
     * VISIBLE.
     */
    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void byNumberShowsTheRecordPhotoAndWhetherTheLicenceIsCurrent() {
        search(licnum, "42");
        String record = resultado.getText().toString();
        assertTrue(record, record.startsWith("Ana Pérez"));
        assertTrue(record, record.contains("31.12.2099") && record.contains("Club Cóndor"));
        assertEquals(View.VISIBLE, shown(R.id.licok));
        assertEquals(View.INVISIBLE, shown(R.id.licmal));
        ImageView foto = activity.findViewById(R.id.foto);
        assertEquals(View.VISIBLE, foto.getVisibility());
        // The cast and getBitmap only pass once a decoded image has been set on the view, so this
        // checks that the photo download finished.
        assertNotNull(((BitmapDrawable) foto.getDrawable()).getBitmap());

        // licnum still has focus from the first search, so setting the text and clicking is enough
        // here; tapping the other field would clear this one.
        licnum.setText("215");
        buscar.performClick();
        App.settle();
        assertTrue(resultado.getText().toString().startsWith("Marta Ruiz"));
        // For pilot 215 the markers swap: licok is hidden and licmal is shown, which marks an
        // expired licence.
        assertEquals(View.INVISIBLE, shown(R.id.licok));
        assertEquals(View.VISIBLE, shown(R.id.licmal));
    }

    @Test
    public void unknownNumberOrBadRecordIsNotFound() {
        // The site answers an unknown number with "No existe el piloto.", and the screen turns
        // that into its not-found string.
        search(licnum, "9999");
        assertEquals(activity.getString(R.string.strPilotonoEncontrado), resultado.getText().toString());
        assertEquals(View.INVISIBLE, shown(R.id.licok));

        // Pilot 300's expiry holds no date.
        licnum.setText("300");
        buscar.performClick();
        App.settle();
        assertEquals(activity.getString(R.string.strPilotonoEncontrado), resultado.getText().toString());
        assertEquals(View.INVISIBLE, shown(R.id.foto));
    }

    @Test
    public void byNameListsTheMatchesAndARowShowsThatPilot() {
        // The site matches names by case-insensitive substring, so "Pérez" finds two pilots, and
        // the screen shows each row as "number - name".
        search(licnombre, "Pérez");
        ListView lista = activity.findViewById(R.id.lista);
        assertEquals(View.VISIBLE, lista.getVisibility());
        assertEquals(View.VISIBLE, shown(R.id.listatitulo));
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("42 - Ana Pérez", lista.getAdapter().getItem(0));
        assertEquals("107 - Carlos Pérez", lista.getAdapter().getItem(1));

        // performItemClick needs a row view, so the adapter builds one; choosing position 1 should
        // copy 107 into licnum and search by number.
        View row = lista.getAdapter().getView(1, null, lista);
        lista.performItemClick(row, 1, lista.getAdapter().getItemId(1));
        App.settle();
        assertEquals("107", licnum.getText().toString());
        assertTrue(resultado.getText().toString().startsWith("Carlos Pérez"));
        assertEquals(View.VISIBLE, shown(R.id.licok));

        // A narrower name must replace the earlier rows rather than add to them, so the count
        // drops to one.
        search(licnombre, "Ana Pérez");
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("42 - Ana Pérez", lista.getAdapter().getItem(0));
    }

    @Test
    public void formRules() {
        assertFalse(buscar.isEnabled());
        tap(licnum);
        licnum.setText("42");
        assertTrue(buscar.isEnabled());
        licnum.setText("");
        assertFalse(buscar.isEnabled());

        // Focusing one field clears the other, so only one kind of search is ever pending.
        licnum.setText("42");
        tap(licnombre);
        assertEquals("", licnum.getText().toString());
        licnombre.setText("Ruiz");
        tap(licnum);
        assertEquals("", licnombre.getText().toString());

        search(licnum, "42");
        assertEquals(View.VISIBLE, resultado.getVisibility());
        assertEquals(View.INVISIBLE, shown(R.id.TextInicial));
        // Any edit to the number after a result hides the result and its marker and brings back
        // TextInicial.
        licnum.setText("4");
        assertEquals(View.INVISIBLE, resultado.getVisibility());
        assertEquals(View.INVISIBLE, shown(R.id.licok));
        assertEquals(View.VISIBLE, shown(R.id.TextInicial));
    }

    @Test
    public void tappingThePhotoShowsTheNotice() {
        // No search is needed: tapping the photo alone must raise a dialog that can't be dismissed
        // by cancelling.
        activity.findViewById(R.id.foto).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.strCargueFoto), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
