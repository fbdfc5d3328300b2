/*
 * Search screen that narrows the foil list by free text and by six category pagers, and returns
 * the choice to its caller. Each pager scroll maps every pager's current position to a category
 * value through FoilDao, and then reruns loader 0. The loader counts matching foils on a
 * background thread from searchedText and those values, and the count is shown on the found
 * button. Pager positions are read from Prefs when the screen opens and written back when the
 * found button is pressed, and the text and category values go back to the caller in the result
 * Intent.
 */
package com.meldenex.coloreal.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.views.FilterViewPagerAdapter;
import com.meldenex.coloreal.android.views.ViewPagerArrowIndicator;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.model.dao.FoilDao;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Integer>, ViewPager.OnPageChangeListener {

    /**
     * Extra key for the search text in the result Intent. It is always set, even when the text is
     * empty.
     */
    public static final String SEARCHED_STRING = "searchedString";
    /**
     * Extra key for a String array of non-empty category values. It is set only when at least one
     * category is selected.
     */
    public static final String SEARCHED_CATEGORIES = "searchedCategories";

    private ViewPagerArrowIndicator firstArrowIndicator, secondArrowIndicator, thirdArrowIndicator, fourthArrowIndicator, fifthArrowIndicator, sixthArrowIndicator;

    private ImageButton refreshButton;
    private Button foundButton;
    private EditText searchEditText;
    private View fifth_category_container, sixth_category_container;

    private ViewPager placeOfUsageViewPager, finishingViewPager, transparencyViewPager, textureViewPager, adhesiveViewPager,durabilityViewPager;

    /**
     * Category values mapped from each pager's current position. They stay null until the first
     * onPageScrolled, so the count started from onCreate runs with no categories.
     */
    private String firstCategorySelectedValue = null, secondCategorySelectedValue = null, thirdCategorySelectedValue = null, fourthCategorySelectedValue = null, fifthCategorySelectedValue = null, sixthCategorySelectedValue = null;

    /**
     * Text the loader searches for. It is updated only on the keyboard's Done action or by a
     * reset, not on every keystroke.
     */
    private String searchedText = "";

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen without calling setResult, so the caller gets no result data.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        firstArrowIndicator = findViewById(R.id.first_arrow_indicator);
        placeOfUsageViewPager = firstArrowIndicator.getViewPager();

        secondArrowIndicator = findViewById(R.id.second_arrow_indicator);
        finishingViewPager = secondArrowIndicator.getViewPager();

        thirdArrowIndicator = findViewById(R.id.third_arrow_indicator);
        textureViewPager = thirdArrowIndicator.getViewPager();

        fourthArrowIndicator = findViewById(R.id.fourth_arrow_indicator);
        adhesiveViewPager = fourthArrowIndicator.getViewPager();

        fifthArrowIndicator = findViewById(R.id.fifth_arrow_indicator);
        transparencyViewPager = fifthArrowIndicator.getViewPager();

        sixthArrowIndicator = findViewById(R.id.sixth_arrow_indicator);
        durabilityViewPager = sixthArrowIndicator.getViewPager();

        fifth_category_container = findViewById(R.id.fifth_category_container);
        sixth_category_container = findViewById(R.id.sixth_category_container);

        fifth_category_container.setVisibility("white".equals("spandex") ? View.GONE : View.VISIBLE);
        sixth_category_container.setVisibility("white".equals("spandex") ? View.VISIBLE : View.GONE);

        refreshButton = findViewById(R.id.refresh_imagebutton);
        // Resets every filter and recounts. It does not close the screen.
        refreshButton.setOnClickListener(view->refreshViewPagers());

        foundButton = findViewById(R.id.founded_button);
        foundButton.setOnClickListener(v->{

            //Save category
            int[] currentCategory ={placeOfUsageViewPager.getCurrentItem(), finishingViewPager.getCurrentItem(), textureViewPager.getCurrentItem(), adhesiveViewPager.getCurrentItem(), transparencyViewPager.getCurrentItem()};
            // Stores the positions of the first five pagers so that initViewPagers can restore
            // them next time.
            Prefs.get(this).saveFiltersCategory(currentCategory);

            Intent resultIntent = new Intent();

            //Put searched text
            if (searchEditText.getText().length() > 0){
                resultIntent.putExtra(SEARCHED_STRING, searchEditText.getText().toString());
            }else{
                resultIntent.putExtra(SEARCHED_STRING, searchEditText.getText().toString());
            }

            //Put selected categories
            String[] filters = getSelectedCategoriesValues();
            // getSelectedCategoriesValues returns null instead of an empty array, so the extra is
            // left out when nothing is selected.
            if (filters != null && filters.length > 0){
                resultIntent.putExtra(SEARCHED_CATEGORIES, filters);
            }

            setResult(RESULT_OK, resultIntent);
            finish();
        });

        searchEditText = findViewById(R.id.search_edittext);
        // Only IME_ACTION_DONE is handled. Returning true consumes the event, and any other action
        // returns false so the default handling runs.
        searchEditText.setOnEditorActionListener((textView, actionId, event)-> {
            if (actionId == EditorInfo.IME_ACTION_DONE){
                searchedText = textView.getText().toString();
                // searchedText must be assigned before the restart, because the new loader reads
                // the field when it runs.
                getFoilsNumbers();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return true;
            }
            return false;
        });

        initViewPagers();
        // Starts the first count. Unlike restartLoader, initLoader reuses an existing loader with
        // id 0 if one exists.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Gives each pager an adapter built from its label array, registers this activity as its page
     * listener, and moves it to the position stored in Prefs. Indexes 0 to 5 of the stored array
     * go to the pagers in the order usage, finishing, texture, adhesive, transparency, durability.
     */
    private void initViewPagers(){

        int[] lastCategory = Prefs.get(this).getFiltersCategory();

        FilterViewPagerAdapter filterViewPagerAdapter = new FilterViewPagerAdapter(this,getResources().getStringArray(R.array.placeOfUsageStrings) );
        placeOfUsageViewPager.setAdapter(filterViewPagerAdapter);
        placeOfUsageViewPager.addOnPageChangeListener(this);
        placeOfUsageViewPager.setCurrentItem(lastCategory[0]);

        FilterViewPagerAdapter finishingViewPagerAdapter = new FilterViewPagerAdapter(this, getResources().getStringArray(R.array.finishingStrings));
        finishingViewPager.setAdapter(finishingViewPagerAdapter);
        finishingViewPager.addOnPageChangeListener(this);
        finishingViewPager.setCurrentItem(lastCategory[1]);

        FilterViewPagerAdapter textureViewPagerAdapter = new FilterViewPagerAdapter(this,getResources().getStringArray(R.array.textureStrings));
        textureViewPager.setAdapter(textureViewPagerAdapter);
        textureViewPager.addOnPageChangeListener(this);
        textureViewPager.setCurrentItem(lastCategory[2]);

        FilterViewPagerAdapter adhesiveViewPagerAdapter = new FilterViewPagerAdapter(this, getResources().getStringArray(R.array.adhesiveStrings));
        adhesiveViewPager.setAdapter(adhesiveViewPagerAdapter);
        adhesiveViewPager.addOnPageChangeListener(this);
        adhesiveViewPager.setCurrentItem(lastCategory[3]);

        FilterViewPagerAdapter transparencyViewPagerAdapter = new FilterViewPagerAdapter(this,getResources().getStringArray(R.array.transparencyStrings));
        transparencyViewPager.setAdapter(transparencyViewPagerAdapter);
        transparencyViewPager.addOnPageChangeListener(this);
        transparencyViewPager.setCurrentItem(lastCategory[4]);

        ArrayList<String> stringArrayList = getDurabilityStrings();
        FilterViewPagerAdapter durabilityViewPagerAdapter = new FilterViewPagerAdapter(this, stringArrayList.toArray(new String[stringArrayList.size()]));
        durabilityViewPager.setAdapter(durabilityViewPagerAdapter);
        durabilityViewPager.addOnPageChangeListener(this);
        durabilityViewPager.setCurrentItem(lastCategory[5]);
    }

    /**
     * Builds the durability labels. Index 0 is the not_specified label, and each index i from 1 to
     * DURATION_CATEGORY_COUNT is the plural "years" label for i. For example, a count of 3 gives
     * four labels: not specified, then 1, 2 and 3 years.
     */
    private ArrayList<String> getDurabilityStrings() {
        ArrayList<String> durabilityStrings = new ArrayList<>();
        durabilityStrings.add(getString(R.string.not_specified));
        for (int i=1; i<=FoilDao.DURATION_CATEGORY_COUNT;i++){
            durabilityStrings.add(getResources().getQuantityString(R.plurals.years, i, i));
        }
        return durabilityStrings;
    }

    /**
     * Moving a pager to item 0 can raise page callbacks, which refresh the category values and
     * recount. The explicit getFoilsNumbers call recounts once more after the text is cleared.
     */
    private void refreshViewPagers(){
        placeOfUsageViewPager.setCurrentItem(0);
        finishingViewPager.setCurrentItem(0);
        textureViewPager.setCurrentItem(0);
        adhesiveViewPager.setCurrentItem(0);
        transparencyViewPager.setCurrentItem(0);
        durabilityViewPager.setCurrentItem(0);
        searchedText = "";
        searchEditText.setText(searchedText);
        getFoilsNumbers();
    }

    /**
     * Gathers the non-null, non-empty values in pager order from first to sixth, and skips the
     * rest. For example, if only the second and fifth are set, it returns a two-element array with
     * those values.
     */
    private String[] getSelectedCategoriesValues(){

        List<String> selectedCategoriesValues = new ArrayList<>();

        if (firstCategorySelectedValue != null && !firstCategorySelectedValue.isEmpty())
            selectedCategoriesValues.add(firstCategorySelectedValue);

        if (secondCategorySelectedValue != null && !secondCategorySelectedValue.isEmpty())
            selectedCategoriesValues.add(secondCategorySelectedValue);

        if (thirdCategorySelectedValue != null && !thirdCategorySelectedValue.isEmpty())
            selectedCategoriesValues.add(thirdCategorySelectedValue);

        if (fourthCategorySelectedValue != null && !fourthCategorySelectedValue.isEmpty())
            selectedCategoriesValues.add(fourthCategorySelectedValue);

        if (fifthCategorySelectedValue != null && !fifthCategorySelectedValue.isEmpty())
            selectedCategoriesValues.add(fifthCategorySelectedValue);

        if (sixthCategorySelectedValue != null && !sixthCategorySelectedValue.isEmpty())
            selectedCategoriesValues.add(sixthCategorySelectedValue);

        if (selectedCategoriesValues.size() > 0)
            return selectedCategoriesValues.toArray(new String[selectedCategoriesValues.size()]);
        return null;
    }

    /**
     * restartLoader drops any running load with id 0 and starts a new one, so only the latest
     * filter state reaches onLoadFinished.
     */
    private void getFoilsNumbers(){
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    private void setFoundedResult(int number){
        // Puts the show label and the count on two lines, such as the label then 12.
        foundButton.setText(String.format("%s\n%s", getString(R.string.show), String.valueOf(number)));

        // The button is disabled when there are no matches, so an empty result cannot be
        // confirmed.
        if (number == 0)
            foundButton.setEnabled(false);
        else
            foundButton.setEnabled(true);
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        return new DaoLoader<Integer>(this) {
            @Override
            public Integer loadInBackground() {
                // Runs off the main thread and reads the activity's fields at load time, so the
                // count reflects the filter state when the load begins.
                return App.get(getContext()).getDao().getFoilDao().getFoilsNumbersForSearchTextWithCategory(searchedText, getSelectedCategoriesValues());
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer data) {
        // A null result leaves the button's text and enabled state as they were.
        if (data != null) {
            setFoundedResult(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {

    }

    /**
     * Recomputes all six values from the pagers' current items, not from position, and restarts
     * the count on each scroll callback.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        firstCategorySelectedValue = FoilDao.getSearchCategoryValue(FoilDao.FIRST_CATEGORY, placeOfUsageViewPager.getCurrentItem());
        secondCategorySelectedValue =FoilDao.getSearchCategoryValue(FoilDao.SECOND_CATEGORY, finishingViewPager.getCurrentItem());
        thirdCategorySelectedValue = FoilDao.getSearchCategoryValue(FoilDao.THIRD_CATEGORY, textureViewPager.getCurrentItem());
        fourthCategorySelectedValue = FoilDao.getSearchCategoryValue(FoilDao.FOURTH_CATEGORY,adhesiveViewPager.getCurrentItem());
        fifthCategorySelectedValue = FoilDao.getSearchCategoryValue(FoilDao.FIFTH_CATEGORY, transparencyViewPager.getCurrentItem());
        sixthCategorySelectedValue = FoilDao.getSearchCategoryValue(FoilDao.SIXTH_CATEGORY, durabilityViewPager.getCurrentItem());
        getFoilsNumbers();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
