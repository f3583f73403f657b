/*
 * Hosts the app-lock feature as a container that swaps child screens in one layout slot and routes
 * their results. On creation it picks the first screen from LocksManager: the promote screen, PIN
 * entry when a password exists, or the app list otherwise. Each child gets this fragment as its
 * result listener, so onFragmentResult acts as a state machine that picks the next screen from the
 * result code plus the isChangingPin and isFromMyAccount flags. Only the finish result travels
 * further, to the listener set through onItemSelected, while isReady handles back steps by popping
 * the child stack and re-syncing the options item.
 */
package com.syvetra.applock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.myaccount.MyAccountMainFragment;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResults.FragmentResult;
import com.syvetra.pandaav.FragmentLifecycle;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductStrings;

public class AppLockMainFragment extends Fragment implements ItemCallback, FragmentLifecycle, FragmentResultCallback
{
    private static final String LOG_TAG = "FragmentApplockMain";
    private View rootView = null;
    /**
     * Options menu entry. It stays null until onCreateOptionsMenu runs, so every show method
     * checks it before changing its visibility.
     */
    private MenuItem optionsMenuItem=null;
    /**
     * True only while the existing PIN is being re-entered to authorize a change; onFragmentResult
     * then sends APP_ENTER_PIN_RESULT to the new-PIN screen instead of the app list.
     */
    private boolean isChangingPin = false;
    /**
     * Set when the fragment opens on PIN entry, which keeps the options item hidden when the menu
     * is created; cleared once the app list is shown.
     */
    private boolean isAccountOnly = false;
    /**
     * Copied from the activateFunctionality extra of the launch-my-account and change-pin results.
     * When a later new PIN is confirmed while this is true, the settings app gets locked and the
     * new-PIN flag is set.
     */
    private boolean isFromMyAccount = false;

    /**
     * Parent that receives APP_LOCK_FINISH; while it is null, that result is dropped.
     */
    private FragmentResultCallback resultListener = null;


    public AppLockMainFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_applock_main, container, false);


        LocksManager locksManager = LocksManager.getInstance();

        // Menu callbacks run only after setHasOptionsMenu(true); without it optionsMenuItem stays
        // null and the options screen cannot be reached.
        if (locksManager.shouldShowOptions())
        {
            setHasOptionsMenu(true);
        }

        if (locksManager.isPromoteNeeded())
        {
            // Shows Promote screen
            showPromoteFragment();
        }
        else if (LocksManager.hasPassword())
        {
            // PIN already set: user has to provide it

            isAccountOnly = true;

            showEnterPinFragment();
        }
        else
        {
            // No password set, show entry screen
            showAppListFragment();
        }

        // Records one view-feature event tagged AppLock each time the view is created, and only
        // when marketing analytics is enabled.
        if (MarketingAnalyticsManager.getInstance().isEnabled())
        {
            Bundle params = new Bundle();

            params.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "AppLock");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, params);

        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        Log.i(LOG_TAG, "onDestroyView");

        super.onDestroyView();

    }

    /**
     * Replaces whatever sits in the container, tagged with the fragment's class name. With
     * clearBackStack true, all back-stack entries are popped first, so the new screen becomes the
     * root and back cannot return to earlier screens. Otherwise the transaction is pushed so
     * isReady can pop back to the previous screen. Promote, PIN entry and the app list use the
     * root form; options, account, login, change-PIN and new-PIN screens are stacked.
     */
    private void displayFragment(Fragment fragment, boolean clearBackStack )
    {
        Log.i(LOG_TAG, "displayFragment " + fragment.getClass().getName() + " addToStack " + clearBackStack);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.applock_main_fragment_container, fragment, fragment.getClass().getName());
        if (clearBackStack)
        {
            // With a null name and the inclusive flag, this pops every entry rather than only the
            // top one.
            fragmentManager.popBackStack(null, 1);
            Log.i(LOG_TAG, "cleared backstack");
        }
        else
        {
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
        }

        fragmentTransaction.commit();

        Log.i(LOG_TAG, "backstack after commit " + fragmentManager.getBackStackEntryCount());

    }

    private void showPromoteFragment()
    {
        if (optionsMenuItem != null)
        {
            optionsMenuItem.setVisible(false);
        }

        AppLockPromoteFragment promoteFragment = new AppLockPromoteFragment();
        // The promote screen reports through onFragmentResult, which forwards its APP_LOCK_FINISH upward.
        promoteFragment.onItemSelected(this);

        displayFragment(promoteFragment, true );
    }

    private void showAppListFragment()
    {
        if (optionsMenuItem != null)
        {
            optionsMenuItem.setVisible(true);
        }

        // Reaching the app list ends any unlock or change flow, so both flags reset here; clearing
        // isAccountOnly also lets the next menu creation show the options item.
        isAccountOnly = false;
        isChangingPin = false;

        FragmentApplockAppList appListFragment = new FragmentApplockAppList();
        appListFragment.onItemSelected(this);

        displayFragment(appListFragment, true );
    }

    /**
     * Stacked on top of the app list, so a back step returns there and updateMenuVisibility shows
     * the options item again.
     */
    private void showOptionsFragment()
    {
        if (optionsMenuItem != null)
        {
            optionsMenuItem.setVisible(false);
        }

        AppLockConfigFragment optionsFragment = new AppLockConfigFragment();
        // The options screen gets this fragment as its listener, so its result codes come back to
        // onFragmentResult.
        optionsFragment.onItemSelected( this );

        displayFragment(optionsFragment, false );
    }

    private void showMyAccountFragment()
    {
        if (optionsMenuItem != null)
        {
            optionsMenuItem.setVisible(false);
        }

        MyAccountMainFragment myAccountFragment = new MyAccountMainFragment();
        myAccountFragment.onItemSelected(this);

        displayFragment(myAccountFragment, false );
    }

    /**
     * Root screen that asks for the existing PIN in BLOCKED mode. Because isChangingPin is cleared
     * here, a correct entry arrives as APP_ENTER_PIN_RESULT and leads to the app list.
     */
    private void showEnterPinFragment()
    {
        if (optionsMenuItem != null)
        {
            optionsMenuItem.setVisible(false);
        }

        isChangingPin = false;
        AppLockBlockedFragment enterPinFragment = new AppLockBlockedFragment();

        // The three pending-argument entries are the same on every PIN screen; only the mode and
        // the title string vary.
        Bundle mPendingArguments = new Bundle();
        mPendingArguments.putSerializable("DATA_MODE", AppLockBlockedFragment.AppLockMode.BLOCKED);
        mPendingArguments.putString("DATA_TITLE", App.getAppContext().getString(R.string.applock_enter_pin_title));
        mPendingArguments.putInt("DATE_IMAGE_RES_ID", R.drawable.welcome_logo);
        enterPinFragment.setPendingArguments(mPendingArguments);

        enterPinFragment.onItemSelected(this);

        displayFragment(enterPinFragment, true );
    }

    /**
     * Account login screen, stacked over the PIN screen. Unlike the PIN screens, it gets its title
     * and description through setArguments, which GenericLoginFragment reads in onCreateView; its
     * answer comes back as APP_LOCK_ACCOUNT_LOGIN_RESULT.
     */
    private void showGenericLoginFragment()
    {
        if (optionsMenuItem != null)
        {
            optionsMenuItem.setVisible(false);
        }

        GenericLoginFragment genericLoginFragment = new GenericLoginFragment();
        genericLoginFragment.onItemSelected(this);

        Bundle mPendingArguments = new Bundle();
        mPendingArguments.putString( GenericLoginFragment.EXTRA_LOGIN_TITLE, this.getString(R.string.applock_enter_credentials_title));
        mPendingArguments.putString( GenericLoginFragment.EXTRA_LOGIN_DESCRIPTION, ProductStrings.getInstance().getString(R.string.applock_enter_credentials_description));
        genericLoginFragment.setArguments(mPendingArguments);

        displayFragment(genericLoginFragment, false );
    }

    /**
     * Asks for the current PIN before a change. Setting isChangingPin makes the resulting
     * APP_ENTER_PIN_RESULT open the new-PIN screen rather than the app list.
     */
    private void showChangePinValidationFragment()
    {
        if (optionsMenuItem != null)
        {
            optionsMenuItem.setVisible(false);
        }

        isChangingPin = true;
        AppLockBlockedFragment changePinFragment = new AppLockBlockedFragment();

        Bundle mPendingArguments = new Bundle();
        mPendingArguments.putSerializable("DATA_MODE", AppLockBlockedFragment.AppLockMode.BLOCKED);
        mPendingArguments.putString("DATA_TITLE", App.getAppContext().getString(R.string.applock_change_pin_validation_title));
        mPendingArguments.putInt("DATE_IMAGE_RES_ID", R.drawable.welcome_logo);
        changePinFragment.setPendingArguments(mPendingArguments);

        changePinFragment.onItemSelected(this);

        displayFragment(changePinFragment, false );
    }

    /**
     * Screen in ENTER_NEW_PIN mode for choosing a PIN. Its outcome arrives as
     * APP_LOCK_SET_NEW_PIN_RESULT, with genericBooleanValue telling whether a PIN was stored.
     */
    private void showNewPinFragment()
    {
        if (optionsMenuItem != null)
        {
            optionsMenuItem.setVisible(false);
        }
        isChangingPin = false;
        AppLockBlockedFragment enterNewPinPinFragment = new AppLockBlockedFragment();

        Bundle mPendingArguments = new Bundle();
        mPendingArguments.putSerializable("DATA_MODE", AppLockBlockedFragment.AppLockMode.ENTER_NEW_PIN);
        mPendingArguments.putString("DATA_TITLE", App.getAppContext().getString(R.string.applock_enter_new_pin_title));
        mPendingArguments.putInt("DATE_IMAGE_RES_ID", R.drawable.welcome_logo);
        enterNewPinPinFragment.setPendingArguments(mPendingArguments);

        enterNewPinPinFragment.onItemSelected(this);

        displayFragment(enterNewPinPinFragment, false );
    }


    /**
     * Each code is compared with a FragmentResult ordinal, so children must send ordinals; an
     * unmatched code is ignored and the current screen stays. Example with a password set:
     * APP_LOCK_LAUNCH_CHANGE_PIN opens change-PIN validation; a correct PIN gives
     * APP_ENTER_PIN_RESULT with isChangingPin true, which opens the new-PIN screen; then
     * APP_LOCK_SET_NEW_PIN_RESULT returns to the app list.
     */
    @Override
    public void onFragmentResult( int resultCode, Bundle data )
    {
        if (resultCode == FragmentResult.APP_ENTER_PIN_RESULT.ordinal())
        {
            if (isChangingPin == true)
            {
                // User is changing his PIN so enter pin was for validation only.
                // Let's show Enter newPin again
                showNewPinFragment();
            }
            else
            {
                // User was doing normal unlock, show main page
                showAppListFragment();
            }
        }
        else if (resultCode == FragmentResult.APP_LOCK_LAUNCH_MY_ACCOUNT.ordinal())
        {
            // Reset before reading, so a missing bundle or extra means false instead of a value
            // left over from an earlier flow.
            isFromMyAccount = false;
            if (data != null)
            {
                isFromMyAccount = data.getBoolean(FragmentResults.activateFunctionality, false);
            }
            showMyAccountFragment();
        }
        else if (resultCode == FragmentResult.MY_ACCOUNT_ERROR_SUPPORT.ordinal())
        {
            showAppListFragment();
        }
        else if (resultCode == FragmentResult.MY_ACCOUNT_FINISH.ordinal())
        {
            // A missing bundle counts as no login and returns to the app list.
            boolean hasLogin = (data!=null) ? data.getBoolean(FragmentResults.genericBooleanValue) : false;

            if (hasLogin)
            {
                Log.i(LOG_TAG, "Account validated");
                showNewPinFragment();
            }
            else
            {
                showAppListFragment();
            }
        }
        else if (resultCode == FragmentResult.APP_LOCK_SET_NEW_PIN_RESULT.ordinal())
        {
            boolean isSet = (data!=null) ? data.getBoolean(FragmentResults.genericBooleanValue) : false;

            // Both must hold: a PIN was actually stored, and the flow began with
            // activateFunctionality set. For example, isSet true with isFromMyAccount false only
            // returns to the app list.
            if ((isSet)&&(isFromMyAccount))
            {
                LocksManager.getInstance().lockSettingsApp();

                LocksManager.getInstance().setNewPinSet(true);
            }

            showAppListFragment();

        }
        else if (resultCode == FragmentResult.APP_LOCK_LAUNCH_ASK_PIN.ordinal())
        {
            showNewPinFragment();
        }
        else if (resultCode == FragmentResult.APP_LOCK_LAUNCH_CHANGE_PIN.ordinal())
        {
            isFromMyAccount = false;

            if (data != null)
            {
                isFromMyAccount = data.getBoolean(FragmentResults.activateFunctionality, false);
            }

            // With no existing password there is nothing to validate, so the flow goes straight to
            // choosing a new PIN.
            if (!LocksManager.hasPassword())
            {
                showNewPinFragment();
            }
            else
            {
                showChangePinValidationFragment();
            }
        }
        else if (resultCode == FragmentResult.LAUNCH_VALIDATE_ACCOUNT.ordinal())
        {
            showGenericLoginFragment();
        }
        else if (resultCode == FragmentResult.APP_LOCK_ACCOUNT_LOGIN_RESULT.ordinal())
        {
            boolean isLogged = (data!=null) ? data.getBoolean(FragmentResults.genericBooleanValue) : false;

            // A failed or cancelled login falls back to PIN entry as a fresh root, which also
            // clears isChangingPin.
            if (isLogged)
            {
                showNewPinFragment();
            }
            else
            {
                // Shows Enter PIN page again
                showEnterPinFragment();
            }
        }
        else if (resultCode == FragmentResult.APP_LOCK_FINISH.ordinal())
        {
            // The incoming bundle, including any shop extras from the promote screen, is passed on
            // as the same object.
            notifyResultListener(FragmentResult.APP_LOCK_FINISH, data);

        }

    }

    /*
     OPTION MENU CODE
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_applock_menu, menu);

        // Kept so the show methods and updateMenuVisibility can toggle it later.
        optionsMenuItem = menu.findItem(R.id.menu_options);

        if (!isAccountOnly)
        {
            optionsMenuItem.setVisible(true);
        }
        else
        {
            // In case of Account Only setting Menu it is not visible
            optionsMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = false;
        // Tapping options opens the options screen and hides the item at once;
        // updateMenuVisibility brings it back when a back step returns to the app list.
        switch (item.getItemId()) {
            case R.id.menu_options:
            {
                showOptionsFragment();
                item.setVisible(false);
                result = true;
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }

        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume");

    }


    /**
     * Handles back steps for child screens. It pops one child entry synchronously and returns
     * true, or returns false when the child back stack is empty, leaving the back press to the
     * caller. A root screen shown with a cleared stack therefore yields false.
     */
    @Override
    public boolean isReady() {
        boolean result = false;

        Log.i(LOG_TAG, "onKeyBackPressed");


        FragmentManager fragmentManager = getChildFragmentManager();
        Log.i(LOG_TAG, "onKeyBackPressed " + fragmentManager.getBackStackEntryCount() + " fragments in backStack");
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            // It will call Back press.
            Log.i(LOG_TAG, "onKeyBackPressed pop fragment from backstack");
            // The immediate form matters: it lets findFragmentById in updateMenuVisibility see the
            // screen now on top, not the one being removed.
            fragmentManager.popBackStackImmediate();
            result = true;

            updateMenuVisibility();

        }
        else
        {
            Log.i(LOG_TAG, "onKeyBackPressed no fragment on backstack");
        }
        return result;
    }

    /**
     * Shows the options item only when the container holds the app list; any other screen, or an
     * empty container, hides it.
     */
    private void updateMenuVisibility()
    {
        Log.i(LOG_TAG, "toggleMenuVisibility");

        boolean enableOptionsMenu = false;
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment entryFragment = fragmentManager.findFragmentById(R.id.applock_main_fragment_container);

        if (entryFragment != null)
        {
            Log.i(LOG_TAG, "fragment found " + entryFragment.getClass().getName());

            if (entryFragment instanceof FragmentApplockAppList)
            {
                Log.i(LOG_TAG, "Is applist");
                enableOptionsMenu = true;
            }
        }
        else
        {
            Log.i(LOG_TAG, "entry Fragment not found");
        }

        if (optionsMenuItem != null)
        {
            optionsMenuItem.setVisible(enableOptionsMenu);
        }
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

    private void notifyResultListener( FragmentResult result, Bundle data )
    {
        if (resultListener != null)
        {
            resultListener.onFragmentResult(result.ordinal(), data);
        }
    }

}
