/*
 * Shows foils one at a time on a GL surface view, overlays each one's title, code and brand
 * details, and lets the user compare it with colours close to it in Lab space. At creation two
 * loaders start. One builds the list to page through: a single colour built from RGB extras, a
 * selector's foils filtered by searched ids, or the side panel's selected foils. The other loads
 * every foil so similar colours can be searched. The surface view reports page changes, taps and
 * long presses through FoilInterface, which update the overlay, toggle it and start drags into the
 * foils panel. Promoting a similar foil snapshots the current list into savedFoil/savedFoils, and
 * onBackPressed restores it.
 */
package com.meldenex.coloreal.android;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.views.SimilarFoilsDialog;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.gl.SingleFoilSurfaceView;
import com.meldenex.common.helpers.FoilInterface;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.SelectedFoils;
import com.meldenex.common.views.FoilsPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SingleFoilActivity extends AppCompatActivity implements FoilInterface
{

    /**
     * Separate ids keep both loaders registered in the same support LoaderManager; reusing one id
     * would make initLoader hand back the first loader.
     */
    private static final int SELECTED_FOILS_RESULT_LOADER_ID = 1;
    private static final int ALL_FOILS_RESULT_LOADER_ID = 2;

    public static final String SELECTOR_SEARCHED_FOILS = "selectorSearchedFoils";
    /**
     * Read with getLongExtra as a foil id, not a list index; getPositionById and
     * getSelectedFoilsList turn it into selectedFoilIndex.
     */
    public static final String SELECTED_FOIL_ID = "selectedFoilIndex";
    public static final String SELECTOR_ID = "selectorId";
    /**
     * The three colour extras are read with getFloatExtra and build comparedFoil only when all
     * three are present; getRGBIntent writes all of them.
     */
    public static final String COLOR_RED = "clRed";
    public static final String COLOR_GREEN = "clGreen";
    public static final String COLOR_BLUE = "clBlue";

    private SingleFoilSurfaceView surfaceView;
    private TextView topTextView;
    private TextView bottomTextView;
    private TextView middleTextView;
    private ImageView warningImageView;
    private TextView warningTextView;
    private TextView brandTextView;
    private TextView seriesTextView;
    private TextView seriesDescriptionTextView;
    private TextView brandTextViewSimilarFoil;
    private TextView seriesTextViewSimilarFoil;
    private TextView seriesDescriptionTextViewSimilarFoil;
    private View bigDivider;
    private View littleDivider;
    private RelativeLayout warningLayout;

    private Group infoLayout;
    /**
     * Current overlay state; taps flip it through changeViewsState(!viewsHidden).
     */
    private boolean viewsHidden = false;
    /**
     * The list the surface view pages through, indexed by selectedFoilIndex; replaced by the
     * selected-foils loader and by the restore in onBackPressed.
     */
    private List<ColourCard> foils = new ArrayList<>();

    private LinearLayout showcaseLayout;
    private Toolbar toolbar;

    /**
     * Flipped by the 3D menu action, passed to setActiveEnvironmentMapping, and used to pick the
     * pressed or plain icon.
     */
    private boolean isSelectedThreeD;

    private Group infoLayoutSimilarFoil;
    private View similarFoilView;
    private LinearLayout similarFoilLayout;

    private TextView topTextViewSimilarFoil;
    private TextView bottomTextViewSimilarFoil;
    private TextView middleTextViewSimilarFoil;
    private TextView buttonViewSimilarFoil;

    private LinearLayout showcaseSelectedFoilInfo;
    private LinearLayout showcaseSelectedFoilInfoSimilarFoil;
    private View littleDividerSimilarFoil;
    private View bigDividerSimilarFoil;
    private TextView textViewCloseSimilarFoil;

    private ProgressBar progressBar;
    private Handler handler;
    /**
     * Snapshot taken when a similar foil is promoted to the main view; a non-null savedFoil makes
     * back restore the previous list instead of leaving.
     */
    private ColourCard savedFoil = null;
    private List<ColourCard> savedFoils = null;
    private int savedSelectedIndex = 0;
    /**
     * Written on the loader's background thread from the intent before getMaterialList or
     * getSelectedFoilsList compare ids against it.
     */
    private long selectedFoilId = 0;
    private int selectedFoilIndex = 0;
    /**
     * Font colour last applied to the overlay, so setFoilInfo restyles the views only when the
     * colour changes.
     */
    private Integer lastColor = null;
    /**
     * Null until the all-foils loader finishes; until it is non-empty the similar-colours menu
     * item shows a spinner.
     */
    private List<ColourCard> allFoils;
    /**
     * Built in onCreate from the RGB extras; when set, the page list holds only this colour and
     * the similar panel opens once both loaders are done.
     */
    private ColourCard comparedFoil = null;
    /**
     * Foil picked in the similar dialog; non-null means the split comparison is shown and the menu
     * icon is drawn pressed.
     */
    protected ColourCard selectedSimilarFoil = null;
    private ColourCard selectedFoil;
    private FoilsPanel foilsPanel;
    /**
     * Last page reported by foilWasSet; the panel buttons place the foil at this index.
     */
    private int actualFoilIndex = 0;
    private LoaderManager.LoaderCallbacks<List<ColourCard>> selectedFoilsLoaderListener
            = new LoaderManager.LoaderCallbacks<List<ColourCard>>()
    {
        @Override
        public Loader<List<ColourCard>> onCreateLoader(int id, Bundle args)
        {
            return new DaoLoader<List<ColourCard>>(SingleFoilActivity.this)
            {
                @Override
                public List<ColourCard> loadInBackground()
                {
                    // Runs off the UI thread. The id is read here so the selector and panel paths
                    // below can locate the starting foil.
                    Intent intent = getIntent();
                    selectedFoilId = intent.getLongExtra(SELECTED_FOIL_ID, 0);

                    List<ColourCard> materials = new ArrayList<>();
                    // A compared RGB colour takes priority over any selector extra; it is the only
                    // item, so the index is 0.
                    if (comparedFoil != null)
                    {
                        selectedFoilIndex = 0;
                        materials.add(comparedFoil);
                        return materials;
                    } else if ( intent.hasExtra(SELECTOR_ID))
                    {
                        // Without the searched-foils extra this stays empty, and getMaterialList
                        // then keeps no foils.
                        ArrayList<String> searchedFoilIds = new ArrayList<>();
                        if ( intent.hasExtra(SELECTOR_SEARCHED_FOILS))
                            searchedFoilIds = intent.getStringArrayListExtra(SELECTOR_SEARCHED_FOILS);

                        return getMaterialList( intent.getLongExtra(SELECTOR_ID, 0), searchedFoilIds);
                    }
                    else
                    {

                        // Neither a compared colour nor a selector: page through the foils held in
                        // the side panel.
                        return getSelectedFoilsList();
                    }


                }
            };
        }

        @Override
        public void onLoadFinished(Loader<List<ColourCard>> listLoader, final List<ColourCard> materials)
        {
            // On a null or empty result the overlay stays invisible and the progress bar keeps
            // showing, because only the branch below hides it.
            foils = materials;
            if (foils != null && !foils.isEmpty())
            {
                setVisibilityOfViews(View.VISIBLE);
                setFoilInfo(selectedFoilIndex, foils);
                selectedFoil = foils.get(selectedFoilIndex);
                // Copy the list into a final local because the lambda runs later on the GL thread,
                // after the foils field may have been replaced.
                final List<ColourCard> finalFoils = foils;
                surfaceView.queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        surfaceView.setFoils(finalFoils, selectedFoilIndex, SingleFoilActivity.this);
                        // The progress bar is a view, so it is hidden back on the UI thread once
                        // setFoils has run on the GL thread.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
            // Either loader may finish first, so both call compareSelectedFoil. It opens the panel
            // only once allFoils and foils are both loaded.
            if( comparedFoil != null) compareSelectedFoil();
        }

        @Override
        public void onLoaderReset(Loader<List<ColourCard>> listLoader)
        {
            // do nothing
        }
    };

    private LoaderManager.LoaderCallbacks<List<ColourCard>> allFoilsLoaderListener = new
            LoaderManager.LoaderCallbacks<List<ColourCard>>()
    {
        @Override
        public Loader<List<ColourCard>> onCreateLoader(int id, Bundle args)
        {
            return new DaoLoader<List<ColourCard>>(SingleFoilActivity.this)
            {
                @Override
                public List<ColourCard> loadInBackground()
                {
                    // Loads every foil from the DAO; the similar-colour search runs over this
                    // list.
                    return App.get(getBaseContext()).getDao().getFoilDao().getFoils();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<List<ColourCard>> listLoader, final List<ColourCard> materials)
        {
            allFoils = materials;
            // Rebuilds the menu so the similar-colours item swaps its spinner for the icon.
            invalidateOptionsMenu();
            if( comparedFoil != null ) compareSelectedFoil();
        }

        @Override
        public void onLoaderReset(Loader<List<ColourCard>> listLoader)
        {
            // do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_foil);
        // All three channels must be present; the 0f defaults are never used because each extra is
        // checked first.
        if(getIntent().hasExtra(COLOR_RED)&&getIntent().hasExtra(COLOR_GREEN)&&getIntent().hasExtra(COLOR_BLUE))
        {
            comparedFoil=new ColourCard(App.get(this).getAppSettings(), App.get(getBaseContext()).getColorManager(),
                    getIntent().getFloatExtra(COLOR_RED,0f),
                    getIntent().getFloatExtra(COLOR_GREEN,0f),
                    getIntent().getFloatExtra(COLOR_BLUE,0f));
        }
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
        // The screen stays on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        final App app = App.get(this);

        surfaceView = findViewById(R.id.foilSurfaceView);


        // Caches are looked up in App by the surface view's GL cache id, so surfaces with the same
        // id share shaders and textures; both are set before init.
        surfaceView.setShaderCache(app.getShaderCache(surfaceView.getGLCacheId()));
        surfaceView.setTextureCache(app.getTextureCache(surfaceView.getGLCacheId()));
        surfaceView.init(this, app.getAppSettings());

        similarFoilView = findViewById(R.id.similarFoilView);
        similarFoilLayout = findViewById(R.id.similarFoilLayout);
        showcaseSelectedFoilInfo = findViewById(R.id.showcaseSelectedFoilInfo);
        showcaseSelectedFoilInfoSimilarFoil = findViewById(R.id.showcaseSelectedFoilInfoSimilarFoil);
        bigDividerSimilarFoil = findViewById(R.id.bigDividerSimilarFoil);
        littleDividerSimilarFoil = findViewById(R.id.littleDividerSimilarFoil);
        bottomTextViewSimilarFoil = findViewById(R.id.bottomTextViewSimilarFoil);
        topTextViewSimilarFoil = findViewById(R.id.topTextViewSimilarFoil);
        middleTextViewSimilarFoil = findViewById(R.id.middleTextViewSimilarFoil);
        buttonViewSimilarFoil = findViewById(R.id.textViewSimilarFoilView);


        showcaseLayout = findViewById(R.id.showcaseLayout);

        topTextView = findViewById(R.id.topTextView);
        bottomTextView = findViewById(R.id.bottomTextView);
        middleTextView = findViewById(R.id.middleTextView);
        warningImageView = findViewById(R.id.warningImageView);
        warningTextView = findViewById(R.id.warningTextView);

        brandTextView = findViewById(R.id.brandTextView);
        seriesTextView = findViewById(R.id.seriesTextView);
        seriesDescriptionTextView = findViewById(R.id.seriesDescriptionTextView);

        brandTextViewSimilarFoil = findViewById(R.id.brandTextViewSimilarFoil);
        seriesTextViewSimilarFoil = findViewById(R.id.seriesTextViewSimilarFoil);
        seriesDescriptionTextViewSimilarFoil = findViewById(R.id.seriesDescriptionTextViewSimilarFoil);

        bigDivider = findViewById(R.id.bigDivider);
        littleDivider = findViewById(R.id.littleDivider);

        // Emails the panel's selected foils; with no selection it shows a hint toast instead.
        findViewById(R.id.button_calculator).setOnClickListener(v ->
        {
            if( foilsPanel.selectedFoils == null || foilsPanel.selectedFoils.getFoils().size() == 0)
                Toast.makeText( this, getString(R.string.hint_main_screen_visited_second_time), Toast.LENGTH_LONG).show();
            else
                sendMail();
        });
        // Promotes the compared similar foil to the main view. Current list, foil and index are
        // saved first so back can restore them.
        buttonViewSimilarFoil.setOnClickListener(v -> {
            if( selectedSimilarFoil == null ) return;
            savedFoil = selectedFoil;
            savedFoils = foils;
            savedSelectedIndex = selectedFoilIndex;
            // Local copy, because resetSimilarFoil below sets the field to null before the queued
            // GL event runs.
            final ColourCard selectedSimilarFoil = this.selectedSimilarFoil;
            this.surfaceView.queueEvent(() ->
            {
                List<ColourCard> materials = new ArrayList<>();
                materials.add(selectedSimilarFoil);
                surfaceView.setFoils(materials, 0, SingleFoilActivity.this);
                surfaceView.requestRender();
            });


            setFoilInfo(selectedSimilarFoil);

            resetSimilarFoil();
            // Must follow resetSimilarFoil, which turns scrolling back on; paging stays off while
            // only the promoted foil is shown.
            surfaceView.setAllowedScroll(false);
        });

        textViewCloseSimilarFoil = findViewById(R.id.textViewClose);
        textViewCloseSimilarFoil.setOnClickListener((v) -> resetSimilarFoil());

        warningLayout = findViewById(R.id.warningLayout);
        infoLayout = findViewById(R.id.infoLayout);
        infoLayoutSimilarFoil = findViewById(R.id.infoLayoutSimilarFoil);
        progressBar = findViewById(R.id.progress_bar);
        handler = new Handler();

        // The overlay stays hidden until the selected-foils loader delivers a non-empty list.
        setVisibilityOfViews(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0).setOnDragListener((v, event) ->
        {
            if (event.getAction() == DragEvent.ACTION_DROP)
            {
                foilsPanel.refreshMenuButtons(null, false);
            }
            return true;
        });

        foilsPanel = findViewById(R.id.foils_panel);
        foilsPanel.setAppSettings( app.getAppSettings());
        foilsPanel.init( R.layout.side_menu_layout);

        // The button's index among its parent's children is the slot number; clicking places the
        // foil currently on screen (actualFoilIndex) into that slot.
        for (ImageButton imageButton : foilsPanel.buttonList)
        {
            imageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int num = ((ViewGroup)view.getParent()).indexOfChild(view);

                    if( ((foils != null) && (foils.size() > 0)))
                        foilsPanel.setFoilsOnClick(num, foils.get(actualFoilIndex));

                }
            });
        }

        // Both loaders start together and may finish in either order; each finish handler checks
        // for comparedFoil.
        getSupportLoaderManager().initLoader(SELECTED_FOILS_RESULT_LOADER_ID, null, selectedFoilsLoaderListener);
        getSupportLoaderManager().initLoader(ALL_FOILS_RESULT_LOADER_ID, null, allFoilsLoaderListener);
    }

    @Override
    protected void onPause()
    {

        super.onPause();
        // The GL thread and sensors run only while the activity is in the foreground; onResume
        // starts them again.
        surfaceView.onPause();
        surfaceView.stopSensors();
    }

    @Override
    protected void onResume()
    {

        super.onResume();
        surfaceView.onResume();
        surfaceView.startSensors();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem menuItem = menu.findItem(R.id.action_similar_colors);
        if ( menuItem != null )
        {
            // Similar colours are offered only for BasicColor foils, and the item shows a spinner
            // until allFoils holds at least one foil.
            menuItem.setVisible(selectedFoil != null && selectedFoil.materialType == MaterialType.BasicColor);
            menuItem.setActionView((allFoils != null && allFoils.size() > 0) ? null : new ProgressBar(this));
            menuItem.setIcon(getResources().getDrawable(
                    selectedSimilarFoil != null ? R.drawable.similar_colors_pressed : R.drawable.similar_colors));
        }
        MenuItem item = menu.findItem(R.id.action_3d);
        if ( item != null )
        {
            // The 3D toggle is offered only for foils that are not BasicColor, the opposite of the
            // similar-colours item.
            item.setVisible(selectedFoil != null && selectedFoil.materialType != MaterialType.BasicColor);
            item.setIcon(getResources().getDrawable(isSelectedThreeD ? R.drawable.pressed_three_d : R.drawable.three_d));
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.action_bar_single_foil_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The similar-colours item toggles: it closes an open comparison, otherwise it opens the
        // panel.
        if ( item.getItemId() == R.id.action_similar_colors)
        {
            supportInvalidateOptionsMenu();
            if ( selectedSimilarFoil != null) resetSimilarFoil();
            else showSimilarFoilsPanel();
        }
        else if ( item.getItemId() == R.id.action_3d )
        {
            isSelectedThreeD = !isSelectedThreeD;
            surfaceView.setActiveEnvironmentMapping( isSelectedThreeD);
        }
        else if (item.getItemId() == android.R.id.home)
        {
            // Home goes through onBackPressed so a promoted similar foil is restored before the
            // activity leaves.
            onBackPressed();
            return true;
        }
        // Refreshes the item icons after the toggles above changed their state.
        supportInvalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }



    /**
     * Collects similar foils from allFoils and shows them in a SimilarFoilsDialog; with none
     * found, offers to open the materials screen instead.
     */
    private void showSimilarFoilsPanel()
    {
        final List<ColourCard> similarFoils = new ArrayList<>();

        // Keeps foils within Consts.COLOR_DELTA_E of the visible foil in Lab space and skips the
        // visible foil's own id. At most Consts.MAX_SIMILAR_COLORS are kept, taken in allFoils
        // order rather than nearest first.
        for ( ColourCard card: allFoils)
        {
            // getVisibleFoil is foils.get(selectedFoilIndex), the foil on screen; its own id is
            // compared so it never lists itself.
            if (App.get(getBaseContext()).getColorManager().colorsWithinDeltaE(Consts.COLOR_DELTA_E, getVisibleFoil().colorLabL, getVisibleFoil().colorLabA, getVisibleFoil().colorLabB, card.colorLabL, card.colorLabA, card.colorLabB)
                    && getVisibleFoil().id != card.id)
                if ( similarFoils.size() < Consts.MAX_SIMILAR_COLORS) similarFoils.add(card);
        }

        // No match: the dialog either opens the materials activity or cancels; in both cases the
        // menu is refreshed and no panel opens.
        if ( similarFoils.size() == 0)
        {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.singleFoilSimilarCOlorView))
                    .setMessage(getString(R.string.singleFoilSimilarColorMessage))
                    .setPositiveButton(getString(R.string.alertDownload), (DialogInterface di, int i) ->{
                        supportInvalidateOptionsMenu();
                        startActivity(new Intent(this, App.get(this).getMaterialsActivity()));
                    })
                    .setNegativeButton(getString(R.string.alertCancel), (DialogInterface di, int i) ->
                    {
                        supportInvalidateOptionsMenu();
                    }).create().show();
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Any dialog already shown under the same tag is removed first, so only one is open at a
        // time.
        Fragment alreadyExisting = fragmentManager.findFragmentByTag(SimilarFoilsDialog.class.getName());
        if(alreadyExisting != null)
            fragmentManager.beginTransaction().remove(alreadyExisting).commit();

        SimilarFoilsDialog
                similarFoilsDialog = new SimilarFoilsDialog();
        similarFoilsDialog.setSimilarFoils(similarFoils)
                .setVisibleFoil(getVisibleFoil())
                .setOnSimilarFoilClickListener(new SimilarFoilsDialog.OnSimilarDialogActionListener()
                {
                    @Override
                    public void onDialogCancel()
                    {
                        onAlertSimilarFoilsHide();
                    }

                    @Override
                    public void onFoilClick(ColourCard card)
                    {
                        // Shows the split view: the chosen foil's colour fills similarFoilView,
                        // paging is locked, and both info columns get half the width.
                        setSelectedSimilarFoil( card);
                        infoLayoutSimilarFoil.setVisibility(View.VISIBLE);
                        similarFoilLayout.setVisibility(View.VISIBLE);
                        similarFoilView.setBackgroundColor(selectedSimilarFoil.getColor());
                        surfaceView.setAllowedScroll(false);
                        warningLayout.setVisibility(View.GONE);
                        setSimilarFoilInfo();
                        ((LinearLayout.LayoutParams)showcaseSelectedFoilInfo.getLayoutParams()).weight = 0.5f;
                        ((LinearLayout.LayoutParams)showcaseSelectedFoilInfoSimilarFoil.getLayoutParams()).weight = 0.5f;

                        // A long press on the similar swatch drags that foil into the side panel,
                        // the same way foilLongPressed does for the main foil.
                        similarFoilView.setOnLongClickListener(new View.OnLongClickListener()
                        {
                            @Override
                            public boolean onLongClick(View view)
                            {
                                ImageButton buttonView = foilsPanel.getButtonView();
                                foilsPanel.setMaterialToMenuButton( selectedSimilarFoil, buttonView, 0 );

                                if (buttonView.startDrag(null, new View.DragShadowBuilder(buttonView)
                                        {
                                            public void onProvideShadowMetrics(Point size, Point touch)
                                            {
                                                super.onProvideShadowMetrics(size, touch);
                                                // Puts the touch point at 102% of the shadow's size,
                                                // so the finger sits just past its lower-right
                                                // corner and the shadow appears above and left of
                                                // it.
                                                touch.set((int)(size.x * 1.02f), (int)(size.y * 1.02f));
                                            }
                                        }, buttonView, 0))
                                {
                                    // The panel records the foil only when startDrag reports that
                                    // the drag began.
                                    foilsPanel.selectedFoil = selectedSimilarFoil;
                                    foilsPanel.refreshMenuButtons( null, true);
                                }
                                return false;
                            }
                        });

                        // A tap cancels any pending auto-hide and toggles the overlay.
                        similarFoilView.setOnClickListener(v ->
                        {
                            stopTimer();
                            changeViewsState(!viewsHidden);
                        });
                    }
                });
        similarFoilsDialog.show(fragmentManager, SimilarFoilsDialog.class.getName());
        // Hook run after the dialog is shown; the base version does nothing.
        onAlertSimilarFoilsShow();
    }

    protected void onAlertSimilarFoilsShow() {}

    /**
     * Clears the similar foil and closes the split. New params with width 0 let the weights decide
     * the widths: main info gets 1, similar info 0.
     */
    protected void resetSimilarFoil()
    {
        setSelectedSimilarFoil(null);
        infoLayoutSimilarFoil.setVisibility(View.GONE);
        similarFoilLayout.setVisibility(View.GONE);
        surfaceView.setAllowedScroll(true);
        LinearLayout.LayoutParams selectedInfoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        selectedInfoParams.weight = 1f;
        showcaseSelectedFoilInfo.setLayoutParams(selectedInfoParams);
        LinearLayout.LayoutParams similarInfoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        similarInfoParams.weight = 0f;
        showcaseSelectedFoilInfoSimilarFoil.setLayoutParams(similarInfoParams);
    }

    @Override
    public void onBackPressed()
    {
        // A non-null savedFoil means a similar foil was promoted; back restores the saved list and
        // index, then reopens the similar panel instead of leaving.
        if( savedFoil != null)
        {
            selectedFoil = savedFoil;
            savedFoil = null;
            foils = savedFoils;
            surfaceView.queueEvent(() ->
            {
                // The lambda reads the foils field when it runs; it was already set back to the
                // saved list above.
                surfaceView.setFoils(foils, savedSelectedIndex, this);
                surfaceView.requestRender();
            });
            savedFoils = null;
            resetSimilarFoil();
            setFoilInfo( selectedFoil);
            showSimilarFoilsPanel();
            return;
        }
        super.onBackPressed();
    }

    protected void onAlertSimilarFoilsHide()
    {
        supportInvalidateOptionsMenu();
    }
    /**
     * Called when either loader finishes; opens the panel only once allFoils is loaded and foils
     * is non-empty.
     */
    private void compareSelectedFoil()
    {
        supportInvalidateOptionsMenu();
        if( allFoils != null && !foils.isEmpty()) showSimilarFoilsPanel();
    }

    private ColourCard getVisibleFoil() {
        return foils.get(selectedFoilIndex);
    }

    private void setVisibilityOfViews(int visibility)
    {
        showcaseLayout.setVisibility(visibility);
        infoLayout.setVisibility(visibility);
    }

    /**
     * A mailto URI with an empty address lets the user pick the recipient in their mail app; the
     * chooser throws ActivityNotFoundException when no app handles it.
     */
    private void sendMail()
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mailSubject));
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getEmailBody()));

        try
        {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(this, "There are no email clients installed.",  Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Body order: intro text, opening table tag, one row per panel foil in panel order,
     * disclaimer, closing table tag.
     */
    private String getEmailBody()
    {
        String result = (getString(R.string.mailMessageBody));
        result +="<table width='100%'>";

        for (ColourCard mat :  foilsPanel.selectedFoils.getFoils())
        {
            result +=getMaterialRow(mat);
        }

        result += getString(R.string.mailDislaimer);
        result +="</table>";
        return result;
    }

    /**
     * Each row holds brand, name, code and link, each ending in a line break; the link gets two to
     * separate rows.
     */
    private String getMaterialRow(ColourCard mat)
    {
        String result = "";
        result += String.format("%1$s<br />", makeRSymbolSuperScriptInHtmlString(mat.brandName));
        result += String.format("%1$s<br />", makeRSymbolSuperScriptInHtmlString(mat.name));
        result += String.format("%1$s<br />", mat.code);
        result += String.format("%1$s<br /><br />", makeLinkToImage(mat));
        return result;
    }

    /**
     * Wraps each registered-trademark sign in sup and small tags and parses the result as HTML.
     */
    private Spanned makeRSymbolSuperScriptInHtmlString(String text)
    {
        return Html.fromHtml(text.replace("®", "<sup><small>®</small></sup>"));
    }

    /**
     * With a thumbnail blob key the link points at the app's API blob path; otherwise it carries
     * the foil's Lab values as query parameters.
     */
    private String makeLinkToImage(ColourCard mat)
    {
        if (mat.colorFanThumbnailBlobKey != null)
        {
            String url = App.get(this).getAppSettings().getApiUrl() + "/blobs/" + mat.colorFanThumbnailBlobKey;
            return "<a href='" + url + "'>" + mat.name + "</a>";
        }
        else
        {
            // Locale.ROOT keeps '.' as the decimal separator whatever the device locale; %f gives
            // six decimals, so L = 52.5 is written 52.500000.
            return String.format(Locale.ROOT, "<a href='https://foil-thumbs.example/api/v2/foils_thumbs?l=%1$f&a=%2$f&b=%3$f'>%4$s</a> ",
                    mat.colorLabL,
                    mat.colorLabA,
                    mat.colorLabB,
                    mat.name);
        }
    }
    /**
     * Keeps only the selector's foils whose id, written as a decimal string, is in searchedFoilIds,
     * in DAO order. An empty searchedFoilIds list gives an empty result.
     */
    private List<ColourCard> getMaterialList(long selectorId, ArrayList<String> searchedFoilIds)
    {
        List<ColourCard> materials = new ArrayList<>();
        List<ColourCard> mats = App.get(getBaseContext()).getDao().getFoilDao().getFoilForSelectorId(selectorId);
        for (ColourCard mat : mats)
        {
            // Ids are compared as decimal strings, so id 42 matches the entry "42".
            if (searchedFoilIds.contains(String.format("%s", mat.id)))
                materials.add(mat);
        }
        // Index of selectedFoilId in the filtered list, or 0 when it is absent.
        selectedFoilIndex = getPositionById(materials);

        return materials;
    }

    /**
     * Null panel slots are skipped and newPosition counts only the kept foils, so the index
     * matches the compacted list: slots [A, null, B] with B selected give [A, B] and index 1. If
     * no id matches, selectedFoilIndex keeps its earlier value.
     */
    private List<ColourCard> getSelectedFoilsList()
    {
        List<ColourCard> selectedFoils = new ArrayList<>();
        SelectedFoils panelFoils = foilsPanel.selectedFoils;
        int newPosition = 0;
        for (int i = 0; i < panelFoils.size(); i++)
        {
            ColourCard material = panelFoils.get(i);
            if (material != null)
            {
                selectedFoils.add(material);
                if (material.id == selectedFoilId)
                    selectedFoilIndex = newPosition;
                newPosition++;
            }
        }

        return selectedFoils;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }



    /**
     * An index outside the list hides the overlay instead of showing a foil.
     */
    private void setFoilInfo(int position, List<ColourCard> foilList)
    {
        if(position >= foilList.size() || position < 0)
        {
            changeViewsState( true);
            return;
        }
        selectedFoil = foilList.get(position);
        selectedFoilIndex = position;
        setFoilInfo(selectedFoil);
    }

    protected void setFoilInfo(final ColourCard mat)
    {
        // The warning shows when the colour is out of gamut or the material is unsupported;
        // INVISIBLE keeps its space in the layout.
        if( !mat.isInGamut || !mat.supportedMaterial)
        {
            warningLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            warningLayout.setVisibility(View.INVISIBLE);
        }
        // With a custom order, each of the three rows shows the field chosen by getTitleByRow.
        if (mat.foilCardCustomRowsOrder != null)
        {
            topTextView.setText(getTitleByRow(mat, 0));
            middleTextView.setText(getTitleByRow(mat, 1));
            bottomTextView.setText(getTitleByRow(mat, 2));
        }
        else
        {
            topTextView.setText(mat.title);
            middleTextView.setText(mat.code);
            bottomTextView.setText(mat.ralCode);
        }

        int fontColor = mat.getFontColor();
        // Unboxes lastColor for the comparison; paging between two foils with the same font colour
        // skips the seven restyling calls.
        if ( lastColor == null || lastColor != fontColor)
        {
            topTextView.setTextColor(fontColor);
            middleTextView.setTextColor(fontColor);
            bottomTextView.setTextColor(fontColor);
            warningTextView.setTextColor(fontColor);
            warningImageView.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
            bigDivider.setBackgroundColor(fontColor);
            littleDivider.setBackgroundColor(fontColor);
            lastColor = fontColor;
        }

        brandTextView.setText(mat.brandName);
        seriesTextView.setText(mat.seriesName);
        seriesDescriptionTextView.setText(mat.seriesDescription);


        // The info group hides only when name, RAL code and code are all null.
        infoLayout.setVisibility((mat.name == null && mat.ralCode == null && mat.code == null)
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the similar-foil column like setFoilInfo but without the lastColor check. Button and
     * close borders use the white drawable for white text and the black one for any other colour.
     */
    private void setSimilarFoilInfo()
    {
        if (selectedSimilarFoil.foilCardCustomRowsOrder != null)
        {
            topTextViewSimilarFoil.setText(getTitleByRow(selectedSimilarFoil, 0));
            middleTextViewSimilarFoil.setText(getTitleByRow(selectedSimilarFoil, 1));
            bottomTextViewSimilarFoil.setText(getTitleByRow(selectedSimilarFoil, 2));
        }
        else
        {
            topTextViewSimilarFoil.setText(selectedSimilarFoil.title);
            middleTextViewSimilarFoil.setText(selectedSimilarFoil.code);
            bottomTextViewSimilarFoil.setText(selectedSimilarFoil.ralCode);
        }
        int fontColor = selectedSimilarFoil.getFontColor();
        topTextViewSimilarFoil.setTextColor(fontColor);
        middleTextViewSimilarFoil.setTextColor(fontColor);
        bottomTextViewSimilarFoil.setTextColor(fontColor);
        bigDividerSimilarFoil.setBackgroundColor(fontColor);
        littleDividerSimilarFoil.setBackgroundColor(fontColor);
        buttonViewSimilarFoil.setTextColor(fontColor);
        buttonViewSimilarFoil.setBackground(getResources().getDrawable(
                fontColor == Color.WHITE ? R.drawable.bg_border_white : R.drawable.bg_border_black));

        textViewCloseSimilarFoil.setTextColor(selectedSimilarFoil.getFontColor());
        textViewCloseSimilarFoil.setBackground(getResources().getDrawable(
                selectedSimilarFoil.getFontColor() == Color.WHITE ? R.drawable.bg_border_white : R.drawable.bg_border_black));

        brandTextViewSimilarFoil.setText(selectedSimilarFoil.brandName);
        seriesTextViewSimilarFoil.setText(selectedSimilarFoil.seriesName);
        seriesDescriptionTextViewSimilarFoil.setText(selectedSimilarFoil.seriesDescription);
    }

    /**
     * Also refreshes the menu so the similar-colours icon matches, and shows or hides the similar
     * layout.
     */
    protected void setSelectedSimilarFoil(ColourCard selectedSimilarFoil)
    {
        this.selectedSimilarFoil = selectedSimilarFoil;
        supportInvalidateOptionsMenu();
        similarFoilLayout.setVisibility(selectedSimilarFoil == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns 0 for an empty list or when no foil has selectedFoilId.
     */
    private int getPositionById(List<ColourCard> selectedFoils)
    {
        for (int i = 0; i < selectedFoils.size(); i++)
        {
            ColourCard mat = selectedFoils.get(i);
            if (mat != null && mat.id == selectedFoilId)
                return i;
        }
        return 0;
    }

    // Row order values: 0 = title, 1 = code, 2 = RAL code
    private String getTitleByRow(ColourCard material, int rowNum)
    {
        // A null entry or a value other than 0, 1 or 2 falls back to the title.
        Integer visibleField = material.foilCardCustomRowsOrder.get(rowNum);
        if (visibleField != null)
        {
            switch (visibleField)
            {
                case 0:
                    return material.title;
                case 1:
                    return material.code;
                case 2:
                    return material.ralCode;
            }
        }
        return material.title;
    }

    /**
     * Fades the 13 overlay views between alpha 1 and 0 over 500 ms. It slides the bottom showcase
     * down by its own height and the toolbar up by its height, so both leave the screen. Each fade
     * starts at its from value, so views already at the target jump before animating.
     */
    protected void changeViewsState(boolean isHidden)
    {
        viewsHidden = isHidden;
        float from = isHidden ? 1f : 0f;
        float to = isHidden ? 0f : 1f;

        ObjectAnimator.ofFloat(topTextView, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(middleTextView, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(bottomTextView, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(bigDivider, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(littleDivider, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(warningLayout, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(topTextViewSimilarFoil, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(middleTextViewSimilarFoil, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(bottomTextViewSimilarFoil, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(bigDividerSimilarFoil, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(littleDividerSimilarFoil, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(textViewCloseSimilarFoil, "alpha", from, to)
                .setDuration(500).start();

        ObjectAnimator.ofFloat(buttonViewSimilarFoil, "alpha", from, to)
                .setDuration(500).start();

        showcaseLayout.animate().translationY(isHidden ? showcaseLayout.getHeight() : 0f).setDuration(500);
        toolbar.animate().translationY(isHidden ? -toolbar.getHeight() : 0f).setDuration(500);
    }


    /**
     * Posts an overlay hide 5000 ms later while handler still exists.
     */
    private void startTimer()
    {
        if (handler != null)
        {
            handler.postDelayed(() -> changeViewsState(true), 5000);
        }
    }

    /**
     * Removes pending callbacks and drops the handler, so startTimer posts nothing after this.
     */
    private void stopTimer()
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }


    /**
     * Carries the RGB channels and the selector saved in prefs. The activity class comes from App,
     * so App decides which activity opens.
     */
    public static Intent getRGBIntent(Context context, float red, float green, float blue)
    {
        Intent intent = new Intent( context, App.get(context).getSingleFoilActivity());
        intent.putExtra(COLOR_RED, red);
        intent.putExtra(COLOR_GREEN, green);
        intent.putExtra(COLOR_BLUE, blue);
        intent.putExtra( SELECTOR_ID, App.get(context).getPrefs().getSelectedSelector());
            return intent;
    }

    /**
     * Called when the surface view settles on a page: cancels auto-hide, updates the overlay and
     * menu, and remembers the index for panel buttons.
     */
    @Override
    public void foilWasSet(int position)
    {
        stopTimer();
        setFoilInfo(position, foils);
        supportInvalidateOptionsMenu();
        actualFoilIndex = position;
    }

    /**
     * A tap on the foil toggles the overlay and cancels any pending auto-hide.
     */
    @Override
    public void foilWasTapped()
    {
        stopTimer();
        changeViewsState(!viewsHidden);
    }

    /**
     * Loads the pressed foil onto the panel's drag button and drags it; the drop is handled by the
     * content view's listener set in onCreate.
     */
    @Override
    public void foilLongPressed(int position)
    {
        selectedFoil = foils.get(position);
        ImageButton buttonView = foilsPanel.getButtonView();
        foilsPanel.setMaterialToMenuButton( selectedFoil, buttonView, 0 );

        if (buttonView.startDrag(null, new View.DragShadowBuilder(buttonView)
                {
                    public void onProvideShadowMetrics(Point size, Point touch)
                    {
                        super.onProvideShadowMetrics(size, touch);
                        touch.set((int)(size.x * 1.02f), (int)(size.y * 1.02f));
                    }
                }, buttonView, 0))
        {
            foilsPanel.selectedFoil = selectedFoil;
            foilsPanel.refreshMenuButtons( null, true);
        }
    }


}
