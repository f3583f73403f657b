package com.syvetra.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the bundled Roboto fonts (assets/fonts) to every TextView in a view hierarchy.
 *
 * Views use the Light font unless their tag equals the VIEW_TAG_USE_ROBOTO_REGULAR string,
 * in which case they use Regular. Text views with a bold typeface always use Bold.
 */
public class FontManager {

    public interface FontStyles {
        String LIGHT = "Light";
        String REGULAR = "Regular";
        String BOLD = "Bold";
    }

    private static Map<String, String> FONT_FILES = new HashMap<>();

    static
    {
        FONT_FILES.put(FontStyles.LIGHT, "fonts/Roboto-Light.ttf");
        FONT_FILES.put(FontStyles.REGULAR, "fonts/Roboto-Regular.ttf");
        FONT_FILES.put(FontStyles.BOLD, "fonts/Roboto-Bold.ttf");
    }

    // Load the typefaces only once for caching
    static private Map<String, Typeface> typefaceCache = new HashMap<>();


    /**
     * Each style's font file is read from assets at most once, and later calls reuse the cached
     * Typeface. A name missing from FONT_FILES gives a null asset path.
     */
    private static Typeface loadTypeface(Context context, String typefaceName)
    {
        String fontPath = FONT_FILES.get(typefaceName);

        if(!typefaceCache.containsKey(typefaceName))
        {
            Typeface currentFont = Typeface.createFromAsset(context.getAssets(), fontPath);
            typefaceCache.put(typefaceName, currentFont);
        }

        return typefaceCache.get(typefaceName);
    }

    private static Typeface resolveTypeface(Context context, View v, Typeface typeface)
    {
        // A view tag equal to VIEW_TAG_USE_ROBOTO_REGULAR selects the Regular font,
        // otherwise the Light font is used
        String forcedTypeface = "";
        if( v.getTag() != null &&  v.getTag() instanceof String) {
            forcedTypeface = (String) v.getTag();
        }

        String fontFamilyKey = FontStyles.LIGHT;

        // The tag is compared with the string resource text. A tag that is missing, different or
        // not a String keeps Light.
        if(!forcedTypeface.isEmpty() && forcedTypeface.equals(App.getAppContext().getString(R.string.VIEW_TAG_USE_ROBOTO_REGULAR)))
        {
            fontFamilyKey = FontStyles.REGULAR;
        }

        // Resolve if we have a bold font
        if (typeface != null) {
            // Only the exact BOLD style maps to Bold, and it overrides the Regular tag. ITALIC and
            // BOLD_ITALIC keep Light or Regular.
            switch (typeface.getStyle() ) {
                case Typeface.BOLD:
                    fontFamilyKey = FontStyles.BOLD;
                    break;
            }
        }

        return loadTypeface(context, fontFamilyKey);
    }

    /**
     * Recursively find all TextViews contained within the given view and
     * give them the matching font.
     */
    public static void applyFonts(Context context, final View v) {
        // Each recursive call has its own catch, so a failure in one child is logged and its
        // siblings are still styled. Views that are neither ViewGroups nor TextViews are left
        // alone.
        try {
            if (v instanceof ViewGroup) {
                // View is a layout, recursively iterate over children
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    applyFonts(context, ((ViewGroup) v).getChildAt(i));
                }
            } else if (v instanceof TextView) {
                // We finally found a textview, set the typeface to the desired font
                Typeface typeface = ((TextView) v).getTypeface();
                ((TextView) v).setTypeface(resolveTypeface(context, v, typeface));
            }
        } catch (Exception e) {
            // Failures are only logged
            Log.exception(e);
        }
    }
}
