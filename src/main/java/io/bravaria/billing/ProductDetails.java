/*
 * Parses one details JSON string eagerly into immutable fields. productId and price_amount_micros
 * are required and throw JSONException when missing or not of a usable type, while the text fields
 * fall back to an empty string.
 */
package io.bravaria.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store describes it, read from its details JSON. */
public class ProductDetails {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    /**
     * Price in millionths of the currency unit, so 1990000 means 1.99 in the currency code.
     */
    private final long priceMicros;
    private final String currency;

    public ProductDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        title = o.optString("title");
        description = o.optString("description");
        price = o.optString("price");
        priceMicros = o.getLong("price_amount_micros");
        currency = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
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

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }
}
