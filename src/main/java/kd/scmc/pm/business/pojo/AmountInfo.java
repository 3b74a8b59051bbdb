/*
 * Carries the inputs and outputs of one call to AmountHelper.getAmount. The caller fills the tax
 * flag, quantity, tax rate and one of the two prices. getAmount then writes the other price and
 * amountAndTax back into the same object. The two precisions default to 10, so a caller that sets
 * neither gets results rounded to 10 decimals.
 */
package kd.scmc.pm.business.pojo;

import java.math.BigDecimal;

/**
 * Inputs and results of an amount calculation: quantity, prices, tax rate in percent and the
 * precisions to round to. An unset precision is taken as 10 decimals.
 */
public class AmountInfo {

    /**
     * Selects which price is the input: when true priceAndTax is read and price is derived,
     * otherwise the reverse.
     */
    private boolean tax;

    private BigDecimal qty;

    private BigDecimal price;

    private BigDecimal priceAndTax;

    /**
     * A percentage, so 13 gives a tax factor of 1.13.
     */
    private BigDecimal taxRate;

    private BigDecimal amountAndTax;

    /**
     * A caller that sets only the amount precision still has its derived price rounded to 10
     * decimals.
     */
    private int settlePricePrecision = 10;

    private int settleAmtPrecision = 10;

    public boolean isTax() {
        return tax;
    }

    public void setTax(boolean tax) {
        this.tax = tax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public int getSettlePricePrecision() {
        return settlePricePrecision;
    }

    public void setSettlePricePrecision(int settlePricePrecision) {
        this.settlePricePrecision = settlePricePrecision;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }
}
