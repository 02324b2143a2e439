// Stand-in for the kd.bos host platform (see README): the operation that deletes the record unless another refers to it.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete(String operateKey) {
        super(operateKey);
    }
}
