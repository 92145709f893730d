// Stand-in for the host platform: gives loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    private static class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            write(Level.INFO, msg, null, new Object[0]);
        }

        @Override
        public void info(String format, Object... args) {
            write(Level.INFO, format, null, args);
        }

        @Override
        public void warn(String format, Object... args) {
            write(Level.WARNING, format, null, args);
        }

        @Override
        public void error(Throwable t) {
            write(Level.SEVERE, String.valueOf(t), t, new Object[0]);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(Level.SEVERE, msg, t, new Object[0]);
        }

        @Override
        public void error(String format, Object... args) {
            write(Level.SEVERE, format, null, args);
        }

        /** Fills the {} placeholders in order; a trailing Throwable left over is logged as the exception. */
        private void write(Level level, String format, Throwable thrown, Object[] args) {
            try {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Object[] values = args == null ? new Object[0] : args;
                StringBuilder text = new StringBuilder();
                String rest = String.valueOf(format);
                int used = 0;
                int at;
                while (used < values.length && (at = rest.indexOf("{}")) >= 0) {
                    text.append(rest, 0, at).append(values[used++]);
                    rest = rest.substring(at + 2);
                }
                text.append(rest);
                if (thrown == null && used < values.length && values[values.length - 1] instanceof Throwable) {
                    thrown = (Throwable) values[values.length - 1];
                }
                logger.logp(level, logger.getName(), null, text.toString(), thrown);
            } catch (RuntimeException e) {
                // logging never throws
            }
        }
    }
}
