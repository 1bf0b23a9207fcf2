/*
 * Filled only through its setters and read only by serialization, because it has no getters.
 * Renaming a private field therefore changes the data the receiver sees.
 */
package com.meldaro.iap.base;

import java.io.Serializable;

/**
 * One store product as Unity receives it in OnCallbackPaymentQuery; Gson writes the field names
 * as the JSON keys.
 */
public class ProductInfo implements Serializable {
	private String productName;
	private String productId;
	/**
	 * Price in hundredths of the currency unit.
	 */
	private int productPrice;
	private String formatPrice;
	private String currency;
	private String desc;

	public ProductInfo() {
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * No range check is made, so zero or a negative value is stored as given. A price of 1.99 is
	 * passed as 199.
	 */
	public void setProductPrice(int productPrice) {
		this.productPrice = productPrice;
	}

	public void setFormatPrice(String formatPrice) {
		this.formatPrice = formatPrice;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
