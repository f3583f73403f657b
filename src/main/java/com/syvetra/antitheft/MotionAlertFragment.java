/*
 * Shows the motion-alert settings screen. Four option circles pick an alert delay of 1, 5, 10 or
 * 15, which is saved under antiTheftActivityMotionAlertDelay. A center circle shows the chosen
 * delay and toggles the options in and out, and a seek bar saves the sensitivity. onCreateView
 * inflates the layout, creates the SettingsManager and then calls setupViews, which wires the
 * listeners and restores the saved choice. updateSelection recolors the circles, fades or hides
 * them and updates the center text, keeping the selected flag in step with whether the options are
 * shown. A host receives results through the callback passed to onItemSelected.
 */
package com.syvetra.antitheft;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;

public class MotionAlertFragment extends Fragment implements ItemCallback
{
	/**
	 * The fragment's listener
	 */
	private FragmentResultCallback listener = null;
	private Context context = null;
	private View rootView = null;								/**< Main view */
	/**
	 * Text views of the circles: updateSelection colors the four option labels, and centerText
	 * shows the chosen delay followed by a double quote, e.g. 10".
	 */
	TextView topText;
	TextView centerText;
	TextView bottomText;
	TextView rightTopText;
	TextView rightBottomText;
	/**
	 * Clickable circles: top, rightTop, rightBottom and bottom stand for delays 1, 5, 10 and 15,
	 * and the center one only shows or hides them.
	 */
	View topCircle;
	View centerCircle;
	View bottomCircle;
	View rightTopCircle;
	View rightBottomCircle;
    /**
     * One animator per option circle, kept so that a running fade can be canceled before a new one
     * starts on the same view.
     */
    ObjectAnimator topAnimator;
    ObjectAnimator bottomAnimator;
    ObjectAnimator rightTopAnimator;
    ObjectAnimator rightBottomAnimator;
    SeekBar seekBar;
	private SettingsManager settings = null;
	/**
	 * True while the option circles are meant to be shown; each center click flips it.
	 */
	private boolean selected = false;
	private View placeholderView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Get the Context
		context = getActivity().getApplicationContext();

		// attachToRoot is false so the container adds the view itself. rootView must be set before
		// setupViews, which finds every child through it.
		rootView = inflater.inflate(R.layout.fragment_settings_antitheft_motion_alert,
				container, false);

		// Created before setupViews because the click handlers and the initial restore read and
		// write it.
		settings = new SettingsManager(App.getAppContext());
		applyTheme(App.getAppContext(), rootView);

		setupViews();
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Reports result.ordinal() as the result code, with genericBooleanValue set to true in the
	 * bundle. Does nothing until onItemSelected has supplied a listener.
	 */
	private void dispatchAction(FragmentResults.FragmentResult result) {
		if (listener != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(FragmentResults.genericBooleanValue, true);
			int resultCode = result.ordinal();
			listener.onFragmentResult(resultCode, bundle);
		}
	}


	@Override
	public void onItemSelected(FragmentResultCallback listener)
	{
		this.listener = listener;
	}

	private void applyTheme(Context context, View rootView)
	{
		FontManager.applyFonts(context, rootView);
	}

	/**
	 * Looks up each circle, attaches its click handler and gives it a starting style, then binds
	 * the seek bar and finally restores the saved delay. Each option click saves its delay first
	 * and then calls updateSelection with visibility false, so the options fade out after a
	 * choice.
	 */
	private void setupViews() {
	    topText = (TextView) rootView.findViewById(R.id.seetings_motion_alert_center_zone_top_text_circle);
        topCircle = rootView.findViewById(R.id.seetings_motion_alert_center_zone_top_circle);
        topCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				settings.setConfigInt(PreferenceKeys.antiTheftActivityMotionAlertDelay, 1);
				updateSelection(topCircle, false, new Integer(1), true);
			}
		});
        // Top and center start green and the others white; the restore at the end recolors the
        // four option circles anyway.
        setCircleStyle(topCircle, Color.parseColor("#70B65D"), Color.parseColor("#70B65D"));

        centerText = (TextView) rootView.findViewById(R.id.seetings_motion_alert_center_zone_center_text_circle);
        centerCircle = rootView.findViewById(R.id.seetings_motion_alert_center_zone_center_circle);
        centerCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes no circle and no delay, so colors and the center text stay as they are
				// and only the options are toggled.
				updateSelection(null, !selected, null, true);
			}
		});
        setCircleStyle(centerCircle, Color.parseColor("#70B65D"), Color.parseColor("#70B65D"));

		bottomText = (TextView) rootView.findViewById(R.id.seetings_motion_alert_center_zone_bottom__text_circle);
        bottomCircle = rootView.findViewById(R.id.seetings_motion_alert_center_zone_bottom_circle);
        bottomCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				settings.setConfigInt(PreferenceKeys.antiTheftActivityMotionAlertDelay, 15);
				updateSelection(bottomCircle, false, new Integer(15), true);
            }
        });
        setCircleStyle(bottomCircle, Color.WHITE, Color.WHITE);

		rightTopText = (TextView) rootView.findViewById(R.id.seetings_motion_alert_rifht_zone_top_text_circle);
        rightTopCircle = rootView.findViewById(R.id.seetings_motion_alert_rifht_zone_top_circle);
        rightTopCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				settings.setConfigInt(PreferenceKeys.antiTheftActivityMotionAlertDelay, 5);
				updateSelection(rightTopCircle, false, new Integer(5), true);
            }
        });
        setCircleStyle(rightTopCircle, Color.WHITE, Color.WHITE);

        rightBottomText = (TextView) rootView.findViewById(R.id.seetings_motion_alert_rifht_zone_txt_circle);
        rightBottomCircle = rootView.findViewById(R.id.seetings_motion_alert_rifht_zone_bottom_circle);
		rightBottomCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				settings.setConfigInt(PreferenceKeys.antiTheftActivityMotionAlertDelay, 10);
				updateSelection(rightBottomCircle, false, new Integer(10), true);
			}
		});
		setCircleStyle(rightBottomCircle, Color.WHITE, Color.WHITE);

        seekBar = (SeekBar) rootView.findViewById(R.id.motion_alert_seekBar);
        // Falls back to 60 when no sensitivity was saved.
        seekBar.setProgress(settings.getConfigInt(PreferenceKeys.antiTheftActivityMotionAlertSensitivity, 60));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved only when the drag ends, not on each progress step.
				settings.setConfigInt(PreferenceKeys.antiTheftActivityMotionAlertSensitivity, seekBar.getProgress());
			}
		});

		// Restores without animation, so the else branch of updateSelection hides all four options
		// at start. Defaults to 10 when nothing is stored.
		int alertDelay = settings.getConfigInt(PreferenceKeys.antiTheftActivityMotionAlertDelay, 10);
		switch (alertDelay) {
			case 1:
				updateSelection(topCircle, false, new Integer(1), false);
				break;
			case 5:
				updateSelection(rightTopCircle, false, new Integer(5), false);
				break;
			case 10:
				updateSelection(rightBottomCircle, false, new Integer(10), false);
				break;
			case 15:
				updateSelection(bottomCircle, false, new Integer(15), false);
				break;
			// Any other stored value, such as 7, is rewritten to 10, and the bottom-right circle
			// is selected.
			default:
				settings.setConfigInt(PreferenceKeys.antiTheftActivityMotionAlertDelay, 10);
				updateSelection(rightBottomCircle, false, new Integer(10), false);
				break;
		}
    }

	/**
	 * A null selectedCircle skips recoloring and a null delay leaves the center text alone.
	 * visibility both sets selected and decides whether the options end up shown or gone.
	 */
	private void updateSelection(View selectedCircle, boolean visibility, Integer delay, boolean showAnimation) {
		selected = visibility;
		int circleColor = Color.parseColor("#70B65D");
		int deactiveTxtColor = Color.parseColor("#3c3c3c");
	    if (selectedCircle != null) {
	        // Only the chosen circle gets the green fill and border; the other three go white. The
	        // test compares references, so the argument must be one of the four circle fields.
	        setCircleStyle(topCircle, selectedCircle == topCircle ? circleColor : Color.WHITE, selectedCircle == topCircle ? circleColor : Color.WHITE);
	        setCircleStyle(bottomCircle, selectedCircle == bottomCircle ? circleColor : Color.WHITE, selectedCircle == bottomCircle ? circleColor : Color.WHITE);
			setCircleStyle(rightTopCircle, selectedCircle == rightTopCircle ? circleColor : Color.WHITE, selectedCircle == rightTopCircle ? circleColor : Color.WHITE);
			setCircleStyle(rightBottomCircle, selectedCircle == rightBottomCircle ? circleColor : Color.WHITE, selectedCircle == rightBottomCircle ? circleColor : Color.WHITE);
			topText.setTextColor(selectedCircle == topCircle ? Color.WHITE : deactiveTxtColor);
			bottomText.setTextColor(selectedCircle == bottomCircle ? Color.WHITE : deactiveTxtColor);
			rightTopText.setTextColor(selectedCircle == rightTopCircle ? Color.WHITE : deactiveTxtColor);
			rightBottomText.setTextColor(selectedCircle == rightBottomCircle ? Color.WHITE : deactiveTxtColor);
        }
		// Fades need API 11 and a request for animation. Otherwise visibility is set at once, as
		// on the first restore.
		if (Build.VERSION.SDK_INT >= 11 && showAnimation) {
            float from = 0f;
            float to = 1f;
            // Fading in runs alpha from 0 to 1; fading out runs it from 1 to 0.
            if (visibility) {
                from = 0f;
                to = 1f;
            } else {
                from = 1f;
                to = 0f;
            }
            // Cancels a fade still running on this view so two animators don't drive its alpha at
            // once. A canceled Android animator still calls onAnimationEnd, so the old listener
            // runs before the new fade starts.
            if (this.topAnimator != null && this.topAnimator.isStarted()) {
                this.topAnimator.cancel();
            }
            this.topAnimator = ObjectAnimator.ofFloat(this.topCircle, "alpha", from, to);
            this.topAnimator.setDuration(700L);
            // The listener makes the view VISIBLE before a fade-in and GONE after a fade-out. A
            // GONE view shows no alpha change, and a visible view at alpha 0 would still take
            // clicks.
            this.topAnimator.addListener(new VisibilityListener(topCircle, visibility));
            this.topAnimator.start();

			if (this.bottomAnimator != null && this.bottomAnimator.isStarted()) {
				this.bottomAnimator.cancel();
			}
			this.bottomAnimator = ObjectAnimator.ofFloat(this.bottomCircle, "alpha", from, to);
			this.bottomAnimator.setDuration(700L);
			this.bottomAnimator.addListener(new VisibilityListener(bottomCircle, visibility));
			this.bottomAnimator.start();

			if (this.rightTopAnimator != null && this.rightTopAnimator.isStarted()) {
				this.rightTopAnimator.cancel();
			}
			this.rightTopAnimator = ObjectAnimator.ofFloat(this.rightTopCircle, "alpha", from, to);
			this.rightTopAnimator.setDuration(700L);
			this.rightTopAnimator.addListener(new VisibilityListener(rightTopCircle, visibility));
			this.rightTopAnimator.start();

			if (this.rightBottomAnimator != null && this.rightBottomAnimator.isStarted()) {
				this.rightBottomAnimator.cancel();
			}
			this.rightBottomAnimator = ObjectAnimator.ofFloat(this.rightBottomCircle, "alpha", from, to);
			this.rightBottomAnimator.setDuration(700L);
			this.rightBottomAnimator.addListener(new VisibilityListener(rightBottomCircle, visibility));
			this.rightBottomAnimator.start();
        } else {
			this.topCircle.setVisibility(visibility ? View.VISIBLE : View.GONE);
			this.bottomCircle.setVisibility(visibility ? View.VISIBLE : View.GONE);
			this.rightTopCircle.setVisibility(visibility ? View.VISIBLE : View.GONE);
			this.rightBottomCircle.setVisibility(visibility ? View.VISIBLE : View.GONE);
		}
		// For example, delay 15 shows 15" in the center circle.
		if (delay != null){
			centerText.setText(delay.toString() + "\"");
		}
	}

	/**
	 * Builds an oval with the given fill and a 3dp border; applyDimension turns 3dp into pixels,
	 * e.g. 6 px at density 2.0. Needs the fragment attached because it reads getResources().
	 */
	private void setCircleStyle(View circleButton, int colorBorder, int colorBack) {
		GradientDrawable shape =  new GradientDrawable();
		shape.setColor(colorBack);
		shape.setShape(GradientDrawable.OVAL);
		shape.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()), colorBorder);
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			circleButton.setBackground(shape);
		} else {
			circleButton.setBackgroundDrawable(shape);
		}
	}

	/**
	 * Ties a view's visibility to the direction of its alpha fade.
	 */
	private class VisibilityListener implements android.animation.Animator.AnimatorListener {
		private View target;
		private boolean visible = false;

		public VisibilityListener(View target, boolean visible) {
			this.target = target;
			this.visible = visible;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			// Made visible before a fade-in starts so the rising alpha can be seen.
			if (this.visible) {
				this.target.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Removed from the layout only once a fade-out has finished.
			if (!this.visible) {
				this.target.setVisibility(View.GONE);
			}
		}

		/**
		 * No action here; on Android, onAnimationEnd still follows a cancel.
		 */
		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}
	}

}
