/*
 * Pilot search screen with two mutually exclusive inputs: a licence number and a name. Typing into
 * either input enables or disables the search button and resets the result views. buscar starts
 * leerweb for a licence or lista for a name. leerweb shows one pilot's details, a valid or expired
 * badge and a photo. lista fills a list, and tapping an entry copies its licence into the number
 * field and presses the search button again.
 */
package man.favlapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BusquedaActivity extends AppCompatActivity {
    /**
     * Views found once in onCreate and shared by the listeners; buscar and the tasks look several
     * of them up again by the same IDs.
     */
    private EditText licnum, buscar_licnum;
    private EditText licnombre, buscar_licnombre;
    private Button lbuscar, licmal, licok;
    private TextView lresultado, titulo, textinicial;
    private ImageView foto;
    private ListView listado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biplazas);
        licnum = (EditText) findViewById(R.id.horizontalScrollView);
        licnombre = (EditText) findViewById(R.id.Logo);
        lbuscar = (Button) findViewById(R.id.progressBar2);
        lresultado = (TextView) findViewById(R.id.buscar2);
        textinicial = (TextView) findViewById(R.id.buscando_prog);
        foto = (ImageView) findViewById(R.id.progressBar);
        licok = (Button) findViewById(R.id.resultado);
        licmal = (Button) findViewById(R.id.TextInicial);
        listado = (ListView) findViewById(R.id.foto);
        titulo = (TextView) findViewById(R.id.licmal);

        // Focusing one input clears the other, so only one criterion is ever set. The cleared
        // field's watcher disables the button when both are empty.
        licnum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    licnombre.setText("");
                    licnum.setCursorVisible(true);
                }
            }
        });

        licnombre.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    licnum.setText("");
                    licnombre.setCursorVisible(true);
                }
            }
        });

        licnum.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The button is enabled only while this field has text; the other field's watcher
                // does the same for its own text, so the last edit decides.
                if (!licnum.getText().toString().isEmpty()) {
                    if (!lbuscar.isEnabled()) {
                        lbuscar.setEnabled(true);
                    }
                } else {
                    if (lbuscar.isEnabled()) {
                        lbuscar.setEnabled(false);
                    }
                }
                // Any edit after a search restores the starting screen. Showing textinicial again
                // is also what lets buscar run, since buscar acts only while it is visible.
                if (textinicial.getVisibility() != View.VISIBLE)
                {
                    textinicial.setVisibility(View.VISIBLE);
                    lresultado.setVisibility(View.INVISIBLE);
                    foto.setVisibility(View.INVISIBLE);
                    licok.setVisibility(View.INVISIBLE);
                    licmal.setVisibility(View.INVISIBLE);
                    listado.setVisibility(View.INVISIBLE);
                    titulo.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Same rules as the licence watcher, applied to the name field.
        licnombre.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (!licnombre.getText().toString().isEmpty()) {
                    if (!lbuscar.isEnabled()) {
                        lbuscar.setEnabled(true);
                    }
                } else {
                    if (lbuscar.isEnabled()) {
                        lbuscar.setEnabled(false);
                    }
                }
                if (textinicial.getVisibility() != View.VISIBLE)
                {
                    textinicial.setVisibility(View.VISIBLE);
                    lresultado.setVisibility(View.INVISIBLE);
                    foto.setVisibility(View.INVISIBLE);
                    licok.setVisibility(View.INVISIBLE);
                    licmal.setVisibility(View.INVISIBLE);
                    listado.setVisibility(View.INVISIBLE);
                    titulo.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * A view must have focus: getCurrentFocus returns null otherwise and getWindowToken would
     * throw.
     */
    private static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    public void buscar(View view) {
        final Handler handler = new Handler();
        EditText buscar_licnum = (EditText) findViewById(R.id.horizontalScrollView);
        EditText text = (EditText) findViewById(R.id.Logo);
        TextView textinicial = (TextView) findViewById(R.id.buscando_prog);
        ProgressBar prog = (ProgressBar) findViewById(R.id.licnombre);
        TextView resultado = (TextView) findViewById(R.id.buscar2);
        Button lbuscar = (Button) findViewById(R.id.progressBar2);
        hideSoftKeyboard(this);
        // While a search is running or its results are shown, taps do nothing until an edit makes
        // textinicial visible again.
        if (textinicial.getVisibility() == View.VISIBLE) {
            lbuscar.setText("Buscando...");
            textinicial.setVisibility(View.INVISIBLE);
            prog.setVisibility(View.VISIBLE);
            // A non-empty licence field takes priority; otherwise the name field is searched.
            if (buscar_licnum.getText().length() > 0) {
                ImageView foto = (ImageView) findViewById(R.id.progressBar);
                Button xlbuscar = (Button) findViewById(R.id.progressBar2);
                xlbuscar.setText(R.string.hello_world);
                resultado.setText("");
                foto.setImageBitmap(null);
                // The licence is URL-encoded and the reply is handled by leerweb.
                setdata("http://www.flightclub.example/ANDROID_Cons_Piloto-V4.php?lic=" + encodeParam(licnum.getText().toString()));

            } else {
                buscardatos("http://www.flightclub-list.example/ANDROID_List.php?nombre=" + encodeParam(licnombre.getText().toString()));
                Button xlbuscar = (Button) findViewById(R.id.progressBar2);
                xlbuscar.setText(R.string.hello_world);
            }
        }
    }

    /**
     * UTF-8 is always supported, so the checked exception is only rethrown unchecked; for example
     * "Ana María" becomes "Ana+Mar%C3%ADa".
     */
    static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void buscardatos(String strurl) {
        new lista().execute(strurl);
    }

    /**
     * Shows a non-cancelable dialog with the strBuscarPiloto text; OK only dismisses it.
     */
    public void cargarfoto(View v) {
        String texto = getResources().getString(R.string.strBuscarPiloto);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(BusquedaActivity.this);
        builder1.setMessage(texto).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    protected void setdata(String strurl) {
        new leerweb().execute(strurl);
    }

    /**
     * Sends a GET with 10 s read and 15 s connect timeouts and returns up to 10000 characters
     * through readIt. The finally block closes the stream on success and on failure.
     */
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        // number of characters to read
        int len = 10000;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            is = conn.getInputStream();
            // Convert the InputStream into a string
            String contentAsString = readIt(is, len);
            return contentAsString;

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }

    /**
     * Hands the URL and the photo view to DownloadImageTask, and sets the sinfoto resource as the
     * view's background.
     */
    protected void setimage(String strurl) {
        ImageView foto = (ImageView) findViewById(R.id.progressBar);
        TextView view = (TextView) findViewById(R.id.buscar2);
        new DownloadImageTask(foto).execute(strurl);
        foto.setBackgroundResource(R.mipmap.sinfoto);
    }

    //clase para leer la web cuando se busca por numero de licencia
    private class leerweb extends AsyncTask<String, Void, String> {
        /**
         * These fields are initialised when the task is constructed, which happens on the UI
         * thread inside buscar.
         */
        TextView resultado = (TextView) findViewById(R.id.buscar2);
        ProgressBar xprog = (ProgressBar) findViewById(R.id.licnombre);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream(), "ISO-8859-1"))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined without separators.
                    result = result.concat(inputLine);
                }
            } catch (Exception e) {
                // The exception text goes through the same parse; when it lacks the "|"
                // separators, the outer catch in onPostExecute shows strCargueFoto.
                result = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The reply is read as seven fields separated by "|", and the last field takes all
            // remaining text. For example, "123|Ana|B|x|Club|C1|Foto: a.jpg" gives licnum "123",
            // nombre "Ana", cate "B", venc "x", club "Club", civl "C1" and fotostr "Foto: a.jpg".
            try { //todo mejorar hora como se consigue la info.
                int n;
                n = result.indexOf("|");
                String licnum = result.substring(0, n);
                String s = result.substring(n + 1, result.length());
                n = s.indexOf("|");
                String nombre = s.substring(0, n);
                String s1 = s.substring(n + 1, s.length());
                n = s1.indexOf("|");
                String cate = s1.substring(0, n);
                String s2 = s1.substring(n + 1, s1.length());
                n = s2.indexOf("|");
                String venc = s2.substring(0, n).replace("-", ".");
                String s3 = s2.substring(n + 1, s2.length());
                n = s3.indexOf("|");
                String club = s3.substring(0, n);
                String s4 = s3.substring(n + 1, s3.length());
                n = s4.indexOf("|");
                String civl = s4.substring(0, n);
                String fotostr = s4.substring(n + 1, s4.length());

                // Display order: name, blank line, licence, civl, blank line, category, expiry,
                // blank line, club.
                String resout = "";
                resout = resout.concat(nombre);
                resout = resout.concat(System.getProperty("line.separator"));
                resout = resout.concat(System.getProperty("line.separator"));
                resout = resout.concat(licnum);
                resout = resout.concat(System.getProperty("line.separator"));
                resout = resout.concat(civl);
                resout = resout.concat(System.getProperty("line.separator"));
                resout = resout.concat(System.getProperty("line.separator"));
                resout = resout.concat(cate);
                resout = resout.concat(System.getProperty("line.separator"));
                resout = resout.concat(venc);
                resout = resout.concat(System.getProperty("line.separator"));
                resout = resout.concat(System.getProperty("line.separator"));
                resout = resout.concat(club);

                resultado.setText(resout);
                xprog.setVisibility(View.INVISIBLE);
                resultado.setVisibility(View.VISIBLE);

                Button licok = (Button) findViewById(R.id.resultado);
                Button licmal = (Button) findViewById(R.id.TextInicial);

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                Date strDate;
                try {
                    // The expiry date is taken from characters 22 to 31 of venc, after dashes
                    // became dots, and parsed as dd.MM.yyyy. A shorter venc throws. Because the
                    // parsed date is midnight, the expired badge already shows on the expiry day
                    // itself.
                    strDate = sdf.parse(venc.substring(22, 32));
                    if (new Date().after(strDate)) {
                        licok.setVisibility(View.INVISIBLE);
                        licmal.setVisibility(View.VISIBLE);
                    } else {
                        licok.setVisibility(View.VISIBLE);
                        licmal.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    // A date failure replaces the details with strCargueFoto, and no photo is
                    // loaded.
                    resultado.setText(R.string.strCargueFoto);
                    foto.setVisibility(View.INVISIBLE);
                    licok.setVisibility(View.INVISIBLE);
                    licmal.setVisibility(View.INVISIBLE);
                    resultado.setVisibility(View.VISIBLE);
                    return;
                }
                // The photo name is fotostr with "Foto: " removed; "Foto: 123.jpg" loads
                // .../imgs/pilotos/123.jpg.
                setimage("http://www.flightclub.example/imgs/pilotos/" + fotostr.replace("Foto: ", ""));
                foto.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Reached when a separator is missing: indexOf returns -1 and the substring
                // throws.
                xprog.setVisibility(View.INVISIBLE);
                resultado.setVisibility(View.VISIBLE);
                resultado.setText(R.string.strCargueFoto);
            }
        }
    }

    //clase para el leer la lista cuando se busca por apellido
    private class lista extends AsyncTask<String, Void, String> {
        /**
         * Initialised at construction, on the UI thread inside buscar.
         */
        ListView listado = (ListView) findViewById(R.id.foto);
        TextView res = (TextView) findViewById(R.id.buscar2);
        ProgressBar xprog = (ProgressBar) findViewById(R.id.licnombre);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream(), "ISO-8859-1"))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    result = result.concat(inputLine);
                }
            } catch (Exception e) {
                result = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ListView listview = (ListView) findViewById(R.id.foto);
            TextView titulo = (TextView) findViewById(R.id.licmal);
            try {
                String registro = result.replace(System.getProperty("line.separator"), "");
                // Removes every occurrence of the raw response's second character. A response
                // shorter than two characters throws here and ends in the catch.
                registro = registro.replace(result.substring(1, 2), "");
                ArrayList<String> list = new ArrayList<String>();
                // Each record is cut at the next "|". Its first six characters are trimmed as the
                // licence and the rest is trimmed as the name, joined with " - ". For example,
                // "000123Ana|000456Luis|" gives "000123 - Ana" and "000456 - Luis". The loop stops
                // when "|" is missing or sits at index 0 or 1, and a record with fewer than six
                // characters before its "|" throws.
                while (registro.indexOf("|") > 1) {
                    String registro2 = "";
                    registro2 = registro2.concat(registro.substring(0, 6)).trim().concat(" - ");
                    registro2 = registro2.concat(registro.substring(6, registro.indexOf("|")).trim());
                    list.add(registro2);
                    registro = registro.substring(registro.indexOf("|") + 1, registro.length());
                }
                final StableArrayAdapter adapter = new StableArrayAdapter(BusquedaActivity.this,android.R.layout.simple_list_item_1, list);
                listview.setAdapter(adapter);
                // Clearing the name first brings back textinicial through its watcher, so buscar's
                // guard passes. Setting the licence then enables the button. The item must contain
                // a space after the licence.
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int positon, long l) {
                        EditText licnum = (EditText) findViewById(R.id.horizontalScrollView);
                        EditText licnombre = (EditText) findViewById(R.id.Logo);
                        String item = ((TextView) view).getText().toString();
                        licnombre.setText("");
                        // The licence before the first space is parsed as a number, so leading
                        // zeros are dropped: "000123 - Ana" gives "123". A non-numeric prefix
                        // throws.
                        licnum.setText(String.valueOf(Integer.parseInt(item.substring(0, item.indexOf(' ')))));
                        Button bus = (Button) findViewById(R.id.progressBar2);
                        licnum.requestFocus();
                        // callOnClick runs the click listener attached to the search button.
                        bus.callOnClick();

                    }
                });
                xprog.setVisibility(View.INVISIBLE);
                // listado and listview are both found by the same ID.
                listado.setVisibility(View.VISIBLE);
                titulo.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Any parse failure hides the progress bar and shows strCargueFoto instead of a
                // list.
                xprog.setVisibility(View.INVISIBLE);
                TextView res = (TextView) BusquedaActivity.this.findViewById(R.id.buscar2);
                res.setVisibility(View.VISIBLE);
                res.setText(R.string.strCargueFoto);
            }
        }
    }
}
