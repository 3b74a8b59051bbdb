package kd.scmc.pm.vmi.formplugin.botp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scmc.pm.extpoint.IVMISettleCasePlugin;

/**
 * An extension as a customer would write it: the contract number of each settled entry.
 */
public class ContractSettleCasePlugin implements IVMISettleCasePlugin {

    @Override
    public Map<String, String> getManualSettleCustomParam(List<DynamicObject> selectedRows) {
        Map<String, String> params = new HashMap<>();
        selectedRows.forEach(row -> params.put(String.valueOf(row.getLong("billentryid")), "CT-001"));
        return params;
    }
}
