/*
 * Serves as a menu screen and holds the machinery for a licence lookup. The button handlers start
 * other activities or open a link from resources. Two AsyncTasks each download one URL as text on
 * a worker thread. On the UI thread, one parses a single pipe-separated record into detail text, a
 * validity badge and a photo, and the other parses many records into a clickable list. Clicking a
 * list item fills the number field and clicks a button to search again. Static view lookups let
 * the focus and text listeners read and change the same views through the activity reference they
 * hold.
 */
package man.favlapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, including the field initialisers
        // of the inner tasks, because lookups of views not in the current layout return null.
        setContentView(R.layout.activity_main);
    }

    /**
     * The public void method(View) form is the signature Android requires for a handler named by
     * android:onClick in XML, and the next handlers share it.
     */
    public void pilotos(View v) {
        Intent busact = new Intent(this, BusquedaPilotos.class);
        startActivity(busact);
    }

    public void biplazas(View v) {
        Intent busact = new Intent(this, Biplazas.class);
        startActivity(busact);
    }

    public void instructores(View v) {
        Intent busact = new Intent(this, Instructores.class);
        startActivity(busact);
    }

    public void escuelas(View v) {
        Intent busact = new Intent(this, Escuelas.class);
        startActivity(busact);
    }

    public void favl(View v) {
        // ACTION_VIEW lets the system choose an app for the resource URL; if no app can handle it,
        // startActivity throws ActivityNotFoundException.
        String url = getResources().getString(R.string.fix_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    // The views of the pilot search, as BusquedaPilotos names them, for the listeners below and
    // leerweb.
    static EditText getNumberField(MainActivity a) {
        return (EditText) a.findViewById(R.id.licnum);
    }

    static EditText getNameField(MainActivity a) {
        return (EditText) a.findViewById(R.id.licnombre);
    }

    static Button getSearchButton(MainActivity a) {
        return (Button) a.findViewById(R.id.buscar2);
    }

    static TextView getStatusView(MainActivity a) {
        return (TextView) a.findViewById(R.id.TextInicial);
    }

    static TextView getDetailsView(MainActivity a) {
        return (TextView) a.findViewById(R.id.resultado);
    }

    static ImageView getPhotoPanel(MainActivity a) {
        return (ImageView) a.findViewById(R.id.foto);
    }

    static Button getLicenceOkButton(MainActivity a) {
        return (Button) a.findViewById(R.id.licok);
    }

    static Button getLicenceExpiredButton(MainActivity a) {
        return (Button) a.findViewById(R.id.licmal);
    }

    static ListView getResultList(MainActivity a) {
        return (ListView) a.findViewById(R.id.lista);
    }

    static TextView getListTitle(MainActivity a) {
        return (TextView) a.findViewById(R.id.listatitulo);
    }

    /**
     * execute returns at once, so the sinfoto background is set while the download is still
     * running.
     */
    protected void setimage(String strurl) {
        ImageView foto = (ImageView) findViewById(R.id.foto);
        new DownloadImageTask(foto).execute(strurl);
        foto.setBackgroundResource(R.mipmap.sinfoto);
    }

    /**
     * The fields below are resolved when the task object is constructed, on the thread that
     * creates it, so the task must be created after setContentView.
     */
    private class leerweb extends AsyncTask<String,Void,String> {
        TextView resultado = (TextView) findViewById(R.id.progressBar);
        ProgressBar xprog = (ProgressBar)  findViewById(R.id.buscar2);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            String result;
            // readLine drops line terminators, so the body is joined with no separators: "ab\ncd"
            // becomes "abcd". Bytes are decoded as ISO-8859-1, and try-with-resources closes the
            // stream on every path.
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new URL(urls[0]).openStream(),"ISO-8859-1"))) {
                String inputLine;
                result = "";
                while ((inputLine = in.readLine()) != null) {
                    result=(result.concat(inputLine));
                }
            } catch (Exception e) {
                // Network or URL failures become the exception's toString text. That text has no
                // "|", so in onPostExecute indexOf returns -1, substring(0, -1) throws, and the
                // outer catch shows the not-found message.
                result = e.toString();
                        }
             return result;
             }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            int n;

            try {
                String licnum;

                // The record is cut field by field at each "|" into licnum, nombre, cate, venc,
                // club, civl and fotostr. "1|N|C|V|K|L|F" gives licnum "1" and so on through
                // fotostr "F". Fewer than six pipes throws and ends in the outer catch.
                n = result.indexOf("|");
                licnum = result.substring(0,n);

                String s = result.substring(n+1,result.length());

                n = s.indexOf("|");
                String nombre = s.substring(0,n);
                s = s.substring(n + 1, s.length());

                n = s.indexOf("|");
                String cate = s.substring(0,n);
                s = s.substring(n+1,s.length());

                n = s.indexOf("|");
                // Dashes become dots so that the dd.MM.yyyy parse below can read the date:
                // "05-03-2030" becomes "05.03.2030".
                String venc = s.substring(0,n).replace("-",".");
                s = s.substring(n+1,s.length());

                n = s.indexOf("|");
                String club = s.substring(0,n);
                s = s.substring(n+1,s.length());

                n = s.indexOf("|");
                String civl = s.substring(0,n);
                // Everything after the sixth pipe goes into fotostr, including any further pipes.
                String fotostr = s.substring(n+1,s.length());

                // The display text holds the name, a blank line, the licence number, civl, a blank
                // line, the category, the expiry, a blank line and the club, with line.separator
                // between them.
                String resout ="";
                resout=resout.concat(nombre);
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(licnum);
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(civl);
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(cate);
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(venc);
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(club);

                resultado.setText(resout);
                xprog.setVisibility(View.INVISIBLE);
                resultado.setVisibility(View.VISIBLE);

                Button licok = (Button) findViewById(R.id.foto);
                Button licmal = (Button) findViewById(R.id.resultado);
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                Date fechalic;

                try {
                    // Only characters 22 to 31 of venc are parsed. A shorter venc throws
                    // StringIndexOutOfBoundsException into the inner catch. SimpleDateFormat is
                    // lenient by default, so "31.02.2030" rolls over to 3 March rather than
                    // failing.
                    fechalic = sdf.parse(venc.substring(22, 32));

                    // The parsed date is midnight at the start of that day, so from 00:00 on the
                    // expiry day itself the licence already counts as expired.
                    if (new Date().after(fechalic)) {
                        //Licencia vencida
                        licok.setVisibility(View.INVISIBLE);
                        licmal.setVisibility(View.VISIBLE);
                    } else {
                        //Licencia en regla
                        licok.setVisibility(View.VISIBLE);
                        licmal.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e2) {
                    // A record whose date can't be read hides the photo and both badges. It
                    // returns before the photo download, so no image is requested.
                    resultado.setText("Licencia no encontrada.");
                    getPhotoPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                    licok.setVisibility(View.INVISIBLE);
                    licmal.setVisibility(View.INVISIBLE);
                    resultado.setVisibility(View.VISIBLE);
                    return;
                }
                // The photo is fetched only after the date parsed, using fotostr with its "Foto: "
                // prefix removed.
                setimage("http://www.federation.example/imgs/pilotos/" + fotostr.replace("Foto: ",""));
                getPhotoPanel(MainActivity.this).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                xprog.setVisibility(View.INVISIBLE);
                resultado.setVisibility(View.VISIBLE);
                resultado.setText("Licencia no encontrada.");
            }
        }
    }

    /**
     * Downloads a multi-record response the same way as leerweb and turns it into list rows. Each
     * row, when clicked, sends its number back into a new search.
     */
    private class lista extends AsyncTask<String,Void,String> {
        ListView listado  = ((ListView) findViewById(R.id.licmal));
        TextView res = ((TextView) findViewById(R.id.progressBar));
        ProgressBar xprog = (ProgressBar)  findViewById(R.id.buscar2);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            String result;
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new URL(urls[0]).openStream(),"ISO-8859-1"))) {
                String inputLine;
                result = "";
                while ((inputLine = in.readLine()) != null) {
                    result=(result.concat(inputLine));
                }
            } catch (Exception e) {
                result = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ListView listview = (ListView) findViewById(R.id.licmal);
            TextView titulo = (TextView) findViewById(R.id.licok);

            try {
                result = result.replace(System.getProperty("line.separator"), "");
                // Removes every occurrence of the character at index 1 from the whole string:
                // "a;b;c" becomes "abc". A result shorter than 2 characters throws and reaches the
                // catch.
                result = result.replace(result.substring(1,2), "");

                final ArrayList<String> list = new ArrayList<String>();

                String registro;
                // Each record is the text before the next "|". Its first 6 characters are taken as
                // the number and the rest as the name: "000123Ana Gil|" gives "000123 - Ana Gil".
                // The loop stops when no pipe remains or one sits at index 0 or 1, dropping any
                // trailing text. A pipe at index 2 to 5 makes substring(6, idx) throw, which
                // reaches the catch.
                while (result.indexOf("|")>1) {
                    registro = "";
                    registro = registro.concat(result.substring(0, 6)).trim().concat(" - ");
                    registro = registro.concat(result.substring(6, result.indexOf("|")).trim());

                    result = result.substring(result.indexOf("|")+1,result.length());
                    list.add(registro);
                }

                final StableArrayAdapter adapter =
                        new StableArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, list);

                listview.setAdapter(adapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        // Views are looked up again on every click rather than captured when the
                        // list is built.
                        final EditText licnum = (EditText) findViewById(R.id.horizontalScrollView);
                        final EditText licnombre = (EditText) findViewById(R.id.Logo);

                        final String item = ((TextView) view).getText().toString();

                        licnombre.setText("");
                        // parseInt drops leading zeros, so an item starting "000123" puts "123" in
                        // the number field. A non-digit before the first space throws
                        // NumberFormatException.
                        licnum.setText(String.valueOf(Integer.parseInt(item.substring(0, item.indexOf(' ')))));

                        Button bus = (Button) findViewById(R.id.progressBar2);

                        licnum.requestFocus();
                        // callOnClick runs the button's click listener directly, as a tap would,
                        // and returns false if the button has none.
                        bus.callOnClick();
                    }
                });

                xprog.setVisibility(View.INVISIBLE);
                listado.setVisibility(View.VISIBLE);
                titulo.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                // Any parse failure, including the error text from doInBackground, shows the
                // no-pilots message instead of a list.
                xprog.setVisibility(View.INVISIBLE);
                TextView res = ((TextView) findViewById(R.id.progressBar));
                res.setVisibility(View.VISIBLE);
                res.setText("No se han encontrado pilotos con los datos indicados.");
            }
        }
    }

    /**
     * Gaining focus on the name field empties the number field, and NumberFocusListener does the
     * reverse, so only the focused field keeps its text. Losing focus changes nothing.
     */
    static class NameFocusListener implements View.OnFocusChangeListener {
        final MainActivity activity;

        NameFocusListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                MainActivity.getNumberField(activity).setText("");
                MainActivity.getNameField(activity).setCursorVisible(true);
            }
        }
    }

    static class NumberFocusListener implements View.OnFocusChangeListener {
        final MainActivity activity;

        NumberFocusListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                MainActivity.getNameField(activity).setText("");
                MainActivity.getNumberField(activity).setCursorVisible(true);
            }
        }
    }

    /**
     * Keeps the search button enabled exactly while the name field has text. If NumberTextWatcher
     * is attached too, the field edited last decides, so emptying the number field disables the
     * button even when the name has text.
     */
    static class NameTextWatcher implements TextWatcher {
        final MainActivity activity;

        NameTextWatcher(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!MainActivity.getNameField(activity).getText().toString().isEmpty()) {
                // The isEnabled checks skip setEnabled calls that would not change the state.
                if (!MainActivity.getSearchButton(activity).isEnabled()) {
                    MainActivity.getSearchButton(activity).setEnabled(true);
                }
            } else {
                if (MainActivity.getSearchButton(activity).isEnabled()) {
                    MainActivity.getSearchButton(activity).setEnabled(false);
                }
            }

            //Only clear the screen when the user modify the search params
            if (MainActivity.getStatusView(activity).getVisibility() != View.VISIBLE) {
                // Making the status view visible also acts as the flag for the check above: later
                // keystrokes skip this reset until something hides the status view again.
                MainActivity.getStatusView(activity).setVisibility(View.VISIBLE);
                MainActivity.getDetailsView(activity).setVisibility(View.INVISIBLE);
                MainActivity.getPhotoPanel(activity).setVisibility(View.INVISIBLE);
                MainActivity.getLicenceOkButton(activity).setVisibility(View.INVISIBLE);
                MainActivity.getLicenceExpiredButton(activity).setVisibility(View.INVISIBLE);
                MainActivity.getResultList(activity).setVisibility(View.INVISIBLE);
                MainActivity.getListTitle(activity).setVisibility(View.INVISIBLE);

            }
        }
    }

    /**
     * Does for the number field what NameTextWatcher does for the name field: it drives the same
     * search button and resets the same result views.
     */
    static class NumberTextWatcher implements TextWatcher {
        final MainActivity activity;

        NumberTextWatcher(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!MainActivity.getNumberField(activity).getText().toString().isEmpty()) {
                if (!MainActivity.getSearchButton(activity).isEnabled()) {
                    MainActivity.getSearchButton(activity).setEnabled(true);
                }
            } else {
                if (MainActivity.getSearchButton(activity).isEnabled()) {
                    MainActivity.getSearchButton(activity).setEnabled(false);
                }
            }

            //Only clear the screen when the user modify the search params
            if (MainActivity.getStatusView(activity).getVisibility() != View.VISIBLE) {
                MainActivity.getStatusView(activity).setVisibility(View.VISIBLE);
                MainActivity.getDetailsView(activity).setVisibility(View.INVISIBLE);
                MainActivity.getPhotoPanel(activity).setVisibility(View.INVISIBLE);
                MainActivity.getLicenceOkButton(activity).setVisibility(View.INVISIBLE);
                MainActivity.getLicenceExpiredButton(activity).setVisibility(View.INVISIBLE);
                MainActivity.getResultList(activity).setVisibility(View.INVISIBLE);
                MainActivity.getListTitle(activity).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A dialog button given this listener only closes the dialog, because AlertDialog dismisses
     * itself after a button click.
     */
    static class IgnoreClickListener implements DialogInterface.OnClickListener {
        final MainActivity activity;

        IgnoreClickListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            //Do nothing...
        }
    }
}
