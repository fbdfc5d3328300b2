/*
 * Shows a full-screen, transparent, undimmed dialog that lists similar colour cards. Callers chain
 * setSimilarFoils, setVisibleFoil and setOnSimilarFoilClickListener before showing it.
 * onCreateView inflates the list, and onViewCreated binds an adapter whose rows show each card's
 * brand name and title in the visible card's font colour, with the card's colour screened over the
 * row image. Picking a row reports onFoilClick and then cancels the dialog. A cancel or a tap on
 * the root view goes through cancel(), which reports onDialogCancel and dismisses.
 */
package com.meldenex.coloreal.android.views;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.common.model.ColourCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour dialog
 * Dialog showing similar foils to the one user has clicked on it.
 */
public class SimilarFoilsDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView similarFoilsListView;
    private SimilarFoilsAdapter similarFoilsAdapter;
    /**
     * Set only through setSimilarFoils; the adapter keeps this same list reference, since setData
     * assigns it directly.
     */
    private List<ColourCard> similarFoils;

    private OnSimilarDialogActionListener mListener;

    /**
     * Must be non-null whenever rows are drawn, because getView reads its font colour for every
     * row.
     */
    private ColourCard visibleFoil;

    public SimilarFoilsDialog setSimilarFoils(List<ColourCard> similarFoils) {
        this.similarFoils = similarFoils;
        return this;
    }

    public SimilarFoilsDialog setVisibleFoil(ColourCard colourCard) {
        this.visibleFoil = colourCard;
        return this;
    }

    public SimilarFoilsDialog setOnSimilarFoilClickListener(OnSimilarDialogActionListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Routes the back key and other cancels through cancel(), so the listener receives
        // onDialogCancel.
        getDialog().setOnCancelListener(dialogInterface -> cancel());
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.similar_foils_list_view, container, false);
        similarFoilsListView = v.findViewById(R.id.similar_foils_list_view_id);

        // A tap on the root view, outside the list rows, closes the dialog the same way.
        v.setOnClickListener(v1 -> cancel());

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the system (e.g. on rotation), the dialog lacks the foils, visible foil and
        // listener that only the setters give, so it closes.
        if (similarFoils == null) {
            dismiss();
            return;
        }

        similarFoilsAdapter = new SimilarFoilsAdapter();
        similarFoilsAdapter.setData(similarFoils);
        similarFoilsListView.setAdapter(similarFoilsAdapter);
        similarFoilsListView.setOnItemClickListener(this);
    }

    /**
     * Click listener for similar dialog
     *
     */
    public interface OnSimilarDialogActionListener {

        /**
         * Click event for similar foils
         *
         *
         * @param foil selected foil
         */
        void onFoilClick(ColourCard foil);

        /**
         * Dialog cancel callback.
         */
        void onDialogCancel();
    }

    private class SimilarFoilsAdapter extends BaseAdapter {

        private List<ColourCard> itemsArray;

        SimilarFoilsAdapter() {
            itemsArray = new ArrayList<>();
        }

        void setData(List<ColourCard> array) {
            itemsArray = array;
        }

        @Override
        public int getCount() {
            return itemsArray.size();
        }

        @Override
        public Object getItem(int i) {
            return itemsArray.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ColourCard foil = (ColourCard) getItem(i);
            // A new row is inflated for every position; the recycled view argument is not used.
            View v = getActivity().getLayoutInflater().inflate(R.layout.similar_foil_item, null);
            ((TextView) v.findViewById(R.id.similar_foil_series)).setText(foil.brandName);
            ((TextView) v.findViewById(R.id.similar_foil_series))
                    .setTextColor(visibleFoil.getFontColor());

            ((TextView) v.findViewById(R.id.similar_foil_name)).setText(foil.title);
            ((TextView) v.findViewById(R.id.similar_foil_name))
                    .setTextColor(visibleFoil.getFontColor());

            // SCREEN mode blends the card's colour into the image's background drawable.
            v.findViewById(R.id.similar_foil_image).getBackground()
                    .setColorFilter(foil.getColor(), PorterDuff.Mode.SCREEN);
            return v;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        if (mListener != null) {
            mListener.onFoilClick((ColourCard) similarFoilsAdapter.getItem(i));
        }

        // This cancel fires the listener set in onStart, which calls cancel(), so the listener
        // receives onFoilClick followed by onDialogCancel before the dialog is dismissed.
        getDialog().cancel();
    }

    /**
     * Closes this dialog and sends event to callback. It dismisses rather than cancels the dialog,
     * since a cancel runs the cancel listener, which calls this method again.
     */
    public void cancel() {
        // With no listener set, the dialog is still dismissed.
        if (mListener != null) {
            mListener.onDialogCancel();
        }

        getDialog().dismiss();
    }
}
