/*
 * Adds nothing to KeyParamsListBds: the constructor hands the parameter map to super.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.util.Map;

class KeyParamsListBdsPro extends KeyParamsListBds {

	KeyParamsListBdsPro(Map<Integer, Object> paramSet) throws IOException {
		super(paramSet);
	}

}
