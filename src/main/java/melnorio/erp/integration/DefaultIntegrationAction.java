/*
 * Base for integration actions: passes the logics module to InternalAction and adds helpers that
 * return null for null input.
 */
package melnorio.erp.integration;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import melnorio.server.language.ScriptingLogicsModule;
import melnorio.server.physics.dev.integration.internal.to.InternalAction;

public abstract class DefaultIntegrationAction extends InternalAction {

    public DefaultIntegrationAction(ScriptingLogicsModule LM) {
        super(LM);
    }

    /**
     * Removes leading and trailing whitespace, keeping null as null.
     */
    protected String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Converts between LocalDateTime and java.sql.Timestamp.
     */
    public static Timestamp localDateTimeToSqlTimestamp(LocalDateTime dateTime) {
        return dateTime == null ? null : Timestamp.valueOf(dateTime);
    }

    public static LocalDateTime sqlTimestampToLocalDateTime(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }
}
