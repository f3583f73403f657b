package com.syvetra.pandaavapi.httpclient;

/**
 * A Java Bean for holding data related to an HTTP Cookie.
 * This class is a Java Bean, meaning that everything is private
 * and accessed through Java set*() and get*() methods. ie You
 * set the name of the Cookie through setName() and access the
 * name through getName().
 *
 */

public class  Cookie {

    /**
     * Name of the HTTP Cookie
     */
    private String name;
    /**
     * Value of the HTTP Cookie
     */
    private String value;
    /**
     * Expiraction deadline of the Cookie
     */
    private String expiration;
    /**
     * Path setting of the HTTP Cookie
     */
    private String path;
    /**
     * Domain setting of the HTTP Cookie
     */
    private String domain;
    /**
     * Can this cookie be accessed by non-HTTP clients
     */
    private boolean httpOnly = false;

    /**
     * Returns the name of the HTTP Cookie
     *
     * @return  the name of the HTTP Cookie
     */
    public String getName() {
        return name;
    }

    /**
     * Changes the name of the HTTP Cookie
     *
     * @param name The new name for the HTTP Cookie
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the value of the HTTP Cookie
     *
     * @return  the value of the HTTP Cookie
     */
    public String getValue() {
        return value;
    }

    /**
     * Changes the value of the HTTP Cookie
     *
     * @param value The new value for the HTTP Cookie
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the expiraction deadline of the HTTP Cookie
     *
     * @return  the expiration deadline of the HTTP Cookie
     */
    public String getExpiration() {
        return expiration;
    }

    /**
     * Changes the expiration deadline of the HTTP Cookie
     *
     * @param expiration The new expiration deadline for the HTTP Cookie
     */
    public void setExpiration(String expiration) {
        // The expiration is kept as raw text; nothing in this class parses or checks it as a date.
        this.expiration = expiration;
    }

    /**
     * Returns the path of the HTTP Cookie
     *
     * @return  the path of the HTTP Cookie
     */
    public String getPath() {
        return path;
    }

    /**
     * Changes the path of the HTTP Cookie
     *
     * @param path The new path for the HTTP Cookie
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Indicates if the Cookie is HTTPOnly
     *
     * @return Is the Cookie HTTPOnly
     */
    public boolean isHttpOnly() {
        return httpOnly;
    }

    /**
     * Sets if the Cookie should be HTTPOnly
     *
     * @param isOnly if the Cookie should be HTTPOnly
     */
    public void setHttpOnly(boolean isOnly) {
        // Until this is called the flag stays false, so a record never marked reads as not
        // HTTPOnly.
        this.httpOnly = isOnly;
    }

    /**
     * This function encapsulates all of the Cookie data in a String
     * for convenience
     * @return A String containing the cookie data
     */
    public String describe() {
        // The domain is left out of this text. Unset fields print as "null", since string
        // concatenation writes a null reference as that word; a record with only the name "a"
        // gives "name: a\nvalue: null\npath: null\nexpires: null\nhttpOnly: false".
        String desc;
        desc = "name: " + this.getName();
        desc += "\nvalue: " + this.getValue();
        desc += "\npath: " + this.getPath();
        desc += "\nexpires: " + this.getExpiration();
        desc += "\nhttpOnly: " + isHttpOnly();

        return desc;
    }

    /**
     * Returns the Domain this cookie is mapped to.
     * @return The Domain the Cookie is valid for
     */
    public String getDomain() {
        // Null until setDomain is called.
        return domain;
    }

    /**
     * Changes the Domain that the Cookie is valid for
     * @param domain The Domain the Cookie is valid for
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }
}
