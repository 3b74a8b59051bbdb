package kd.scmc.pm.vmi.business.pojo;

/**
 * The settings of a VMI settle model that settlement reads.
 */
public class VMISettleModelInfo {

    private boolean isQuotePrice;

    public boolean getIsQuotePrice() {
        return isQuotePrice;
    }

    public void setIsQuotePrice(boolean isQuotePrice) {
        this.isQuotePrice = isQuotePrice;
    }
}
