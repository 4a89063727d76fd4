package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * An in-app product that sells an issue. Type "subscription" is a subscription; any other type
 * is a single purchase.
 */
public class Product implements Serializable {

    private final String productId;
    private final String type;

    /**
     * Only the type "subscription" marks a subscription. Every other value, null included, is a
     * single purchase.
     */
    public Product(final String productId, final String type) {
        this.productId = productId;
        this.type = type;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }
}
