package man.favlapp;

import android.content.DialogInterface;

/**
 * Dialog button listener that takes no action, for a button that only needs to be present.
 */
class IgnoreClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    IgnoreClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        //Do nothing...
    }
}
