package kd.sdk.scmc.pm.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point of manual VMI settlement. Extensions implement it to pass custom parameters
 * to the conversion into purchase inbound bills.
 */
public interface IVMISettleCasePlugin {

    /**
     * Custom parameters for the selected rows of the settlement form, for example source entry id
     * to contract number.
     */
    Map<String, String> getManualSettleCustomParam(List<DynamicObject> selectedRows);
}
