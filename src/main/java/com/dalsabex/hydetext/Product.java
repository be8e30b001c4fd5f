/*
 * Plain data holder for a product: text id, price and description, plus an integer coin count.
 */
package com.dalsabex.hydetext;

class Product {
    public String id;
    public String price;
    public String desc;
    public int coins;
}
