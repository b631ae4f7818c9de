/*
 * Checked error that carries the rejected value, its property name and the allowed values, which
 * getMessage formats into a readable message.
 */
package com.garrotor.advert.mraidtypes;

public class InvalidPropertyException extends Throwable {
    private static final long serialVersionUID = -7773846316491904988L;
    private String propertyName;
    private String value;
    private String[] availableValues;
    
    public InvalidPropertyException (String propertyName, String value, String[] availableValues) {
        this.propertyName = propertyName;
        this.value = value;
        this.availableValues = availableValues;
    }

    @Override
    public String getMessage() {
        // For value "x", property "p" and values {"a","b"} this builds: Invalid value "x" for
        // property "p". Available values: 'a' 'b' with a trailing space.
        StringBuilder sb = new StringBuilder();
        sb.append("Invalid value \"");
        sb.append(value);
        sb.append("\" for property \"");
        sb.append(propertyName);
        sb.append("\". Available values: ");
        for (String v: availableValues) {
            sb.append("'");
            sb.append(v);
            sb.append("' ");
        }
        return sb.toString();
    }
}
