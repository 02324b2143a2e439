// Stand-in for the kd.bos host platform (see README): the kind of a question.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
