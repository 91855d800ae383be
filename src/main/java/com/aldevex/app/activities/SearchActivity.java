/*
 * Hosts the search in one frame. The form fragment is kept under a tag, so a recreated activity
 * finds the same instance. Result fragments replace the form on the back stack. The form reports a
 * search through a listener that is set again on every onCreate, since the old one captured the
 * destroyed activity. For listType 3 the frame holds only results, and searchFragment stays null,
 * so Back is always the default.
 */
package com.aldevex.app.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ezhavamangalyam.app.R;

import app.registration.SearchFragment;
import app.registration.SearchResultFragment;

/**
 * The search form (SearchFragment) for the "listType" extra (0 the full form, 16 the quick one);
 * its Search shows the matching profiles (SearchResultFragment) over it. Back closes an open
 * picker first, then goes from the results back to the form. listType 3, the contacts the member
 * viewed, shows that list alone, without a form.
 */
public class SearchActivity extends AppCompatActivity {

    private static final String FORM = "search_form";
    private static final String RESULTS = "search_results";

    SearchFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        int listType = getIntent().getIntExtra("listType", 0);
        // Any listType other than 16 uses the full search title, and listType 3 overrides it just
        // below.
        setTitle(listType == 16 ? R.string.search_title_quick : R.string.search_title);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (listType == 3) {
            setTitle(R.string.home_tab_viewed_contacts);
            // After recreation the fragment manager has already restored the results fragment, so
            // adding it again would stack a second copy.
            if (savedInstanceState == null) {
                SearchResultFragment results = new SearchResultFragment();
                results.setArguments(HomeTabbedList.tabArguments(this, 3));
                fragmentManager.beginTransaction().add(R.id.frameLayoutSearch, results, RESULTS).commit();
            }
            return;
        }
        searchFragment = (SearchFragment) fragmentManager.findFragmentByTag(FORM);
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
            fragmentManager.beginTransaction().add(R.id.frameLayoutSearch, searchFragment, FORM).commit();
        }
        searchFragment.setListType(listType);
        searchFragment.setResultListener(new SearchFragment.SearchResultListener() {
            @Override
            public void onSearch(Bundle args) {
                showResults(args);
            }
        });
    }

    /** args: listType, paramListSingle and paramListMultiple, as the form hands them on. */
    void showResults(Bundle args) {
        SearchResultFragment results = new SearchResultFragment();
        results.setArguments(args);
        // Adding to the back stack means Back pops the results and shows the form again.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutSearch, results, RESULTS)
                .addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        // isVisible is false while results cover the form, so Back then pops the results. When
        // hidePopupIfShown reports that it closed a picker, that ends the back press.
        if (searchFragment != null && searchFragment.isVisible() && searchFragment.hidePopupIfShown()) {
            return;
        }
        super.onBackPressed();
    }

    /** The results fragment starts ProfileViewer through this activity: its answer goes back there. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looked up by tag each time, because the showing results fragment may have been recreated
        // or replaced by a newer search.
        Fragment results = getSupportFragmentManager().findFragmentByTag(RESULTS);
        if (results != null) {
            results.onActivityResult(requestCode, resultCode, data);
        }
    }
}
