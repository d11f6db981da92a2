// Stands in for the platform's loggers (melnorio.server.physics): the system log, written to the console.
package melnorio.server.physics.admin.log;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ServerLoggers {
    public static final Logger systemLogger = Logger.getLogger("SystemLogger");

    static {
        systemLogger.addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss} %m%n")));
    }
}
