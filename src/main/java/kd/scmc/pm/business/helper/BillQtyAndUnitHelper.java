/*
 * Converts a quantity from one unit of a material to another by looking up the material's unit
 * conversion records. Equal units short-circuit with the quantity unchanged. Otherwise each record
 * of the material is tried in load order, and the first one linking the two units in either
 * direction decides the result, rounded to the target unit's precision. When no record links them,
 * a business exception names both units.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Quantity conversion between units of a material.
 */
public class BillQtyAndUnitHelper {

    /**
     * Converts qty from srcUnit to desUnit by the material's conversion record (bd_materialunitconvert:
     * one unit = numerator / denominator desunit), used either way round, and rounds to the
     * precision of desUnit.
     */
    public static BigDecimal getDesQtyConv(Long masterId, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        // The units are compared by primary key, so two unit objects with the same key count as
        // the same unit.
        Object srcUnitId = srcUnit.getPkValue();
        Object desUnitId = desUnit.getPkValue();
        // This early return skips rounding, so the quantity keeps its own scale even when it has
        // more decimals than the unit's precision.
        if (srcUnitId.equals(desUnitId)) {
            return qty;
        }
        QFilter filter = new QFilter("material", "=", masterId);
        for (DynamicObject convert : BusinessDataServiceHelper.load("bd_materialunitconvert", "unit,desunit,numerator,denominator", new QFilter[] { filter })) {
            Object unitId = convert.getLong("unit");
            Object toUnitId = convert.getLong("desunit");
            BigDecimal numerator = convert.getBigDecimal("numerator");
            BigDecimal denominator = convert.getBigDecimal("denominator");
            // Forward direction: with numerator 12 and denominator 1, 2 of unit gives 2 × 12 / 1 =
            // 24 of desunit.
            if (srcUnitId.equals(unitId) && desUnitId.equals(toUnitId)) {
                return qty.multiply(numerator).divide(denominator, desUnit.getInt("precision"), RoundingMode.HALF_UP);
            }
            // Reverse direction uses the same record inverted, so with the record above, 24 of
            // desunit gives 24 × 1 / 12 = 2 of unit.
            if (srcUnitId.equals(toUnitId) && desUnitId.equals(unitId)) {
                return qty.multiply(denominator).divide(numerator, desUnit.getInt("precision"), RoundingMode.HALF_UP);
            }
        }
        // This is reached only when no record links the pair in either direction.
        throw new KDBizException(String.format(ResManager.loadKDString("物料没有计量单位“%1$s”到“%2$s”的换算关系。", "BillQtyAndUnitHelper_0", "scmc-pm-business"),
                srcUnit.getString("name"), desUnit.getString("name")));
    }
}
