/*
 * Describes one message for the shop's message screen. From a message type it derives a localized
 * title, an icon drawable, whether an action button appears and its text, the button background
 * and the screen background color. The constructor stores the type and calls configure, which sets
 * these display values in one pass, so they are ready once construction ends. Most strings go
 * through ProductStrings placeholder replacement before use. The optional subtitle is set after
 * configure, and UserMessageFragment appends it to the title when it renders the message.
 */
package com.syvetra.inappg.shop;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductStrings;

public class ShopMessage 
{
    /**
     * Each constant maps to one branch of configure, which fixes its title, icon, action and
     * colors.
     */
    public enum MessageType
    {
        SUCCESSFUL_PURCHASE,                 //Purchase completed successfully
        ERROR_NO_NETWORK,                   //No network available
        PURCHASES_PENDING_TO_COMPLETE,      //Purchases pending to be completed
        ERROR_SERVER_COMMUNICATIONS,        //Server is not available
        ERROR_PURCHASE_UNRECOVERABLE,      //Purchase error that can't be automatically recovered
        ERROR_SALESFORCE_SENT_OK,
        ERROR_SALESFORCE_SENT_DELAYED,
        ERROR_SALESFORCE_SENT_ERROR
    }
         
    private String title;
    /**
     * Drawable resource id that starts at 0 until configure assigns one; UserMessageFragment skips
     * setting an icon when it is 0.
     */
    private int iconRes;
    private String subtitle;
    private boolean actionEnabled;
    /**
     * Stays null for types whose action is disabled, because only the action-enabled branches
     * assign it.
     */
    private String actionText;
    private MessageType type;
    /**
     * Drawable resource id that UserMessageFragment applies to the action button when the action
     * is enabled.
     */
    private int buttonBackground;
    /**
     * Color resource id that UserMessageFragment applies as the root view's background resource.
     */
    private int backgroundColor;
    
    /**
     * Defaults are set before configure so that configure can overwrite them for the given type.
     */
    public ShopMessage(MessageType type)
    {
        this.iconRes=0;
        this.actionEnabled=false;
        this.subtitle=null;
        this.type=type;
        
        configure(this.type);
    }

    /**
     * Delegates to the single-argument constructor first, so configure has already run when the
     * subtitle is stored; the subtitle is shown beside the configured title and does not replace
     * it.
     */
    public ShopMessage(MessageType type, String subtitle)
    {
        this(type);
        this.subtitle = subtitle;
    }
    
    /**
     * Picks a branch by identity comparison of the enum constant, and each of the eight constants
     * has its own branch. A type that reaches none of them would keep a null title.
     */
    private void configure(MessageType type)
    {
        if (type==MessageType.SUCCESSFUL_PURCHASE)
        {
            this.title = getLocalizedString(R.string.shop_message_successful_purchase);
            
            // The expiration text is read from the license state at construction time, so a
            // message built before a license change keeps the earlier text.
            String expirationDate = LicenseUtils.getInstance().getExpirationDateText(App.getAppContext());
            // Null or empty text adds nothing. Otherwise the text is placed on a second line below
            // the purchase title.
            if (expirationDate!=null && expirationDate.length()>0)
            {
                this.title+="\n"+expirationDate;
            }
            
            this.iconRes=R.drawable.successful_purchase;
            this.actionEnabled=false;
            this.backgroundColor=R.color.primary_high;
            this.buttonBackground=R.drawable.button_shop_normal;
        }
        else if (type==MessageType.ERROR_NO_NETWORK)
        {
            this.title=getLocalizedString(R.string.shop_message_error_no_network); 
            this.iconRes=R.drawable.server_no_network;
            // Enabling the action makes UserMessageFragment show the button with the retry text.
            // What the retry does is decided by the MessageActionListener.
            this.actionEnabled=true;
            this.actionText=getLocalizedString(R.string.shop_message_action_retry);
            this.backgroundColor=R.color.error_main_bg_dark;
            buttonBackground=R.drawable.button_critical_selector;
        }
        else if (type==MessageType.ERROR_PURCHASE_UNRECOVERABLE)
        {
            this.title=getLocalizedString(R.string.shop_message_error_activation_error); 
            this.iconRes=R.drawable.purchase_error;
            this.actionEnabled=true;
            this.actionText=getLocalizedString(R.string.shop_message_action_support);
            this.backgroundColor=R.color.error_main_bg_dark;
            buttonBackground=R.drawable.button_critical_selector;
        }
        else if (type==MessageType.ERROR_SERVER_COMMUNICATIONS)
        {
            this.title=getLocalizedString(R.string.shop_message_error_server_error); 
            this.iconRes=R.drawable.successful_purchase;
            this.actionEnabled=false;
            this.backgroundColor=R.color.primary_high;
            this.buttonBackground=R.drawable.button_shop_normal;
        }

        else if (type==MessageType.PURCHASES_PENDING_TO_COMPLETE)
        {
            this.title=getLocalizedString(R.string.shop_message_purchases_pending); 
            this.iconRes=R.drawable.purchase_light;
            this.actionEnabled=false;
            this.backgroundColor=R.color.primary_high;
            this.buttonBackground=R.drawable.button_shop_normal;
        }
        else if (type==MessageType.ERROR_SALESFORCE_SENT_OK)
        {
            this.title=App.getAppContext().getResources().getString(R.string.shop_error_contact_support_ticket_ok);
            this.iconRes=R.drawable.support_ticket_ok;
            this.actionEnabled=false;
            this.backgroundColor=R.color.primary_high;
            this.buttonBackground=R.drawable.button_shop_normal;
        }
        else if (type==MessageType.ERROR_SALESFORCE_SENT_DELAYED)
        {
            this.title=getLocalizedString(R.string.shop_error_contact_support_ticket_delayed);
            this.iconRes=R.drawable.upload_pending;
            this.actionEnabled=false;
            this.backgroundColor=R.color.primary_high;
            this.buttonBackground=R.drawable.button_shop_normal;
        }
        else if (type==MessageType.ERROR_SALESFORCE_SENT_ERROR)
        {
            this.title=getLocalizedString(R.string.shop_error_contact_support_ticket_error);
            this.iconRes=R.drawable.upload_pending;
            this.actionEnabled=true;
            this.actionText=getLocalizedString(R.string.shop_error_contact_support_action_email);
            this.backgroundColor=R.color.error_main_bg_dark;
            this.buttonBackground=R.drawable.button_critical_selector;
        }
    }

    public String getTitle()
    {
        return this.title;
    }
    
    public int getIconRes()
    {
        return this.iconRes;
    }
    
    public boolean isActionEnabled()
    {
        return this.actionEnabled;
    }
    
    public String getActionText()
    {
        return this.actionText;
    }

    public MessageType getType()
    {
        return this.type;
    }

    /**
     * Loads the resource string through App's application context, then passes it to
     * ProductStrings to replace placeholders before returning it.
     */
    private String getLocalizedString(int id)
    {
        return ProductStrings.getInstance().replacePlaceholders(App.getAppContext().getResources().getString(id));
    }

    public int getButtonBackground()
    {
        return buttonBackground;
    }

    /**
     * Overrides the drawable that configure chose; it takes effect only when the message is next
     * rendered by setMessageInfo.
     */
    public void setButtonBackground(int buttonBackground)
    {
        this.buttonBackground = buttonBackground;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * Overrides the color that configure chose; it takes effect only when the message is next
     * rendered.
     */
    public void setBackgroundColor(int backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    /**
     * The subtitle is shown only when it is non-null and non-empty, in parentheses after the
     * title.
     */
    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }
}
