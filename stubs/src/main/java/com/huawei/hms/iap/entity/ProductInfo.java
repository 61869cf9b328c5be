// Stand-in for Huawei IAP ProductInfo: a product's name and price text.
package com.huawei.hms.iap.entity;

public class ProductInfo {

    private final String productName;
    private final String price;

    public ProductInfo(String productName, String price) {
        this.productName = productName;
        this.price = price;
    }

    public String getProductName() {
        return productName;
    }

    public String getPrice() {
        return price;
    }
}
