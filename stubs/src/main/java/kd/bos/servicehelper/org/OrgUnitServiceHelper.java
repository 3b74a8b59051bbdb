// Stand-in for the host platform's org relation service, over the saved bos_orgrelation records
// (fromorg, fromtype, toorg, totype).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {
    /** the orgs of fromViewType that serve toOrgId of toViewType */
    public static List<Long> getFromOrgs(String toViewType, Long toOrgId, String fromViewType, boolean includeSelf) {
        QFilter filter = new QFilter("totype", "=", toViewType).and(new QFilter("toorg", "=", toOrgId))
                .and(new QFilter("fromtype", "=", fromViewType));
        List<Long> orgs = new ArrayList<>();
        if (includeSelf && OrgViewServiceHelper.isBizUnit(fromViewType, toOrgId)) {
            orgs.add(toOrgId);
        }
        for (DynamicObject relation : BusinessDataServiceHelper.load("bos_orgrelation", "fromorg", new QFilter[] { filter })) {
            orgs.add(relation.getLong("fromorg"));
        }
        return orgs;
    }
}
