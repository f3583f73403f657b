/*
 * Fills a shop panel with four fixed feature blocks, each an icon, a title and a description.
 * onCreateView inflates the layout and applies fonts. findFeatureViews then caches the twelve
 * child views, and bindFeatures binds string and drawable resources to them. showFeatures repeats
 * the binding and depends on those cached views, so it works only after the view has been created.
 */
package com.syvetra.inappg.shop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.pcop.R;
import com.syvetra.utils.FontManager;

public class FragmentShopFeaturesInfo extends Fragment {
    public static final String TAG = "FragmentShopFeaturesInfo";

    private Context context = null;
    private Activity activity = null;
    private View rootView = null;

    /**
     * Twelve cached children, null until findFeatureViews runs; every bind call dereferences them
     * directly.
     */
    private TextView feature1Title;
    private TextView feature2Title;
    private TextView feature3Title;
    private TextView feature4Title;
    private TextView feature1Description;
    private TextView feature2Description;
    private TextView feature3Description;
    private TextView feature4Description;
    private ImageView feature1Icon;
    private ImageView feature2Icon;
    private ImageView feature3Icon;
    private ImageView feature4Icon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /* Inflate the layout for this fragment */
        context = getActivity().getApplicationContext();
        activity = getActivity();

        rootView  = inflater.inflate(
                R.layout.fragment_shop_feature_list, container, false);

        applyStyle(context, rootView);

        // Must run before bindFeatures, which writes into the views cached here.
        findFeatureViews(rootView);
        bindFeatures(0);
        return rootView;
    }

    private void applyStyle(Context context, View view) {
        /* Apply the font style to the fragment */
        FontManager.applyFonts(context, view);
    }

    /**
     * Calling this before onCreateView hits the still-null cached fields and throws a
     * NullPointerException.
     */
    public void showFeatures(int index) {
        bindFeatures(index);
    }

    /**
     * The four blocks reuse the same child ids, so each lookup starts from its block view; a
     * lookup from the root would find only the first block's children.
     */
    private void findFeatureViews(View view) {
        View feature1 = view.findViewById(R.id.shop_product_feature_1);
        // If a block id is missing, feature1 is null and this line throws; the casts assume the
        // ids name a TextView and an ImageView.
        feature1Title = (TextView)feature1.findViewById(R.id.shop_feature_description_title);
        feature1Description = (TextView)feature1.findViewById(R.id.shop_feature_description_text);
        feature1Icon = (ImageView) feature1.findViewById(R.id.shop_feature_icon);

        View feature2 = view.findViewById(R.id.shop_product_feature_2);
        feature2Title = (TextView)feature2.findViewById(R.id.shop_feature_description_title);
        feature2Description = (TextView)feature2.findViewById(R.id.shop_feature_description_text);
        feature2Icon = (ImageView) feature2.findViewById(R.id.shop_feature_icon);

        View feature3 = view.findViewById(R.id.shop_product_feature_3);
        feature3Title = (TextView)feature3.findViewById(R.id.shop_feature_description_title);
        feature3Description = (TextView)feature3.findViewById(R.id.shop_feature_description_text);
        feature3Icon = (ImageView) feature3.findViewById(R.id.shop_feature_icon);

        View feature4 = view.findViewById(R.id.shop_product_feature_4);
        feature4Title = (TextView)feature4.findViewById(R.id.shop_feature_description_title);
        feature4Description = (TextView)feature4.findViewById(R.id.shop_feature_description_text);
        feature4Icon = (ImageView) feature4.findViewById(R.id.shop_feature_icon);
    }

    private void bindFeatures(int i) {
        // setText and setImageResource with resource ids resolve the text and images through each
        // view's own context at call time.
        feature1Title.setText(R.string.shop_feature_1_title);
        feature1Description.setText(R.string.shop_feature_1_description);
        feature1Icon.setImageResource(R.drawable.at_feature_list_watch);

        feature2Title.setText(R.string.shop_feature_2_title);
        feature2Description.setText(R.string.shop_feature_2_description);
        feature2Icon.setImageResource(R.drawable.at_feature_list_motion_alert);

        feature3Title.setText(R.string.shop_feature_3_title);
        feature3Description.setText(R.string.shop_feature_3_description);
        feature3Icon.setImageResource(R.drawable.at_feature_list_theft_alert);

        feature4Title.setText(R.string.shop_feature_4_title);
        feature4Description.setText(R.string.shop_feature_4_description);
        feature4Icon.setImageResource(R.drawable.at_feature_remote_alarm);
    }
}
