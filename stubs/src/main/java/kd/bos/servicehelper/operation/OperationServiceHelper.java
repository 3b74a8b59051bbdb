// Stand-in for the host platform's operation service: runs an operation and its plug-ins from the
// entity's metadata on saved bills, inside one transaction. "audit" sets billstatus to "C".
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pkValues) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugins = type.createPlugins(operationKey);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkValues, type);
        boolean committed = false;
        TX.begin();
        try {
            plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(bills)));
            for (DynamicObject bill : bills) {
                // Only audit changes data here, with no validators or status checks, which the
                // platform runs for an operation.
                if ("audit".equals(operationKey)) {
                    bill.set("billstatus", "C");
                }
            }
            SaveServiceHelper.save(bills);
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(bills)));
            committed = true;
        } finally {
            TX.end(!committed);
        }
        return new OperationResult(committed);
    }
}
