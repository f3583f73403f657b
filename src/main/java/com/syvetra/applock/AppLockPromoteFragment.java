/*
 * Shows a fixed promotion screen for app lock whose single action button reports APP_LOCK_FINISH
 * to the listener registered through onItemSelected. The result bundle sets genericBooleanValue to
 * true and adds launchShop with the referral "Applock". It is built and sent only when a listener
 * was set before the click, so a parent must register before the user can tap.
 */
package com.syvetra.applock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResults.FragmentResult;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;

public class AppLockPromoteFragment extends Fragment implements ItemCallback
{
    private static final String LOG_TAG = "FragmentApplockPromote";
    private View rootView = null;

    /**
     * Set by onItemSelected; when it is null, a tap on the action button does nothing.
     */
    FragmentResultCallback resultListener = null;

    public AppLockPromoteFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_feature_promote, container, false);

        bindViews( rootView );

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        Log.i(LOG_TAG, "onDestroyView");

        super.onDestroyView();

    }

    /**
     * Fills the shared promote layout with app-lock strings and icon. The button is the only
     * control with behaviour, and it always asks for the shop to be launched.
     */
    private void bindViews(View viewToBind)
    {
        TextView titleTV = (TextView) viewToBind.findViewById(R.id.feature_name);
        ImageView iconImage = (ImageView) viewToBind.findViewById(R.id.feature_icon);
        TextView firstTextTV = (TextView) viewToBind.findViewById(R.id.first_text_line);
        TextView secondTextTV = (TextView) viewToBind.findViewById(R.id.second_text_line);
        TextView thirdTextTV = (TextView) viewToBind.findViewById(R.id.third_text_line);
        Button actionButton = (Button) viewToBind.findViewById(R.id.action_button);

        titleTV.setText(R.string.bar_title_applock);
        iconImage.setImageResource(R.drawable.applock_promote_icon);
        firstTextTV.setText(R.string.applock_promote_first_text);
        secondTextTV.setText(R.string.applock_promote_second_text);
        thirdTextTV.setText(R.string.applock_promote_third_text);
        actionButton.setText(R.string.applock_promote_action_button_text);

        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishWithResult( FragmentResult.APP_LOCK_FINISH, true );

            }
        });

    }

    /*
     ********************************************************************************
     INTERFACE IMPLEMENTATION
     ********************************************************************************
     */


    @Override
    public void onItemSelected( FragmentResultCallback listener )
    {
        resultListener = listener;

    }

    /**
     * Bundles genericBooleanValue true in every case; launchShop and its referral are added only
     * when launchShop is true. Nothing is built or sent without a listener.
     */
    private void finishWithResult( FragmentResult result, boolean launchShop )
    {

        if (resultListener != null)
        {
            Bundle data = new Bundle();

            data.putBoolean(FragmentResults.genericBooleanValue, true);

            if (launchShop)
            {
                Log.d(LOG_TAG, "onFinish: Shop has to be launched. Referral: Applock");

                data.putBoolean(FragmentResults.launchShop, true);
                data.putString(FragmentResults.launchShopReferral, "Applock");
            }

            resultListener.onFragmentResult(result.ordinal(), data);
        }
    }

}
