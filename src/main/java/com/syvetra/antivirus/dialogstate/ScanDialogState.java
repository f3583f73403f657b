package com.syvetra.antivirus.dialogstate;

import android.databinding.c_2;
import android.databinding.w;
import android.view.View;

import com.syvetra.commons.listeners.ScreenListener;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.ViewAnimations;

public class ScanDialogState implements ScreenListener {


    public final w<Boolean> progressVisible = new w<>();
    /**
     * Resolved once, at construction, through the app context with product placeholders filled in.
     * The app context must already exist when this state is created.
     */
    public final w<String> progressText = new w<>(ProductStrings.getInstance()
            .replacePlaceholders(App.getAppContext().getString(R.string.panda_installer_progress)));

    public final w<Boolean> dismissable = new w<>(true);

    public final w<Integer> iconRes = new w<>();
    public final w<Object> appIcon = new w<>();
    public final w<String> messageText = new w<>();

    public final w<String> primaryButtonText = new w<>();
    public final w<String> secondaryButtonText = new w<>();
    public final w<String> extraText = new w<>();

    public final w<Boolean> primaryButtonVisible = new w<>(true);
    public final w<Boolean> closeButtonVisible = new w<>(true);
    public final w<Boolean> secondaryButtonVisible = new w<>(false);

    public final w<Boolean> contentVisible = new w<>(true);

    public final w<Boolean> errorVisible = new w<>(false);

    public final w<Boolean> dialogVisible = new w<>(true);
    public final w<Integer> dialogStyle = new w<>(1); //  1- Light, 2 - dark

    public final w<Integer> contentGravity = new w<>(0); //  0- left , 1 - center

    public final w<Integer> maxLines = new w<>(3);

    public final w<Boolean> inputEnabled = new w<>(false);

    public final w<Boolean> inputVisible = new w<>(true);

    public final w<String> emailHint = new w<>();

    public final w<String> passwordHint = new w<>();


    public final w<Boolean> emailVisible = new w<>(false);

    public final w<Boolean> passwordVisible = new w<>(false);

    public final w<String> emailText = new w<>();
    public final w<String> passwordText = new w<>();


    public final w<Integer> minIconSizeDp = new w<>(32);
    public final w<Integer> maxIconSizeDp = new w<>(128);

    /**
     * These hooks do nothing, but the view models call them, so code added here runs for every
     * dialog using this state.
     */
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
    @c_2(a = "animateProgress")
    public static void animateProgress(View view, boolean visible){
        if(visible){
            ViewAnimations.startProgressRotation(view);
        }else{
            ViewAnimations.stopAnimation(view);
        }
    }

    @c_2(a = "visibilityAnimation")
    public static void visibilityAnimation(View view, boolean visible){
        // Only showing is animated. A false value leaves the view's visibility unchanged, so
        // hiding has to happen elsewhere.
        if(visible){
            ViewAnimations.fadeView(view,View.VISIBLE, 250, 0, 1, null);
        }

    }


}
