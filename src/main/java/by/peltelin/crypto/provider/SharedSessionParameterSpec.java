/*
 * Bundles a session id and another parameter spec so both pass through one AlgorithmParameterSpec
 * argument. Every member except toString is final.
 */
package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Carries a shared session id together with an optional inner parameter spec. A session id of 0 means no valid session.
 */
public class SharedSessionParameterSpec implements AlgorithmParameterSpec {

	private long sessionId;
	private AlgorithmParameterSpec inner;

	/**
	 * Inner stays null, so new SharedSessionParameterSpec(5) carries a valid session and no inner
	 * spec.
	 */
	public SharedSessionParameterSpec(long sessionId) {
		this(sessionId, null);
	}

	public SharedSessionParameterSpec(AlgorithmParameterSpec inner) {
		// Session id 0, so isSessionValid is false until setSessionId stores a nonzero value.
		this(0, inner);
	}

	public SharedSessionParameterSpec(long sessionId, AlgorithmParameterSpec inner) {
		super();
		this.sessionId = sessionId;
		this.inner = inner;
	}

	public final long getSessionId() {
		return sessionId;
	}

	public final void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public final AlgorithmParameterSpec getInner() {
		return inner;
	}

	public final void setInner(AlgorithmParameterSpec inner) {
		this.inner = inner;
	}

	public final boolean isSessionValid() {
		// Any nonzero id counts, including negatives: -1 gives true.
		return sessionId != 0;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SharedSessionParameterSpec [sessionId=");
		buffer.append(sessionId);
		buffer.append(", inner=");
		buffer.append(inner);
		buffer.append("]");
		return buffer.toString();
	}

}
