// Stand-in for the kd.bos host platform (see README): the buttons of a question.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
