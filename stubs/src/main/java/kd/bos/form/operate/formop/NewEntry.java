// Stand-in for the kd.bos host platform (see README): the operation that adds an entry row.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {

    public NewEntry(String operateKey) {
        super(operateKey);
    }
}
