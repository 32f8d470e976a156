/*
 * Looks up a pilot on a remote server, either by licence number or by name. The focus listeners
 * and text watchers keep one search criterion at a time. They enable the search button only while
 * the edited field has text, and they return the screen to its initial prompt after every edit.
 * buscar runs only while that prompt is visible. A non-empty number starts leerweb, which fetches
 * one pipe-separated record and shows it with a validity button and a photo; otherwise lista
 * fetches name matches into a list. Tapping a list item fills the number field and clicks the
 * search button, so it ends in a leerweb lookup.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BusquedaPilotos extends AppCompatActivity {
    private EditText buscar_licnum,buscar_licnombre;
    private EditText licnum;
    private EditText licnombre;
    private TextView lresultado;
    private Button lbuscar;
    private TextView textinicial;
    private ImageView foto;
    private Button licok,licmal;
    private ListView listado;
    private TextView titulo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busqueda_pilotos);

        licnum = (EditText) findViewById(R.id.licnum);
        licnombre = (EditText) findViewById(R.id.licnombre);
        lbuscar=(Button) findViewById(R.id.buscar2);
        lresultado=(TextView) findViewById(R.id.resultado);
        textinicial=(TextView) findViewById(R.id.TextInicial);
        foto=(ImageView) findViewById(R.id.foto);
        licok=(Button) findViewById(R.id.licok);
        licmal=(Button) findViewById(R.id.licmal);
        listado = (ListView) findViewById(R.id.lista);
        titulo = (TextView) findViewById(R.id.listatitulo);

        // Entering the number field empties the name field, and the mirror listener below does the
        // reverse. So when buscar chooses between them, only the field the user last moved into
        // still holds a criterion.
        licnum.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    licnombre.setText("");
                    licnum.setCursorVisible(true);
                }
            }
        });

        licnombre.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    licnum.setText("");
                    licnombre.setCursorVisible(true);
                }
            }
        });

        licnum.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // The button is enabled only while this field holds text. Because the other field
                // is emptied on focus, the button state follows the field being edited.
                if (!licnum.getText().toString().isEmpty()){
                    if (!lbuscar.isEnabled())
                        lbuscar.setEnabled(true);
                }
                else if (lbuscar.isEnabled())
                    lbuscar.setEnabled(false);
                // Any edit hides the previous record, photo, validity buttons and list, and shows
                // the prompt again. buscar starts a search only while the prompt is visible, so
                // this is what re-arms the button after a search.
                if (textinicial.getVisibility() != View.VISIBLE) {
                    textinicial.setVisibility(View.VISIBLE);
                    lresultado.setVisibility(View.INVISIBLE);
                    foto.setVisibility(View.INVISIBLE);
                    licok.setVisibility(View.INVISIBLE);
                    licmal.setVisibility(View.INVISIBLE);
                    listado.setVisibility(View.INVISIBLE);
                    titulo.setVisibility(View.INVISIBLE);
                }
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after){ }
            public void onTextChanged(CharSequence s, int start, int before, int count){ }
        });

        // Same rules as the number-field watcher, applied to the name field.
        licnombre.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                if (!licnombre.getText().toString().isEmpty()){
                    if (!lbuscar.isEnabled())
                        lbuscar.setEnabled(true);
                }
                else if (lbuscar.isEnabled())
                    lbuscar.setEnabled(false);
                if (textinicial.getVisibility() != View.VISIBLE) {
                    textinicial.setVisibility(View.VISIBLE);
                    lresultado.setVisibility(View.INVISIBLE);
                    foto.setVisibility(View.INVISIBLE);
                    licok.setVisibility(View.INVISIBLE);
                    licmal.setVisibility(View.INVISIBLE);
                    listado.setVisibility(View.INVISIBLE);
                    titulo.setVisibility(View.INVISIBLE);
                }
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after){ }
            public void onTextChanged(CharSequence s, int start, int before, int count){ }
        });
    }

    /**
     * Hides the soft keyboard for the window of whichever view currently has focus in the
     * activity.
     */
    private static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Starts one search from the field contents and shows the spinner. The started task hides the
     * spinner again in its onPostExecute.
     */
    public void buscar(View view){
        Handler mHandler = new Handler();
        EditText buscar_licnum = (EditText) findViewById(R.id.licnum);
        EditText text = (EditText) findViewById(R.id.licnombre);
        TextView textinicial = (TextView) findViewById(R.id.TextInicial);
        ProgressBar prog = (ProgressBar) findViewById(R.id.buscando_prog);
        TextView resultado = (TextView) findViewById(R.id.resultado);
        Button lbuscar = (Button) findViewById(R.id.buscar2);

        hideSoftKeyboard(BusquedaPilotos.this);

        // The prompt is hidden as soon as a search starts, and only an edit shows it again. A
        // second press with unchanged fields therefore does nothing.
        if (textinicial.getVisibility() == View.VISIBLE) {
            // This label lasts only within this call. Both branches below set the normal button
            // text again in the same call, without waiting for the task.
            lbuscar.setText("Buscando...");
            textinicial.setVisibility(View.INVISIBLE);

            prog.setVisibility(View.VISIBLE);

            // A non-empty number wins over the name. On a list tap the name field is emptied first
            // anyway.
            if (buscar_licnum.getText().length()>0) {
                ImageView foto = (ImageView) findViewById(R.id.foto);

                Button xlbuscar = (Button) findViewById(R.id.buscar2);
                xlbuscar.setText(R.string.strBuscarPiloto);

                // Clears the previous record text and photo bitmap, so nothing stale shows while
                // the new record loads.
                resultado.setText("");
                foto.setImageBitmap(null);

                // The field text is encoded as one query value. leerweb parses the reply.
                setdata(getResources().getString(R.string.fix_url) + "ANDROID_Cons_Piloto-V6.php?lic=" + BusquedaActivity.encodeParam(licnum.getText().toString()));
            } else {
                // With an empty number, the name text is sent to the list query and lista fills
                // the ListView.
                buscardatos(getResources().getString(R.string.fix_url) + "ANDROID_List.php?nombre=" + BusquedaActivity.encodeParam(licnombre.getText().toString()));

                Button xlbuscar = (Button) findViewById(R.id.buscar2);
                xlbuscar.setText(R.string.strBuscarPiloto);
            }
        }
    }

    /**
     * A new task object is created on every call, because an AsyncTask instance can be executed
     * only once.
     */
    protected void buscardatos(String strurl){
        new lista().execute(strurl);
    }

    /**
     * Shows a message that back or outside taps cannot dismiss. Its only button, OK, just closes
     * it.
     */
    public void cargarfoto(View v){
        String texto=getResources().getString(R.string.strCargueFoto);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(texto)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Like buscardatos, this creates a fresh leerweb for each lookup.
     */
    protected void setdata(String strurl) {
        new leerweb().execute(strurl);
    }

    /**
     * Fetches a URL with GET, allowing 15 s to connect and 10 s per read, and returns the text
     * readIt builds with a 10000-character buffer. The finally block closes the stream even when
     * reading throws.
     */
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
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

    /**
     * Decodes the stream as UTF-8 through one read call into a buffer of len characters, then
     * turns the whole buffer into the String. The result always has len characters, with the zero
     * char in every position the read did not fill.
     */
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }

    /**
     * Starts DownloadImageTask on the photo view and sets the placeholder mipmap as its background
     * straight away, without waiting for the download.
     */
    protected void setimage(String strurl) {
        ImageView foto = (ImageView) findViewById(R.id.foto);
        TextView lresultado = (TextView) findViewById(R.id.resultado);

        new DownloadImageTask(foto).execute(strurl);
        foto.setBackgroundResource(R.mipmap.sinfoto);
    }



    /**
     * Single-record lookup started by setdata. All parsing and view changes happen on the UI
     * thread in onPostExecute, driven by the fetched text.
     */
    private class leerweb extends AsyncTask<String,Void,String> {

        /**
         * These views are found when the task is constructed, which setdata does on the UI thread.
         */
        TextView resultado = (TextView) findViewById(R.id.resultado);
        ProgressBar xprog=(ProgressBar) findViewById(R.id.buscando_prog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result;
            try (BufferedReader in = new BufferedReader (new InputStreamReader(new URL(urls[0]).openStream(), "ISO-8859-1"))) {
                String inputLine;
                result="";
                while ((inputLine = in.readLine()) != null) {
                    result = result.concat(inputLine);
                }
            }
            catch(Exception e) {
                result = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try {
                // The reply is cut at six pipes into licnum, nombre, cate, venc, club, civl and
                // fotostr, in that order. For example, 'A|B|C|D|E|F|G' gives licnum A through
                // fotostr G, and anything past the sixth pipe stays in fotostr. With fewer than
                // six pipes, indexOf returns -1, substring throws, and the outer catch shows
                // not-found.
                String cate,venc,nombre,licnum,civl,fotostr,club;
				/*URL com separador Pipe*/
                int n=result.indexOf("|");
                licnum = result.substring(0,n);
                String s = result.substring(n+1, result.length());
                n = s.indexOf("|");
                nombre = s.substring(0,n);
                s = s.substring(n+1, s.length());
                n = s.indexOf("|");
                cate = s.substring(0,n);
                s = s.substring(n+1, s.length());
                n = s.indexOf("|");
                // Dashes become dots so the date inside this field can match the dd.MM.yyyy
                // pattern parsed below.
                venc = s.substring(0,n).replace("-",".");
                s = s.substring(n+1, s.length());
                n = s.indexOf("|");
                club = s.substring(0,n);
                s = s.substring(n+1, s.length());
                n = s.indexOf("|");
                civl= s.substring(0,n);
                fotostr = s.substring(n+1,s.length());


                // Shown layout, line by line: name, a blank line, licence, civl, a blank line,
                // category, expiry field, a blank line, club.
                String resout = "";

                resout=resout.concat(nombre);
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(System.getProperty("line.separator")).concat(licnum);
                resout=resout.concat(System.getProperty("line.separator")).concat(civl);
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(System.getProperty("line.separator")).concat(cate);
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(venc);
                resout=resout.concat(System.getProperty("line.separator"));
                resout=resout.concat(System.getProperty("line.separator")).concat(club);

                resultado.setText(resout);
                xprog.setVisibility(View.INVISIBLE);
                resultado.setVisibility(View.VISIBLE);

                Button licok = (Button) findViewById(R.id.licok);
                Button licmal = (Button) findViewById(R.id.licmal);

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    // Only the ten characters from index 22 are parsed, which is the length of a
                    // dd.MM.yyyy date. A field too short for that, or other text at those
                    // positions, throws into the catch below.
                    Date strDate = sdf.parse(venc.substring(22, 32));
                    // The parsed date is midnight at the start of the expiry day. So on the expiry
                    // day itself, licmal is shown instead of licok.
                    if (new Date().after(strDate)) {
                        licok.setVisibility(View.INVISIBLE);
                        licmal.setVisibility(View.VISIBLE);
                    } else {
                        licok.setVisibility(View.VISIBLE);
                        licmal.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    // An unreadable expiry date replaces the shown record with the not-found
                    // message, and no photo is loaded.
                    resultado.setText(R.string.strPilotonoEncontrado);

                    foto.setVisibility(View.INVISIBLE);
                    licok.setVisibility(View.INVISIBLE);
                    licmal.setVisibility(View.INVISIBLE);
                    resultado.setVisibility(View.VISIBLE);
                    return;
                }
                // The photo path drops any 'Foto: ' text from the last field. For example, 'Foto:
                // 123.jpg' becomes imgs/pilotos/123.jpg under the server base.
                setimage(getResources().getString(R.string.fix_url) + "imgs/pilotos/" + fotostr.replace("Foto: ",""));

                foto.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {
                xprog.setVisibility(View.INVISIBLE);
                resultado.setVisibility(View.VISIBLE);
                resultado.setText(R.string.strPilotonoEncontrado);
            }

        }

    }

    /**
     * Name search started by buscardatos. It turns the reply into list items of the form 'number -
     * name'.
     */
    private class lista extends AsyncTask<String,Void,String> {

        ListView listado = (ListView) findViewById(R.id.lista);
        TextView res = (TextView) findViewById(R.id.resultado);
        ProgressBar xprog=(ProgressBar) findViewById(R.id.buscando_prog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result;
            try (BufferedReader in = new BufferedReader (new InputStreamReader(new URL(urls[0]).openStream(), "ISO-8859-1"))) {
                String inputLine;
                result="";
                while ((inputLine = in.readLine()) != null) {
                    result = result.concat(inputLine);
                }
            }
            catch(Exception e) {
                result = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            final ListView listview = (ListView) findViewById(R.id.lista);
            TextView titulo = (TextView) findViewById(R.id.listatitulo);
            try {

                String registro=result.replace(System.getProperty("line.separator"),"");
                String registro2 ="";
                int oPosi=0; //Esto es el blanco
                ArrayList<String> list = new ArrayList<String>();
                // Each pass takes one record up to the next pipe. The text before the first space
                // must parse as an integer, and the rest, trimmed, is the name. For example, '0042
                // ALFA|17 BETA|' gives '42 - ALFA' then '17 - BETA', with leading zeros dropped by
                // parseInt. The loop stops when no pipe is left past index 1, so a reply without
                // one yields an empty list rather than not-found. A non-numeric first word throws
                // instead.
                while ((registro.indexOf("|"))>1){
                    registro2 = "";
                    oPosi = registro.indexOf(' ');    //Donde esta el blanco

                    registro2 = registro2.concat(registro.substring(0,oPosi));
                    registro2 = (String.valueOf(Integer.parseInt(registro2.trim()))).concat(" - ");
                    registro2 = registro2.concat(registro.substring(oPosi+1,registro.indexOf("|")).trim());     //Solo tomo hasta el primer pipe
                    registro = registro.substring(registro.indexOf("|")+1,registro.length());

                    list.add(registro2);
                }

                StableArrayAdapter adapter = new StableArrayAdapter(BusquedaPilotos.this,
                        android.R.layout.simple_list_item_1, list);
                listview.setAdapter(adapter);

                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        EditText buscar_licnum = (EditText) findViewById(R.id.licnum);
                        EditText buscar_licnombre = (EditText) findViewById(R.id.licnombre);
                        // The licence is the text before the first space of the tapped item; for
                        // example, '42 - ALFA' gives 42.
                        String item = ((TextView) view).getText().toString();
                        // Setting the fields fires the watchers, which show the prompt again.
                        // buscar requires that prompt, so the click below runs a number lookup for
                        // the tapped item.
                        buscar_licnombre.setText("");
                        buscar_licnum.setText(String.valueOf(Integer.parseInt(item.substring(0, item.indexOf(' ')))));
                        Button bus = (Button) findViewById(R.id.buscar2);
                        buscar_licnum.requestFocus();
                        bus.callOnClick();
                    }

                });

                // Reached only when the whole reply parsed. On failure the catch shows not-found
                // and leaves the list's visibility unchanged.
                xprog.setVisibility(View.INVISIBLE);
                listado.setVisibility(View.VISIBLE);
                titulo.setVisibility(View.VISIBLE);

            }
            catch (Exception e) {
                xprog.setVisibility(View.INVISIBLE);
                TextView res = (TextView) findViewById(R.id.resultado);
                res.setVisibility(View.VISIBLE);
                res.setText(R.string.strPilotonoEncontrado);
            }

        }

    }

}
