/*
 * Checks that the contract number on purchase inbound entries comes from a custom parameter keyed
 * by source entry id. The first test goes through the settlement form, and the second pushes
 * directly from pm_transferbill to im_purinbill. Each test starts from VMISettleExample.seed,
 * which clears saved data, so the tests do not depend on their order.
 */
package kd.scmc.pm.vmi.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.VMISettleExample;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class Transfer2PurInConvertExtPluginTest {

    @Test
    void contractNumberComesFromTheExtensionsCustomParam() {
        VMISettleExample.seed();
        FormView view = FormView.open("pm_vmisettle");
        view.invokeOperation("query");
        view.getModel().setValue("settledate", new Date());
        // Index 2 is the third queried row, which the assertion below expects to be TB2's only
        // entry. In seed's order it comes after TB1's two entries.
        view.<EntryGrid>getControl("billentry").selectRows(2);
        view.invokeOperation("settlement");
        DynamicObject row = BusinessDataServiceHelper.all("im_purinbill").get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(VMISettleExample.IDS.get("TB2-1"), row.getLong("srcbillentryid"));
        // CT-001 is the value ContractSettleCasePlugin maps every selected entry id to.
        assertEquals("CT-001", row.get("conbillnumber"));
    }

    @Test
    void aBillWithoutOrgDoesNotStopTheBillsAfterIt() {
        VMISettleExample.seed();
        DynamicObject tb1 = BusinessDataServiceHelper.loadSingle(VMISettleExample.IDS.get("TB1"), "pm_transferbill");
        tb1.set("org", null);
        SaveServiceHelper.save(new DynamicObject[] { tb1 });
        Map<Long, List<Long>> entries = new LinkedHashMap<>();
        // LinkedHashMap keeps TB1, whose org was just cleared, ahead of TB2, so bills[1] is TB2's
        // bill, which exists only if the push went on past TB1.
        entries.put(VMISettleExample.IDS.get("TB1"), List.of(VMISettleExample.IDS.get("TB1-1")));
        entries.put(VMISettleExample.IDS.get("TB2"), List.of(VMISettleExample.IDS.get("TB2-1")));
        OperateOption option = OperateOption.create();
        option.setVariableValue("customparam", "{\"" + VMISettleExample.IDS.get("TB2-1") + "\":\"CT-002\"}");
        DynamicObject[] bills = ConvertServiceHelper.push("pm_transferbill", "im_purinbill", entries, option);
        assertEquals("CT-002", bills[1].getDynamicObjectCollection("billentry").get(0).get("conbillnumber"));
    }
}
