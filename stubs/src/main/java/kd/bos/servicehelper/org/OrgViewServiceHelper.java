// Stand-in for the host platform's org view service: an org is a business unit of a type when
// its saved orgtypes (comma list, e.g. "02,05") hold that type.
package kd.bos.servicehelper.org;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgViewServiceHelper {
    public static Boolean isBizUnit(String orgViewType, Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org != null && Arrays.asList(org.getString("orgtypes").split(",")).contains(orgViewType);
    }
}
