/*
 * Purchasable entry ordered by ascending sort value, with equal values comparing as equal.
 */
package com.cydero.remot.model;

public class Sku implements Comparable<Sku> {

    public String id;
    public boolean trial;
    public int sort;
    public String name;
    public String price;
    public int reduction;

    @Override
    public int compareTo(Sku another) {
        return sort > another.sort ? 1 : sort < another.sort ? -1 : 0;
    }
}
