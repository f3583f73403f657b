/*
 * Plain mutable holder for an anti-theft command's id, type, target and response, implementing
 * AntiTheftCommand through getter and setter pairs.
 */
package com.syvetra.antitheft;

public class AntitheftInfo implements AntiTheftCommand {
    /**
     * Each accessor pair uses its own field: the id is in name, the target in token, the response
     * in target and the type in state.
     */
    String name;
    ResultCode target;
    String token;
    CommandType state;

    @Override
    public AntiTheftCommand.CommandType getType(){
        return state;
    }

    @Override
    public void setType(AntiTheftCommand.CommandType value){
        state=value;
    }

    @Override
    public String getId(){
        return name;
    }

    @Override
    public void setId(String value){
        name=value;
    }

    @Override
    public String getTarget(){
        return token;
    }

    @Override
    public void setTarget(String value){
        token=value;
    }

    @Override
    public ResultCode getResponse(){
        return target;
    }

    @Override
    public void setResponse(ResultCode value){
        target=value;
    }
}
