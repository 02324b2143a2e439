// Stand-in for the kd.bos host platform (see README): the answer to a question.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
