// The example, playing the host: saves a little master data and three transfer bills on the
// stand-in host, opens form pm_vmisettle, queries, gets prices, settles one row, then audits the
// third bill, and prints what each step showed.
package example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VMISettleExample {
    /** ids of the saved records by name */
    public static final Map<String, Long> IDS = new HashMap<>();

    public static void main(String[] args) throws InterruptedException {
        seed();
        FormView view = FormView.open("pm_vmisettle");
        IDataModel model = view.getModel();
        System.out.println("opened: recorg " + model.getDataEntity(true).get("recorg.number") + ", purorg " + model.getDataEntity(true).get("purorg.number"));
        view.invokeOperation("query");
        print("queried", view);
        EntryGrid grid = view.getControl("billentry");
        grid.selectRows(0, 2);
        model.setValue("settledate", new Date());
        view.invokeOperation("gainprice");
        print("prices for rows 1 and 3", view);
        model.setValue("qty", new BigDecimal(4), 0);
        print("row 1 set to settle 4 boxes", view);
        grid.selectRows(0, 1);
        view.invokeOperation("settlement");
        print("settled rows 1 and 2", view);
        OperationServiceHelper.executeOperate("audit", "pm_transferbill", new Object[] { IDS.get("TB3") });
        for (int i = 0; i < 50 && !"C".equals(BusinessDataServiceHelper.loadSingle(IDS.get("TB3"), "pm_transferbill")
                .getDynamicObjectCollection("billentry").get(0).get("settlestatus")); i++) {
            Thread.sleep(100);
        }
        System.out.println("purchase inbound bills:");
        BusinessDataServiceHelper.all("im_purinbill").forEach(bill -> bill.getDynamicObjectCollection("billentry").forEach(row -> System.out.println(
                "  from entry " + row.get("srcbillentryid") + ": qty " + row.get("qty") + ", price " + row.get("price") + ", amountandtax " + row.get("amountandtax"))));
        System.out.println("transfer bills:");
        BusinessDataServiceHelper.all("pm_transferbill").forEach(bill -> bill.getDynamicObjectCollection("billentry").forEach(row -> System.out.println(
                "  " + bill.get("billno") + " entry " + row.getPkValue() + ": qty " + row.get("qty") + ", joinqty " + row.get("joinqty")
                        + ", settlestatus " + row.get("settlestatus") + ", settle org " + row.get("entrysettleorg.number") + ", price " + row.get("price"))));
    }

    private static void print(String step, FormView view) {
        System.out.println(step + ": " + view.getShown());
        view.getShown().clear();
        for (DynamicObject row : view.getModel().getDataEntity(true).getDynamicObjectCollection("billentry")) {
            System.out.println("  " + row.get("billno") + " entry " + row.get("billentryid") + ": qty " + row.get("qty") + " " + row.get("unit.number")
                    + ", baseqty " + row.get("baseqty") + ", auxqty " + row.get("auxqty") + ", price " + row.get("price")
                    + ", priceandtax " + row.get("priceandtax") + ", amountandtax " + row.get("amountandtax"));
        }
    }

    /** forgets all saved data, then saves the example's master data and bills TB1, TB2 (audited) and TB3 */
    public static void seed() {
        BusinessDataServiceHelper.clear();
        RequestContext.get().setCurrUserId(1L);
        save("COMPANY", "bos_org", "number", "C01", "orgtypes", "01");
        save("INV", "bos_org", "number", "INV01", "orgtypes", "05", "company", IDS.get("COMPANY"));
        save("PUR", "bos_org", "number", "PUR01", "orgtypes", "02", "company", IDS.get("COMPANY"));
        save("PUR2", "bos_org", "number", "PUR02", "orgtypes", "02");
        RequestContext.get().setOrgId(IDS.get("INV"));
        save(null, "bos_orgrelation", "fromorg", IDS.get("PUR"), "fromtype", "02", "toorg", IDS.get("INV"), "totype", "05");
        for (String org : new String[] { "INV", "PUR", "PUR2" }) {
            save(null, "perm_userorg", "user", 1L, "org", IDS.get(org));
        }
        save("PCS", "bd_measureunits", "number", "PCS", "name", "个", "precision", 0);
        save("BOX", "bd_measureunits", "number", "BOX", "name", "箱", "precision", 2);
        save("CTN", "bd_measureunits", "number", "CTN", "name", "件", "precision", 2);
        DynamicObject material = save("M1", "bd_material", "number", "M1", "baseunit", IDS.get("PCS"), "unitconvertdir", "C");
        material.set("masterid", material.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { material });
        save(null, "bd_materialunitconvert", "material", IDS.get("M1"), "unit", IDS.get("BOX"), "desunit", IDS.get("PCS"), "numerator", 12, "denominator", 1);
        save(null, "bd_materialunitconvert", "material", IDS.get("M1"), "unit", IDS.get("CTN"), "desunit", IDS.get("PCS"), "numerator", 48, "denominator", 1);
        save("T13", "bd_taxrate", "number", "V13", "taxrate", 13, "activedate", new Date(0L));
        save("T9", "bd_taxrate", "number", "V9", "taxrate", 9, "activedate", new Date(0L), "expdate", new Date(86400000L));
        save("S1", "bd_supplier", "number", "S1", "status", "C", "enable", "1", "enablevmi", "1");
        save("S2", "bd_supplier", "number", "S2", "status", "C", "enable", "1", "enablevmi", "0");
        save("CNY", "bd_currency", "number", "CNY", "amtprecision", 2);
        save("SRC1", "bos_entityobject", "number", "im_saloutbill");
        save("SRC2", "bos_entityobject", "number", "im_otheroutbill");
        save(null, "pm_vmisettlemodel", "vmisettlesrcbill", IDS.get("SRC1"), "isquoteprice", true, "enable", "1", "status", "C");
        save(null, "pm_vmisettlemodel", "vmisettlesrcbill", IDS.get("SRC2"), "isquoteprice", false, "enable", "1", "status", "C");
        save(null, "bd_pricelist", "org", IDS.get("PUR"), "material", IDS.get("M1"), "price", 10, "taxrateid", IDS.get("T13"));
        save(null, "pm_vmifocussettlerule", "purorg", IDS.get("PUR"), "reqorg", IDS.get("INV"), "material", IDS.get("M1"),
                "settleorg", IDS.get("COMPANY"), "enable", "1", "status", "C");
        transferBill("TB1", "C", "SRC1", 10, 6);
        transferBill("TB2", "C", "SRC1", 4);
        transferBill("TB3", "A", "SRC1", 5);
    }

    /** saves a transfer bill of material M1 bought in boxes (12 pieces, 1/4 carton), one entry per quantity */
    public static DynamicObject transferBill(String billNo, String status, String srcBill, int... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pm_transferbill");
        set(bill, "billno", billNo, "billstatus", status, "org", IDS.get("INV"), "purorg", IDS.get("PUR"), "biztime", new Date(),
                "bookdate", new Date(), "srcbillform", IDS.get(srcBill), "settlecurrency", IDS.get("CNY"));
        for (int qty : qtys) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            set(row, "material", IDS.get("M1"), "supplier", IDS.get("S1"), "unit", IDS.get("BOX"), "baseunit", IDS.get("PCS"),
                    "auxunit", IDS.get("CTN"), "qty", qty, "baseqty", qty * 12, "auxqty", qty / 4.0, "price", 8, "taxrateid", IDS.get("T13"),
                    "taxrate", 13, "priceandtax", "9.04", "amountandtax", new BigDecimal("9.04").multiply(new BigDecimal(qty)),
                    "entryreqorg", IDS.get("INV"), "entrysettleorg", IDS.get("INV"));
            IDS.put(billNo + "-" + row.get("seq"), (Long) row.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[] { bill });
        IDS.put(billNo, (Long) bill.getPkValue());
        return bill;
    }

    private static DynamicObject save(String name, String entity, Object... fieldsAndValues) {
        DynamicObject object = set(BusinessDataServiceHelper.newDynamicObject(entity), fieldsAndValues);
        SaveServiceHelper.save(new DynamicObject[] { object });
        if (name != null) {
            IDS.put(name, (Long) object.getPkValue());
        }
        return object;
    }

    private static DynamicObject set(DynamicObject object, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return object;
    }
}
