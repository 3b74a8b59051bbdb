/*
 * Audits four unaudited transfer bills in two calls, waits for the settlement that follows, and
 * checks the result. The checks cover the settle org taken from the focus settle rule, prices
 * quoted only where the source bill type's settle model quotes, and the inbound bills produced.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import static example.VMISettleExample.IDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.VMISettleExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TransferBillAuditOpTest {

    /**
     * Reloads on every call, so the loop and the assertions see what was saved after the audit
     * returned.
     */
    private static DynamicObject entry(String billNo) {
        return BusinessDataServiceHelper.loadSingle(IDS.get(billNo), "pm_transferbill").getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void auditSetsSettleOrgQuotesAndSettlesAfterCommit() throws InterruptedException {
        VMISettleExample.seed();
        VMISettleExample.transferBill("TB4", "A", "SRC1", 2);
        VMISettleExample.transferBill("TB5", "A", "SRC2", 3);
        DynamicObject tb6 = VMISettleExample.transferBill("TB6", "A", "SRC2", 1);
        tb6.getDynamicObjectCollection("billentry").get(0).set("entryreqorg", IDS.get("PUR"));
        SaveServiceHelper.save(new DynamicObject[] { tb6 });

        OperationServiceHelper.executeOperate("audit", "pm_transferbill", new Object[] { IDS.get("TB3"), IDS.get("TB4") });
        OperationServiceHelper.executeOperate("audit", "pm_transferbill", new Object[] { IDS.get("TB5"), IDS.get("TB6") });
        List<String> audited = List.of("TB3", "TB4", "TB5", "TB6");
        // Settlement completes after the audit call returns, so this waits up to 100 × 50 ms = 5 s
        // for all four entries to reach status C.
        for (int i = 0; i < 100 && !audited.stream().allMatch(billNo -> "C".equals(entry(billNo).get("settlestatus"))); i++) {
            Thread.sleep(50);
        }

        for (String billNo : List.of("TB3", "TB4", "TB5")) {
            assertEquals(IDS.get("COMPANY"), entry(billNo).getLong("entrysettleorg"), billNo);
        }
        // TB6's req org is PUR, so the rule seeded for req org INV does not match, and the INV
        // written by transferBill stays.
        assertEquals(IDS.get("INV"), entry("TB6").getLong("entrysettleorg"));
        // SRC1's settle model quotes, so the price-list price of 10 plus 13% tax gives 11.30 per
        // box, and 5 boxes give 56.50.
        assertEquals(0, new BigDecimal("56.50").compareTo(entry("TB3").getBigDecimal("amountandtax")));
        assertEquals(0, BigDecimal.TEN.compareTo(entry("TB4").getBigDecimal("price")));
        // SRC2's settle model does not quote, so TB5 keeps transferBill's price of 8.
        assertEquals(0, new BigDecimal(8).compareTo(entry("TB5").getBigDecimal("price")));
        for (String billNo : audited) {
            assertEquals("C", entry(billNo).getString("settlestatus"), billNo);
            assertEquals(0, entry(billNo).getBigDecimal("qty").compareTo(entry(billNo).getBigDecimal("joinqty")), billNo);
        }
        List<DynamicObject> inbound = BusinessDataServiceHelper.all("im_purinbill");
        assertEquals(4, inbound.size());
        assertEquals("", inbound.get(0).getDynamicObjectCollection("billentry").get(0).get("conbillnumber"));
    }
}
