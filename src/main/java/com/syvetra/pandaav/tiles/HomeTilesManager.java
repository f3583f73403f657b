/*
 * Builds the home screen's list of tiles and drives a parallax effect on two stacked background
 * images behind it. setup creates the tiles, wraps each in a HomeListItem for a HomeListAdapter,
 * and registers layout, touch and scroll listeners, and release later releases the tiles it
 * created. Layout passes call updateLayout, which derives totalHeight, halfHeight and
 * maxTranslation from the list's size and resizes both images. While the first tile is at the top,
 * touch moves fade the bottom image and shift both images in proportion to the drag distance,
 * starting from base values that ACTION_UP and the scroll listener store. Scroll events either pin
 * the images fully shifted or animate them back to rest.
 */
package com.syvetra.pandaav.tiles;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvetra.pandaav.HomeListAdapter;
import com.syvetra.pandaav.HomeListItem;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

import java.util.ArrayList;
import java.util.List;

public class HomeTilesManager {
    
    private static final String TAG = "HomeTilesMng";
    private ListView listView = null;
    private ImageView topImage = null;
    private ImageView bottomImage = null;
    
    // Overlay view shown only while the first list item is the last visible one
    private View overlayView = null;

    // Position of the touch event pointer Y
    private float touchStartY = 0.0f;
    
    // Initial parameters used to calculate the effects applied to the image as user scrolls
    private float startAlpha = 0.0f;
    private float startTranslationY = 0.0f;
    
    /**
     * Height of the list in pixels (bottom minus top), set by updateLayout; it stays zero until a
     * layout pass finds a size that differs from the stored one.
     */
    private int totalHeight = 0;
    /**
     * Height the images are sized from: the top image's height when setup ran, or the screen
     * height if that was zero.
     */
    private int topImageHeight = 0;
    /**
     * Height last written into both images' layout params; updateLayout compares it with the top
     * image's actual height to detect a new size.
     */
    private int lastImageHeight = 0;
    /**
     * Whether the current gesture has an anchor in touchStartY; ACTION_UP clears it so the next
     * ACTION_MOVE re-anchors itself even when no ACTION_DOWN reached this listener.
     */
    private boolean touchStarted = true;
    
    HomeTileMain mainTile = null; 
    HomeTileScan scanTile = null;
    HomeTileAntitheft antitheftTile = null;
    HomeTileTrackingApps trackingAppsTile = null;
    HomeTileActiveProcess activeProcessTile = null;
    HomeTileGraph graphTile = null;
    HomeTileAppLock appLockTile = null;
    
    /**
     * Largest upward shift of the images, one sixth of the list or screen height; the images are
     * made this much taller so that a shift of up to this amount still leaves topImageHeight
     * pixels of image in place.
     */
    float maxTranslation = 0.0f;
    /**
     * Half the list height; a drag of this many pixels changes the bottom image's alpha by a full
     * 1.0.
     */
    float halfHeight = 0.0f;
    
    /**
     * Kept in a field so that a newer reset or a touch move can cancel a reset animation that is
     * still running.
     */
    private AnimatorSet animatorSet = null;
    
    public void onPause() {
    }
    
    /**
     * Clean up resources.
     */
    public void release() {
        Log.d(TAG, "finalizeEx");
        
        // Each tile stays null until setup creates it, so these checks let release run before
        // setup, or after a setup whose list view was null.
        if (mainTile != null) {
            mainTile.release();
        }

        if (scanTile != null) {
            scanTile.release();
        }
        
        if (antitheftTile != null) {
            antitheftTile.release();
        }

        if (trackingAppsTile != null) {
            trackingAppsTile.release();
        }
        
        if (activeProcessTile != null) {
            activeProcessTile.release();
        }
        
        if (graphTile != null) {
            graphTile.release();
        }
        
        if (appLockTile != null) {
            appLockTile.release();
        }
    }
    
    /**
     * imageview1 must be non-null because its height is read before any null check; the tiles, the
     * adapter and all listeners are created only when lv is non-null, and cb is passed to every
     * tile through onItemSelected.
     */
    public void setup(final FragmentResultCallback cb, final ListView lv, ImageView imageview1, final ImageView imageview2, View overlay) {
        listView = lv;
        topImage = imageview1;
        bottomImage = imageview2;
        // Read before the first layout this can be zero, in which case updateLayout substitutes
        // the screen height.
        topImageHeight = imageview1.getHeight(); 
        overlayView = overlay;
        
        if (listView != null) {
            // Tiles are added in display order: main, scan, tracking apps, graph, antitheft,
            // active process, app lock; each one is given cb and refreshed before it is wrapped.
            List<HomeListItem> itemsList = new ArrayList<HomeListItem>();

            mainTile = new HomeTileMain();
            mainTile.refresh();
            mainTile.onItemSelected(cb);
            itemsList.add(new HomeListItem( mainTile));
            
            scanTile = new HomeTileScan();
            scanTile.onItemSelected(cb);
            scanTile.refresh();
            itemsList.add(new HomeListItem( scanTile) );

            trackingAppsTile = new HomeTileTrackingApps();
            trackingAppsTile.onItemSelected(cb);
            trackingAppsTile.refresh();
            itemsList.add(new HomeListItem( trackingAppsTile));
            
            graphTile = new HomeTileGraph();
            graphTile.onItemSelected(cb);
            graphTile.refresh();
            itemsList.add(new HomeListItem( graphTile) );

            antitheftTile = new HomeTileAntitheft();
            antitheftTile.onItemSelected(cb);
            antitheftTile.refresh();
            itemsList.add(new HomeListItem( antitheftTile) );
            
            activeProcessTile = new HomeTileActiveProcess();
            activeProcessTile.onItemSelected(cb);
            activeProcessTile.refresh();
            itemsList.add(new HomeListItem( activeProcessTile) );

            appLockTile = new HomeTileAppLock();
            appLockTile.onItemSelected(cb);
            appLockTile.refresh();
            itemsList.add(new HomeListItem( appLockTile) );
            
            HomeListAdapter adapter = new HomeListAdapter(App.getAppContext(), itemsList );
            // totalHeight is usually still zero at this point; updateLayout applies the real
            // height again once the list has been measured.
            adapter.applyState(totalHeight);
            listView.setAdapter(adapter);
            
            // Recompute the layout whenever the list or the top image is laid out
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateLayout();
                }
            });
            
            if (topImage != null) {
                topImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateLayout();
                    }
                });
            }

            // On API 13+ the bottom image starts transparent so that alpha can fade it in; below
            // API 13 it is hidden with GONE instead, and the touch and scroll handlers below are
            // never installed.
            View bottomImageView = (View) bottomImage;
            // Hide the bottom image initially
            if (Build.VERSION.SDK_INT >= 13) {
                bottomImageView.setAlpha(0.0f);
            } else {
                bottomImage.setVisibility(android.view.View.GONE);
            }
            
            if (Build.VERSION.SDK_INT >= 13) {
                // Update the image positions as user scrolls up and down the list
                listView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (Build.VERSION.SDK_INT >= 13) {
                            View bottomImageView = (View)bottomImage;

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Uses the Y of the pointer with the highest index, so with
                                // several fingers down the drag follows that pointer.
                                touchStartY = event.getY(event.getPointerCount()-1);
                                touchStarted = true;
                                Log.d(TAG, "ACTION_DOWN -> Init Y:" + touchStartY + " Init alpha:" + startAlpha);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                Log.d(TAG, "ACTION_UP");

                                // Keep the alpha and translation this drag reached as the base for
                                // the next drag, so the effect carries on from where it stopped
                                // instead of jumping back.
                                touchStartY = 0.0f;
                                startAlpha = bottomImageView.getAlpha();
                                if (topImage != null) startTranslationY = topImage.getTranslationY();

                                touchStarted = false;
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                                Log.d(TAG, "ACTION_MOVE");
                                // The effect runs only while the first tile is the top visible
                                // item; further down, onScroll keeps the images pinned.
                                if (listView.getFirstVisiblePosition() == 0) {
                                    // A drag takes over from any reset animation still running, so
                                    // the two never set the same properties at once.
                                    if (animatorSet != null) {
                                        animatorSet.cancel();
                                    }
                                    
                                    if (touchStarted == false) {
                                        Log.d(TAG, "Dont down action before move, get pointer:" + Float.toString(event.getY()));
                                        touchStartY = event.getY();
                                        touchStarted = true;
                                    }
                                    
                                    float y = event.getY(event.getPointerCount()-1);
                                    
                                    Log.d(TAG, "ACTION_MOVE -> Current Y:" + y + " TotalHeight:" + totalHeight + " InitValue:" + touchStartY);

                                    // Alpha and translation change proportionally to the drag distance
                                    float diff = Math.abs((int)touchStartY - (int)y);
                                    // Worked example with totalHeight 1200: halfHeight is 600 and
                                    // maxTranslation is 200, so a 300 px drag gives alpha 300 /
                                    // 600 = 0.5 and translation 300 * 600 / 1200 = 150.
                                    float alpha = diff*1.0f/halfHeight;
                                    float translation = diff*halfHeight/(float)totalHeight;
                                    float alph = 0.0f;
                                    float transl = 0.0f;
                                    // y above touchStartY means the finger moved down the screen,
                                    // so alpha drops and the images move back toward 0; otherwise
                                    // alpha rises and the images move up toward -maxTranslation.
                                    // Starting from rest, a 300 px upward drag in the example
                                    // gives alpha 0.5 and translation -150.
                                    if (touchStartY < y) {
                                        Log.d(TAG, "InitAlpha:" + startAlpha + " Diff:" + diff +  " LastHeight:" + totalHeight + " InitPositionY:" + touchStartY);
                                        alph = clamp(startAlpha - alpha, 0.0f, 1.0f);
                                        Log.d(TAG, "Up drag: With value:" + alph + " Operations:" + (touchStartY - diff*1.0f/(totalHeight/2)) );
                                        transl = clamp(startTranslationY+translation, -maxTranslation, 0.0f);
                                        Log.d(TAG, "Up parallax: With value:" + transl + " Operations:" + (startTranslationY-translation) );
                                    } else {
                                        Log.d(TAG, "InitAlpha:" + startAlpha + " Diff:" + diff +  " LastHeight:" + totalHeight);
                                        alph = clamp(startAlpha+alpha, 0.0f, 1.0f);
                                        Log.d(TAG, "Down drag: With value:" + alph);
                                        transl = clamp(startTranslationY-translation, -maxTranslation, 0.0f);
                                        Log.d(TAG, "Down parallax: With value:" + transl + " Operations:" + (startTranslationY-translation) );
                                    }
                                    Log.d(TAG, "Set alpha with:" + alph);
                                    bottomImageView.setAlpha(alph);
                                    // Both images get the same offset, so the bottom image keeps
                                    // covering the top one exactly while it fades.
                                    if (topImage != null && bottomImage != null) {
                                        topImage.setTranslationY(transl);
                                        bottomImage.setTranslationY(transl);
                                    }
                                }
                            }
                        }
                        // Returning false leaves the event to the ListView, so it still scrolls
                        // normally.
                        return false;
                    }                    
                });

                // Reset or pin the background images depending on the scroll position
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) {
                        
                        if (Build.VERSION.SDK_INT >= 13) {
                            if (topImage == null || bottomImage == null) return;
                            
                            View bottomImageView = (View)bottomImage;
                            // A last visible position of 0 means only the first tile is on screen:
                            // the bases are reset to rest and both images are animated there over
                            // 500 ms.
                            if (listView.getLastVisiblePosition() == 0) {
                                Log.d(TAG, "Set alpha to 0 and positionY to 0");

                                startAlpha = 0.0f;
                                startTranslationY = 0.0f;

                                if (overlayView != null) {
                                    overlayView.setVisibility(ListView.VISIBLE);
                                }

                                float initialTranslation = topImage.getTranslationY();
                                // Both images animate from the top image's current offset; that
                                // equals the bottom image's offset because this code always moves
                                // the two together.
                                ValueAnimator move1 = ObjectAnimator.ofFloat(topImage, "translationY", new float[] { initialTranslation, 0.0f});
                                move1.setDuration(500);

                                ValueAnimator move2 = ObjectAnimator.ofFloat(bottomImage, "translationY", new float[] { initialTranslation, 0.0f});
                                move2.setDuration(500);

                                ObjectAnimator animator = ObjectAnimator.ofFloat(bottomImageView, "alpha", new float[] { bottomImageView.getAlpha(), 0.0f});
                                animator.setDuration(500);

                                // A new set is built each time; cancelling the old one first stops
                                // any previous reset before the new animators start.
                                if (animatorSet != null) {
                                    animatorSet.cancel();
                                }
                                animatorSet = new AnimatorSet();
                                animatorSet.playTogether(new Animator[] {move1, move2, animator});
                                animatorSet.start();
                            } else {
                                // Runs on every scroll callback once a second tile is visible, not
                                // only at the moment that tile appears.
                                if (overlayView != null) {
                                    overlayView.setVisibility(ListView.GONE);
                                }
                            }

                            // With the first tile scrolled off, the images are pinned fully
                            // shifted with the bottom image opaque, and the bases are set to match
                            // so a later drag starts from there; in the 1200 px example that is
                            // translation -200 and alpha 1.
                            if (firstVisibleItem > 0) {
                                Log.d(TAG, "Set alpha to 1");
                                bottomImageView.setAlpha(1.0f);
                                startAlpha = 1.0f;

                                topImage.setTranslationY(-maxTranslation);
                                bottomImage.setTranslationY(-maxTranslation);
                                startTranslationY = -maxTranslation;
                            }
                        }
                    }

                });
            }
            
            // Shown at the end of setup at every API level; on API 13+ onScroll then toggles it.
            if (overlayView != null) {
                overlayView.setVisibility(ListView.VISIBLE);
            }
            
        }
    }

    /*
     *  Recompute heights and resize the background images when the list or image size changes
     */
    private void updateLayout() {
        // Recomputes only when the list height or the top image's height differs from the stored
        // values; once the image takes the height written below, later passes find nothing
        // changed, which keeps the two layout listeners from resizing in a loop.
        if (totalHeight != listView.getBottom()-listView.getTop() ||
            lastImageHeight != topImage.getHeight()) {
            totalHeight = (int) (listView.getBottom()-listView.getTop());
            // Both values follow the list height, e.g. 1200 px gives maxTranslation 200 and
            // halfHeight 600.
            maxTranslation = (float) totalHeight / 6;
            halfHeight = (float)totalHeight / 2;
            
            // Fallback for a top image with no height at setup: the screen height is used instead
            // and maxTranslation is based on it, e.g. 1920 px gives 320.
            if (topImage != null && topImageHeight == 0) {                
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager)App.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                topImageHeight = metrics.heightPixels; 
                maxTranslation = (float) topImageHeight / 6;
            }
            
            HomeListAdapter adapter = (HomeListAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.applyState(totalHeight);
            }
            
            if (topImage != null && bottomImage != null) {
                Log.d(TAG, "Imageview LayoutType: " + topImage.getLayoutParams().getClass().toString());
                
                ViewGroup.LayoutParams layoutParamsTopImage = (ViewGroup.LayoutParams)topImage.getLayoutParams();
                ViewGroup.LayoutParams layoutParamsBottomImage = (ViewGroup.LayoutParams)bottomImage.getLayoutParams();
                if (layoutParamsTopImage != null && layoutParamsBottomImage != null) {
                    // Both images get the same height so they fully overlap each other
                    int height = (int)(topImageHeight + maxTranslation);
                    Log.d(TAG, "Background images total height: " + height);
                    layoutParamsTopImage.height = height;
                    topImage.setLayoutParams(layoutParamsTopImage);
                    layoutParamsBottomImage.height = height;
                    lastImageHeight = height;
                    bottomImage.setLayoutParams(layoutParamsBottomImage);                    
                }
            }
        }       
    }
    
    private int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
    
    /**
     * Pins value into [min, max], with max winning if min exceeds it; e.g. clamp(1.3, 0, 1) is 1
     * and clamp(-0.2, 0, 1) is 0.
     */
    private float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }
}
