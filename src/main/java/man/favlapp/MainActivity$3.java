package man.favlapp;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class NameTextWatcher implements TextWatcher {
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
        // The search button is enabled only while the name field has text. The isEnabled checks
        // skip calls that would not change the state.
        if (!MainActivity.getNameField(activity).getText().toString().isEmpty()) {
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
            MainActivity.getFilterView(activity).setVisibility(View.INVISIBLE);
            MainActivity.getHelpView(activity).setVisibility(View.INVISIBLE);
            MainActivity.getHistoryView(activity).setVisibility(View.INVISIBLE);
            MainActivity.getExtraView(activity).setVisibility(View.INVISIBLE);

        }
    }
}
