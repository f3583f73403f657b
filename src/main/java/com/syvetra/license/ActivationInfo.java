/*
 * Mutable holder for activation contact data: name, email, company, phone and country. Every field
 * starts as an empty string, so the getters return non-null until a setter is passed null, and the
 * setters store values with no format check.
 */
package com.syvetra.license;

public class ActivationInfo {

    private String name    = "";
    private String email   = "";
    private String company = "";
    private String phone   = "";
    private String country = "";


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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
