// Stand-in for the host platform's bill conversion. The rule metadata/<source>_<target>.json maps
// target header and entry fields to source fields and names the plug-ins; each target entry keeps
// its srcbillid and srcbillentryid. The targets are not saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {
    /** one target bill per source bill, with one target entry per chosen source entry */
    @SuppressWarnings("unchecked")
    public static DynamicObject[] push(String source, String target, Map<Long, List<Long>> entryIdsByBillId, OperateOption option) {
        Map<String, Object> rule = EntityMetadataCache.read(source + "_" + target);
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(target);
        String sourceEntry = sourceType.getEntry().getName();
        String targetEntry = targetType.getEntry().getName();
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> bills = new ArrayList<>();
        entryIdsByBillId.forEach((billId, entryIds) -> {
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(billId, source);
            if (sourceBill == null) {
                throw new KDBizException("source bill " + billId + " does not exist");
            }
            DynamicObject bill = new DynamicObject(targetType);
            ((Map<String, String>) rule.get("header")).forEach((to, from) -> bill.set(to, sourceBill.get(from)));
            for (Long entryId : entryIds) {
                DynamicObject sourceRow = sourceBill.getDynamicObjectCollection(sourceEntry).stream()
                        .filter(row -> entryId.equals(row.getPkValue())).findFirst()
                        .orElseThrow(() -> new KDBizException("source entry " + entryId + " is not in bill " + sourceBill.getString("billno")));
                DynamicObject row = bill.getDynamicObjectCollection(targetEntry).addNew();
                ((Map<String, String>) rule.get("entry")).forEach((to, from) -> row.set(to, sourceRow.get(from)));
                row.set("srcbillid", billId);
                row.set("srcbillentryid", entryId);
            }
            bills.add(bill);
            targets.add(target, new ExtendedDataEntity(bill));
        });
        List<AbstractConvertPlugIn> plugins = EntityMetadataCache.newInstances((List<String>) rule.get("plugins"));
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.initialize(targetType, option);
            plugin.afterConvert(new AfterConvertEventArgs(targets));
        }
        return bills.toArray(new DynamicObject[0]);
    }
}
