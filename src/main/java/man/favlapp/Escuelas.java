/*
 * Loads one list from the server when the screen opens and shows it as a one-column table under a
 * bold heading. sqlExecute passes a tag and the full URL to internalSqlExec. Its background step
 * returns the tag followed by every reply line. onPostExecute then rebuilds the table from the
 * first reply line, with buscarDato pulling each record's value.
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

public class Escuelas extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escuelas);
        sqlExecute("escuelas", "ANDROID_escuelas.php");
    }

    /**
     * The URL is the server base string plus the given path. The tag is only carried through as
     * element 0 of the result.
     */
    public void sqlExecute (String sqlid, String url) {
        final String pUrl = getResources().getString(R.string.fix_url);
        String[] urls = new String[2];
        urls[0] = sqlid;
        urls[1] = pUrl + url;
        new internalSqlExec().execute(urls);
    }

    public class internalSqlExec extends AsyncTask<String,Void,List<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... urls) {
            List<String> result = new ArrayList<>();
            // Reply lines start at index 1. A failed read is ignored and leaves just the tag.
            result.add(urls[0]);
            try (BufferedReader in = new BufferedReader (new InputStreamReader(new URL(urls[1]).openStream(), "ISO-8859-1"))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    result.add(inputLine);
                }
            }
            catch(Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<String> result){
            super.onPostExecute(result);
            try {

                // A size of 1 means no reply line arrived, and the table is left untouched.
                if (result.size() == 1)
                    result.add("");
                else {
                    TableLayout tabla = (TableLayout) findViewById(R.id.tabla);
                    // Drops any rows already in the layout before the heading row is added.
                    tabla.removeAllViews();

                    TableRow fila = new TableRow(Escuelas.this);
                    TextView titulo_escuela = new TextView(Escuelas.this);
                    titulo_escuela.setText("Escuela");
                    titulo_escuela.setPadding(0, 0, 50, 0);
                    titulo_escuela.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    fila.addView(titulo_escuela);

                    tabla.addView(fila);
                    // Only the first reply line is read, as records that each end in '*'. For
                    // example, 'escuelaABC|*escuelaXYZ|*' gives rows ABC and XYZ. Text after the
                    // last '*' makes substring throw; the empty catch then ends the loop, and rows
                    // already added remain.
                    String registro, cadena = result.get(1);
                    while (cadena.isEmpty() == false) {
                        registro = cadena.substring(0, cadena.indexOf("*"));
                        cadena = cadena.substring(cadena.indexOf("*") + 1);
                        TableRow fila_datos = new TableRow(Escuelas.this);

                        TextView txt1 = new TextView(Escuelas.this);
                        txt1.setText(buscarDato("escuela", registro));
                        txt1.setPadding(0, 0, 50, 0);

                        fila_datos.addView(txt1);
                        tabla.addView(fila_datos);
                    }
                }

            } catch (Exception e) {
            }

        }
    }

    public String buscarDato(String etiqueta, String cadena) {
        //Devuelve el texto que sigue a la etiqueta hasta el siguiente pipe. Ej: 'escuelaABC|' retorna 'ABC'
        int inicio = cadena.indexOf(etiqueta) + etiqueta.length();
        // If the label is missing, indexOf gives -1 and the value starts at index 6, one less than
        // the length of 'escuela'. If no pipe follows that start, substring throws.
        cadena = cadena.substring(inicio);
        cadena = cadena.substring(0, cadena.indexOf("|"));
        return cadena;
    }
}
