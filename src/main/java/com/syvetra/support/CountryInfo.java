/*
 * Plain holder for one country's id, name and email, filled in by CountryListParser. Each field
 * starts as an empty string, so a getter returns null only if its setter was given null.
 */
package com.syvetra.support;

public class CountryInfo {

    private String countryId = "";
    private String name = "";
    private String email = "";

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }



}
