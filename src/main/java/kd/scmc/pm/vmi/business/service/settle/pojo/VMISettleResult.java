package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Outcome of a settlement: the bills that failed, by bill number, with their messages.
 */
public class VMISettleResult {

    private final Map<String, String> settleFailBillNoAndMsgs = new LinkedHashMap<>();

    private String message = "";

    public boolean isSuccess() {
        return settleFailBillNoAndMsgs.isEmpty();
    }

    public Map<String, String> getSettleFailBillNoAndMsgs() {
        return settleFailBillNoAndMsgs;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
