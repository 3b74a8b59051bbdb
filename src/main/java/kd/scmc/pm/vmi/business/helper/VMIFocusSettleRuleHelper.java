package kd.scmc.pm.vmi.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.vmi.business.pojo.VMIFocusSettleRuleInfo;

/**
 * VMI focus settle rules (pm_vmifocussettlerule): which org settles for a purchase org,
 * requesting org and material master.
 */
public class VMIFocusSettleRuleHelper {

    private static final String SETTLESIGN = "&";

    /**
     * The settle org ids of the enabled, audited rules that match the infos, keyed
     * purOrg&reqOrg&material.
     */
    public static Map<String, Long> getSettleOrgMap(List<VMIFocusSettleRuleInfo> infos) {
        Map<String, Long> settleOrgs = new HashMap<>(16);
        Set<String> keys = new HashSet<>(16);
        for (VMIFocusSettleRuleInfo info : infos) {
            keys.add(info.getPurOrg() + SETTLESIGN + info.getReqOrg() + SETTLESIGN + info.getMaterial());
        }
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        for (DynamicObject rule : BusinessDataServiceHelper.load("pm_vmifocussettlerule", "purorg,reqorg,material,settleorg", new QFilter[] { filter })) {
            String key = rule.getLong("purorg") + SETTLESIGN + rule.getLong("reqorg") + SETTLESIGN + rule.getLong("material");
            if (keys.contains(key)) {
                settleOrgs.put(key, rule.getLong("settleorg"));
            }
        }
        return settleOrgs;
    }
}
