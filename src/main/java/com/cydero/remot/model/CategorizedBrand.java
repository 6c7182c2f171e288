/*
 * A brand name paired with a category. Equality and hashing use both fields, so both must be
 * non-null. Ordering uses the brand alone, so two entries that differ only in category compare as
 * 0.
 */
package com.cydero.remot.model;

public class CategorizedBrand implements Comparable {
	public String brand;
	public String category;
	
	public CategorizedBrand() {}
	
	public CategorizedBrand(String brandName, String categoryName) {
		brand = brandName;
		category = categoryName;
	}
	
    @Override
    public int hashCode() {
        return brand.hashCode() + category.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CategorizedBrand)) return false;
        CategorizedBrand other = (CategorizedBrand) o;
        return brand.equals(other.brand) && category.equals(other.category);
    } 
    
    @Override
    public int compareTo(Object another) {
    	return brand.compareTo(((CategorizedBrand)another).brand);
    }
}
