/*
 * Holds up to five chosen ColourCard foils in fixed positions and saves them as comma-separated
 * ids, with 0 for an empty slot. readFromString rebuilds the slots from that string through the
 * Dao. Foils 7 and 12 in positions 0 and 2 are written as "7,0,12,0,0".
 */
package com.meldenex.common.utils;

import android.content.Context;

import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.dao.Dao;

import java.util.ArrayList;
import java.util.List;

public class SelectedFoils {

    private static final int COUNT = 5;

    private final ColourCard[] selected;
    private final Dao dao;

    public SelectedFoils(Dao dao) {
        this.dao = dao;
        selected = new ColourCard[COUNT];
    }

    public ColourCard get(int position) {
        validatePosition(position);
        return selected[position];
    }

    public void set(int position, ColourCard foil) {
        validatePosition(position);
        this.selected[position] = foil;
    }

    public boolean contains(long foilId) {
        for(int i=0; i<COUNT; i++) {
            ColourCard foil = selected[i];
            if(foil != null && foil.id == foilId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first matching position, or 0 when no slot holds the id; call contains to tell
     * that case apart from a match in position 0.
     */
    public int getPositionById(long id) {
        for(int i=0; i<COUNT; i++) {
            ColourCard foil = selected[i];
            if(foil != null && foil.id == id) {
                return i;
            }
        }
        return 0;
    }

    public List<ColourCard> getFoils() {
        List<ColourCard> foils = new ArrayList<>();
        for(ColourCard foil : selected) {
            if(foil != null) {
                foils.add(foil);
            }
        }
        return foils;
    }

    /**
     * str must not be null, and an empty string leaves every slot unchanged. Otherwise each part
     * is parsed, and a non-numeric part throws NumberFormatException. Id 0 clears its slot, and
     * other ids are loaded from the foil DAO with thumbnails built. Parts past the fifth are
     * ignored, and slots beyond the last part are cleared.
     */
    public void readFromString(Context ctx, String str) {
        if(!str.isEmpty()) {
            String[] parts = str.split(",");
            for(int i=0; i<parts.length && i<selected.length; i++) {
                long id = Long.parseLong(parts[i]);
                selected[i] = (id != 0) ? dao.getFoilDao().getFoil(id, false) : null;
                if(selected[i] != null) {
                    selected[i].createThumbnail(ctx);
                }
            }
            for(int i=parts.length; i<selected.length; i++) {
                selected[i] = null;
            }
        }
    }

    public String writeToString() {
        StringBuilder sb = new StringBuilder(Long.toString(selected[0] == null ? 0 : selected[0].id));
        for(int i=1; i<selected.length; i++) {
            sb.append(',');
            sb.append(Long.toString(selected[i] == null ? 0 : selected[i].id));
        }
        return sb.toString();
    }

    private static void validatePosition(int position) {
        if(position < 0 || position >= COUNT) {
            throw new IllegalArgumentException("Position must be equal or greater than 0 and less than 5");
        }
    }

    public int size() {
        return COUNT;
    }
}
