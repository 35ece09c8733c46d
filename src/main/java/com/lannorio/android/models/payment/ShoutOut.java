/*
 * Holds a stock count and one feature price record. Its getters expose selected price fields and
 * replace a null value with zero or an empty string, storing that value back, so each getter
 * returns a non-null value from its first call on.
 */
package com.lannorio.android.models.payment;

import java.util.Date;

public class ShoutOut
{
    Integer stock;
    FeaturePrices featurePrices = new FeaturePrices();

    /**
     * Of these fields, this class reads only featurePriceId, name, price, symbol and
     * paymentProviderId.
     */
    static class FeaturePrices
    {
        Date availableFrom;
        Date availableTo;
        Double price;
        Integer hours;
        Integer quantity;
        Integer paymentProviderId;
        String symbol;
        Integer featurePriceId;
        String currencyId;
        Integer featuredId;
        String code;
        boolean recurring;
        String name;
    }

    public int getStock()
    {
        // The null check lets the int return type unbox without a NullPointerException when stock
        // was never set.
        if (stock == null)
            stock = 0;
        return stock;
    }

    public void setStock(int value)
    {
        stock = value;
    }

    /**
     * The value returned is featurePriceId; a missing featurePriceId reads as 0, and that 0 is
     * stored back into the field.
     */
    public int getFeatureId()
    {
        if (featurePrices.featurePriceId == null)
            featurePrices.featurePriceId = 0;
        return featurePrices.featurePriceId;
    }

    public String getFeatureName()
    {
        if (featurePrices.name == null)
            featurePrices.name = "";
        return featurePrices.name;
    }

    public double getPrice()
    {
        if (featurePrices.price == null)
            featurePrices.price = 0d;
        return featurePrices.price;
    }

    public String getSymbol()
    {
        if (featurePrices.symbol == null)
            featurePrices.symbol = "";
        return featurePrices.symbol;
    }

    public int getPaymentProviderId()
    {
        if (featurePrices.paymentProviderId == null)
            featurePrices.paymentProviderId = 0;
        return featurePrices.paymentProviderId;
    }

}
