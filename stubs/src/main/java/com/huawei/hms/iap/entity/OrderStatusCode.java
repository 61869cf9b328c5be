// Stand-in for Huawei IAP order status codes.
package com.huawei.hms.iap.entity;

public class OrderStatusCode {

    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_CANCEL = 60000;
    public static final int ORDER_PRODUCT_OWNED = 60051;
}
