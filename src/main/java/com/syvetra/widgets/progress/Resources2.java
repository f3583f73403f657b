/*
 * Holds fixed integer identifiers, grouped by kind into nested classes that have only static final
 * fields and no behaviour: attributes, drawables, ids, styles and attribute sets. The Styleable
 * arrays reuse values from Attr. Each companion constant, named after an array and one of its
 * attributes, gives that attribute's slot in the array, so code reading styled attributes
 * addresses them by those slots. Nothing here is computed, so each pairing between a slot and its
 * index constant holds only while both are edited together.
 */
package com.syvetra.widgets.progress;

public final class Resources2 {
    /**
     * Attribute identifiers, declared alphabetically, so their values are not in order. Every
     * entry except mySwitchStyleAttr appears in exactly one Styleable array; for example,
     * barAxisColor, 2130772129, is slot 1 of BarGraph and is read there through
     * BarGraph_barAxisColor.
     */
    public static final class Attr {
        public static final int backgroundAlpha = 2130772238;
        public static final int backgroundCircleColor = 2130772175;
        public static final int backgroundColor = 2130772235;
        public static final int backgroundColorNotOk = 2130772237;
        public static final int backgroundColorOk = 2130772236;
        public static final int backgroundMask = 2130772369;
        public static final int barAxisColor = 2130772129;
        public static final int barAxisWidth = 2130772130;
        public static final int barShowAxis = 2130772133;
        public static final int barShowAxisLabel = 2130772134;
        public static final int barShowPopup = 2130772136;
        public static final int barShowText = 2130772135;
        public static final int circleMargin = 2130772178;
        public static final int circleStrokeColor = 2130772176;
        public static final int circleStrokeSize = 2130772177;
        public static final int circleText = 2130772179;
        public static final int drawableOff = 2130772351;
        public static final int drawableOn = 2130772350;
        public static final int fontNumberColor = 2130772174;
        public static final int iconSize = 2130772137;
        public static final int innerRimColor = 2130772229;
        public static final int innerRimWidth = 2130772228;
        public static final int leftBackground = 2130772367;
        public static final int lineAxisColor = 2130772181;
        public static final int lineStrokeColor = 2130772180;
        public static final int lineStrokeSpacing = 2130772183;
        public static final int lineStrokeWidth = 2130772182;
        public static final int lineUseDip = 2130772184;
        /**
         * The one Attr value found in no Styleable array, so no index constant refers to it.
         */
        public static final int mySwitchStyleAttr = 2130771971;
        /**
         * switchWidget_orientation reads this value at slot 22, while BarGraph_android_orientation
         * reads 16842948 at slot 0 of BarGraph, so the two orientation settings are separate
         * attributes.
         */
        public static final int orientation = 2130772366;
        public static final int outherRimColor = 2130772231;
        public static final int outherRimWidth = 2130772230;
        public static final int pageDefaultColor = 2130772220;
        public static final int pageSelectedColor = 2130772221;
        public static final int pages = 2130772222;
        public static final int pieInnerCircleRatio = 2130772224;
        public static final int pieSlicePadding = 2130772225;
        public static final int progressAlternativeColor = 2130772234;
        public static final int progressBarColor = 2130772233;
        public static final int progressStyle = 2130772240;
        public static final int pushStyle = 2130772352;
        public static final int rightBackground = 2130772368;
        public static final int rimSeparation = 2130772232;
        public static final int selectedPage = 2130772223;
        public static final int separatorColor = 2130772131;
        public static final int separatorWidth = 2130772132;
        public static final int spinAlternativeDrawable = 2130772242;
        public static final int spinDegreesDelta = 2130772243;
        public static final int spinDrawable = 2130772241;
        public static final int spinHeight = 2130772245;
        public static final int spinWidth = 2130772244;
        public static final int switchTextAppearanceAttrib = 2130772362;
        public static final int textColorHighlight = 2130772341;
        public static final int textColorHint = 2130772342;
        public static final int textColorLink = 2130772343;
        public static final int textMargin = 2130772239;
        public static final int textOff = 2130772349;
        public static final int textOn = 2130772348;
        public static final int textOnThumb = 2130772353;
        public static final int textStyle = 2130772339;
        public static final int thumb = 2130772344;
        public static final int thumbExtraMovement = 2130772355;
        public static final int thumbIsImage = 2130772354;
        public static final int thumbMaintainAspect = 2130772359;
        public static final int thumbMaintainDimensions = 2130772358;
        public static final int thumbPadding = 2130772356;
        public static final int trackOff = 2130772347;
        public static final int trackOn = 2130772346;
        public static final int trackTextAlignCenter = 2130772361;
        public static final int trackTextPadding = 2130772360;
        public static final int typeface = 2130772340;
        public static final int wearBackgroundColor = 2130772334;
        public static final int wearProgress = 2130772335;
        public static final int wearProgressColor = 2130772333;
        public static final int wearType = 2130772336;
        public static final int widgetSwitchMinHeight = 2130772364;
        public static final int widgetSwitchMinWidth = 2130772363;
        public static final int widgetSwitchPadding = 2130772365;
        public static final int widgetThumbTextPadding = 2130772357;
        public static final int widgetTrack = 2130772345;
    }

    /**
     * Drawable identifiers; none of these values occurs in any Styleable array.
     */
    public static final class Drawable2 {
        public static final int action_icon = 2130837588;
        public static final int ic_launcher = 2130837856;
        public static final int popup_black = 2130837945;
        public static final int remove_letter = 2130837956;
    }

    /**
     * Identifiers whose values lie outside the Attr range and occur in no Styleable array; nothing
     * in this class ties them to any attribute.
     */
    public static final class Id {
        public static final int bold = 2131755109;
        public static final int horizontal = 2131755114;
        public static final int italic = 2131755110;
        public static final int monospace = 2131755111;
        public static final int normal = 2131755034;
        public static final int sans = 2131755112;
        public static final int serif = 2131755113;
        public static final int vertical = 2131755115;
    }

    /**
     * Style identifiers; like those in Id and Drawable2, they appear in no attribute set here.
     */
    public static final class Style {
        public static final int AppBaseTheme = 2131492875;
        public static final int AppTheme = 2131493048;
    }

    /**
     * Attribute sets: each is an int[] of attribute identifiers in ascending value order, followed
     * by one index constant per entry giving its slot. An array of this shape is what
     * Context.obtainStyledAttributes takes, and the returned TypedArray is read at the same slot
     * numbers. The index constants are declared alphabetically, not by slot. Inserting, removing
     * or reordering an entry shifts every later slot, so each index constant of that array must be
     * renumbered with it, or a read returns a neighbouring attribute's value.
     */
    public static final class Styleable {
        /**
         * Ten entries: slot 0 holds 16842948, the only one not among the Attr values. Slots 1 to 9
         * hold Attr.barAxisColor to Attr.iconSize in value order, which puts separatorColor
         * (2130772131) at 3, between barAxisWidth and barShowAxis.
         */
        public static final int[] BarGraph = { 16842948, 2130772129, 2130772130, 2130772131, 2130772132, 2130772133, 2130772134, 2130772135, 2130772136, 2130772137 };
        /**
         * The android_ prefix marks a slot whose value is not an Attr entry; the same prefix marks
         * such slots in ProgressWidget and mySwitchTextAppearanceAttrib.
         */
        public static final int BarGraph_android_orientation = 0;
        public static final int BarGraph_barAxisColor = 1;
        public static final int BarGraph_barAxisWidth = 2;
        public static final int BarGraph_barShowAxis = 5;
        public static final int BarGraph_barShowAxisLabel = 6;
        /**
         * Declared before barShowText although its slot is higher, 8 against 7, because slots
         * follow the array's value order while declarations follow the alphabet.
         */
        public static final int BarGraph_barShowPopup = 8;
        public static final int BarGraph_barShowText = 7;
        public static final int BarGraph_iconSize = 9;
        public static final int BarGraph_separatorColor = 3;
        public static final int BarGraph_separatorWidth = 4;
        /**
         * Six consecutive Attr values, 2130772174 to 2130772179; fontNumberColor has the lowest,
         * so it takes slot 0 even though it is declared last.
         */
        public static final int[] Keyboard = { 2130772174, 2130772175, 2130772176, 2130772177, 2130772178, 2130772179 };
        public static final int Keyboard_backgroundCircleColor = 1;
        public static final int Keyboard_circleMargin = 4;
        public static final int Keyboard_circleStrokeColor = 2;
        public static final int Keyboard_circleStrokeSize = 3;
        public static final int Keyboard_circleText = 5;
        public static final int Keyboard_fontNumberColor = 0;
        /**
         * Five consecutive Attr values; lineStrokeColor, 2130772180, is lowest and so sits at slot
         * 0, with lineAxisColor at 1.
         */
        public static final int[] LineGraph = { 2130772180, 2130772181, 2130772182, 2130772183, 2130772184 };
        public static final int LineGraph_lineAxisColor = 1;
        public static final int LineGraph_lineStrokeColor = 0;
        public static final int LineGraph_lineStrokeSpacing = 3;
        public static final int LineGraph_lineStrokeWidth = 2;
        public static final int LineGraph_lineUseDip = 4;
        /**
         * Four consecutive values whose slots, 0 to 3, also match the declaration order below.
         */
        public static final int[] PageIndicator = { 2130772220, 2130772221, 2130772222, 2130772223 };
        public static final int PageIndicator_pageDefaultColor = 0;
        public static final int PageIndicator_pageSelectedColor = 1;
        public static final int PageIndicator_pages = 2;
        public static final int PageIndicator_selectedPage = 3;
        /**
         * Two entries: pieInnerCircleRatio at slot 0 and pieSlicePadding at slot 1.
         */
        public static final int[] PieGraph = { 2130772224, 2130772225 };
        public static final int PieGraph_pieInnerCircleRatio = 0;
        public static final int PieGraph_pieSlicePadding = 1;
        /**
         * Twenty entries: two values outside Attr at slots 0 and 1, then Attr.innerRimWidth to
         * Attr.spinHeight, 2130772228 to 2130772245, at slots 2 to 19. Each of those slots equals
         * the value minus 2130772226; for example, spinHeight gives 19.
         */
        public static final int[] ProgressWidget = { 16842901, 16842904, 2130772228, 2130772229, 2130772230, 2130772231, 2130772232, 2130772233, 2130772234, 2130772235, 2130772236, 2130772237, 2130772238, 2130772239, 2130772240, 2130772241, 2130772242, 2130772243, 2130772244, 2130772245 };
        /**
         * Slots 0 and 1 hold 16842901 and 16842904, the same two values as slots 0 and 1 of
         * mySwitchTextAppearanceAttrib, where they also carry the textSize and textColor names.
         */
        public static final int ProgressWidget_android_textColor = 1;
        public static final int ProgressWidget_android_textSize = 0;
        public static final int ProgressWidget_backgroundAlpha = 12;
        public static final int ProgressWidget_backgroundColor = 9;
        public static final int ProgressWidget_backgroundColorNotOk = 11;
        public static final int ProgressWidget_backgroundColorOk = 10;
        public static final int ProgressWidget_innerRimColor = 3;
        public static final int ProgressWidget_innerRimWidth = 2;
        public static final int ProgressWidget_outherRimColor = 5;
        public static final int ProgressWidget_outherRimWidth = 4;
        public static final int ProgressWidget_progressAlternativeColor = 8;
        public static final int ProgressWidget_progressBarColor = 7;
        public static final int ProgressWidget_progressStyle = 14;
        public static final int ProgressWidget_rimSeparation = 6;
        public static final int ProgressWidget_spinAlternativeDrawable = 16;
        public static final int ProgressWidget_spinDegreesDelta = 17;
        public static final int ProgressWidget_spinDrawable = 15;
        public static final int ProgressWidget_spinHeight = 19;
        public static final int ProgressWidget_spinWidth = 18;
        public static final int ProgressWidget_textMargin = 13;
        /**
         * Four consecutive Attr values; wearProgressColor, 2130772333, is lowest, so it takes slot
         * 0 and wearBackgroundColor slot 1.
         */
        public static final int[] WearProgress = { 2130772333, 2130772334, 2130772335, 2130772336 };
        public static final int WearProgress_wearBackgroundColor = 1;
        public static final int WearProgress_wearProgress = 2;
        public static final int WearProgress_wearProgressColor = 0;
        public static final int WearProgress_wearType = 3;
        /**
         * Eight entries: three values outside Attr at slots 0 to 2, then Attr.textStyle, typeface,
         * textColorHighlight, textColorHint and textColorLink, 2130772339 to 2130772343, at slots
         * 3 to 7.
         */
        public static final int[] mySwitchTextAppearanceAttrib = { 16842901, 16842904, 16843660, 2130772339, 2130772340, 2130772341, 2130772342, 2130772343 };
        public static final int mySwitchTextAppearanceAttrib_android_textAllCaps = 2;
        public static final int mySwitchTextAppearanceAttrib_android_textColor = 1;
        public static final int mySwitchTextAppearanceAttrib_android_textSize = 0;
        public static final int mySwitchTextAppearanceAttrib_textColorHighlight = 5;
        public static final int mySwitchTextAppearanceAttrib_textColorHint = 6;
        public static final int mySwitchTextAppearanceAttrib_textColorLink = 7;
        public static final int mySwitchTextAppearanceAttrib_textStyle = 3;
        public static final int mySwitchTextAppearanceAttrib_typeface = 4;
        /**
         * Twenty-six consecutive Attr values, 2130772344 to 2130772369, so each slot equals the
         * value minus 2130772344; backgroundMask, for example, is 2130772369 - 2130772344 = 25,
         * the last slot.
         */
        public static final int[] switchWidget = { 2130772344, 2130772345, 2130772346, 2130772347, 2130772348, 2130772349, 2130772350, 2130772351, 2130772352, 2130772353, 2130772354, 2130772355, 2130772356, 2130772357, 2130772358, 2130772359, 2130772360, 2130772361, 2130772362, 2130772363, 2130772364, 2130772365, 2130772366, 2130772367, 2130772368, 2130772369 };
        public static final int switchWidget_backgroundMask = 25;
        public static final int switchWidget_drawableOff = 7;
        public static final int switchWidget_drawableOn = 6;
        public static final int switchWidget_leftBackground = 23;
        public static final int switchWidget_orientation = 22;
        public static final int switchWidget_pushStyle = 8;
        public static final int switchWidget_rightBackground = 24;
        /**
         * Slot 18 shares its name stem with the mySwitchTextAppearanceAttrib array, but the value
         * stored there, 2130772362, is not in that array.
         */
        public static final int switchWidget_switchTextAppearanceAttrib = 18;
        public static final int switchWidget_textOff = 5;
        public static final int switchWidget_textOn = 4;
        public static final int switchWidget_textOnThumb = 9;
        public static final int switchWidget_thumb = 0;
        public static final int switchWidget_thumbExtraMovement = 11;
        public static final int switchWidget_thumbIsImage = 10;
        public static final int switchWidget_thumbMaintainAspect = 15;
        public static final int switchWidget_thumbMaintainDimensions = 14;
        public static final int switchWidget_thumbPadding = 12;
        public static final int switchWidget_trackOff = 3;
        public static final int switchWidget_trackOn = 2;
        public static final int switchWidget_trackTextAlignCenter = 17;
        public static final int switchWidget_trackTextPadding = 16;
        public static final int switchWidget_widgetSwitchMinHeight = 20;
        public static final int switchWidget_widgetSwitchMinWidth = 19;
        public static final int switchWidget_widgetSwitchPadding = 21;
        public static final int switchWidget_widgetThumbTextPadding = 13;
        public static final int switchWidget_widgetTrack = 1;
    }
}
