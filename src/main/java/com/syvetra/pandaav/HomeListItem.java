/*
 * Holds one tile for the home list; the tile can be replaced after construction.
 */
package com.syvetra.pandaav;

import com.syvetra.pandaav.tiles.Tile;

public class HomeListItem {
    private Tile tile;

    public Tile getTile() {
        return tile;
    }

    public void setTile(Tile tile) {
        this.tile = tile;
    }

    public HomeListItem(Tile tile) {

        this.tile = tile;
    }
}
