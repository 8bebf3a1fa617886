package kd.bos.logging;

/**
 * Stand-in for the platform's log: prints each line with its logger's name, {} filled in turn
 * from the arguments.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        System.out.println("[INFO] " + name + " - " + fill(message, args));
    }

    public void error(String message) {
        System.err.println("[ERROR] " + name + " - " + message);
    }

    private static String fill(String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        return text.append(message.substring(from)).toString();
    }
}
