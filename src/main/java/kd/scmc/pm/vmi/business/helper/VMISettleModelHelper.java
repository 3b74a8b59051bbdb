/*
 * Looks up the VMI settle model configured for a source bill type and exposes only its quote-price
 * flag.
 */
package kd.scmc.pm.vmi.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;

/**
 * VMI settle models (pm_vmisettlemodel).
 */
public class VMISettleModelHelper {

    /**
     * The enabled, audited settle model of the source bill type, or null when there is none.
     */
    public static VMISettleModelInfo getVMISettleModelInfo(String srcBillNumber) {
        // The enable and audit conditions keep disabled or unaudited models from being chosen.
        QFilter filter = new QFilter("vmisettlesrcbill.number", "=", srcBillNumber)
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        DynamicObject[] models = BusinessDataServiceHelper.load("pm_vmisettlemodel", "isquoteprice", new QFilter[] { filter });
        // An empty result means no usable model exists, and callers get null.
        if (models.length < 1) {
            return null;
        }
        VMISettleModelInfo info = new VMISettleModelInfo();
        // If several models match, only the first one loaded is read.
        info.setIsQuotePrice(models[0].getBoolean("isquoteprice"));
        return info;
    }
}
