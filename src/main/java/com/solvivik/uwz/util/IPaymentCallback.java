/*
 * Lets the screen that starts a purchase receive the user id, plan and purchase URL.
 */
package com.solvivik.uwz.util;

/**
 * Callback from the web page's bridge to the screen that starts a purchase
 */
public interface IPaymentCallback {

    void paymentClicked(String userId, String plan, String purchaseUrl);
}
