/*
 * Shows one shop status screen: a spinning progress indicator with generic text and, when set, a
 * ShopMessage's icon, text, optional action button and background. Callers store state with
 * setInProgress and setMessage before the view exists. onCreateView binds the views, and
 * displayInformation renders that state once; the setters alone do not redraw. Pressing the action
 * button passes the current message to the MessageActionListener that was supplied with it.
 */
package com.syvetra.inappg.shop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ViewAnimations;

public class UserMessageFragment extends Fragment{
    public static final String TAG="FragmentUserMessage";

    /**
     * Context
     */
    private Context context=null;

    /**
     * Activity
     */
    private Activity activity=null;

    /**
    * Views
    */
    private View rootView=null;
    private TextView descriptionView;
    private ImageView messageIcon;
    /**
     * Spinner image that ViewAnimations rotates while progress is shown.
     */
    private ImageView progressView;
    private Button actionButton;

    /**
     * While this is null, only the progress state is rendered.
     */
    private ShopMessage message = null;
    /**
     * Starts as true, so the spinner shows unless setInProgress(false) is called before the view
     * is created.
     */
    private boolean inProgress = true;
    /**
     * Receives the message when its action button is pressed; it may be null, in which case the
     * press is only logged.
     */
    private MessageActionListener listener=null;

   


    /**
     * Views are bound before displayInformation runs, because rendering writes through the bound
     * fields; fonts are applied to the freshly inflated tree first.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.d(TAG,"onCreateView - Shop fragment message");

        //Save context and activity in this fragment for access.
        context=getActivity().getApplicationContext();
        activity=getActivity();

        rootView = inflater.inflate(R.layout.fragment_shop_message, container, false);

        this.applyTheme(context, rootView);
        this.bindViews(rootView);

        displayInformation();
    
        return rootView;
    }

    private void displayInformation()
    {
        Log.d(TAG,"displayInformation: Progress: "+inProgress);
        Log.d(TAG,"displayInformation: Message: "+(message==null ? "null" : message.getTitle()));
        
        if (inProgress)
            this.setProgressVisible(true);
        else 
            this.setProgressVisible(false);

        // Runs after the progress state is set, so the message's text, and its action button when
        // enabled, take precedence over what setProgressVisible set.
        if(message!=null)
        {
            this.setMessageInfo(message);
        }
    }

    private void setMessageInfo(ShopMessage message)
    {
        if (message==null)
        {
            Log.w(TAG,"setMessageInfo: Message is null. Do nothing");
            return;
        }

        //Icon
        if (messageIcon!=null && message.getIconRes()!=0)
        {
            messageIcon.setImageResource(message.getIconRes());
        }

        //Text
        if (descriptionView!=null && message.getTitle()!=null)
        {
            String text = message.getTitle();
            String subtitle = message.getSubtitle();
            // A non-empty subtitle goes in parentheses after the title; for example, title "Error"
            // and subtitle "42" show "Error (42)".
            if (subtitle != null && subtitle.length()>0)
            {
                text += " (" + subtitle + ")";
            }
            descriptionView.setText(text);
        }
        
        //Action button
        if (actionButton!=null)
        {
            if (this.message.isActionEnabled())
            {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(message.getActionText());
                // setOnClickListener replaces any earlier handler, so rendering more than once
                // does not stack click handlers.
                actionButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onActionButtonClicked();
                        }
                    }
                );

                actionButton.setBackgroundResource(message.getButtonBackground());
            }
            else actionButton.setVisibility(View.GONE);
        }

        // The value is a color resource id from ShopMessage, applied as the root view's background
        // resource.
        if(rootView!=null) rootView.setBackgroundResource(message.getBackgroundColor());
    }


    /**
    * Method called when the action button is clicked
    */

    private void onActionButtonClicked()
    {
        // Relies on message being set, which holds here because the button only gets this handler
        // from setMessageInfo.
        Log.d(TAG,"onActionButtonClicked: Action for message: "+message.getType().toString()+" clicked");

        if(listener!=null)
        {
            Log.d(TAG,"onActionButtonClicked: calling listener");
            listener.onMessageAction(message);
        }
        else 
            Log.w(TAG,"onActionButtonClicked: no listener for action!");
    }

    private void applyTheme(Context ctx, View view)
    {
       FontManager.applyFonts(ctx, view);
    }


    /**
     * Find views
     */
    private void bindViews(View view)
    {
        descriptionView = (TextView)view.findViewById(R.id.shop_message_description);
        messageIcon= (ImageView)view.findViewById(R.id.shop_message_icon);
        actionButton=(Button)view.findViewById(R.id.shop_message_button);
        progressView=(ImageView)view.findViewById(R.id.shop_message_progress);
        
    }

    /**
     * Turning progress on shows the spinner and hides the icon and the action button; turning it
     * off reverses each of these. The generic progress text is written only when progress is
     * turned on, and the rotation is started or stopped to match.
     */
    private void setProgressVisible(boolean  progressVisible)
    {
        if (this.descriptionView!=null && progressVisible)
        {
            descriptionView.setText(R.string.shop_message_progress_generic);        
        }
        
        if (actionButton!=null)
        {
            actionButton.setVisibility(progressVisible ? View.GONE : View.VISIBLE);
        }
        
        if (progressView!=null)
        {
            progressView.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        }
        
        if (messageIcon!=null)
        {
            messageIcon.setVisibility(progressVisible ? View.GONE : View.VISIBLE);
        }
        
        if (progressVisible)
            ViewAnimations.startProgressRotation(progressView);
        else ViewAnimations.stopAnimation(progressView);
    }


    /**
     * Only stores the flag; it takes effect when the view is next created.
     */
    public void setInProgress(boolean inProgress)
    {
        this.inProgress=inProgress;
    }
    /**
    * 
    * @param info  structure that contains information about the message to be displayed
    * @param listener listener for action button events
    */

    public void setMessage(ShopMessage info,MessageActionListener listener)
    {
        // Stored only; the view picks it up in onCreateView, so it must be set before the
        // fragment's view is created to be shown.
        this.message=info;
        this.listener=listener;
    }



 
}
