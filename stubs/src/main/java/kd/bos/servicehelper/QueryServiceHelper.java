// Stand-in for the host platform's query service: "path as alias" columns over saved objects, one
// row per entry row where the entity has an entry, basedata as ids.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicProperty entry = EntityMetadataCache.getDataEntityType(entity).getEntry();
        String entryKey = entry == null ? null : entry.getName();
        List<Function<String, Object>> readers = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.all(entity)) {
            if (entry == null) {
                readers.add(BusinessDataServiceHelper.reader(bill, null, null));
            } else {
                bill.getDynamicObjectCollection(entryKey).forEach(row -> readers.add(BusinessDataServiceHelper.reader(bill, entryKey, row)));
            }
        }
        readers.removeIf(reader -> !BusinessDataServiceHelper.matches(filters, reader));
        if (orderBy != null && !orderBy.isBlank()) {
            // orderBy here is one property path, sorted ascending with nulls first; the platform
            // takes an order clause such as "billno desc", which this stub would read as a path.
            readers.sort(Comparator.comparing(reader -> reader.apply(orderBy.trim()),
                    Comparator.nullsFirst(QFilter::compare)));
        }
        List<Row> rows = new ArrayList<>();
        for (Function<String, Object> reader : readers.subList(0, top < 0 ? readers.size() : Math.min(top, readers.size()))) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String column : selectFields.split(",")) {
                String[] pathAndAlias = column.trim().split("\\s+as\\s+");
                values.put(pathAndAlias[pathAndAlias.length - 1], reader.apply(pathAndAlias[0]));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
