// Stand-in for the kd.bos host platform (see README): a logger writing to standard error.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message) {
        write("ERROR", message);
    }

    public void error(String message, Throwable e) {
        write("ERROR", message + " (" + e + ")");
    }

    private void write(String level, String message, Object... args) {
        String text = message;
        for (Object arg : args) {
            text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        // Writes to standard error rather than to the platform's log output.
        System.err.println("[" + level + "] " + name + " - " + text);
    }
}
