package man.favlapp;

import android.view.View;

class NameFocusListener implements View.OnFocusChangeListener {
    final MainActivity activity;

    NameFocusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the name field clears the number field, so only one search criterion is filled
        // at a time.
        if (hasFocus) {
            MainActivity.getNumberField(activity).setText("");
            MainActivity.getNameField(activity).setCursorVisible(true);
        }
    }
}
