// Stand-in for the platform's quote service (reached through DispatchServiceHelper). It prices by
// material from the saved bd_pricelist records of an org (org, material, price, taxrateid).
package kd.scmc.plat.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuoteService {
    /** per org: success, and the header and entry field paths that a quote is asked by */
    public Map<Long, Map<String, Object>> queryMapKeyIgnoreExp(Long[] orgIds, String formId) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> keys = new HashMap<>();
            keys.put("success", Boolean.TRUE);
            keys.put("header", new ArrayList<String>());
            keys.put("entry", List.of("billentry.seq", "billentry.material"));
            result.put(orgId, keys);
        }
        return result;
    }

    /** per org: success, and the prices of each row under 0$$0$$<seq>$$<field> */
    public Map<Long, Map<String, Object>> quoteByMap(Map<Long, List<Map<String, Object>>> rowsByOrg, String formId) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        rowsByOrg.forEach((orgId, rows) -> {
            Map<Object, Map<String, Object>> prices = prices(orgId);
            Map<String, Object> quote = new HashMap<>();
            quote.put("success", !prices.isEmpty());
            if (prices.isEmpty()) {
                quote.put("msg", "no price list for org " + orgId);
            }
            for (Map<String, Object> row : rows) {
                Map<String, Object> price = prices.getOrDefault(row.get("billentry.material"), new HashMap<>());
                price.forEach((field, value) -> quote.put("0$$0$$" + row.get("billentry.seq") + "$$" + field, value));
            }
            result.put(orgId, quote);
        });
        return result;
    }

    /** material id -> price, priceandtax, taxrateid and taxrate from the org's price list */
    public static Map<Object, Map<String, Object>> prices(Long orgId) {
        Map<Object, Map<String, Object>> prices = new HashMap<>();
        for (DynamicObject line : BusinessDataServiceHelper.load("bd_pricelist", "material,price,taxrateid", new QFilter[] { new QFilter("org", "=", orgId) })) {
            BigDecimal price = line.getBigDecimal("price");
            DynamicObject taxRate = line.getDynamicObject("taxrateid");
            BigDecimal rate = taxRate == null ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate");
            Map<String, Object> fields = new HashMap<>();
            fields.put("price", price);
            fields.put("priceandtax", price.multiply(BigDecimal.ONE.add(rate.movePointLeft(2))));
            fields.put("taxrateid", taxRate == null ? null : taxRate.getPkValue());
            fields.put("taxrate", rate);
            prices.put(line.getLong("material"), fields);
        }
        return prices;
    }
}
