package man.favlapp;

import android.view.View;

class NumberFocusListener implements View.OnFocusChangeListener {
    final MainActivity activity;

    NumberFocusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the number field clears the name field, so only one search criterion is filled
        // at a time.
        if (hasFocus) {
            MainActivity.getNameField(activity).setText("");
            MainActivity.getNumberField(activity).setCursorVisible(true);
        }
    }
}
