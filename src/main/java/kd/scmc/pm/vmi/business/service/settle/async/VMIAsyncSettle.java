/*
 * Builds a settlement for whole transfer bills and runs it on a background thread. For every entry
 * not in status "C", settle computes the remaining quantities and copies the entry's price fields.
 * It then computes amountandtax through AmountHelper. These values are serialized into the same
 * parameter map that manual settlement uses, dated at the start of today, and passed to
 * VMISettleService. The outcome is only logged.
 */
package kd.scmc.pm.vmi.business.service.settle.async;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * Settles transfer bills in the background: every entry not yet settled, for what remains of it,
 * at its own prices and on the day's date.
 */
public class VMIAsyncSettle {

    private static final Log log = LogFactory.getLog(VMIAsyncSettle.class);

    /**
     * Price fields copied unchanged from the transfer entry into the settle values.
     */
    private static final String[] PRICE_FIELDS = { "istax", "price", "taxrateid", "taxrate", "priceandtax" };

    public static void asyncSettle(List<Long> billIds, String settleType) {
        // The caller returns as soon as the thread starts. A runtime exception is logged and goes
        // no further, so the caller never learns the outcome.
        new Thread(() -> {
            try {
                settle(billIds, settleType);
            } catch (RuntimeException e) {
                log.error("VMI异步结算异常。", e);
            }
        }, "VMIAsyncSettle").start();
    }

    private static void settle(List<Long> billIds, String settleType) {
        Map<Long, Long> entryIdAndBillId = new HashMap<>(16);
        Map<Object, Map<String, Object>> entryInfo = new HashMap<>(16);
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("pm_transferbill"));
        for (DynamicObject bill : bills) {
            // The settle currency supplies the amount precision; without one, amounts are rounded
            // to 10 decimals.
            DynamicObject currency = bill.getDynamicObject("settlecurrency");
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                // Entries already fully settled are skipped; "B" and any other status are settled
                // for their remainder.
                if ("C".equals(entry.getString("settlestatus"))) {
                    continue;
                }
                Map<String, Object> values = new HashMap<>(16);
                // Only what is left is settled: a qty of 10 with a joinqty of 4 settles 6.
                values.put("qty", entry.getBigDecimal("qty").subtract(entry.getBigDecimal("joinqty")));
                values.put("baseqty", entry.getBigDecimal("baseqty").subtract(entry.getBigDecimal("joinbaseqty")));
                values.put("auxqty", entry.getBigDecimal("auxqty").subtract(entry.getBigDecimal("joinauxqty")));
                for (String field : PRICE_FIELDS) {
                    Object value = entry.get(field);
                    // Basedata values such as taxrateid are reduced to their primary key, so the
                    // map can be serialized to JSON and set back on the inbound row.
                    values.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                AmountInfo amountInfo = new AmountInfo();
                amountInfo.setTax(entry.getBoolean("istax"));
                amountInfo.setQty((BigDecimal) values.get("qty"));
                amountInfo.setPrice(entry.getBigDecimal("price"));
                amountInfo.setPriceAndTax(entry.getBigDecimal("priceandtax"));
                amountInfo.setTaxRate(entry.getBigDecimal("taxrate"));
                // Only the amount precision is set, so the derived price inside AmountInfo keeps
                // the default 10 decimals. Only amountandtax is read back.
                amountInfo.setSettleAmtPrecision(currency == null ? 10 : currency.getInt("amtprecision"));
                // For example, 6 at a price of 8 without tax and a rate of 13 gives 6 × 8 × 1.13 =
                // 54.24.
                values.put("amountandtax", AmountHelper.getAmount(amountInfo).getAmountAndTax());
                entryInfo.put(entry.getPkValue(), values);
                // Every entry that received settle values is also mapped to its bill, which is how
                // VMISettleService groups entries by bill.
                entryIdAndBillId.put((Long) entry.getPkValue(), (Long) bill.getPkValue());
            }
        }
        // With nothing left to settle, VMISettleService is not called.
        if (entryInfo.isEmpty()) {
            return;
        }
        // An unknown settle type value yields a null type, since getByValue returns null on no
        // match.
        VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.getByValue(settleType));
        settleParam.setTransferEntryIdAndBillIdMap(entryIdAndBillId);
        Map<String, String> param = new HashMap<>(4);
        // The settle date is the start of the current day in the system zone, in epoch
        // milliseconds as vmiSettle expects.
        param.put("settledate", String.valueOf(DateUtil.getDate(new Date()).getTime()));
        // The entry ids become JSON string keys here, matching how settleBill looks them up.
        param.put("entryinfo", SerializationUtils.toJsonString(entryInfo));
        settleParam.setParam(param);
        VMISettleResult result = VMISettleService.vmiSettle(settleParam);
        log.info("VMI异步结算结果：" + result.isSuccess() + " " + result.getSettleFailBillNoAndMsgs() + result.getMessage());
    }
}
