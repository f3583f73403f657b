/*
 * Plain data holder pairing two strings with a list of CommsMessageSetting entries.
 */
package com.syvetra.pcop;

import java.util.ArrayList;

public class ItemRecordSet {
    String description;
    String label;
    ArrayList<CommsMessageSetting> items;
}
