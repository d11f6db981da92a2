/*
 * Builds an ordered PKCS#11 attribute template in which each attribute type appears at most once.
 * A list keeps the order for the final array, and a map keyed by type gives lookup. Every append
 * path, including the static build shortcuts that start from an empty builder, ends in
 * append(CK_ATTRIBUTE), which keeps the list and the map in step.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_DATE;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateBuilder {
	/**
	 * Attributes in output order; it holds exactly the values stored in map.
	 */
	private List<CK_ATTRIBUTE> list;
	/**
	 * Latest attribute per type, used for replacement and for find.
	 */
	private Map<Long, CK_ATTRIBUTE> map;

	public static TemplateBuilder build(Attribute attribute) {
		return new TemplateBuilder().append(attribute);
	}

	public static TemplateBuilder build(long type, long value) {
		return new TemplateBuilder().append(type, value);
	}

	public static TemplateBuilder build(long type, int value) {
		return new TemplateBuilder().append(type, value);
	}

	public static TemplateBuilder build(long type, boolean value) {
		return new TemplateBuilder().append(type, value);
	}

	public static TemplateBuilder build(long type, byte[] value) {
		return new TemplateBuilder().append(type, value);
	}

	public static TemplateBuilder build(long type, char[] value) {
		return new TemplateBuilder().append(type, value);
	}

	public static TemplateBuilder build(long type, Date value) {
		return new TemplateBuilder().append(type, value);
	}

	public static TemplateBuilder build(long type, String value) {
		return new TemplateBuilder().append(type, value);
	}

	public static TemplateBuilder build(TemplateBuilder builder) {
		return new TemplateBuilder().append(builder);
	}

	public static TemplateBuilder build(CK_ATTRIBUTE[] array) {
		return new TemplateBuilder().append(array);
	}

	public TemplateBuilder() {
		list = new ArrayList<CK_ATTRIBUTE>();
		map = new HashMap<Long, CK_ATTRIBUTE>();
	}

	/**
	 * A repeated type replaces the earlier attribute and moves to the end: appending types 1, 2,
	 * then 1 again yields [2, new 1]. A null attribute is ignored.
	 */
	public TemplateBuilder append(CK_ATTRIBUTE attribute) {
		if (attribute == null) {
			return this;
		}

		CK_ATTRIBUTE existing = map.put(attribute.type, attribute);
		if (existing != null) {
			list.remove(existing);
		}
		list.add(attribute);
		return this;
	}

	public TemplateBuilder append(long type, long value) {
		return append(new Attribute(type, value));
	}

	public TemplateBuilder append(long type, int value) {
		return append(new Attribute(type, value));
	}

	public TemplateBuilder append(long type, boolean value) {
		return append(new Attribute(type, value));
	}

	public TemplateBuilder append(long type, byte[] value) {
		return append(new Attribute(type, value));
	}

	public TemplateBuilder append(long type, char[] value) {
		return append(new Attribute(type, Pkcs11Tool.getStringUTF8Bytes(value)));
	}

	/**
	 * A null date is not skipped; it becomes an attribute of this type with a null value.
	 */
	public TemplateBuilder append(long type, Date value) {
		CK_DATE converted = (value == null) ? null : PKIUtil.convertDateToPkcs11Date(value);
		return append(new Attribute(type, converted));
	}

	public TemplateBuilder append(long type, String value) {
		return append(new Attribute(type, Pkcs11Tool.getStringUTF8Bytes(value)));
	}

	/**
	 * The other builder's attributes are added as the same objects, and its values win on shared
	 * types. Appending a builder to itself is skipped, because removing from and adding to the
	 * list being iterated would throw ConcurrentModificationException.
	 */
	public TemplateBuilder append(TemplateBuilder builder) {
		if (builder == null || builder == this) {
			return this;
		}
		for (CK_ATTRIBUTE attr : builder.list) {
			append(attr);
		}
		return this;
	}

	public TemplateBuilder append(CK_ATTRIBUTE[] array) {
		if (array == null) {
			return this;
		}
		for (CK_ATTRIBUTE attr : array) {
			append(attr);
		}
		return this;
	}

	/**
	 * Returns null when no attribute of this type was appended.
	 */
	public CK_ATTRIBUTE find(long type) {
		return map.get(type);
	}

	/**
	 * Returns a new array on each call, in list order; its elements are the builder's own
	 * attribute objects.
	 */
	public CK_ATTRIBUTE[] toCkAttributeArray() {
		return list.toArray(new CK_ATTRIBUTE[] {});
	}

}
