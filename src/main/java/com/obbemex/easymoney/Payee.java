package com.obbemex.easymoney;

/**
 * One payee, i.e. a category_tag row: its name, the category it suggests, the amount it suggests
 * (and the last amount entered), and the account it transfers to.
 */
public class Payee {
	protected String name = "";
	protected double amount;
	protected double lastAmount;
	protected long categoryId;
	protected long transferAccountId;

	public void setName(String name) {
		this.name = name;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public double getLastAmount() {
		return lastAmount;
	}
	public void setLastAmount(double lastAmount) {
		this.lastAmount = lastAmount;
	}
	public long getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}
	public long getTransferAccountId() {
		return transferAccountId;
	}
	public void setTransferAccountId(long transferAccountId) {
		this.transferAccountId = transferAccountId;
	}
}
