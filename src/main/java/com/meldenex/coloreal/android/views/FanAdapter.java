/*
 * Supplies the fan's cards, showing each colour card as a rounded image labelled with its name,
 * code and RAL code. Bitmaps are looked up by card id in the shared ImageCache. On a miss the view
 * is cleared, and a background task renders the card, caches it, and draws it only if the view is
 * still bound to that card. Tapping a card reports its position and long-pressing reports the
 * card, both through the FanCardPositionListener.
 */
package com.meldenex.coloreal.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.Helper;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.ImageCache;

import java.util.List;

public class FanAdapter extends RecyclerView.Adapter<FanAdapter.ViewHolder> {
    private Context context;
    private List<ColourCard> colourCards;
    private ImageCache cache;
    private FanCardPositionListener listener;

    /**
     * Passed to each drawable built afterwards; setOrientation alone does not redraw cards already
     * shown.
     */
    private boolean isLeftHanded = false;
    private boolean lastLeftHandOrientation = false;



    public FanAdapter(Context context, ImageCache imageCache,
                      FanCardPositionListener listener) {
        this.context = context;
        this.cache = imageCache;
        this.listener = listener;
    }

    @Override
    public FanAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_layout_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final ColourCard foil = colourCards.get(i);
        setImage(viewHolder, foil, listener, i);
    }

    @Override
    public int getItemCount() {
        // Zero until setColourCards supplies a list.
        return colourCards == null ? 0  : colourCards.size();
    }

    public void setOrientation(boolean toLeft) {
        isLeftHanded = toLeft;
    }

    public void setColourCards(List<ColourCard> foils) {
        // The given list is kept as it is, and all cards are rebound.
        this.colourCards = foils;
        notifyDataSetChanged();
    }

    public List<ColourCard> getColourCards() {
        return colourCards;
    }

    private void setImage(final ViewHolder viewHolder,
                          final ColourCard foil,
                          final FanCardPositionListener fanCardPositionListener,
                          int position) {
        // Keyed by the card id written in decimal.
        Bitmap bitmap = cache.getBitmap(Long.toString(foil.id));
        // The view remembers the card it was last bound to; a load finished for another card
        // leaves it alone.
        viewHolder.cardImageView.setTag(foil);

        if (bitmap != null) {
            setBitmap(viewHolder.cardImageView, bitmap, fanCardPositionListener, foil, position);
        } else {
            // Clears the recycled view first so it neither shows nor opens the previous card while
            // loading.
            viewHolder.cardImageView.setImageDrawable(null);
            viewHolder.cardImageView.setOnClickListener(null);
            viewHolder.cardImageView.setOnLongClickListener(null);
            // The empty braces create an anonymous subclass, because BitmapAsyncTask is abstract.
            BitmapAsyncTask task = new BitmapAsyncTask(viewHolder.cardImageView, foil,
                    fanCardPositionListener, position) {};
            task.execute();
        }
    }

    private void setBitmap(ImageView v, Bitmap bitmap,
                           final FanCardPositionListener fanCardPositionListener,
                           final ColourCard foil, final int position) {

        String label = "";

        // Each of the three fields takes one line, and an empty field still leaves a blank line so
        // the lines keep their places: name "A", no code and RAL "B" give "A\n\nB\n".
        if (!TextUtils.isEmpty(foil.name)) {
            label = label + foil.name + "\n";
        } else {
            label = label + "\n";
        }

        if (!TextUtils.isEmpty(foil.code)) {
            label = label + foil.code + "\n";
        } else {
            label = label + "\n";
        }

        if (!TextUtils.isEmpty(foil.ralCode)) {
            label = label + foil.ralCode + "\n";
        } else {
            label = label + "\n";
        }

        // Adds a fourth-line marker to a card that is outside the gamut or cannot be displayed.
        if ( ! foil.isInGamut || foil.cannotBeDisplayed ) {
            label += "(!)";
        }

        v.setImageDrawable(new RoundedDrawable(bitmap, 0, 30.0f,
                label, foil.getFontColor(),
                Helper.convertSpToPixel(20, context),
                Helper.convertDpToPixel(10.0f, context),
                Helper.convertDpToPixel(30.0f, context), isLeftHanded));

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fanCardPositionListener.onLongClick(foil);
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when the card was bound.
                listener.positionSelected(position);
            }
        });
    }

    private abstract class BitmapAsyncTask
            extends AsyncTask<Void, Void, Bitmap> {
        protected final ImageView imageView;
        protected final ColourCard foil;
        protected final FanCardPositionListener fanCardPositionListener;
        protected final int position;

        public BitmapAsyncTask(ImageView imageView,
                               ColourCard foil, FanCardPositionListener fanCardPositionListener,
                               int position) {

            this.imageView = imageView;
            this.foil = foil;
            this.fanCardPositionListener = fanCardPositionListener;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs off the main thread; a null result leaves the view empty and caches nothing.
            return foil.getBitmap(context);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                cache.putBitmap(Long.toString(foil.id), bitmap);
                // Identity check against the tag set in setImage: a view rebound in the meantime
                // keeps its new card, though the bitmap is still cached.
                if (imageView.getTag() == foil)
                    setBitmap(this.imageView, bitmap, this.fanCardPositionListener, this.foil, this.position);
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cardImageView;

        public ViewHolder(View view) {
            super(view);
            cardImageView = view.findViewById(R.id.card_imageview);
        }
    }

}
