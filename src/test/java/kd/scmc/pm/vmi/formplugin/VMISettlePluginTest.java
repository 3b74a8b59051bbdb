/*
 * Drives the VMI settlement form end to end against seeded example data. Each test starts from a
 * fresh seed. The tests cover how opening fills default orgs and dates, which records each picker
 * offers, how the query returns what remains to settle, and how editing a row recalculates
 * quantities and amounts. They also cover price fetching, partial and full settlement, the checks
 * that cancel a settlement, and one failing bill leaving the others settled. The helpers open and
 * query the form, save records from field and value pairs, and return the messages an operation
 * showed.
 */
package kd.scmc.pm.vmi.formplugin;

import static example.VMISettleExample.IDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.VMISettleExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VMISettlePluginTest {

    /**
     * Reseeding before every test keeps settlements made by one test out of the next.
     */
    @BeforeEach
    void seed() {
        VMISettleExample.seed();
    }

    private static FormView queried() {
        FormView view = FormView.open("pm_vmisettle");
        // Most tests start from a form whose default filters have already been queried.
        assertTrue(view.invokeOperation("query").isSuccess());
        return view;
    }

    /**
     * The arguments alternate field name and value, so "user", 2L, "allorg", true sets two fields.
     */
    private static Object save(String entity, Object... fieldsAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { object });
        return object.getPkValue();
    }

    private static List<Object> column(FormView view, String field) {
        return view.getModel().getDataEntity(true).getDynamicObjectCollection("billentry").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    private static List<Object> f7(FormView view, String field) {
        // A null result means the picker did not open, as when a required org is empty.
        List<DynamicObject> records = view.<BasedataEdit>getControl(field).click();
        return records == null ? null : records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "45.2" matches 45.20.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }

    private static String settle(FormView view, int... rows) {
        return settle(view, new Date(), rows);
    }

    private static String settle(FormView view, Date settleDate, int... rows) {
        view.getModel().setValue("settledate", settleDate);
        view.<EntryGrid>getControl("billentry").selectRows(rows);
        // Clearing before the operation means only the messages of this settlement are returned,
        // joined by "|".
        view.getShown().clear();
        view.invokeOperation("settlement");
        return String.join("|", view.getShown());
    }

    @Test
    void openingFillsDatesAndPermittedOrgs() {
        IDataModel model = FormView.open("pm_vmisettle").getModel();
        assertEquals(IDS.get("INV"), ((DynamicObject) model.getValue("recorg")).getPkValue());
        assertEquals(IDS.get("PUR"), ((DynamicObject) model.getValue("purorg")).getPkValue());
        assertToday(model);

        // User 2 gets all-org permission, so the purchase org is still filled from every org of
        // the type.
        save("perm_userorg", "user", 2L, "allorg", true);
        RequestContext.get().setCurrUserId(2L);
        model = FormView.open("pm_vmisettle").getModel();
        assertEquals(IDS.get("PUR"), ((DynamicObject) model.getValue("purorg")).getPkValue());

        // User 3 has no permitted orgs, so both orgs stay empty.
        RequestContext.get().setCurrUserId(3L);
        model = FormView.open("pm_vmisettle").getModel();
        assertNull(model.getValue("recorg"));
        assertNull(model.getValue("purorg"));
    }

    private static void assertToday(IDataModel model) {
        // Dates are compared within a minute of now.
        assertEquals(new Date().getTime(), ((Date) model.getValue("start_bizdate")).getTime(), 60000);
        assertEquals(new Date().getTime(), ((Date) model.getValue("end_bizdate")).getTime(), 60000);
    }

    @Test
    void pickersListOnlyAllowedRecords() {
        // Registering the inbound bill entity lets the source entity picker list its source bill
        // types.
        save("bos_entityobject", "number", "im_purinbill");
        FormView view = FormView.open("pm_vmisettle");
        assertEquals(List.of(IDS.get("PUR"), IDS.get("PUR2")), f7(view, "purorg"));
        assertEquals(List.of(IDS.get("S1")), f7(view, "supplier"));
        assertEquals(List.of(IDS.get("SRC1"), IDS.get("SRC2")), f7(view, "srcentityno"));
        // Tax rates are offered only once a settle date is set, and only T13 is offered on that
        // date.
        view.getModel().setValue("settledate", new Date());
        assertEquals(List.of(IDS.get("T13")), f7(view, "taxrateid"));

        view.getModel().setValue("recorg", null);
        // Without an inventory org the supplier picker does not open and a tip is shown instead.
        assertNull(f7(view, "supplier"));
        assertEquals(List.of("tip: 请选择库存组织。"), view.getShown());
    }

    @Test
    void queryFillsWhatRemainsToSettle() {
        FormView view = queried();
        assertEquals(List.of("TB1", "TB1", "TB2"), column(view, "billno"));
        assertEquals(List.of(IDS.get("TB1-1"), IDS.get("TB1-2"), IDS.get("TB2-1")), column(view, "billentryid"));
        // The first row shows its remaining quantity in all three units: 10, 120 base and 2.5 aux,
        // a ratio of 12 base and 0.25 aux per unit.
        assertDecimal("10", column(view, "qty").get(0));
        assertDecimal("120", column(view, "baseqty").get(0));
        assertDecimal("2.5", column(view, "auxqty").get(0));

        view.getModel().setValue("srcentityno", new Object[] { IDS.get("SRC2") });
        view.invokeOperation("query");
        // Filtering by a source type with no pending entries empties the grid.
        assertEquals(List.of(), column(view, "billno"));

        view.getModel().setValue("purorg", null);
        // Querying without a purchase org fails with a tip to enter it.
        assertFalse(view.invokeOperation("query").isSuccess());
        assertEquals(List.of("tip: 请录入“查询采购组织”。"), view.getShown());
    }

    @Test
    void queryAboveTheParameterAsksAndLoadsThatMany() {
        // A query count limit of 2 for the purchase org makes the three-row query ask first.
        save("bos_sysparam", "org", IDS.get("PUR"), "name", "vmisettlequerycount", "value", "2");
        FormView view = FormView.open("pm_vmisettle");
        assertFalse(view.invokeOperation("query").isSuccess());
        assertEquals(List.of("confirm: 查询结果数据量超过2条，是否继续查询？"), view.getShown());
        assertEquals(List.of(), column(view, "billno"));
        view.answerConfirm(MessageBoxResult.Yes);
        // Confirming loads only as many rows as the limit.
        assertEquals(List.of("TB1", "TB1"), column(view, "billno"));
    }

    @Test
    void editingRecalculatesQuantitiesAndAmounts() {
        FormView view = queried();
        IDataModel model = view.getModel();
        model.setValue("qty", new BigDecimal(5), 0);
        // Quantity 5 converts to 5 × 12 = 60 base and 5 / 4 = 1.25 aux.
        assertDecimal("60", model.getValue("baseqty", 0));
        assertDecimal("1.25", model.getValue("auxqty", 0));
        // Price 8 at 13% gives 9.04 with tax, and 5 × 9.04 = 45.20.
        assertDecimal("9.04", model.getValue("priceandtax", 0));
        assertDecimal("45.20", model.getValue("amountandtax", 0));

        model.setValue("auxqty", new BigDecimal(2), 0);
        // Aux quantity 2 drives both others: 2 × 4 = 8 and 8 × 12 = 96.
        assertDecimal("96", model.getValue("baseqty", 0));
        assertDecimal("8", model.getValue("qty", 0));

        model.setValue("price", new BigDecimal(10), 0);
        // 10 × 1.13 = 11.3, and 8 × 11.3 = 90.40.
        assertDecimal("11.3", model.getValue("priceandtax", 0));
        assertDecimal("90.40", model.getValue("amountandtax", 0));
        model.setValue("istax", true, 0);
        model.setValue("priceandtax", new BigDecimal("10.9"), 0);
        model.setValue("taxrateid", IDS.get("T9"), 0);
        assertDecimal("9", model.getValue("taxrate", 0));
        // With tax included, 10.9 at the new 9% rate gives 10.9 / 1.09 = 10, and the amount is 8 ×
        // 10.9 = 87.20.
        assertDecimal("10", model.getValue("price", 0));
        assertDecimal("87.20", model.getValue("amountandtax", 0));

        model.setValue("supplier", IDS.get("S1"));
        model.setValue("recorg", IDS.get("PUR"));
        // Changing the inventory org clears the supplier chosen under the old one.
        assertNull(model.getValue("supplier"));
    }

    @Test
    void aChangeOfSeveralRowsRecalculatesEachChangedRow() {
        FormView view = queried();
        IDataModel model = view.getModel();
        // The edit is made in init mode so no change event fires; the plugin is then called
        // directly with one unchanged and one changed row.
        model.beginInit();
        model.setValue("qty", new BigDecimal(5), 1);
        model.endInit();
        VMISettlePlugin plugin = new VMISettlePlugin();
        plugin.setView(view);
        Object unchanged = model.getValue("qty", 0);
        plugin.propertyChanged(new PropertyChangedArgs(model.getDataEntityType().findProperty("qty"),
                new ChangeData[] { new ChangeData(0, unchanged, unchanged), new ChangeData(1, new BigDecimal(6), new BigDecimal(5)) }));
        // Only the changed row is converted: 5 × 12 = 60 base.
        assertDecimal("60", model.getValue("baseqty", 1));
    }

    @Test
    void aUnitWithoutConversionIsRefused() {
        FormView view = queried();
        // The new unit has no conversion record for the material, so converting any quantity into
        // or out of it fails.
        Object kg = save("bd_measureunits", "number", "KG", "name", "千克", "precision", 3);
        view.getModel().beginInit();
        view.getModel().setValue("unit", kg, 0);
        view.getModel().endInit();
        KDBizException e = assertThrows(KDBizException.class, () -> view.getModel().setValue("qty", BigDecimal.ONE, 0));
        // The error names the unit, as the conversion helper formats both unit names into its
        // message.
        assertTrue(e.getMessage().contains("千克"), e.getMessage());
    }

    @Test
    void gainPriceWritesTheSelectedRowsOnly() {
        FormView view = queried();
        view.getShown().clear();
        // Fetching prices with no row selected fails with a tip.
        assertFalse(view.invokeOperation("gainprice").isSuccess());
        assertEquals(List.of("tip: 请选择需要取价的分录行。"), view.getShown());

        view.<EntryGrid>getControl("billentry").selectRows(1);
        view.getModel().setValue("settledate", new Date());
        view.getShown().clear();
        view.invokeOperation("gainprice");
        assertEquals(List.of("success: 选中的物料取价成功。"), view.getShown());
        // The unselected first row keeps its price of 8; the selected row gets 10, and 10 × 1.13 ×
        // 6 = 67.80.
        assertDecimal("8", column(view, "price").get(0));
        assertDecimal("10", column(view, "price").get(1));
        assertDecimal("67.80", column(view, "amountandtax").get(1));

        view.getModel().setValue("entrypurorg", IDS.get("PUR2"), 1);
        view.getShown().clear();
        view.invokeOperation("gainprice");
        // Under the second purchase org no price is found, and a failure tip is shown.
        assertEquals(List.of("tip: 取价失败。"), view.getShown());
    }

    @Test
    void settlingPartThenAllOfARow() {
        FormView view = queried();
        view.getModel().setValue("qty", new BigDecimal(4), 0);
        // Settling 4 of the first row and all of the third creates one inbound bill for each of
        // the two transfer bills.
        assertEquals("success: 结算成功。", settle(view, 0, 2));
        // After settling, the grid is emptied until the next query.
        assertEquals(List.of(), column(view, "billno"));
        List<DynamicObject> inbound = BusinessDataServiceHelper.all("im_purinbill");
        assertEquals(2, inbound.size());
        DynamicObject row = inbound.get(0).getDynamicObjectCollection("billentry").get(0);
        assertDecimal("4", row.get("qty"));
        // 4 × 9.04 = 36.16 is copied onto the inbound row.
        assertDecimal("36.16", row.get("amountandtax"));
        assertEquals(IDS.get("M1"), row.getLong("material"));

        view.invokeOperation("query");
        assertEquals(List.of(IDS.get("TB1-1"), IDS.get("TB1-2")), column(view, "billentryid"));
        // The partly settled row returns with its remaining 6, and the fully settled bill TB2 no
        // longer appears.
        assertDecimal("6", column(view, "qty").get(0));
        assertEquals("success: 结算成功。", settle(view, 0));
        view.invokeOperation("query");
        assertEquals(List.of(IDS.get("TB1-2")), column(view, "billentryid"));
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(IDS.get("TB1"), "pm_transferbill").getDynamicObjectCollection("billentry").get(0);
        // The two settlements add up to the full quantities: 4 + 6 = 10, 48 + 72 = 120 and 1 + 1.5
        // = 2.5.
        assertDecimal("10", entry.get("joinqty"));
        assertDecimal("120", entry.get("joinbaseqty"));
        assertDecimal("2.5", entry.get("joinauxqty"));
        assertEquals("C", entry.get("settlestatus"));
    }

    @Test
    void settleChecksCancel() {
        FormView view = queried();
        // Each check cancels the settlement with its own tip: no selected rows, no settle date,
        // and a date before the latest posting date of the selected rows.
        assertEquals("tip: 请选择待结算记录。", settle(view));
        assertEquals("tip: 请填写结算日期。", settle(view, null, 0));
        assertEquals("tip: 录入的“结算日期”小于待结算记录中记账日期的最大值，结算失败，请修改结算日期。", settle(view, new Date(0L), 0));
        view.getModel().setValue("qty", new BigDecimal(11), 0);
        // 11 exceeds the 10 that remains on the first row.
        assertEquals("tip: 待结算记录第[1]行本次结算数量不允许超出（应结算数量-已结算入库数量），请检查后再进行结算。", settle(view, 0, 1));
        view.getModel().setValue("price", BigDecimal.ZERO, 1);
        // A zero price on the selected row is refused, and the message names the row.
        assertEquals("message: \r\n请填写待结算记录中的第2行的单价，含税单价。", settle(view, 1));

        FormView other = queried();
        settle(other, 2);
        // Once another form has settled the same row, this form's stale data is refused, so only
        // the other form's inbound bill exists.
        assertEquals("tip: 所结算的数据已经变化，请重新查询后进行结算。", settle(view, 2));
        assertEquals(1, BusinessDataServiceHelper.all("im_purinbill").size());
    }

    @Test
    void aFailingBillDoesNotStopTheOthers() {
        FormView view = queried();
        DynamicObject tb2 = BusinessDataServiceHelper.loadSingle(IDS.get("TB2"), "pm_transferbill");
        // Saving TB2 with no entries makes its settlement fail, while TB1 is unaffected.
        tb2.getDynamicObjectCollection("billentry").clear();
        SaveServiceHelper.save(new DynamicObject[] { tb2 });
        String shown = settle(view, 0, 2);
        // The failure is shown in a confirm message listing the bill number and its error.
        assertTrue(shown.startsWith("confirm: 结算失败。TB2："), shown);
        assertEquals(1, BusinessDataServiceHelper.all("im_purinbill").size());
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(IDS.get("TB1"), "pm_transferbill").getDynamicObjectCollection("billentry").get(0);
        // TB1 still settled fully, since its row kept the whole remaining quantity of 10.
        assertEquals("C", entry.get("settlestatus"));
    }
}
