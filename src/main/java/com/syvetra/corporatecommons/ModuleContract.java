package com.syvetra.corporatecommons;

/**
 * State and notification contract of a feature module; ModulesBase implements it.
 */
public interface ModuleContract {
    void initialize();
    boolean isInitialized();
    boolean isActive();
    boolean isVisible();
    boolean isAvailable();
    boolean isPurchasable();
    boolean isConfigEnabled();
    void setConfiguration(boolean bValue);
    void setEnabledByLicense(boolean bValue);
    boolean isEnabledByLicense();
    void onChange();
    void onChangeGrouping();

    // Names the callers across the app use for the same states
    boolean isEnabled();
    boolean isActivated();
    void setEnabled(boolean bValue);
    void setActive(boolean bValue);
    void setActivated(boolean bValue);
    void setVisible(boolean bValue);
}
