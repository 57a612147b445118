/* Stand-in for the host's constants of its application framework (not part of the plug-in). */
package mqq.app;

public class Constants {

    public enum PropertiesKey {
        nickName
    }
}
