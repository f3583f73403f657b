/*
 * Mutable holder of seven public policy setting fields, with no logic.
 */
package com.syvetra.pcop;

public class PolicyFlags
{
    public int scanLevel;
    public int actionMode;
    public boolean notify;
    public boolean autoRepair;
    public boolean enabled;
    public boolean silent;
    public int timeout;
}
