// Stand-in for the Tune SDK's TuneEvent (the Tune SDK is not served here).
package com.tune;

import java.util.List;

public class TuneEvent {
    private final String name;
    private List<TuneEventItem> eventItems;
    private double revenue;
    private String currencyCode;

    public TuneEvent(String name) {
        this.name = name;
    }

    public TuneEvent withEventItems(List<TuneEventItem> eventItems) {
        this.eventItems = eventItems;
        return this;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    @Override
    public String toString() {
        return name + " items=" + eventItems + " revenue=" + revenue + " currency=" + currencyCode;
    }
}
