// Stand-in for the host platform's parameters of a shown form.
package kd.bos.form;

public class FormShowParameter {
    private final String formId;
    private final String appId;

    public FormShowParameter(String formId, String appId) {
        this.formId = formId;
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public String getAppId() {
        return appId;
    }
}
