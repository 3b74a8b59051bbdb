/*
 * Audit hook for sales-transfer bills. While the transaction is open, it groups the bills by
 * purchasing org and builds one settle-rule query per entry. It fills each entry's settlement org
 * from the matched rules and, when the settle model enables quoting, fetches prices and recomputes
 * row prices and tax-inclusive amounts. After the transaction, it registers a commit listener that
 * settles the audited bills asynchronously, only if the commit was not rolled back.
 * onPreparePropertys must load every field these steps read or write.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.vmi.business.helper.VMIFocusSettleRuleHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.pojo.VMIFocusSettleRuleInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.service.settle.async.VMIAsyncSettle;

/**
 * @Description 转售货单审核操作插件
 */
public class TransferBillAuditOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TransferBillAuditOp.class);

    /**
     * Field key on the settlement-currency object that holds its amount precision.
     */
    private final String CUR_AMTPRECISION = "amtprecision";

    private final BigDecimal ZERO = BigDecimal.ZERO;

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private static final String QUOTSIGN = "$$";

    /**
     * Regex form of QUOTSIGN for String.split, since "$" is an end-of-input anchor in a regex and
     * must be escaped.
     */
    private static final String QUOTSIGN_SPLIT = "\\$\\$";

    /**
     * Separator for the purOrg&reqOrg&material lookup key, which must match the keys returned by
     * VMIFocusSettleRuleHelper.getSettleOrgMap.
     */
    private static final String SETTLESIGN = "&";

    //有变化的报价字段
    private static final String[] fields = {"istax", "taxrate", "taxrateid", "price", "priceandtax"};

    /**
     * Declares the fields that the later steps read or set, so they are loaded on the bills. The
     * price-linkage fields configured for "pm_transferbill" are added as well.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("purorg");
        e.getFieldKeys().add("settlecurrency");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("srcbillform");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("amountandtax");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("entryreqorg");
        e.getFieldKeys().add("entrysettleorg");

        for (String field : fields) {
            e.getFieldKeys().add(field);
        }

        //价格联动字段
        Map<Long, Map<String, Object>> quoteResultFieldMap = FetchPriceHelper.fetchPriceConditonKey(new HashSet<>(), "pm_transferbill", false);
        // Only the result stored under key 0L is consulted, and only when its "success" flag is
        // Boolean true. Otherwise just the fixed fields are loaded.
        if (quoteResultFieldMap != null && quoteResultFieldMap.get(0L) != null) {
            Map<String, Object> quoteKeyResult = quoteResultFieldMap.get(0L);
            if (!quoteKeyResult.isEmpty() && quoteKeyResult.get("success") instanceof Boolean && (Boolean) quoteKeyResult.get("success")) {
                List<String> headFields = (List<String>) quoteKeyResult.get("header");
                List<String> entryFields = (List<String>) quoteKeyResult.get("entry");
                List<String> allresultFields = (List<String>) quoteKeyResult.get("allresult");
                addQuoteField4Selector(e, headFields);
                addQuoteField4Selector(e, entryFields);
                addQuoteField4Selector(e, allresultFields);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // The trace span is closed by try-with-resources even on the early return.
        try (TraceSpan auditSpan = Tracer.create("TransferBillAuditOp.audit", "audit")) {
            DynamicObject[] bills = e.getDataEntities();
            if (bills == null || bills.length < 1) {
                return;
            }

            //按采购组织分组
            int length = bills.length;
            Map<Long, List<DynamicObject>> paramMap = new HashMap<>(length);
            List<VMIFocusSettleRuleInfo> paramList = new ArrayList<>(length);
            // The settle model is resolved once from the first bill's source form and then applies
            // to every bill in the batch.
            String vmiSettleSrcBill = bills[0].getString("srcbillform.number");
            VMISettleModelInfo modelInfo = VMISettleModelHelper.getVMISettleModelInfo(vmiSettleSrcBill);

            for (DynamicObject bill : bills) {
                //采购组织分组
                Long purOrgID = bill.get("purorg") instanceof DynamicObject ? (Long) bill.getDynamicObject("purorg").getPkValue() : null;
                List<DynamicObject> list = paramMap.get(purOrgID);
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(bill);
                    paramMap.put(purOrgID, list);
                } else {
                    list.add(bill);
                }
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                //请求组织用于匹配结算组织信息
                for (DynamicObject entry : entrys) {
                    Long entryReqOrgID = entry.get("entryreqorg") instanceof DynamicObject ? (Long) entry.getDynamicObject("entryreqorg").getPkValue() : null;
                    // Materials are identified by their master id, the same value used when
                    // building the settle-org key later.
                    Long materialID = entry.get("material") instanceof DynamicObject ? entry.getDynamicObject("material").getLong("masterid.id") : null;
                    // One rule query is added per entry, so entries sharing org and material
                    // produce duplicate queries.
                    VMIFocusSettleRuleInfo ruleInfo = new VMIFocusSettleRuleInfo();
                    ruleInfo.setMaterial(materialID);
                    ruleInfo.setPurOrg(purOrgID);
                    ruleInfo.setReqOrg(entryReqOrgID);
                    paramList.add(ruleInfo);
                }
            }

            // Settlement orgs are written before quoting, so the bills passed to the price fetch
            // already carry them.
            setEntrySettleOrg(bills, paramList);

            //报价并计算金额
            quoteAndCalAmount(paramMap, modelInfo);

        }
    }

    /**
     * Collects the ids of bills whose status is audited. Settlement is deferred to a commit
     * listener so it only sees committed data.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();

        if (bills == null || bills.length < 1) {
            return;
        }
        List<Long> billIds = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            String billStatus = bill.getString("billstatus");
            //只处理状态为已审核的单据
            if (StatusEnum.AUDIT.getValue().equals(billStatus)) {
                billIds.add((Long) bill.getPkValue());
            }
        }
        if (!CommonUtils.isNull(billIds)) {
            try {
                TX.addCommitListener(new CommitListener() {
                    public void onEnded(boolean rollbacked) {
                        // A rolled-back transaction schedules nothing; "B" is passed through to
                        // the async settle service unchanged.
                        if (!rollbacked) {
                            //事务提交后异步结算
                            VMIAsyncSettle.asyncSettle(billIds, "B");
                        }
                    }
                });
            } catch (IllegalStateException ex) {
                // If registering the listener throws IllegalStateException, settlement is not
                // scheduled and the failure is only logged.
                log.info("TransferBillAuditOp No transaction exists " + ex.getMessage());
            }
        }
    }

    /**
     * 设置结算组织
     *
     * @param bills
     * @param paramList
     */
    private void setEntrySettleOrg(DynamicObject[] bills, List<VMIFocusSettleRuleInfo> paramList) {
        if (bills == null || paramList == null) {
            return;
        }

        Map<String, Long> settleOrgIds = VMIFocusSettleRuleHelper.getSettleOrgMap(paramList);
        log.info("获取的结算组织信息为：" + settleOrgIds);
        if (settleOrgIds == null || settleOrgIds.isEmpty()) {
            return;
        }

        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            Long purOrgID = bill.get("purorg") instanceof DynamicObject ? (Long) bill.getDynamicObject("purorg").getPkValue() : null;
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                if (entry == null) {
                    continue;
                }
                Long entryReqOrgID = entry.get("entryreqorg") instanceof DynamicObject ? (Long) entry.getDynamicObject("entryreqorg").getPkValue() : null;
                Long materialID = entry.get("material") instanceof DynamicObject ? entry.getDynamicObject("material").getLong("masterid.id") : null;
                if (purOrgID == null || entryReqOrgID == null || materialID == null) {
                    continue;
                }
                // E.g. purchasing org 100, requesting org 200 and material 300 give the key
                // "100&200&300".
                String key = purOrgID + SETTLESIGN + entryReqOrgID + SETTLESIGN + materialID;
                Long value = settleOrgIds.get(key);
                // A result of 0 is treated like no match, so 0 is never written into the entry.
                if (value == null || value == 0L) {
                    continue;
                }
                entry.set("entrysettleorg", value);
            }
        }
    }

    /**
     * 设置报价信息
     *
     * @param map
     * @param modelInfo
     */
    private void quoteAndCalAmount(Map<Long, List<DynamicObject>> map, VMISettleModelInfo modelInfo) {
        if (map == null || modelInfo == null || map.isEmpty() || !modelInfo.getIsQuotePrice()) {
            return;
        }

        //报价结果
        Map<String, Object> resultMap = new HashMap<>();

        //根据采购组织分组报价
        quoteByBills(map, resultMap);

        if (resultMap.isEmpty()) {
            return;
        }

        //缓存税率相关
        Map<Long, BigDecimal> allTaxRate = new HashMap<>(10);

        //设置报价
        for (List<DynamicObject> values : map.values()) {
            for (DynamicObject bill : values) {
                if (bill == null) {
                    // A null bill stops processing of the remaining bills in the same
                    // purchasing-org group.
                    break;
                }
                Long id = (Long) bill.getPkValue();
                DynamicObject settlecurrency = bill.getDynamicObject("settlecurrency");
                //结算币精度
                int amtPrecision = settlecurrency == null ? 10 : settlecurrency.getInt(CUR_AMTPRECISION);
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {
                    calRowAmountInfo(id, entry, resultMap, amtPrecision, allTaxRate);
                }
            }
        }
    }

    /**
     * 获取所有的税率ID及其对应的税率值
     * @return
     */
    private Map<Long, BigDecimal> getAllTaxRateIdAndRate() {
        Map<Long, BigDecimal> map = new HashMap<>(10);
        Map<Object, DynamicObject> taxRateMap = BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id,taxrate", new QFilter[0]);
        if (taxRateMap != null && !taxRateMap.isEmpty()) {
            taxRateMap.entrySet().forEach(entry -> {
                map.put((Long) entry.getKey(), entry.getValue().getBigDecimal("taxrate"));
            });
        }

        return map;
    }

    /**
     * 报价
     *
     * @param map
     * @param resultMap
     */
    private void quoteByBills(Map<Long, List<DynamicObject>> map, Map<String, Object> resultMap) {
        //根据采购组织分组报价
        try {
            Map<Long, Map<String, Object>> priceResult = FetchPriceHelper.integrationFetchPrice(map, "pm_transferbill", new HashMap<>());

            if (priceResult != null) {
                priceResult.forEach((k, v) -> {
                    if (v != null && !v.isEmpty() && (v.get("success") instanceof Boolean) && (Boolean) v.get("success")) {
                        resultMap.putAll(v);
                    }
                });
            }
        } catch (Exception e) {
            log.error("mpscmm-msbd : fetchPriceHelper exception --> ", e);
        }
    }

    /**
     * 设置行金额信息
     *
     * @param id                单据id
     * @param entry             单据行
     * @param resultMap         报价结果
     * @param amtPrecision      金额精度
     * @param allTaxRate        所有含有的税率相关信息
     */
    private void calRowAmountInfo(Long id, DynamicObject entry, Map<String, Object> resultMap, int amtPrecision, Map<Long, BigDecimal> allTaxRate) {
        if (id == null || entry == null || resultMap == null || entry.getPkValue() == null) {
            return;
        }

        Long entryId = (Long) entry.getPkValue();

        //匹配包含 单据id+"$$"+行id+"$$" 的key
        for (Map.Entry<String, Object> entrySet : resultMap.entrySet()) {
            String key = entrySet.getKey();
            Object value = entrySet.getValue();
            StringBuilder keyStr = new StringBuilder();
            keyStr.append(id).append(QUOTSIGN).append(entryId).append(QUOTSIGN);
            if (key != null && key.contains(keyStr.toString())) {
                String[] split = key.split(QUOTSIGN_SPLIT);
                if (split != null && split.length > 0) {
                    String field = split[split.length - 1];
                    //报价字段有值且非iscover字段时设置
                    if (StringUtils.isBlank(field) || "iscover".equals(field)) {
                        continue;
                    }
                    entry.set(field, value);
                }
            }
        }

        // 设置金额相关
        calAmount(entry, amtPrecision, allTaxRate);
    }

    /**
     * 计算金额相关
     *
     * @param entry             单据行
     * @param currencyAmtPrecision   金额精度
     * @param allTaxRate        所有含有的税率相关信息
     */
    private void calAmount(DynamicObject entry, int currencyAmtPrecision, Map<Long, BigDecimal> allTaxRate) {
        //数量
        BigDecimal qty = entry.getBigDecimal("qty");
        //不含税单价
        BigDecimal price = entry.getBigDecimal("price");
        Boolean isTax = entry.getBoolean("istax");
        //含税单价
        BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
        //税率
        BigDecimal taxRate = entry.getBigDecimal("taxrate");
        Object taxRateId = entry.get("taxrateid");

        if (taxRateId != null && taxRate != null && taxRate.compareTo(BigDecimal.ZERO) == 0) {
            Long taxId = null;
            if (taxRateId instanceof DynamicObject) {
                taxId = (Long) ((DynamicObject) taxRateId).getPkValue();
            } else if (taxRateId instanceof Long) {
                taxId = (Long) taxRateId;
            }

            // The cache is loaded once per quoteAndCalAmount call and reused by later rows.
            if (allTaxRate.isEmpty()) {
                allTaxRate.putAll(getAllTaxRateIdAndRate());
            }

            BigDecimal queryTaxRate = allTaxRate.get(taxId);
            // If the id has no cached rate, the zero rate stays and is used in the calculation.
            if (queryTaxRate != null) {
                taxRate = queryTaxRate;
                entry.set("taxrate", taxRate);
            }
        }

        AmountInfo amountInfo = new AmountInfo();
        amountInfo.setTax(isTax);
        amountInfo.setQty(qty);
        amountInfo.setPrice(price);
        amountInfo.setPriceAndTax(priceAndTax);
        amountInfo.setTaxRate(taxRate);
        // Unit prices are always computed to 10 decimal places; only amounts use the currency
        // precision.
        amountInfo.setSettlePricePrecision(10);
        amountInfo.setSettleAmtPrecision(currencyAmtPrecision);
        amountInfo = AmountHelper.getAmount(amountInfo);

        // When the row is tax-inclusive, the tax-exclusive price is the derived value; otherwise
        // the tax-inclusive price is derived. The entered price is kept in both cases.
        if (isTax) {
            entry.set("price", amountInfo.getPrice());
        } else {
            entry.set("priceandtax", amountInfo.getPriceAndTax());
        }

        BigDecimal amountAndTax = amountInfo.getAmountAndTax();
        entry.set("amountandtax", amountAndTax);
    }

    /**
     * Adds each quote field once, skipping keys already registered; a null or empty list is
     * ignored.
     */
    private void addQuoteField4Selector(PreparePropertysEventArgs e, List<String> quoteFields) {
        if (quoteFields == null || quoteFields.size() <= 0) {
            return;
        }

        quoteFields.forEach(f -> {
            if (!e.getFieldKeys().contains(f)) {
                e.getFieldKeys().add(f);
            }
        });
    }

}
