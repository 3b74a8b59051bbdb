// Stand-in for the shared supply-chain app's parameter service: the saved bos_sysparam value of
// the org and key (org, name, value), or null.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SysParamHelper {
    public static Object getSysParam4pm(Long orgId, String key) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("name", "=", key));
        DynamicObject[] params = BusinessDataServiceHelper.load("bos_sysparam", "value", new QFilter[] { filter });
        return params.length == 0 ? null : params[0].getString("value");
    }
}
