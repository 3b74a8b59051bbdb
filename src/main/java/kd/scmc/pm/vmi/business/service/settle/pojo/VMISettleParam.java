package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * What to settle: the transfer bill entries (entry id to bill id) and the parameters settledate
 * (epoch milliseconds), entryinfo (JSON of entry id to settle values) and customparam.
 */
public class VMISettleParam {

    private final VMISettleTypeEnum settleType;

    private Map<Long, Long> transferEntryIdAndBillIdMap = new HashMap<>();

    private Map<String, String> param = new HashMap<>();

    public VMISettleParam(VMISettleTypeEnum settleType) {
        this.settleType = settleType;
    }

    public VMISettleTypeEnum getSettleType() {
        return settleType;
    }

    public Map<Long, Long> getTransferEntryIdAndBillIdMap() {
        return transferEntryIdAndBillIdMap;
    }

    public void setTransferEntryIdAndBillIdMap(Map<Long, Long> transferEntryIdAndBillIdMap) {
        this.transferEntryIdAndBillIdMap = transferEntryIdAndBillIdMap;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }
}
