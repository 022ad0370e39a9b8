/*
 * Carries the single redirect field, which stays null when the answer lacks it.
 */
package com.solvivik.uwz.model;

/**
 * Answer of the purchase server, read by Gson
 */
public class PurchaseResponse {

    private String redirect;

    public String getRedirect() {
        return redirect;
    }
}
