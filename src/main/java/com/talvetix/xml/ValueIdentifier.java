/*
 * Describes one value for GenericXmlItemHandler to capture: the element it comes from, an optional
 * attribute filter, and whether the value is the element's text or one of its attributes. Every
 * field is final and set only by the last constructor, which all other constructors and the
 * factory delegate to. Equals and hashCode are not overridden, so the handler's maps match
 * instances by identity, and callers must query with the same instance they registered.
 */
package com.talvetix.xml;

public class ValueIdentifier {
	
	public final String tag;
	
	public final String attribute;
	
	/**
	 * Read only when attribute is non-null, and must then be non-null too, because the handler
	 * calls equals on it.
	 */
	public final String attributeValue;
	
	public final String valueFromAttribute;
	
	public final boolean getValueFromItemTagAttribute;
	
	/**
	 * When true, each matching element adds a new list entry instead of clearing one shared
	 * buffer.
	 */
	public final boolean hasMultiples;

	/**
	 * Returns a ValueIdentifier for getting the value from an attribute on the repeating item that the GenericXmlItemHandler is searching for
	 */
	public static ValueIdentifier valueIdentifierForItemAttribute(String valueFromAttribute) {
		return new ValueIdentifier("", null, null, valueFromAttribute, true);
	}
	
	public ValueIdentifier(String tag) {
		this(tag, null, null, null, false, false);
	}
	
	public ValueIdentifier(String tag, boolean hasMultiples) {
		this(tag, null, null, null, false, hasMultiples);
	}
	
	public ValueIdentifier(String tag, String valueFromAttribute) {
		this(tag, null, null, valueFromAttribute, false, false);
	}
	
	public ValueIdentifier(String tag, String valueFromAttribute, boolean hasMultiples) {
		this(tag, null, null, valueFromAttribute, false, hasMultiples);
	}
	
	public ValueIdentifier(String tag, String attribute, String attributeValue) {
		this(tag, attribute, attributeValue, null, false, false);
	}
	
	public ValueIdentifier(String tag, String attribute, String attributeValue, String valueFromAttribute) {
		this(tag, attribute, attributeValue, valueFromAttribute, false, false);
	}
	
	public ValueIdentifier(String tag, String attribute, String attributeValue, String valueFromAttribute, boolean getValueFromItemTagAttribute) {
		this(tag, attribute, attributeValue, valueFromAttribute, getValueFromItemTagAttribute, false);
	}
	
	public ValueIdentifier(String tag, String attribute, String attributeValue, String valueFromAttribute, boolean getValueFromItemTagAttribute, boolean hasMultiples) {
		this.tag = tag;
		this.attribute = attribute;
		this.attributeValue = attributeValue;
		this.valueFromAttribute = valueFromAttribute;
		this.getValueFromItemTagAttribute = getValueFromItemTagAttribute;
		this.hasMultiples = hasMultiples;
	}	
	
}
