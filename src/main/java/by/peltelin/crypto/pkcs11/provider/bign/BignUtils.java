/*
 * Static helpers for the Bign and AvBDH parts of a PKCS#11 provider. They DER-encode and decode
 * algorithm-parameter OIDs, and repack s-boxes between a 128-byte one-nibble-per-byte layout and a
 * packed 64-byte layout. They also build identifiers for new keys, retrying against the token
 * through Pkcs11Tool until one is free, and a fixed secret-key attribute template. No mutable
 * state is shared: the only fields are constants, and wrapSBlock is the one method that calls
 * another here, passing its input through convertSBlockFromAvc before encoding.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.KeyParametersDerEncoder;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.ProviderException;
import java.util.Arrays;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Bign, AvBDH utils
 */
public class BignUtils implements BignExtensions, PKCS11Constants {

	/**
	 * @param data DER encoded [0] EXPLICIT OID
	 * @return the OID, or null if data is NULL or not context tagged
	 */
	public static final ObjectIdentifier unwrapParametersOid(byte[] data) {
		try {
			// A NULL value returns null, and so does any tag other than context-specific
			// constructed [0]. Otherwise the first value inside the tag is read as the OID. Parse
			// errors surface as ProviderException rather than IOException.
			DerValue derValue = new DerValue(data);
			if (derValue.tag == DerValue.tag_Null) {
				return null;
			}
			
			byte createTag = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0);
			if (derValue.tag != createTag) {
				return null;
			}
			
			// Only index 0 is accepted here, so output of wrapParametersOid with a nonzero index
			// comes back as null.
			return derValue.getData().getDerValue().getOID();
		} catch (IOException e) {
			throw new ProviderException("unexpected error", e);
		}
	}

	/**
	 * data = [0] EXPLICIT DER encoded oid
	 */
	public static final byte[] wrapParametersOid(ObjectIdentifier oid) {
		return wrapParametersOid(oid, 0);
	}
	
	/**
	 * data = [index] EXPLICIT DER encoded oid
	 */
	public static byte[] wrapParametersOid(ObjectIdentifier oid, int index) {
		try {
			DerOutputStream temp = new DerOutputStream();
			temp.putOID(oid);
			
			DerOutputStream dos = new DerOutputStream();
			// The encoded OID becomes the content of an explicit tag numbered index.
			KeyParametersDerEncoder.putExplicit(dos, index, temp);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos.writeTo(baos);
			byte[] result = baos.toByteArray();
			
			return result;
		} catch (IOException e) {
			throw new ProviderException("unexpected error", e);
		}
	}

	/**
	 * Plain DER OID encoding with no explicit wrapper, unlike wrapParametersOid.
	 */
	public static final byte[] wrapSBlockOid(ObjectIdentifier oid) {
		try {
			DerOutputStream temp = new DerOutputStream();
			temp.putOID(oid);
			return temp.toByteArray();
		} catch (IOException e) {
			throw new ProviderException("unexpected error", e);
		}
	}

	public static final byte[] wrapSBlock(byte[] sBlock) throws IOException {
		DerOutputStream dos = new DerOutputStream();
		// The 128-byte input is packed to 64 bytes first, so the same length and nibble checks
		// apply.
		dos.putOctetString(convertSBlockFromAvc(sBlock));
		
		return dos.toByteArray();
	}
	
	// converts a 128-byte AVC s-box (one nibble per byte) into a packed 64-byte s-box
	public static byte[] convertSBlockFromAvc(byte[] sBlock) {
		if (sBlock == null) 
			throw new IllegalArgumentException("sBlock should not be null");
		
		if (sBlock.length != 128) 
			throw new IllegalArgumentException("sBlock length should be 128");

		byte[] converted = new byte[64];

		// fill records vertically 
		int k = 0;
		// The input is read as 16 rows of 8 bytes, with row j and column i at j*8+i. Columns are
		// read from 7 down to 0, and each pair of rows is packed into one byte. For example, k=0
		// takes a=sBlock[7] and b=sBlock[15]; if a=0x3 and b=0xA, converted[0] is 0x3A.
		for (int i=7; i>=0; --i) {
			for (int j=0; j<16; j+=2) {
				int a = sBlock[j*8 + i]; 
				int b = sBlock[(j+1)*8 + i];
				
				// Any input byte outside 0..15 is rejected, because it would not fit in a nibble.
				if (a < 0 || b < 0 || a > 0x000F || b > 0x000F)
					throw new IllegalArgumentException("sBlock contains invalid value");
				
				converted[k++] = (byte) ((a<<4) | b); 
			}
		}
		
		return converted;
	}
	
	// s-box -> vector
	public static byte[] convertSBlockToAvc(byte[] sBlock) {
		if (sBlock == null) 
			throw new IllegalArgumentException("sBlock should not be null");
		
		if (sBlock.length != 64) 
			throw new IllegalArgumentException("sBlock length should be 64");

		byte[] avcSBlock = new byte[128];
		
		// fill records vertically 
		for (int i=0; i<8; ++i) {
			for (int j=0; j<8; ++j) {
				int v = sBlock[i*8 + j] & 0xFF;
				byte a = (byte) ((v>>4) & 0xFF); 
				byte b = (byte) ((v & 0x000F) & 0x00FF);
				
				if (a < 0 || b < 0 || a > 0x000F || b > 0x000F)
					throw new IllegalArgumentException("sBlock contains invalid value");
				
				avcSBlock[j*2*8 + (7 - i)] = a;
				avcSBlock[(j*2+1)*8 + (7 - i)] = b; 
			}
		}
		
		return avcSBlock;
	}
	
	/**
	 * A date attribute equal to these 14 zero bytes is treated as unset and is not appended to the
	 * id.
	 */
	private static final byte[] EMPTY_KEY_GENERATION_DATE = new byte[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0 };
	
	/**
	 * This caps how many candidate ids are probed against the token.
	 */
	private static final int MAX_KEY_ID_COUNT = 1000;
	
	/**
	 * Generates new secret key identifier. 
	 * @param secretKeyHandle key whose generation date, if set, is appended to the id
	 * @return new secret key identifier
	 */
	public static byte[] generateSecretKeyId(PKCS11 pkcs11, Pkcs11Session session, long secretKeyHandle) throws PKCS11Exception  {		
		byte[] result = null;
		int threadId = Thread.currentThread().hashCode();
		long currentTime = System.currentTimeMillis();
		// key generation date attribute
		byte[] keyGenerationDate = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, secretKeyHandle, -1911554047L);
		try {			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// DataOutputStream writes big-endian values: 4 bytes of thread hash, then 8 bytes of
			// milliseconds. That gives a 12-byte id, or 26 bytes when a 14-byte date is appended.
			dos.writeInt(threadId);
			dos.writeLong(currentTime);
			if (keyGenerationDate != null && !Arrays.equals(keyGenerationDate, EMPTY_KEY_GENERATION_DATE)) {
				dos.write(keyGenerationDate);
			}
			
			result = baos.toByteArray();			
		} catch (IOException e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			
			throw e1;
		}
		if ((result == null) || (result.length == 0)) {
			throw new ProviderException("Failed to generate secret key id. Null value.");
		}

		// On each collision the first byte is incremented, wrapping from 127 to -128, and the
		// token is asked again. The loop stops after MAX_KEY_ID_COUNT tries.
		for (int i=0; i<MAX_KEY_ID_COUNT; ++i) {
			if (!Pkcs11Tool.isSecretKeyIdOccupied(pkcs11, session, result)) {
				break;
			}
			result[0]++;
		}
		
		return result;
	}

	/**
	 * Generates new private key identifier. 
	 * @param privateKeyHandle key whose generation date, if set, is appended to the id
	 * @return new private key identifier
	 */
	public static byte[] generatePrivateKeyId(PKCS11 pkcs11, Pkcs11Session session, long privateKeyHandle) throws PKCS11Exception  {		
		byte[] result = null;
		int threadId = Thread.currentThread().hashCode();
		long currentTime = System.currentTimeMillis();
		// key generation date attribute
		byte[] keyGenerationDate = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, privateKeyHandle, -1911554047L);
		try {			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(threadId);
			dos.writeLong(currentTime);
			if (keyGenerationDate != null && !Arrays.equals(keyGenerationDate, EMPTY_KEY_GENERATION_DATE)) {
				dos.write(keyGenerationDate);
			}
			
			result = baos.toByteArray();			
		} catch (IOException e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			
			throw e1;
		}
		
		// This uses the same candidate scheme as generateSecretKeyId, but occupancy is checked
		// among private keys.
		for (int i=0; i<MAX_KEY_ID_COUNT; ++i) {
			if (!Pkcs11Tool.isPrivateKeyIdOccupied(pkcs11, session, result)) {
				break;
			}
			result[0]++;
		}
		
		return result;
	}	
	
	/**
	 * @param keyType key type
	 * @return predefined secret key template
	 */
	public static TemplateBuilder buildSecretKeyTemplate(long keyType) {
		// Secret keys built from this template are token objects that are extractable and
		// non-sensitive, and they are enabled for encrypt, decrypt, wrap, unwrap, sign and verify.
		TemplateBuilder tb = new TemplateBuilder();
		
		tb.append(CKA_CLASS, CKO_SECRET_KEY);
		tb.append(CKA_KEY_TYPE, keyType);
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_DECRYPT, true);
		tb.append(CKA_ENCRYPT, true);
		tb.append(CKA_WRAP, true);
		tb.append(CKA_UNWRAP, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(CKA_SENSITIVE, false);
		tb.append(CKA_SIGN, true);
		tb.append(CKA_VERIFY, true);
		
		return tb;
	}
	
    /**
	 * @return true if the parameters hold an OID under 1.2.112.0.2.0.1176
	 */
	public static boolean isBelOidParams(byte [] oidParams) {
		try {
			// NULL or SEQUENCE at the outer level returns false. Otherwise the outer value is
			// treated as a wrapper whose first inner value must be an OID, not a SEQUENCE.
			DerValue derValue = new DerValue(oidParams);
			if (derValue.tag == DerValue.tag_Null) {
				return false;
			}
			
			if (derValue.tag == DerValue.tag_Sequence) {
				return false;
			}
			derValue = derValue.getData().getDerValue();
			if (derValue.tag == DerValue.tag_Sequence) {
				return false;
			}
			
			ObjectIdentifier paramsOid = derValue.getOID();
			// The check compares the dotted string form of the OID against the prefix.
			return paramsOid.toString().startsWith("1.2.112.0.2.0.1176");
		} catch (IOException e) {
			// Parse failures return false, and are logged with a stack trace only in debug mode.
			if (Util.isDebug()) {
				Util.log("error detecting algorithm params oid");
				e.printStackTrace();
			}
		}
		
		return false;
	}
}
