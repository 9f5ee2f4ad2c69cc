// Stand-in for the Tune SDK's TuneEventItem (the Tune SDK is not served here).
package com.tune;

public class TuneEventItem {
    private final String itemName;
    private int quantity;
    private String attribute1;
    private String attribute2;
    private String attribute3;

    public TuneEventItem(String itemName) {
        this.itemName = itemName;
    }

    public TuneEventItem withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public TuneEventItem withAttribute1(String attribute1) {
        this.attribute1 = attribute1;
        return this;
    }

    public TuneEventItem withAttribute2(String attribute2) {
        this.attribute2 = attribute2;
        return this;
    }

    public TuneEventItem withAttribute3(String attribute3) {
        this.attribute3 = attribute3;
        return this;
    }

    @Override
    public String toString() {
        return itemName + " x" + quantity + " [" + attribute1 + ", " + attribute2 + ", " + attribute3 + "]";
    }
}
