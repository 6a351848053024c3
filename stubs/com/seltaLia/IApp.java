// Stand-in for the billing helper's product entry (not the real helper): product id and its price.
package com.seltaLia;

public class IApp {
    public final String productId;
    public final String price;

    public IApp(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }
}
