package com.ap4.mm.billing;

/**
 * A subscription plan as listed by the store: its product id, title, description and price text.
 */
public class SubscriptionItem {

    private String itemId;
    private String title;
    private String description;
    private String price;

    public SubscriptionItem(String itemId, String title, String description, String price) {
        this.itemId = itemId;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
