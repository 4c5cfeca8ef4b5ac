/*
 * Holds one column cell as a name, a type string and an untyped value, with typed readers that
 * compare the type string case-insensitively before casting. A non-matching type throws
 * ClassCastException, and a null type throws NullPointerException at the comparison.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.Date;

public class RowContentItemVO {

    private String columnName;
    private String type;
    private Object value;
    public Object getValue() {
        return value;
    }
    public void setValue(Object value) {
        this.value = value;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getColumnName() {
        return columnName;
    }
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
    public String stringValue(){
        if(type.equalsIgnoreCase("String")==false) throw new ClassCastException();
        String s = (String)this.value;
        return s;
    }
    public int intValue(){
        // Accepts Int16, Int32 or Int64; a Long value is narrowed, so 4294967297L yields 1, and
        // any other value must be an Integer.
        if(type.equalsIgnoreCase("Int16")==false && type.equalsIgnoreCase("Int32")==false&&type.equalsIgnoreCase("Int64")==false) throw new ClassCastException();

        if(value instanceof Long)
        {
            Long l=Long.class.cast(value);
            return l.intValue();
        }
        int i = (Integer)this.value;
        return i;
    }
    public float floatValue(){
        float f;
        if(type.equalsIgnoreCase("Float")==false) throw new ClassCastException();
        // A Long value is widened to float; otherwise the value must be a Float, so a Double fails
        // the cast and a null fails unboxing.
        if(value instanceof Long)
        {
            Long l=Long.class.cast(value);
            return l.floatValue();
        }
        f = (Float)this.value;
        return f;
    }
    public double doubleValue(){
        double d;
        // Same pattern as floatValue: Long is widened, otherwise the value must be a Double.
        if(type.equalsIgnoreCase("Double")==false) throw new ClassCastException();
        if(value instanceof Long)
        {
            Long l=Long.class.cast(value);
            return l.doubleValue();
        }
        d = (Double)this.value;
        return d;
    }
    
    public Date dateValue(){
        if(type.equalsIgnoreCase("DateTime")==false) throw new ClassCastException();
        Date d = (Date)this.value;
        return d;
    }
}
