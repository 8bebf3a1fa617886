package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource manager: gives the text as written, {0}, {1}... filled
 * from the arguments.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
