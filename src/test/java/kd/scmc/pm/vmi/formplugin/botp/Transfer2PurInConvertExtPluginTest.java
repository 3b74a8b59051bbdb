package kd.scmc.pm.vmi.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import example.VMISettleExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class Transfer2PurInConvertExtPluginTest {

    @Test
    void contractNumberComesFromTheExtensionsCustomParam() {
        VMISettleExample.seed();
        FormView view = FormView.open("pm_vmisettle");
        view.invokeOperation("query");
        view.getModel().setValue("settledate", new Date());
        view.<EntryGrid>getControl("billentry").selectRows(2);
        view.invokeOperation("settlement");
        DynamicObject row = BusinessDataServiceHelper.all("im_purinbill").get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(VMISettleExample.IDS.get("TB2-1"), row.getLong("srcbillentryid"));
        assertEquals("CT-001", row.get("conbillnumber"));
    }
}
