// Stand-in for the host platform's multi-language resources: gives the text written in the code.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
