/*
 * Wraps one PKCS#11 session, opened on a virtual token's slot as a serial read-write session, and
 * counts current holders with a lock counter. Callers must pair each lock with a release; isLocked
 * reports whether the count is above zero. close and reopen take the token as an argument, because
 * the session keeps only its numeric id. When the avp11session debug option is enabled, each lock
 * and release also dumps the caller's stack trace.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.concurrent.atomic.AtomicLong;

import sun.security.util.Debug;

public class Pkcs11Session implements PKCS11Constants {
	private static final Debug sessionDebug = 
			Debug.getInstance("avp11session");
	
    private long sessionId;
    private AtomicLong lockCount;

    Pkcs11Session(Pkcs11VirtualToken virtualToken) throws PKCS11Exception {
        this.sessionId = open(virtualToken);
        this.lockCount = new AtomicLong(0);
    }

    public long getSessionId() {
        return sessionId;
    }

    public boolean isLocked() {
        return this.lockCount.get() > 0;
    }

    public Pkcs11Session lock() {
    	// Unmatched release calls can push the count below zero, so lock resets it to zero before
    	// counting.
    	if (this.lockCount.get() < 0) {
    		this.lockCount.set(0);
    	}
    	this.lockCount.incrementAndGet();
    	
    	if (Util.isDebug()) {
    		Util.log("Pkcs11Session.lock, session locked, id: " + 
    				this.sessionId + ", lockCount: " + this.lockCount);
    	}
    	
    	if (sessionDebug != null) {
    		// Prints the calling stack to standard error to show who took the lock, without
    		// throwing.
    		new Throwable().printStackTrace();
    	}    	    	
    	return this;
    }

    public void release() {
    	this.lockCount.decrementAndGet(); 
    	
    	if (Util.isDebug()) {
    		Util.log("Pkcs11Session.release, session released, id: " + 
    				this.sessionId + ", lockCount: " + this.lockCount);
    	}
    	
    	if (sessionDebug != null) {
    		new Throwable().printStackTrace();
    	}    	    	
    }

    /** 
     * Открыть PKCS#11-сессию.
     * @param virtualToken виртуальный токен, по которому нужно открыть сессию.
     * @return идентификатор PKCS#11-сессии.
     * @throws PKCS11Exception ошибка открытия сессии.
     */
    private long open(Pkcs11VirtualToken virtualToken) throws PKCS11Exception {
        // PKCS#11 requires CKF_SERIAL_SESSION; CKF_RW_SESSION allows object changes. No
        // application pointer or notify callback is passed.
        return 
        	virtualToken.getPkcs11().C_OpenSession(
        		virtualToken.getSlotId(), 
        		CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL_PTR, null
        	);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // AtomicLong keeps Object identity equality, and each instance creates its own counter, so
        // two distinct sessions never compare equal even with the same id.
        result = prime * result + ((this.lockCount == null) ? 0 : this.lockCount.hashCode());
        result = prime * result + (int) (this.sessionId ^ (this.sessionId >>> 32));
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Pkcs11Session)) {
            return false;
        }
        Pkcs11Session other = (Pkcs11Session) obj;
        if (this.lockCount == null) {
            if (other.lockCount != null) {
                return false;
            }
        } else if (!this.lockCount.equals(other.lockCount)) {
            return false;
        }
        if (this.sessionId != other.sessionId) {
            return false;
        }
        return true;
    }

    /**
     * Закрыть PKCS#11-сессию.
     * @throws PKCS11Exception ошибка при закрытии PKCS#11-сессии.
     */
    public void close(Pkcs11VirtualToken virtualToken) throws PKCS11Exception {
        virtualToken.getPkcs11().C_CloseSession(getSessionId());
    }

    /** 
     * Переоткрыть PKCS#11-сессию.
     * @param virtualToken виртуальный токен, по которому нужно открыть сессию.
     * @throws PKCS11Exception ошибка при смене PKCS#11-сессии.
     */
    public void reopen(Pkcs11VirtualToken virtualToken) throws PKCS11Exception {
    	close(virtualToken);    	
        // If close throws, no new session is opened and the old id stays; the lock count carries
        // over unchanged.
        this.sessionId = open(virtualToken);
    }
}
