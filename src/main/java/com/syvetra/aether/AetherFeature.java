/*
 * Lists licensable features with numeric ids; licence feature lists are matched against these
 * constants' names.
 */
package com.syvetra.aether;

public enum AetherFeature {
	All(-1), 
	Undefined(0),
	Core(1),
	HardwareInventory(2),
	SoftwareInventory(3),
	RemoteAccess(4),
	Security(5),
	AdvancedSecurity(6),
	AdaptiveDefense(7),
	Antitheft(8),
	AdvancedReportingTool(9);
	
	
	private int featureId = 0;
	
	AetherFeature(int id) {
		featureId = id;
	}
	
	public int getId() { return featureId; }
}
