/*
 * A read-only description of a store product, with its price as localized text.
 */
package com.fenvimex.platform.iap;

public interface IapSkuDetails {

	String getSku();
	String getItemType();
	String getTitle();
	String getDescription();
	String getPriceCurrencyCode();
	String getLocalizePrice();
}
