/*
 * Adapts a list of home items for a list view, showing only the items whose tile id is 0.
 * Positions count only those tiles, so getCount, getView and getItemViewType each walk the whole
 * list in order and skip the others to map a position to an item. Each tile supplies its own row
 * view. At construction a listener is put on every tile so that a visibility change calls
 * notifyDataSetChanged. applyState pushes one height value to all tiles.
 */
package com.syvetra.pandaav;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.syvetra.pandaav.tiles.Tile;
import com.syvetra.pandaav.tiles.TileUpdateListener;
import com.syvetra.pandaavapi.utils.Log;

import java.util.List;

public class HomeListAdapter extends ArrayAdapter<HomeListItem> {

    private final static String TAG="HomeListAdapter";


    private Context context;
    private List<HomeListItem> items;
    private int itemTypeCount;

    private final int typeFirst = 2;
    private final int typeSecond = 0;
    private final int typeThird = 1;

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns a tile's priority, and the adapter framework expects that value
        // to be between 0 and this count minus 1.
        return Tile.TileType.values().length;
    }

    private int selectedIndex = -1;
    private boolean notifyEnabled = true;

    /**
     * Lets the anonymous tile listeners reach this adapter.
     */
    private HomeListAdapter adapter = this;

    public HomeListAdapter(Context ctx, List<HomeListItem> list) {
        super(ctx, 0, list);
        context = ctx;
        items = list;
        notifyEnabled = true;
        // Listeners go on every item present now, including tiles with nonzero ids that are not
        // shown; items added to the list later get none.
        for(HomeListItem item : items) {
            item.getTile().setListener(new TileUpdateListener() {
                @Override
                public void onTileUpdated(final Tile tile, final TileProperty property, final  Bundle args) {

                    Log.i(TAG, "List item property change Notify: " + property.toString());
                    // Only VISIBILITY refreshes the list; other properties are logged and ignored.
                    switch(property) {
                        case VISIBILITY:
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }
            });
        }
    }

    public void applyState(int state) {
        for(HomeListItem item : items) {
            // Every tile, shown or not, receives the same value as its height.
            item.getTile().setHeight(state);
        }
    }


    @Override
    public int getCount() {
        // Example: tiles with ids 0, 3, 0 give a count of 2.
        int count = 0;
        for(HomeListItem tile : items) {
            // Only tiles in view count for this adapter
            if( tile.getTile().getId() == 0) {
                count++;
            }
        }

        Log.i(TAG, "getCount: " + count);
        return count;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int index = 0;

        // The search runs only when there is no recycled view; a non-null convertView is returned
        // unchanged.
        if (convertView == null) {
            for(HomeListItem tile : items) {
                if( tile.getTile().getId() == 0) {
                    // index counts only id-0 tiles, so position 1 over ids 0, 3, 0 picks the third
                    // item.
                    if( index == position) {
                        convertView = tile.getTile().getView();
                        break;
                    }
                    index++;
                }
            }
        }
        Log.i(TAG, "getView with position:" + position + " return search: " + index);
        return convertView;
    }


    @Override
    public int getItemViewType(int position) {

        // Stays 0 when no shown tile matches the position.
        int type = 0;
        int index = 0;


        for(HomeListItem tile : items) {
            if( tile.getTile().getId() == 0) {
                if( index == position) {
                    type = tile.getTile().getPriority();
                    break;
                }
                index++;
            }
        }
        Log.i(TAG, "getItemViewType with position: " + position + " Return type: " + type);

        return type;
    }

}
