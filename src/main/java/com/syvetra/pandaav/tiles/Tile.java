package com.syvetra.pandaav.tiles;

import android.view.View;

import com.syvetra.pandaav.FragmentResultCallback;

/**
 * Contract for a home screen tile. HomeTilesManager calls onItemSelected and refresh once at
 * setup, and release on teardown.
 */
public interface Tile {
    // Enumeration with all possible tiles 
    public enum TileType {
        MAIN_TILE,
        ANTITHEFT,
        SCAN,
        RUNNING_PROCESS,
        ACTION_LIST,
        TRACKING_APPS,
        GRAPH
    }
    void setListener(TileUpdateListener listener);
    
    /**
     * Method that initializes the tile.
     */
    abstract void refresh();
    
    /**
     * Return the ID associated to this tile.
     * @return id
     */
    public int getId();

    /**
     * Returns the priority of this tile.
     * @return priority
     */
    public int getPriority();
    
    void release();
    
    /**
     * Method used when item is selected.
     * @param cbWrapper
     */
    void onItemSelected(FragmentResultCallback cbWrapper);
    
    View getView();
    
    void setHeight(int newHeight);
    
}
