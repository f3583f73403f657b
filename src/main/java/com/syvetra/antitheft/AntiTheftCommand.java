package com.syvetra.antitheft;

/**
 * Fields shared by every anti-theft command: id, type, target and the ResultCode response.
 */
public interface AntiTheftCommand
{
    /**
     * The action a command stands for. InfoCommand, for one, sets COMMAND_GET_INFO.
     */
    enum CommandType
    {
        COMMAND_GET_LOCATION,
        COMMAND_LOCK_DEVICE,
        COMMAND_WIPE_DEVICE,
        COMMAND_GET_INFO,
        COMMAND_TAKE_PHOTO,
        COMMAND_ALARM
    }

    /**
     * Sets the id of the command.
     * @param value The value of the ID.
     */
    void setId(String value);
    
    /**
     * Returns the id of the command.
     */
    String getId();

    /**
     * Sets the type of the command.
     * @param value The value of the type.
     */
    void setType(CommandType value);
    
    /**
     * Returns the type of the command.
     */
    CommandType getType();

    /**
     * Sets the object's target.
     * @param value The value of the command's target. 
     */
    void setTarget(String value);
    
    /**
     * Returns the command's target.
     */
    String getTarget();
    
    /**
     * Sets the Response.
     * @param value The type of the command's response.
     */
    void setResponse(ResultCode value);
    
    /**
     * Returns the response.
     */
    ResultCode getResponse();
}
