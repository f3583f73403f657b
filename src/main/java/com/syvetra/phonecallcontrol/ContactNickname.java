package com.syvetra.phonecallcontrol;

/**
 * Defines the nickname of a contact in Phone Call Control
 */
public interface ContactNickname {

    String getNickname();

    void setNickname(String nickname);
}
