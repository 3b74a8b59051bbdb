/*
 * Settles VMI transfer bill entries. vmiSettle reads the settle date, the per-entry values and an
 * optional custom parameter from the parameter map, then groups the entry ids by their transfer
 * bill. It hands each bill to settleBill inside its own try block. settleBill pushes the bill's
 * chosen entries into purchase inbound bills, overwrites each inbound row with that entry's settle
 * values and saves the inbound bills. It then adds the settled quantities to the transfer bill
 * entries and sets their status. Failures are collected per bill in the result rather than thrown.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;

/**
 * VMI settlement: converts the chosen transfer bill entries into purchase inbound bills and
 * writes the settled quantities back. Each transfer bill settles on its own, so one that fails
 * leaves the others settled.
 */
public class VMISettleService {

    private static final Log log = LogFactory.getLog(VMISettleService.class);

    private static final String TRANSFERBILL = "pm_transferbill";

    private static final String PURINBILL = "im_purinbill";

    // settled quantity fields of the transfer bill entry -> quantity fields of the entry info
    private static final String[][] JOIN_QTY_FIELDS = { { "joinqty", "qty" }, { "joinbaseqty", "baseqty" }, { "joinauxqty", "auxqty" } };

    /**
     * Expected keys in the parameter map are settledate (epoch milliseconds), entryinfo (JSON of
     * entry id to field values) and, optionally, customparam.
     */
    public static VMISettleResult vmiSettle(VMISettleParam settleParam) {
        Map<String, String> param = settleParam.getParam();
        String settleDate = param.get("settledate");
        // A missing settle date falls back to the current moment, with no truncation to the start
        // of the day.
        Date bizTime = settleDate == null ? new Date() : new Date(Long.parseLong(settleDate));
        // Because the map comes from JSON, its keys are strings, which is why settleBill looks
        // entries up by String.valueOf of the id.
        Map<String, Map<String, Object>> entryInfo = SerializationUtils.fromJsonString(param.get("entryinfo"), Map.class);
        OperateOption option = OperateOption.create();
        if (param.get("customparam") != null) {
            // The custom parameter travels as an operation variable, so it reaches the conversion
            // rules run by the push.
            option.setVariableValue("customparam", param.get("customparam"));
        }

        // A LinkedHashMap keeps bills in the order their first entry is met, so bills settle and
        // any failures are listed in that order.
        Map<Long, List<Long>> entryIdsByBillId = new LinkedHashMap<>(16);
        settleParam.getTransferEntryIdAndBillIdMap().forEach((entryId, billId) ->
                entryIdsByBillId.computeIfAbsent(billId, k -> new ArrayList<>()).add(entryId));

        VMISettleResult result = new VMISettleResult();
        entryIdsByBillId.forEach((billId, entryIds) -> {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, TRANSFERBILL);
            // Each bill is settled inside its own try block, so an exception in one bill is logged
            // and recorded while later bills still settle.
            try {
                settleBill(billId, bill, entryIds, entryInfo, bizTime, option);
            } catch (RuntimeException e) {
                log.error("VMI结算失败，转售货单：" + billId, e);
                // A failure is keyed by bill number when the bill loaded, or by its id when it did
                // not.
                result.getSettleFailBillNoAndMsgs().put(bill == null ? String.valueOf(billId) : bill.getString("billno"), e.getMessage());
            }
        });
        if (!result.isSuccess()) {
            // The message reports only the count of failed bills; the per-bill messages stay in
            // the result map.
            result.setMessage(String.format(ResManager.loadKDString("%1$s张转售货单结算失败。", "VMISettleService_0", "scmc-pm-vmi"),
                    result.getSettleFailBillNoAndMsgs().size()));
        }
        return result;
    }

    private static void settleBill(Long billId, DynamicObject bill, List<Long> entryIds, Map<String, Map<String, Object>> entryInfo,
            Date bizTime, OperateOption option) {
        // The push covers only the chosen entries of this one bill, and it may return several
        // inbound bills.
        DynamicObject[] purInBills = ConvertServiceHelper.push(TRANSFERBILL, PURINBILL, Collections.singletonMap(billId, entryIds), option);
        for (DynamicObject purInBill : purInBills) {
            purInBill.set("biztime", bizTime);
            for (DynamicObject row : purInBill.getDynamicObjectCollection("billentry")) {
                // Every settle value of the source entry, such as the quantities, prices and
                // amountandtax, is copied onto the inbound row whose srcbillentryid matches it,
                // replacing what the push set.
                entryInfo.get(String.valueOf(row.getLong("srcbillentryid"))).forEach(row::set);
            }
        }
        // The inbound bills are saved before the transfer bill is written back.
        SaveServiceHelper.save(purInBills);

        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            if (!entryIds.contains((Long) entry.getPkValue())) {
                continue;
            }
            Map<String, Object> values = entryInfo.get(String.valueOf(entry.getPkValue()));
            for (String[] fields : JOIN_QTY_FIELDS) {
                // Each settled field grows by the value settled this time. Going through
                // String.valueOf lets the JSON value be any numeric type. For example, joinqty 4
                // plus a qty of 6 gives 10.
                entry.set(fields[0], entry.getBigDecimal(fields[0]).add(new BigDecimal(String.valueOf(values.get(fields[1])))));
            }
            // An entry with qty 10 becomes "C" once joinqty reaches 10, and stays "B" at 4.
            boolean allSettled = entry.getBigDecimal("joinqty").compareTo(entry.getBigDecimal("qty")) == 0;
            entry.set("settlestatus", allSettled ? "C" : "B");
        }
        SaveServiceHelper.save(new DynamicObject[] { bill });
    }
}
