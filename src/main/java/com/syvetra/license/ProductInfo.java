/*
 * Mutable holder for a product's description: edition, install path, reference, language, status
 * flags, activation contact, server address, token, region and owner details. Each field has a
 * plain getter and setter with no validation. The trial, expired, licensed, active, offline and
 * monitored flags are stored independently, so no combination is rejected.
 */
package com.syvetra.license;

public class ProductInfo {
	/**
	 * Defaults to "1", while every other String field starts empty, so the String getters return
	 * non-null until a setter is given null.
	 */
	private String version = "1";
	private String edition = "";
	private boolean enabled = false;
    private String installPath = "";
	private String reference = "";
	private String language = "";
	private boolean trial = false;
	private boolean expired = false;
	private boolean licensed = false;
	private boolean active = false;
	private boolean offline = false;
	private boolean monitored = false;
	/**
	 * The only field without an initializer, so getActivation returns null until setActivation is
	 * called. Callers must check for null before reading its contact fields.
	 */
	private ActivationInfo activation;
	private String serverUrl = "";
	private String token = "";
	private String region = "";
	private String ownerName = "";
	private String ownerEmail = "";
	private String customerId = "";

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Stores the reference passed in, so later changes to that ActivationInfo are seen through
	 * getActivation.
	 */
	public void setActivation(ActivationInfo activation) {
		this.activation = activation;
	}


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public boolean isEnabled() {
        return enabled;
    }

	public void setInstallPath(String path) {
		installPath = path;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String getInstallPath() {
		return installPath;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	public String getLanguage() {
		return language;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setMonitored(boolean monitored) {
		this.monitored = monitored;
	}

	public boolean isLicensed() {
		return licensed;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isOffline() {
		return offline;
	}

	public boolean isMonitored() {
		return monitored;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getToken() {
		return token;
	}

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public void setOwnerEmail(String ownerEmail) {
        this.ownerEmail = ownerEmail;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public ActivationInfo getActivation() {
		return activation;
	}

}
