/*
 * Common contract for GoogleIAP and SamsungIAP: bind, list subscriptions, start a purchase, turn
 * its result Intent into verifyUrl/itemId JSON, and unbind, with getBuyActivityCode giving each
 * provider's request code.
 */
package com.ap4.mm.billing;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public interface InterfaceIAP {

    public void initService();

    public ArrayList<SubscriptionItem> getItems(ArrayList<String> productIds);

    public void buySubscriptionItem(String productId, AppCompatActivity context);

    public JSONObject validatePurchase(Intent data,int requestCode,int resultCode);

    public String getServiceId();

    public void unbindService();

    public int getBuyActivityCode();
}
