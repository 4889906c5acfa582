// Stand-in for the HR platform's person field: a base data field whose picker is a tree form.
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class PersonEdit extends BasedataEdit {
    private String treeFormId;
    private String personEntityName;

    public void setTreeFormId(String treeFormId) {
        this.treeFormId = treeFormId;
    }

    public void setPersonEntityName(String personEntityName) {
        this.personEntityName = personEntityName;
    }
}
