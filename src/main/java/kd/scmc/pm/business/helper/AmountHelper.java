package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scmc.pm.business.pojo.AmountInfo;

/**
 * Price and amount calculation. The tax rate is a percentage, nulls count as zero and results are
 * rounded half up to the precisions of the info.
 */
public class AmountHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * With tax included, price comes from priceAndTax; otherwise priceAndTax comes from price.
     * amountAndTax is qty times the price with tax in both cases.
     */
    public static AmountInfo getAmount(AmountInfo info) {
        BigDecimal qty = zeroIfNull(info.getQty());
        BigDecimal taxFactor = BigDecimal.ONE.add(zeroIfNull(info.getTaxRate()).divide(HUNDRED));
        if (info.isTax()) {
            BigDecimal priceAndTax = zeroIfNull(info.getPriceAndTax());
            info.setPrice(priceAndTax.divide(taxFactor, info.getSettlePricePrecision(), RoundingMode.HALF_UP));
            info.setAmountAndTax(qty.multiply(priceAndTax).setScale(info.getSettleAmtPrecision(), RoundingMode.HALF_UP));
        } else {
            BigDecimal price = zeroIfNull(info.getPrice());
            info.setPriceAndTax(price.multiply(taxFactor).setScale(info.getSettlePricePrecision(), RoundingMode.HALF_UP));
            info.setAmountAndTax(qty.multiply(price).multiply(taxFactor).setScale(info.getSettleAmtPrecision(), RoundingMode.HALF_UP));
        }
        return info;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
