/*
 * Stand-in for com.rilixtech's Country (joielechong CountryCodePicker 1.7.8 - 2.3.3, JitPack),
 * which no registry here serves: only the members this app calls.
 */
package com.rilixtech;

/**
 * A country as offered by CountryCodePicker: ISO code, English name and phone code.
 */
public class Country {

    private final String iso;
    private final String phoneCode;
    private final String name;

    public Country(String iso, String phoneCode, String name) {
        this.iso = iso;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    /** The two-letter ISO 3166 code, for example "US". */
    public String getIso() {
        return iso;
    }

    /** The calling code as digits without '+', for example "1". */
    public String getPhoneCode() {
        return phoneCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (+" + phoneCode + ")";
    }
}
