/*
 * Shows a row of foil slots, one ImageButton child for each entry of the SelectedFoils list kept
 * in appSettings, and lets the user tap them or drag foils between them. init inflates the buttons
 * and gives them one shared click, long-click and drag listener. Each listener finds its slot from
 * the button's position among this layout's children, so child order and slot order must match.
 * Every change to the list is saved through appSettings.setSelectedFoils and then redrawn with
 * refreshMenuButtons. setAppSettings must be called before init, because init reads the saved
 * foils at its end.
 */
package com.meldenex.common.views;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.R;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.SelectedFoils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class FoilsPanel extends LinearLayout {

	private static final Logger LOG = Logger.getLogger(FoilsPanel.class.getName());
	
	public interface OnFoilClickListener {
		void onClick(long idFoil);
	}
	
	private IAppSettings appSettings;
	/**
	 * Slot contents in button order; a null entry is an empty slot, shown as a plus icon.
	 */
	public SelectedFoils selectedFoils;
	public List<ImageButton> buttonList;
	/**
	 * The foil lifted by the current drag; the drop and drag-end handlers read its id.
	 */
	public ColourCard selectedFoil;
	// The slot that the foil being dragged was taken from, or -1 when no slot's foil is dragged.
	private int draggedIndex = -1;
	
	private OnFoilClickListener onFoilClickListener;
	
	public void setAppSettings(IAppSettings appSettings) {
		this.appSettings = appSettings;
	}
	
	public void setOnFoilClickListener(OnFoilClickListener listener) {
		this.onFoilClickListener = listener;
	}
	
	public void init(int resLayout) {
		View.inflate(getContext(), resLayout, this);

		buttonList = new ArrayList<ImageButton>();
		// Every child of the inflated layout is cast to ImageButton, so the layout may hold
		// nothing else.
		for (int i = 0; i < getChildCount(); i++) {
			ImageButton materialButton = (ImageButton) getChildAt(i);
			buttonList.add(materialButton);
		}

		FoilOnClickListener onClickListener = new FoilOnClickListener();
		FoilLongClickListener longClickListener = new FoilLongClickListener();
		FoilOnDragListener dragListener = new FoilOnDragListener();
		for (ImageButton buttonView : buttonList) {
			buttonView.setOnClickListener(onClickListener);
			buttonView.setOnLongClickListener(longClickListener);
			buttonView.setOnDragListener(dragListener);
		}

		refreshFoils();
	}
	
	public void refreshFoils() {
		selectedFoils = appSettings.getSelectedFoils();
		if (selectedFoils != null) {
			refreshMenuButtons(null, false);
		}
	}

	public FoilsPanel(Context context) {
		super(context);
	}
	
	public FoilsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FoilsPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * With a button, redraws only the slot at that button's child index, with zero padding. With
	 * null, redraws slots 0 to selectedFoils.size()-1 on the buttons at the same positions in
	 * buttonList, which must be at least as long. small only changes the padding given to empty
	 * slots.
	 */
	public void refreshMenuButtons(ImageButton imageButton, boolean small) {
		int index;
		int paddingSmall = 0;
		if (imageButton != null) {
			index = ((ViewGroup)imageButton.getParent()).indexOfChild(imageButton);
			LOG.warning("refreshMenuButtons: index " + String.valueOf(index));
			setMaterialToMenuButton(selectedFoils.get(index), imageButton, paddingSmall);
		} else {
			if (small) {
				paddingSmall = getResources().getDimensionPixelOffset(R.dimen.foil_thumbnail_padding_small);
			}
			for (index = 0; index < selectedFoils.size(); index ++) {
				ColourCard card = selectedFoils.get(index);
				ImageButton button = buttonList.get(index);
				setMaterialToMenuButton(card, button, paddingSmall);
			}
		}
	}
	
	/**
	 * A white font colour picks the plain background and any other colour the black one. Padding
	 * is set only for an empty slot, so a filled slot keeps whatever padding it last had.
	 */
	public void setMaterialToMenuButton(ColourCard foil, ImageButton button, int pSmall) {
		if (foil != null) {
			if (foil.getFontColor() == Color.WHITE) {
				button.setBackgroundResource(R.drawable.normal_shape);
			} else {
				button.setBackgroundResource(R.drawable.normal_shape_black);
			}
			
			if (foil.image != null) {
				button.setImageBitmap(foil.image);
			} else {
				button.setImageDrawable(null);
			}
		} else {
			button.setPadding(pSmall, pSmall, pSmall, pSmall);
			button.setImageResource(R.drawable.plus);
			button.setBackground(null);
		}
	}

	/**
	 * Ids of the filled slots as strings, in slot order; empty slots are skipped, so [A, null, B]
	 * gives two entries.
	 */
	public ArrayList<String> getVisibleFoils() {
		ArrayList<String> visibleFoils = new ArrayList<String>();
		for (int i = 0; i < selectedFoils.size(); i ++) {
			ColourCard card = selectedFoils.get(i);
			if (card != null) {
				visibleFoils.add(String.format("%s", card.id));
			}
		}
		return visibleFoils;
	}

	public ImageButton getButtonView() {
		if (buttonList.size() > 0) {
			return buttonList.get(0);
		}
		return null;
	}
	
	/**
	 * Puts foil in slot index, replacing whatever is there, unless its id already sits in some
	 * slot; in both cases all slots are redrawn.
	 */
	public void setFoilsOnClick(int index, ColourCard foil){
		if (!selectedFoils.contains(foil.id)) {
			this.selectedFoils.set(index, foil);
			this.appSettings.setSelectedFoils(this.selectedFoils);
		}
		this.refreshMenuButtons(null, false);
	}

	private final class FoilLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			int idx = ((ViewGroup)v.getParent()).indexOfChild(v);
			Log.d("INDEX", "index: " + idx);

			// An empty slot's long press is still consumed, but no drag starts.
			if (selectedFoils.get(idx) == null) {
				return true;
			}

			ClipData data = new ClipData("foil", new String[] {
					"material/foil"
			}, new ClipData.Item(Uri.parse("material://foil/" + idx)));
			View.DragShadowBuilder shadow = new View.DragShadowBuilder(v) {
				@Override
				public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
					super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
					// Moves the touch point just past the shadow's bottom-right corner: a 100 by
					// 80 shadow gets (102, 81), so the shadow sits above and to the left of the
					// finger.
					float scale = 1.02f;
					outShadowTouchPoint.set((int) (outShadowSize.x * scale), (int) (outShadowSize.y * scale));
				}
			};

			boolean started = v.startDrag(data, shadow, v, 0);
			// The dragged foil is held in selectedFoil, and its slot is cleared and saved at once.
			// The drop can then place it in any empty slot, including its own; a drag that places it
			// nowhere puts it back when it ends. Small padding marks the empty slots as targets.
			if (started) {
				draggedIndex = idx;
				selectedFoil = selectedFoils.get(idx);
				selectedFoils.set(idx, null);
				appSettings.setSelectedFoils(selectedFoils);
				refreshMenuButtons(null, true);
				// The source slot is redrawn empty with zero padding, unlike the other empty
				// slots, which got the small padding.
				setMaterialToMenuButton(null, buttonList.get(idx), 0);
			}
			return true;
		}
	}

	private final class FoilOnDragListener implements OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			final int index = ((ViewGroup)v.getParent()).indexOfChild(v);
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_ENTERED:
					// Removing the padding enlarges the plus icon of an empty slot while the drag
					// is over it; leaving the slot restores the small padding.
					if (selectedFoils.get(index) == null) {
						v.setPadding(0, 0, 0, 0);
					}
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					if (selectedFoils.get(index) == null) {
						int foilPadding = getResources().getDimensionPixelOffset(R.dimen.foil_thumbnail_padding_small);
						v.setPadding(foilPadding, foilPadding, foilPadding, foilPadding);
					}
					break;
				case DragEvent.ACTION_DROP:
					// selectedFoil is set only by the long press that started this drag. A slot
					// that holds a foil keeps it.
					if (selectedFoils.get(index) == null && !selectedFoils.contains(selectedFoil.id)) {
						selectedFoils.set(index, selectedFoil);
						appSettings.setSelectedFoils(selectedFoils);
					}
					refreshMenuButtons(null, false);
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					// Every slot gets this; the first puts a foil that was dragged from a slot, and
					// dropped in none, back in its slot.
					if (draggedIndex >= 0 && !selectedFoils.contains(selectedFoil.id)) {
						selectedFoils.set(draggedIndex, selectedFoil);
						appSettings.setSelectedFoils(selectedFoils);
						refreshMenuButtons(null, false);
					}
					draggedIndex = -1;
					break;
			}

			// Returning true for every event, the drag start included, keeps every slot receiving
			// the rest of each drag's events.
			return true;
		}
	}

	public class FoilOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			int index = ((ViewGroup)v.getParent()).indexOfChild(v);
			Log.d("INDEX", "index: " + index);
			// Taps on an empty slot are ignored; a filled slot reports its foil id to the
			// listener, if one is set.
			if(selectedFoils.get(index) ==  null) {
				return;
			}
			ColourCard foil = selectedFoils.get(index);
			if (onFoilClickListener != null) {
				onFoilClickListener.onClick(foil.id);
			}
		}
	}

}
