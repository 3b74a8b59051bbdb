// Stand-in for the host platform's permission service. It reads the saved perm_userorg records
// (user, org, allorg): a record with allorg gives all-org permission, the others list the orgs
// whose functions hold the asked org type.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        boolean allOrgs = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject perm : BusinessDataServiceHelper.load("perm_userorg", "org,allorg", new QFilter[] { new QFilter("user", "=", userId) })) {
            allOrgs |= perm.getBoolean("allorg");
            long orgId = perm.getLong("org");
            if (orgId != 0L && OrgViewServiceHelper.isBizUnit(orgViewType, orgId)) {
                orgs.add(orgId);
            }
        }
        return new HasPermOrgResult(allOrgs, allOrgs ? new ArrayList<>() : orgs);
    }
}
