package com.syvetra.antitheft;

import android.location.Location;

import java.util.ArrayList;

/**
 * Entry point of the anti-theft: holds the command list, which can be added to, searched by
 * anti-theft id and removed from, and sends UI reports.
 */
public interface AntitheftServer
{
    /**
     * This is the type of login to execute
     */
    enum LoginType
    {
        Saml2dot0,      /**< SAML 2.0 Login */
        Corporate       /**< Corporate Login */
    };

    /**
     * Sends an UI report
     * @param id The report ID
     * @param message The report's message
     * @param errorType The report's error type
     * @param location The report's location. It can be null
     * @param recipient The report's recipient. It can be null
     * @return boolean The send's result
     */
    boolean sendReport(String id,
                              String message,
                              int errorType,
                              Location location,
                              String recipient);
    /**
     * Adds one command.
     * @param command The command to be processed.
     * @return true if the command was added or processed and false otherwise.
     */
    boolean addCommand(AntiTheftCommand command);
    /**
     * ExtendedSettings is itself a command, carrying device settings together with location data.
     */
    boolean addSettings(ExtendedSettings settings);

    /**
     * Checks if the command is already present. The command is present if there is one command with 
     * the specified anti-theft identifier
     * @param antiTheftId The anti-thefth identifier of the command to be found.
     * @return True if the command is present and false otherwise.
     */
    boolean hasCommand(String antiTheftId);
    
    /**
     * Removes a certain command from the command list. 
     * @param command The command to be removed
     * @return True if it was possible to remove the command and false otherwise.
     */
    boolean removeCommand(AntiTheftCommand command);
    
    /**
     * Returns the command list.
     */
    ArrayList<AntiTheftCommand> getCommands();

    /**
     * Builds a PhotoAlertTask from a command string. The login type chooses between SAML 2.0 and
     * corporate login.
     */
    PhotoAlertTask createCommand(String command, LoginType loginType);

    /**
     * Checks if the anti-theft is active.
     * @return True if the anti-theft is active.
     */
    boolean isActive();
}
