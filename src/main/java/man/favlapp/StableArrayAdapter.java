package man.favlapp;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The rows of a pilot list, one text each.
 */
public class StableArrayAdapter extends ArrayAdapter<String> {

    public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }
}
