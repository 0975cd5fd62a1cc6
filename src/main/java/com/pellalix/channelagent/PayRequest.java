/*
 * Describes one payment order handed to a channel's Pay method and later echoed back in PayData.
 * Strings start null and the three counts start at 0. No setter checks its value, so zero or
 * negative amounts are stored as given.
 */
package com.pellalix.channelagent;

/**
 * Sdk支付发起时需要记录的支付订单信息
 *
 */
public class PayRequest {
	private String orderId;
	private String productId; // sdk商品id
	private String productName;
	private String productDescription;
	private int count;
	private int moneyAmount;
	private int currencyAmount;
	private String currencyName;

	public void SetOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String GetOrderId() {
		return this.orderId;
	}

	public void SetProductId(String productId) {
		this.productId = productId;
	}

	public String GetProductId() {
		return this.productId;
	}

	public void SetProductName(String productName) {
		this.productName = productName;
	}

	public String GetProductName() {
		return this.productName;
	}

	public void SetProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String GetProductDescription() {
		return this.productDescription;
	}

	public void SetCount(int count) {
		this.count = count;
	}

	/**
	 * The getter for count is named Count, without the Get prefix used by the other getters.
	 */
	public int Count() {
		return this.count;
	}

	public void SetMoneyAmount(int moneyAmount) {
		this.moneyAmount = moneyAmount;
	}

	public int GetMoneyAmount() {
		return this.moneyAmount;
	}

	public void SetCurrencyAmount(int currencyAmount) {
		this.currencyAmount = currencyAmount;
	}

	public int GetCurrencyAmount() {
		return this.currencyAmount;
	}

	public void SetCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public String GetCurrencyName() {
		return this.currencyName;
	}
};
