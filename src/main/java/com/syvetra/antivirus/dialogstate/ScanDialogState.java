/*
 * Holds the observable fields the generic dialog layout binds to, shared by the dialog view
 * models. Each view model sets the fields it needs and relies on the defaults for the rest. Two
 * binding adapters animate views when a bound boolean changes. The lifecycle callbacks are empty,
 * so the view models' onStart and onPause calls on this state have no effect.
 */
package com.syvetra.antivirus.dialogstate;

import android.databinding.BindingAdapter;
import android.databinding.ObservableField;
import android.view.View;

import com.syvetra.commons.listeners.ScreenListener;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.ViewAnimations;

public class ScanDialogState implements ScreenListener {


    /**
     * Has no default, so it reads null until a view model sets it.
     */
    public final ObservableField<Boolean> progressVisible = new ObservableField<>();
    /**
     * Resolved once per instance at construction, with product placeholders replaced;
     * App.getAppContext() must already be available by then.
     */
    public final ObservableField<String> progressText = new ObservableField<>(ProductStrings.getInstance()
            .replacePlaceholders(App.getAppContext().getString(R.string.panda_installer_progress)));

    public final ObservableField<Boolean> dismissable = new ObservableField<>(true);

    public final ObservableField<Integer> iconRes = new ObservableField<>();
    public final ObservableField<Object> appIcon = new ObservableField<>();
    public final ObservableField<String> messageText = new ObservableField<>();

    public final ObservableField<String> primaryButtonText = new ObservableField<>();
    public final ObservableField<String> secondaryButtonText = new ObservableField<>();
    public final ObservableField<String> extraText = new ObservableField<>();

    public final ObservableField<Boolean> primaryButtonVisible = new ObservableField<>(true);
    public final ObservableField<Boolean> closeButtonVisible = new ObservableField<>(true);
    /**
     * Hidden by default, unlike the primary and close buttons, so two-button dialogs must turn it
     * on themselves.
     */
    public final ObservableField<Boolean> secondaryButtonVisible = new ObservableField<>(false);

    public final ObservableField<Boolean> contentVisible = new ObservableField<>(true);

    public final ObservableField<Boolean> errorVisible = new ObservableField<>(false);

    public final ObservableField<Boolean> dialogVisible = new ObservableField<>(true);
    public final ObservableField<Integer> dialogStyle = new ObservableField<>(1); //  1- Light, 2 - dark

    public final ObservableField<Integer> contentGravity = new ObservableField<>(0); //  0- left , 1 - center

    public final ObservableField<Integer> maxLines = new ObservableField<>(3);

    public final ObservableField<Boolean> inputEnabled = new ObservableField<>(false);

    public final ObservableField<Boolean> inputVisible = new ObservableField<>(true);

    public final ObservableField<String> emailHint = new ObservableField<>();

    public final ObservableField<String> passwordHint = new ObservableField<>();


    /**
     * The email and password inputs are hidden by default; only dialogs that need credentials turn
     * them on.
     */
    public final ObservableField<Boolean> emailVisible = new ObservableField<>(false);

    public final ObservableField<Boolean> passwordVisible = new ObservableField<>(false);

    public final ObservableField<String> emailText = new ObservableField<>();
    public final ObservableField<String> passwordText = new ObservableField<>();


    public final ObservableField<Integer> minIconSizeDp = new ObservableField<>(32);
    public final ObservableField<Integer> maxIconSizeDp = new ObservableField<>(128);

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }



    ///////////////////////////////////////////////////////////////////////////////////
    // Setup
    ///////////////////////////////////////////////////////////////////////////////////

    public enum DialogButton{
        WHITEMARK, POSITIVE,NEGATIVE,NEUTRAL;
    }


    ///////////////////////////////////////////////////////////////////////////////////
    // DataBinding calls
    ///////////////////////////////////////////////////////////////////////////////////
    @BindingAdapter(value = "animateProgress")
    public static void animateProgress(View view, boolean visible){
        // true starts the ViewAnimations progress rotation on the view, and false stops its
        // animation; layouts reach this through the animateProgress attribute.
        if(visible){
            ViewAnimations.startProgressRotation(view);
        }else{
            ViewAnimations.stopAnimation(view);
        }
    }

    @BindingAdapter(value = "visibilityAnimation")
    public static void visibilityAnimation(View view, boolean visible){
        if(visible){
            // Only true animates; false does nothing here, so this adapter never hides the view.
            ViewAnimations.fadeView(view,View.VISIBLE, 250, 0, 1, null);
        }

    }


}
