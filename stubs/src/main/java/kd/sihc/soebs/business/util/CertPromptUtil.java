// Stand-in for the other module's licence prompt: the form that tells the user about a licence problem.
package kd.sihc.soebs.business.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class CertPromptUtil {
    public static FormShowParameter getCertCountFormShowParameter(String result) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soebs_certprompt");
        parameter.setCustomParam("result", result);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
