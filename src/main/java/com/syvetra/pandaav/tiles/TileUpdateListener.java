package com.syvetra.pandaav.tiles;

import android.os.Bundle;

/**
 * Interface used to notify any change that happened in every tile.
 *
 */
public interface TileUpdateListener {
	
	// Tile properties whose changes can be notified
    public enum TileProperty {
        VISIBILITY,
        SIZE
    }
    
    /**
     * Method used to notify changes happened for every tile.
     * @param tile as the tile which provides the callback.
     * @param property as the tile property which was updated
     * @param bundle as any extra data provided by the callback
     */
    void onTileUpdated(Tile tile, TileProperty property, Bundle bundle);

    /**
     * Listeners reading the bundle must use this constant; the stored key is the string
     * "VALUE_VISIBILITY", not the field name.
     */
    public final static String  VISIBILITY_KEY  = "VALUE_VISIBILITY"; 
}
