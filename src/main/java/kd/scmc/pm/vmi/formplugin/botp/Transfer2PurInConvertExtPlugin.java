/*
 * Copies contract numbers onto the entry rows of each target bill after a conversion. After the
 * base conversion runs, it reads the "customparam" conversion variable, a JSON map from source
 * entry id to contract number. It writes the matching value into each row's "conbillnumber". Bills
 * without an org are skipped.
 */
package kd.scmc.pm.vmi.formplugin.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * @Description   转售货单转采购入库单的转换扩展
 *
 */
public class Transfer2PurInConvertExtPlugin extends AbstractConvertPlugIn {

    private static final Log log =  LogFactory.getLog(Transfer2PurInConvertExtPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only entities of the target main type are processed, so other entity sets produced by
        // the conversion are untouched.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        if (entitys == null || entitys.length < 1) {
            return;
        }

        // 自定义参数
        Map<String, String> variables = getOption().getVariables();

        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            
            //获取参数，key=原单分录id,value=合同
            String customparamStr = variables.get("customparam");
            // A blank parameter returns from the whole method, not just this bill, so no later
            // bill in the loop is filled either.
            if (StringUtils.isBlank(customparamStr)) {
                return;
            }
            // The JSON is parsed again for every bill because it is read inside the loop.
            Map<String, String> customparam = SerializationUtils.fromJsonString(customparamStr, Map.class);

            DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");

            for (DynamicObject row : billentry) {
                // 单据中的采购合同
                long srcBillEntryId = row.getLong("srcbillentryid");
                // Keys are the source entry id as a decimal string, e.g. id 2001 is looked up as
                // "2001". A row whose id is absent gets null written.
                String value = customparam.get(String.valueOf(srcBillEntryId));
                row.set("conbillnumber",value);
            }

        }
    }
}
