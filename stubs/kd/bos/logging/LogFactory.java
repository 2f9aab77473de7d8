// Stand-in for the host platform: loggers that write plainly through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        /** "{}" places take the arguments in turn; a last Throwable is logged with its trace. */
        private void write(Level level, String msg, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            StringBuilder sb = new StringBuilder();
            int used = 0;
            String text = String.valueOf(msg);
            int from = 0;
            int at;
            while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (args != null) {
                for (int i = used; i < args.length; i++) {
                    if (args[i] instanceof Throwable && i == args.length - 1) {
                        thrown = (Throwable) args[i];
                    } else {
                        sb.append(' ').append(args[i]);
                    }
                }
            }
            logger.log(level, sb.toString(), thrown);
        }

        @Override
        public void debug(String msg) {
            write(Level.FINE, msg);
        }

        @Override
        public void debug(String msg, Object... args) {
            write(Level.FINE, msg, args);
        }

        @Override
        public void info(String msg) {
            write(Level.INFO, msg);
        }

        @Override
        public void info(String msg, Throwable t) {
            write(Level.INFO, msg, t);
        }

        @Override
        public void info(String msg, Object... args) {
            write(Level.INFO, msg, args);
        }

        @Override
        public void warn(String msg) {
            write(Level.WARNING, msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            write(Level.WARNING, msg, t);
        }

        @Override
        public void warn(String msg, Object... args) {
            write(Level.WARNING, msg, args);
        }

        @Override
        public void error(String msg) {
            write(Level.SEVERE, msg);
        }

        @Override
        public void error(Throwable t) {
            write(Level.SEVERE, String.valueOf(t == null ? null : t.getMessage()), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String msg, Object... args) {
            write(Level.SEVERE, msg, args);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }
    }
}
