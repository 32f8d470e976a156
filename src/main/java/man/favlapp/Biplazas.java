/*
 * Fetches a list from a server and shows it as a two-column table with a bold header row. onCreate
 * passes a request id and a relative path to sqlExecute, which starts internalSqlExec. That task
 * reads the response lines in the background and, on the UI thread, splits the first line into
 * records ending in "*". buscarDato pulls each column's value out of a record.
 */
package man.favlapp;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Biplazas extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biplazas);

        // The relative path is appended to the fix_url string resource; "biplas" only travels as
        // the first element of the task's result list.
        sqlExecute("biplas", "ANDROID_List_n.php?tipo=B");
    }

    /**
     * Joins the fix_url base with the relative path and passes the id and the full URL to the
     * task, in that order.
     */
    public void sqlExecute(String sqlid, String url) {
        String pUrl = getResources().getString(R.string.fix_url);
        String[] urls = {sqlid, pUrl + url};

        new internalSqlExec().execute(urls[0], urls[1]);
    }

    public class internalSqlExec extends AsyncTask<String, Void, List<String>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... urls) {
            List<String> result = new ArrayList<String>();
            // The id sits at index 0 so response lines start at index 1; when the request fails
            // the list holds only the id.
            result.add(urls[0]);
            // Bytes are decoded as ISO-8859-1, and the reader is closed by try-with-resources even
            // when reading fails.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(urls[1]).openStream(), "ISO-8859-1"))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    result.add(inputLine);
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            try {
                // A size of 1 means no line was read (an error or an empty response), so the table
                // is left untouched.
                if (result.size() == 1) {
                    result.add("");
                } else {

                    TableLayout t = (TableLayout) findViewById(R.id.tabla);
                    // Old rows are removed before the header is added, so a second run does not
                    // stack tables.
                    t.removeAllViews();

                    TableRow fila = new TableRow(Biplazas.this);

                    TextView titulo_licencia = new TextView(Biplazas.this);
                    TextView titulo_nombre = new TextView(Biplazas.this);

                    titulo_licencia.setText("Licencia");
                    titulo_nombre.setText("Piloto");

                    titulo_licencia.setPadding(0, 0, 50, 0);
                    titulo_nombre.setPadding(0, 0, 50, 0);

                    titulo_licencia.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    titulo_nombre.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                    fila.addView(titulo_licencia);
                    fila.addView(titulo_nombre);

                    t.addView(fila);

                    //todo haymejores formas de parsear no?

                    String registro;
                    // Only the first response line is parsed; any further lines are ignored.
                    String cadena = result.get(1);

                    while (!cadena.isEmpty()) {

                        // Each record must end with "*"; leftover text without one makes indexOf
                        // return -1, the substring throws, and the catch keeps the rows already
                        // added.
                        registro = cadena.substring(0, cadena.indexOf("*"));
                        cadena = cadena.substring(cadena.indexOf("*") + 1);

                        TableRow fila_datos = new TableRow(Biplazas.this);

                        TextView txt1 = new TextView(Biplazas.this);
                        TextView txt2 = new TextView(Biplazas.this);

                        txt1.setText(buscarDato("licencia", registro));
                        txt2.setText(buscarDato("piloto", registro));

                        txt1.setPadding(0, 0, 50, 0);
                        txt2.setPadding(0, 0, 50, 0);

                        fila_datos.addView(txt1);
                        fila_datos.addView(txt2);

                        t.addView(fila_datos);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the text between the end of the first occurrence of the tag and the next "|"; any
     * separator written right after the tag stays in the value. A "|" must follow the tag, or the
     * final substring throws.
     */
    public String buscarDato(String etiqueta, String cadena) {
        //etiqueta>datos|etiqueta2>datos2|etiqueta3>datos3...
        int inicio = cadena.indexOf(etiqueta) + etiqueta.length();
        String ret = cadena.substring(inicio);
        return ret.substring(0, ret.indexOf("|"));
    }

}
