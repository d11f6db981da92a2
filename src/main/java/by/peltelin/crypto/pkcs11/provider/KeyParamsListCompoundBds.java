/*
 * Holds one KeyParamsListBds and one KeyParamsListBdh and can build both from DER bytes. Each
 * static decoder fills a fresh map for each list through that list's own static decoder, then
 * stores it with set on the defaults made by the no-argument constructor.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

public class KeyParamsListCompoundBds {

	private KeyParamsListBds bdsParams;
	private KeyParamsListBdh bdhParams;

	public KeyParamsListCompoundBds() {
		bdsParams = new KeyParamsListBds();
		bdhParams = new KeyParamsListBdh();
	}

	public KeyParamsListCompoundBds(KeyParamsListBds bdsParams, KeyParamsListBdh bdhParams) {
		this.bdsParams = bdsParams;
		this.bdhParams = bdhParams;
	}

	public static KeyParamsListCompoundBds decodeParams(byte[] paramSet) throws IOException {
		KeyParamsListCompoundBds result = new KeyParamsListCompoundBds();
		DerValue derValue = new DerValue(paramSet);
		// Retags the outer value as SEQUENCE so toDerInputStream accepts it even if the bytes
		// carry another tag.
		derValue.resetTag(DerValue.tag_Sequence);
		// Steps into the outer sequence's first element, whose first two children are read below
		// as BDS and then BDH parameters.
		DerInputStream dis = derValue.toDerInputStream().getDerValue().toDerInputStream();
		Map<Integer, Object> params = new HashMap<Integer, Object>();
		KeyParamsListBds.decodeParams(dis.getDerValue().toDerInputStream(), params);
		result.bdsParams.set(params);
		params = new HashMap<Integer, Object>();
		KeyParamsListBdh.decodeParams(dis.getDerValue().toDerInputStream(), params);
		result.bdhParams.set(params);
		return result;
	}

	public static KeyParamsListCompoundBds decodeDomainParams(byte[] paramSet) throws IOException {
		KeyParamsListCompoundBds result = new KeyParamsListCompoundBds();
		DerInputStream dis = new DerInputStream(paramSet);
		Map<Integer, Object> params = new HashMap<Integer, Object>();
		KeyParamsListBds.decodeDomainParams(dis, params);
		result.bdsParams.set(params);
		// The BDS decoder has read from the first stream, so a fresh one lets the BDH decoder read
		// the same bytes from the start.
		dis = new DerInputStream(paramSet);
		params = new HashMap<Integer, Object>();
		KeyParamsListBdh.decodeDomainParams(dis, params);
		result.bdhParams.set(params);
		return result;
	}

	public final KeyParamsListBds getBdsParams() {
		return bdsParams;
	}

	public final void setBdsParams(KeyParamsListBds bdsParams) {
		this.bdsParams = bdsParams;
	}

	public final KeyParamsListBdh getBdhParams() {
		return bdhParams;
	}

	public final void setBdhParams(KeyParamsListBdh bdhParams) {
		this.bdhParams = bdhParams;
	}
}
