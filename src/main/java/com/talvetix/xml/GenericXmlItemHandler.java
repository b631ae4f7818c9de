package com.talvetix.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that collects the text or attribute values of each repeating item tag into one map
 * per item, plus document-wide single values that are copied into every item that follows them.
 */
public class GenericXmlItemHandler extends XmlItemHandler {
	
	private final int _expectedItemSize;
	
	private final String _customEncoding;
	
	private ArrayList<HashMap<ValueIdentifier, StringBuilder>> _items;
	
	private ArrayList<HashMap<ValueIdentifier, ArrayList<StringBuilder>>> _itemMultiples;
	
	private HashMap<String, ArrayList<ValueIdentifier>> _expectedTags;
	
	private ArrayList<ValueIdentifier> _itemTagIdentifiers;
	
	private ValueIdentifier _currentValue = null;
	
	private String _itemTag;
	
	private boolean _inItemTag = false;
	
	private boolean _inNestedItemTag = false;
	
	private HashMap<ValueIdentifier, StringBuilder> _collectedValues;
	
	private HashMap<ValueIdentifier, ArrayList<StringBuilder>> _collectedMultiples;
	
	// for gathering "single values", pre-defined values that don't repeat and aren't in the item tag hierarchy
	private HashMap<String, ArrayList<ValueIdentifier>> _singleTags;
	
	private HashMap<ValueIdentifier, StringBuilder> _singleValues;
	
	private HashMap<ValueIdentifier, ArrayList<StringBuilder>> _singleMultiples;
	
	/**
	 * Use this constructor if you want to collect values that are not part of the repeating item in the xml, but which only
	 * occur once in the entire xml document, for example so that the repeating item data can later have these values associated
	 * with it. The collection of "single" values follows different rules than the repeating item values: the xml tag is only
	 * gathered while outside of an item tag.
	 * @param itemTag the string name of the repeating entry in the xml feed
	 * @param expectedValues a list of ValueIdentifiers for each xml tag/attribute whose value is of interest: these values can be accessed by index number
	 * @param singleValues a list of ValueIdentifiers for each xml tag/attribute whose values that are not part of the repeating item, but which occur once in the entire document
	 * @param customEncoding the custom encoding name, or null if the encoding is not custom
	 */
	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues, List<ValueIdentifier> singleValues, String customEncoding) {
		super();
		_itemTag = itemTag;
		// Used only as the initial capacity of each item's maps, since single values are copied
		// into every item as well.
		_expectedItemSize = expectedValues.size() + (singleValues != null ? singleValues.size() : 0);
		_items = new ArrayList<HashMap<ValueIdentifier,StringBuilder>>(1);
		_itemMultiples = new ArrayList<HashMap<ValueIdentifier,ArrayList<StringBuilder>>>(1);
		_expectedTags = new HashMap<String, ArrayList<ValueIdentifier>>();
		_itemTagIdentifiers = new ArrayList<ValueIdentifier>();	
		for (ValueIdentifier vi : expectedValues) {
			if (vi.getValueFromItemTagAttribute) {
				_itemTagIdentifiers.add(vi);
			} else {
				if (!_expectedTags.containsKey(vi.tag)) {
					_expectedTags.put(vi.tag, new ArrayList<ValueIdentifier>(1));
				}
				_expectedTags.get(vi.tag).add(vi);
			}
		}	
		// Null marks that no item-tag attributes are wanted, so startElement can skip that loop.
		if (_itemTagIdentifiers.size() == 0) {
			_itemTagIdentifiers = null;
		}
		_singleTags = new HashMap<String, ArrayList<ValueIdentifier>>();
		if (singleValues != null) {
			_singleValues = new HashMap<ValueIdentifier, StringBuilder>(singleValues.size());
			_singleMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(singleValues.size());
			for (ValueIdentifier vi : singleValues) {
				if (vi.hasMultiples) {
					_singleMultiples.put(vi, new ArrayList<StringBuilder>());
				} else {
					_singleValues.put(vi, new StringBuilder());
				}
				if (!_singleTags.containsKey(vi.tag)) {
					_singleTags.put(vi.tag, new ArrayList<ValueIdentifier>(1));
				}
				_singleTags.get(vi.tag).add(vi);
			}			
		} else {
			// Empty maps rather than null, so the item start can iterate them with no null check.
			_singleValues = new HashMap<ValueIdentifier, StringBuilder>(0);
			_singleMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(0);
		}
		_customEncoding = customEncoding;
	}
	
	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues) {
		this(itemTag, expectedValues, null, null);
	}
	
	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues, List<ValueIdentifier> singleValues) {
		this (itemTag, expectedValues, singleValues, null);
	}
	
	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues, String customEncoding) {
		this (itemTag, expectedValues, null, customEncoding);
	}
	
	public int size() {
		return _items.size();
	}
	
	public String getValueForIndex(int index, ValueIdentifier valueIdentifier) {
		StringBuilder capturedValue;
		// Throws IndexOutOfBoundsException for an index outside 0 to size()-1; a null result means
		// the identifier was not collected for that item.
		HashMap<ValueIdentifier, StringBuilder> item = _items.get(index);
		if (item != null) {
			capturedValue = item.get(valueIdentifier);
			if (capturedValue != null) {
				return capturedValue.toString().trim();
			}
		}
		return null;
	}	
	
	public List<String> getMultipleValuesForIndex(int index, ValueIdentifier valueIdentifier) {
		ArrayList<StringBuilder> capturedValues;
		HashMap<ValueIdentifier, ArrayList<StringBuilder>> item = _itemMultiples.get(index);
		if (item != null) {
			capturedValues = item.get(valueIdentifier);
			if (capturedValues != null) {
				ArrayList<String> stringValues = new ArrayList<String>(capturedValues.size());
				for (StringBuilder sb : capturedValues) {
					// Unlike the single-value getters, these strings are not trimmed.
					stringValues.add(sb.toString());
				}
				return stringValues;
			}
		}
		return null;		
	}
	
	/**
	 * Returns the value associated with valueIdentifier amongst the single values defined in the constructor. These values aren't specific
	 * to each item, but are part of the entire document.
	 */
	public String getSingleValue(ValueIdentifier valueIdentifier) {
		StringBuilder capturedValue = _singleValues.get(valueIdentifier);
		if (capturedValue != null) {
			return capturedValue.toString().trim();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the values associated with valueIdentifier amongst the single values defined in the constructor. These values aren't specific
	 * to each item, but are part of the entire document. Returns null if the valueIdentifier wasn't found.
	 */	
	public List<String> getSingleMultipleValues(ValueIdentifier valueIdentifier) {
		ArrayList<StringBuilder> capturedValues = _singleMultiples.get(valueIdentifier);
		if (capturedValues != null) {
			ArrayList<String> stringValues = new ArrayList<String>(capturedValues.size());
			for (StringBuilder sb : capturedValues) {
				stringValues.add(sb.toString());
			}
			return stringValues;
		}
		return null;
	}		
	
	public String getCustomEncoding() {
		return _customEncoding;
	}
	
	/**
	 * SAX may split one text node over several calls, so text is always appended, never assigned.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (_currentValue != null) {
			// Item maps are checked before the single maps, so while inside an item the per-item
			// copy of a single value receives the text, not the document-wide one.
			if (_collectedValues != null && _collectedValues.containsKey(_currentValue)) {
				_collectedValues.get(_currentValue).append(ch, start, length);
			} else if (_collectedMultiples != null && _collectedMultiples.containsKey(_currentValue)) {
				ArrayList<StringBuilder> currentMultiple = _collectedMultiples.get(_currentValue);
				// Appends to the last builder, which startElement added for the latest occurrence
				// of the tag.
				currentMultiple.get(currentMultiple.size() - 1).append(ch, start, length);
			} else if (_singleValues != null && _singleValues.containsKey(_currentValue)) {
				_singleValues.get(_currentValue).append(ch, start, length);
			} else if (_singleMultiples != null && _singleMultiples.containsKey(_currentValue)) {
				ArrayList<StringBuilder> currentMultiple = _singleMultiples.get(_currentValue);
				currentMultiple.get(currentMultiple.size() - 1).append(ch, start, length);				
			}
		}
	}	
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		String useName;
		ValueIdentifier vi;
		// if we're not in an item tag then look for single values
		if (!_inItemTag) {
			// A tag that matches a single value is never treated as the item tag, even if the
			// names are equal.
			if ((useName = useThisNameForSingleValues(localName, qName)) != null) {
				ArrayList<ValueIdentifier> viList = _singleTags.get(useName);
				for (int i = 0; i < viList.size(); i++) {
					vi = viList.get(i);
					// An identifier with an attribute filter needs attributeValue set too, or
					// equals() throws NullPointerException.
					if (vi.attribute == null || vi.attributeValue.equals(attributes.getValue(vi.attribute))) {
						if (vi.hasMultiples) {
							_singleMultiples.get(vi).add(new StringBuilder());
						} else {
							// A repeated single tag overwrites the earlier value, so the last
							// occurrence before an item wins.
							_singleValues.get(vi).setLength(0);
						}
						if (vi.valueFromAttribute != null) {
							String value = attributes.getValue(vi.valueFromAttribute);
							if (value != null) {
								if (vi.hasMultiples) {
									ArrayList<StringBuilder> currentValue = _singleMultiples.get(vi);
									currentValue.get(currentValue.size() - 1).append(value);
								} else {
									_singleValues.get(vi).append(value);
								}
							}
						} else if (_currentValue == null) {
							// Only the first matching identifier gets the text; later matches for
							// the same tag stay empty unless they read an attribute.
							_currentValue = vi;
						}
					}
				}
				return;
			}
		}		
		if (!_inItemTag && localName.equals(_itemTag)) {
			_inItemTag = true;
			// A new pair of maps per item, so items stored earlier are never changed.
			_collectedValues = new HashMap<ValueIdentifier, StringBuilder>(_expectedItemSize);
			_collectedMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(_expectedItemSize);
			// initialize with the "single values" gathered so far in the document, copied into new StringBuilders
			// so that each item gets its own separate values
			for (Map.Entry<ValueIdentifier, StringBuilder> me : _singleValues.entrySet()) {
				_collectedValues.put(me.getKey(), new StringBuilder(me.getValue()));
			}
			for (Map.Entry<ValueIdentifier, ArrayList<StringBuilder>> me : _singleMultiples.entrySet()) {
				_collectedMultiples.put(me.getKey(), new ArrayList<StringBuilder>(me.getValue().size()));
				ArrayList<StringBuilder> multipleValues = new ArrayList<StringBuilder>(me.getValue().size());
				for (StringBuilder sb : me.getValue()) {
					multipleValues.add(new StringBuilder(sb));
				}
				// Replaces the empty list put just above with copies of the builders, so text
				// added later inside this item does not reach the document-wide list.
				_collectedMultiples.put(me.getKey(), multipleValues);
			}			
			// initialize all new items to hold 0 length StringBuilders as their contents
			for (ArrayList<ValueIdentifier> viList : _expectedTags.values()) {
				for (ValueIdentifier vi2 : viList) {
					if (vi2.hasMultiples) {
						_collectedMultiples.put(vi2, new ArrayList<StringBuilder>());
					} else {
						_collectedValues.put(vi2, new StringBuilder());
					}
				}
			}	
			if (_itemTagIdentifiers != null) {
				for (ValueIdentifier vi2 : _itemTagIdentifiers) {
					String value = attributes.getValue(vi2.valueFromAttribute);
					if (value == null) {
						// A missing attribute gives an empty string, not null, from
						// getValueForIndex.
						value = "";
					}
					_collectedValues.put(vi2, new StringBuilder(value));
				}
			}
		} else if (_collectedValues != null && (useName = useThisName(localName, qName)) != null) {
			if (localName.equals(_itemTag)) {
				// Marks a nested item tag, so its end tag does not close the outer item.
				_inNestedItemTag = true;
			}
			// Not null, because useThisName returns only names that are keys of _expectedTags.
			ArrayList<ValueIdentifier> viList = _expectedTags.get(useName);
			for (int i = 0; i < viList.size(); i++) {
				vi = viList.get(i);
				if (vi.attribute == null || vi.attributeValue.equals(attributes.getValue(vi.attribute))) {
					if (vi.hasMultiples) {
						_collectedMultiples.get(vi).add(new StringBuilder());
					} else {
						_collectedValues.get(vi).setLength(0);
					}
					if (vi.valueFromAttribute != null) {
						String value = attributes.getValue(vi.valueFromAttribute);
						if (value != null) {
							if (vi.hasMultiples) {
								ArrayList<StringBuilder> currentValue = _collectedMultiples.get(vi);
								currentValue.get(currentValue.size() - 1).append(value);
							} else {
								_collectedValues.get(vi).append(value);
							}
						}
					} else if (_currentValue == null) {// only set a tag that gets characters() if it's not getting its value from an attribute
						_currentValue = vi;
					}
				}
			}
		} else if (localName.equals(_itemTag)) {
			_inNestedItemTag = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Only one level of nesting is tracked; a deeper nested item tag would close the outer
		// item early.
		if (localName.equals(_itemTag)) {
			if (_inNestedItemTag) {
				_inNestedItemTag = false;
			} else {
				_inItemTag = false;
				// save out last collection, clear it out for next time
				_items.add(_collectedValues);
				_itemMultiples.add(_collectedMultiples);
				_collectedValues = null;
				_collectedMultiples = null;
			}
		}
		// Cleared on every end tag, so text after a child element inside the same tag is not
		// captured.
		_currentValue = null;
	}
	
	/**
	 * Chooses which xml tag name to use for further processing of data, the local name or Q name - we look in our local name first, then the qName
	 */
	private String useThisName(String localName, String qName) {
		// Outside an item no expected tag matches, so stray tags before the first item are
		// ignored.
		if (_collectedValues == null) {
			localName = null;
		} else if (!_expectedTags.containsKey(localName)) {
			if (_expectedTags.containsKey(qName)) {
				localName = qName;
			} else {
				localName = null;
			}
		}
		return localName;
	}
	
	private String useThisNameForSingleValues(String localName, String qName) {
		if (!_singleTags.containsKey(localName)) {
			if (_singleTags.containsKey(qName)) {
				localName = qName;
			} else {
				localName = null;
			}
		}
		return localName;
	}
	
}
