/*
 * Shows a dialog for picking a country from a filterable list, holding the pending choice in the
 * TEMP_COUNTRY preference through NewsSettings until a button settles it. Tapping a row stores
 * that row's value at once. Yes falls back to the entry at selectedIndex when nothing is stored,
 * then starts a site sync. No copies the saved COUNTRY back over TEMP_COUNTRY. Typing in the
 * search field filters the adapter through a text watcher that is attached in onStart and removed
 * in onStop.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import download.SitesSyncTask;
import settings.CountryAdapter;
import smart.news.world.lite.R;

public class CountryPickerDialog extends AlertDialog implements View.OnClickListener {

    private EditText searchField;
    private ListView countriesList;
    private CountryAdapter adapter;
    
    private final Activity activity;
    /**
     * Position in the full countries array; Yes reads the array at this index when no temporary
     * country has been stored yet.
     */
    private int selectedIndex;
    
    public CountryPickerDialog(Activity activity, boolean cancelable, int selectedIndex) {
        super(activity);
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.countries_dialog, null);
        setView(view);
        setCancelable(cancelable);
        
        searchField = view.findViewById(R.id.country_search_field);
        
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action hides the keyboard; returning false leaves any further
                // handling of the action to the field itself.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
                return false;
            }
            
        });
        
        countriesList = view.findViewById(R.id.countries_list);
        // Names and flags come from two separate resource arrays, so their entries are expected to
        // line up by index.
        adapter = new CountryAdapter(activity.getApplicationContext(), activity.getResources().getStringArray(R.array.countries), activity.getResources().obtainTypedArray(R.array.flags));
        countriesList.setAdapter(adapter);

        countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value is saved at tap time, before any button is pressed, so closing the
                // dialog without a button leaves it in TEMP_COUNTRY.
                NewsSettings.saveTempCountry(activity.getApplicationContext(), (String) countriesList.getItemAtPosition(position));
            }
        });

        // Runs after the adapter is set, so the list has rows to check and scroll to.
        selectCountry(selectedIndex);
        
        final Button yesButton = view.findViewById(R.id.btn_yes);
        yesButton.setOnClickListener(this);
        final Button noButton = view.findViewById(R.id.btn_no);
        // A dialog that cannot be cancelled hides No, which leaves Yes as the only button.
        if (!cancelable) {
            noButton.setVisibility(View.GONE);
        } else {
            noButton.setOnClickListener(this);
        }
    }

    /**
     * Checks the row and scrolls it to the top over 500 ms; the index refers to the list's current
     * rows.
     */
    public void selectCountry(int index) {
        selectedIndex = index;
        countriesList.setSelection(index);
        countriesList.setItemChecked(index, true);
        countriesList.smoothScrollToPositionFromTop(index, 0, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                String tempCountry = NewsSettings.getTempCountry(activity.getApplicationContext());
                if (tempCountry == null) {
                    // Example: with no stored choice and selectedIndex 3, the fourth countries
                    // entry is saved as TEMP_COUNTRY before the sync starts.
                    tempCountry = activity.getResources().getStringArray(R.array.countries)[selectedIndex];
                    NewsSettings.saveTempCountry(activity.getApplicationContext(), tempCountry);
                }
                new SitesSyncTask(activity).execute("APP_START");
                Toast.makeText(activity.getApplicationContext(), R.string.syncing, Toast.LENGTH_LONG).show();
                break;
            case R.id.btn_no:
                String country = NewsSettings.getCountry(activity.getApplicationContext());
                if (country != null) {
                    // Drops a tapped but unconfirmed choice by resetting TEMP_COUNTRY to the saved
                    // country; with no saved country the tapped value stays.
                    NewsSettings.saveTempCountry(activity.getApplicationContext(), country);
                }
                break;
            default:
                // Clicks from any other view return here without closing the dialog.
                return;
        }
        cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached on each show, as onStop detaches it.
        searchField.addTextChangedListener(searchWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without this removal, each later show would add another watcher and the filter would run
        // once per copy.
        searchField.removeTextChangedListener(searchWatcher);
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change filters the adapter on the whole current text, not just the typed
            // characters.
            adapter.getFilter().filter(s.toString());
        }
    
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    
        @Override
        public void afterTextChanged(Editable s) {
        }
    };    
    
}
