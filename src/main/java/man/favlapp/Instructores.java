/*
 * Loads one list from the server when the screen opens and shows it as a two-column table,
 * Licencia and Piloto, under bold headings. sqlExecute hands a tag and the full URL to
 * internalSqlExec. Its background step returns the tag followed by every reply line. onPostExecute
 * then rebuilds the table from the first reply line, using buscarDato to pull each record's two
 * values.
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

public class Instructores extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructores);
        sqlExecute("instruc", "ANDROID_List_n.php?tipo=I");
    }

    public void sqlExecute (String sqlid, String url) {
        final String pUrl = getResources().getString(R.string.fix_url);
        String[] urls = new String[2];
        urls[0] = sqlid;
        // The URL is the server base string plus the given path and query. The tag is only carried
        // through as element 0 of the result.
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

                    TableRow fila = new TableRow(Instructores.this);
                    TextView titulo_licencia = new TextView(Instructores.this);
                    TextView titulo_nombre = new TextView(Instructores.this);
                    titulo_licencia.setText("Licencia");
                    titulo_nombre.setText("Piloto");
                    titulo_licencia.setPadding(0, 0, 50, 0);
                    titulo_nombre.setPadding(0, 0, 50, 0);
                    titulo_licencia.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    titulo_nombre.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    fila.addView(titulo_licencia);
                    fila.addView(titulo_nombre);

                    tabla.addView(fila);
                    // Only the first reply line is parsed, and each record runs to the next '*'.
                    // For example, 'licencia123|pilotoNAME|*' gives a row 123, NAME. Text after
                    // the last '*' throws, and the empty catch keeps the rows added so far.
                    String registro, cadena = result.get(1);
                    while (cadena.isEmpty() == false) {
                        registro = cadena.substring(0, cadena.indexOf("*"));
                        cadena = cadena.substring(cadena.indexOf("*") + 1);
                        TableRow fila_datos = new TableRow(Instructores.this);

                        TextView txt1 = new TextView(Instructores.this);
                        TextView txt2 = new TextView(Instructores.this);
                        // buscarDato searches for each label anywhere in the record, so the two
                        // fields can arrive in either order.
                        txt1.setText(buscarDato("licencia", registro));
                        txt2.setText(buscarDato("piloto", registro));
                        txt1.setPadding(0, 0, 50, 0);
                        txt2.setPadding(0, 0, 50, 0);

                        fila_datos.addView(txt1);
                        fila_datos.addView(txt2);
                        tabla.addView(fila_datos);
                    }
                }

            } catch (Exception e) {
            }

        }

    }

    public String buscarDato(String etiqueta, String cadena) {
        //Devuelve el texto que sigue a la etiqueta hasta el siguiente pipe. Ej: 'licencia123|' retorna '123'
        int inicio = cadena.indexOf(etiqueta) + etiqueta.length();
        // If the label is missing, indexOf gives -1 and the value starts at index 7 for
        // 'licencia'. If no pipe follows that start, substring throws.
        cadena = cadena.substring(inicio);
        cadena = cadena.substring(0, cadena.indexOf("|"));
        return cadena;
    }

}
