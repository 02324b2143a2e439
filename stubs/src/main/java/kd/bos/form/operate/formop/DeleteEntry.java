// Stand-in for the kd.bos host platform (see README): the operation that deletes the selected entry rows.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {

    public DeleteEntry(String operateKey) {
        super(operateKey);
    }
}
