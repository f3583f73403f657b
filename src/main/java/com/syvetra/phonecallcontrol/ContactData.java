package com.syvetra.phonecallcontrol;

/**
 * Defines model for contacts data in Phone Call Control
 */
public interface ContactData {

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);

    String getLabel();

    void setLabel(String label);
}
