/*
 * Plain mutable holder of an in-app product's ids, type, status and change time.
 */
package com.meldenex.common.model;

public class IAPProductData {
    public long id_db;
    public long product_server_id;
    public int productType;
    public int status;
    public long changeDateTime;
}
