/*
 * A read-only view of a store purchase; getJson is the key that consume lookups use.
 */
package com.fenvimex.platform.iap;

public interface IapPurchase {

	String getJson();
	String getOrderId();
	String getSku();
	String getItemType();
	long getPurchaseTime();
	String getSignature();
}
