package kd.scmc.pm.vmi.business.pojo;

/**
 * A purchase org, requesting org and material master to find the focus settle org for.
 */
public class VMIFocusSettleRuleInfo {

    private Long material;

    private Long purOrg;

    private Long reqOrg;

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getPurOrg() {
        return purOrg;
    }

    public void setPurOrg(Long purOrg) {
        this.purOrg = purOrg;
    }

    public Long getReqOrg() {
        return reqOrg;
    }

    public void setReqOrg(Long reqOrg) {
        this.reqOrg = reqOrg;
    }
}
