package com.syvetra.pandaav;

/*
Keys of the anti-theft module's stored settings. Each one is the same key its readers in
PreferenceKeys use, so a value written under one name is read under the other.
*/
public class SettingsKeys {
    public static final String ANTITHEFT_ACTIVE = PreferenceKeys.antiTheftActive;
    public static final String ANTITHEFT_VISIBLE = PreferenceKeys.licenseModulesAntiTheft;
    public static final String ANCHOR_ENABLED = PreferenceKeys.wearAtAnchoredToWearable;
    public static final String ANTITHEFT_ACTIVATED_ONCE = "com.syvetra.antitheft.activatedonce";
}
