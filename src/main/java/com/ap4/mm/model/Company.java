package com.ap4.mm.model;

/**
 * A company the user belongs to, read by Gson from the JSON keys "companyId" and "companyName".
 */
public class Company {

    private String companyId;
    private String companyName;

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }
}
