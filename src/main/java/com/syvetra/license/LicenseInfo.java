/*
 * Mutable holder for license data: identity, key, user, timing, device counts, status flags,
 * product code and signature. Every field has a default and a plain getter and setter. The setters
 * store values as given, with no validation or cross-check between fields, so keeping the fields
 * consistent is up to whoever fills the object.
 */
package com.syvetra.license;

public class LicenseInfo {
	/**
	 * Starts as "1" rather than empty, as does locale, so emptiness cannot be used to detect an
	 * unset value for these two fields.
	 */
	private String version = "1";
    private String serial = "";
    private String licenseKey = "";
	private String userName = "";
	private String userEmail = "";
    private String token = "";
    /**
     * A raw int with no enum or range check here, defaulting to 0.
     */
    private int type = 0;
    private String locale = "1";
    /**
     * Start, end and expiration times default to 0, and their unit is not fixed by this class.
     */
    private long startTime = 0;
    private long endTime = 0;
    private boolean active = false;
    private boolean trial = false;
    /**
     * usedDevices is not checked against maxDevices, so a setter call can leave it larger.
     */
    private int maxDevices = 0;
    private int usedDevices = 0;
    private long expirationDate = 0;
    /**
     * Independent of expirationDate. Nothing here sets expired when that time passes, so the
     * caller must update both together.
     */
    private boolean expired = false;
    private String productCode = "";
    /**
     * Stored as text only; this class neither computes nor verifies it.
     */
    private String signature = "";

	/**
	 * Leaves every field at its declared default.
	 */
	public LicenseInfo() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public int getMaxDevices() {
        return maxDevices;
    }

    public void setMaxDevices(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    public int getUsedDevices() {
        return usedDevices;
    }

    public void setUsedDevices(int usedDevices) {
        this.usedDevices = usedDevices;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
