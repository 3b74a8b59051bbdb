package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Org lookups of the purchase app.
 */
public class OrgHelper {

    private static final String APP_ID = "pm";

    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * The orgs of the type that the current user may use on the form; all orgs of the type when
     * the user has all-org permission.
     */
    public static List<Long> getHasPermissionOrg(String formId, String orgType) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), orgType, APP_ID, formId, PERM_ITEM_VIEW);
        if (!permOrgs.hasAllOrgPerm()) {
            return permOrgs.getHasPermOrgs();
        }
        List<Long> orgs = new ArrayList<>();
        for (Object orgId : BusinessDataServiceHelper.loadFromCache("bos_org", "id", null).keySet()) {
            if (OrgViewServiceHelper.isBizUnit(orgType, (Long) orgId)) {
                orgs.add((Long) orgId);
            }
        }
        return orgs;
    }

    /**
     * The company of the org as a map with its id, or null when the org has none.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean onlyId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "company");
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("id", company.getPkValue());
        return result;
    }
}
