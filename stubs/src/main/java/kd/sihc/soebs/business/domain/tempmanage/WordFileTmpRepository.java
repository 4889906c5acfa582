// Stand-in for the other module's Word template records: rows of "soebs_wordfiletmp" in the host's store
// (tempmanage: the template it belongs to, file: the .docx path on this machine).
package kd.sihc.soebs.business.domain.tempmanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WordFileTmpRepository {
    private static final WordFileTmpRepository INSTANCE = new WordFileTmpRepository();

    public static WordFileTmpRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject loadSingle(Long id) {
        return new HRBaseServiceHelper("soebs_wordfiletmp").loadSingle(id);
    }
}
