/*
 * Keeps resumable TLS sessions in a Hashtable keyed by SSLSession.ID, under one shared timeout and
 * an optional size limit. putSession stores a session only while the cache has room and sets its
 * delay from the timeout; removeSession drops it again by its ID. Sessions can be looked up by raw
 * ID bytes through the JSSE interface, or by peer host and port. Changing the timeout restarts or
 * stops the timer of every session already stored, while changing the size limit only affects
 * later puts.
 */
package by.peltelin.net.tls;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

class SSLSessionContext implements javax.net.ssl.SSLSessionContext {

  /**
   * Timeout in seconds, used until setSessionTimeout is called.
   */
  private static final int DEFAULT_SESSION_TIMEOUT = 60;

  private Hashtable<SSLSession.ID, SSLSession> sessions =
      new Hashtable<SSLSession.ID, SSLSession>();
  private int sessionTimeoutSeconds = DEFAULT_SESSION_TIMEOUT;
  /**
   * Zero means no limit; any positive value caps how many sessions putSession will store.
   */
  private int sessionCacheSize = 0;

  SSLSessionContext() {}

  @Override
  public Enumeration<byte[]> getIds() {
    Enumeration<SSLSession.ID> sessionIds = sessions.keys();
    // Collecting the IDs into a Vector makes the returned Enumeration independent of later changes
    // to the table.
    Vector<byte[]> result = new Vector<byte[]>();
    while (sessionIds.hasMoreElements()) {
      SSLSession.ID sessionId = sessionIds.nextElement();
      result.add(sessionId.getId());
    }
    return result.elements();
  }

  @Override
  public javax.net.ssl.SSLSession getSession(byte[] sessionId) {
    SSLSession result = sessions.get(new SSLSession.ID(sessionId));
    return result;
  }

  synchronized void putSession(SSLSession session) {
    // With a limit of 3 and 3 sessions stored, the new session is dropped without error and its
    // delay is never set; existing entries are not evicted to make room.
    if (isSessionCacheUnbounded() || sessions.size() < sessionCacheSize) {
      sessions.put(session.getIdInt(), session);
      session.setDelay(TimeUnit.SECONDS.toMillis(sessionTimeoutSeconds));
    }
  }

  private boolean isSessionCacheUnbounded() {
    return sessionCacheSize == 0;
  }

  synchronized SSLSession getSession(String peerHost, int peerPort) {
    if (peerHost == null) return null;
    Enumeration<SSLSession.ID> sessionIds = sessions.keys();
    while (sessionIds.hasMoreElements()) {
      SSLSession session = sessions.get(sessionIds.nextElement());
      // This is a linear scan in which the host matches case-insensitively and the port exactly;
      // the first match in Hashtable order wins.
      if (peerHost.equalsIgnoreCase(session.getPeerHost())) {
        if (peerPort == session.getPeerPort()) {
          return session;
        }
      }
    }
    return null;
  }

  synchronized void removeSession(SSLSession session) {
    sessions.remove(session.getIdInt());
  }

  @Override
  public void setSessionTimeout(int seconds) throws IllegalArgumentException {
    if (seconds < 0) throw new IllegalArgumentException();
    sessionTimeoutSeconds = seconds;
    resetSessionsInitialDelay();
  }

  private void resetSessionsInitialDelay() {
    if (sessions == null) return;
    // A zero timeout stops every timer instead of restarting it with a zero delay.
    if (sessionTimeoutSeconds == 0) {
      stopAllSessions();
      return;
    }
    Enumeration<SSLSession> elements = sessions.elements();
    while (elements.hasMoreElements()) {
      SSLSession session = elements.nextElement();
      // For a timeout of 60 seconds, each timer restarts with 60000 ms.
      session.restartTimer(TimeUnit.SECONDS.toMillis(sessionTimeoutSeconds), false);
    }
  }

  private void stopAllSessions() {
    Enumeration<SSLSession> elements = sessions.elements();
    while (elements.hasMoreElements()) {
      SSLSession session = elements.nextElement();
      session.stopTimer();
    }
  }

  @Override
  public int getSessionTimeout() {
    return sessionTimeoutSeconds;
  }

  @Override
  public int getSessionCacheSize() {
    return sessionCacheSize;
  }

  @Override
  public void setSessionCacheSize(int size) throws IllegalArgumentException {
    if (size < 0) throw new IllegalArgumentException();
    // The cache is not trimmed, so a limit below the current count only blocks further puts.
    this.sessionCacheSize = size;
  }

}
