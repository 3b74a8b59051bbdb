// Stand-in for the shared supply-chain app's price fetching, pricing from the same saved price
// list as the quote service.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.plat.service.QuoteService;

public class FetchPriceHelper {
    /** under key 0L: success, and the header, entry and result fields that pricing reads or writes */
    public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entity, boolean ignoreException) {
        Map<String, Object> keys = new HashMap<>();
        keys.put("success", Boolean.TRUE);
        keys.put("header", List.of("purorg"));
        keys.put("entry", List.of("material"));
        keys.put("allresult", List.of("price", "priceandtax", "taxrateid", "taxrate"));
        Map<Long, Map<String, Object>> result = new HashMap<>();
        result.put(0L, keys);
        return result;
    }

    /** per purchase org: success, and the prices of each entry under <billId>$$<entryId>$$<field> */
    public static Map<Long, Map<String, Object>> integrationFetchPrice(Map<Long, List<DynamicObject>> billsByOrg, String entity, Map<String, Object> options) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        billsByOrg.forEach((orgId, bills) -> {
            Map<Object, Map<String, Object>> prices = QuoteService.prices(orgId);
            Map<String, Object> quote = new HashMap<>();
            quote.put("success", !prices.isEmpty());
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                    Map<String, Object> price = prices.getOrDefault(entry.getLong("material"), new HashMap<>());
                    price.forEach((field, value) -> quote.put(bill.getPkValue() + "$$" + entry.getPkValue() + "$$" + field, value));
                }
            }
            result.put(orgId, quote);
        });
        return result;
    }
}
