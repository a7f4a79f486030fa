// Stand-in for the platform: logger factory over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write through java.util.logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new JulLog(Logger.getLogger(cls.getName()));
    }

    private static class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        public void info(String message) {
            logger.info(message);
        }

        public void info(String format, Object... args) {
            logger.info(fill(format, args));
        }

        public void error(String message) {
            logger.severe(message);
        }

        public void error(String message, Throwable t) {
            logger.log(Level.SEVERE, message, t);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
        }

        private static String fill(String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(arg);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }
    }
}
