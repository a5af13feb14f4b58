package com.networkbench.agent.compile.adapter.methodmonitor;

/**
 * A field the rewriter declares: access flags, name, type descriptor and constant initial value.
 */
public class FieldCell {
    public int opcodeField;
    public String fieldName;
    public String fieldType;
    public Object initValue;

    public FieldCell(int opcodeField, String fieldName, String fieldType, Object initValue) {
        this.opcodeField = opcodeField;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.initValue = initValue;
    }
}
