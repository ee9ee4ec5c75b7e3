/*
 * Holds the application name used as a screen title and the lines of the about text.
 */
package unnamed;

public final class AppStrings extends AboutInfo
{

    public static String appName = "Chat for Facebook Pro";
    public static final String aboutLines[] = {
        "Chat for Facebook Pro", "Version %V", "", "For Sample Soft copyright info, please visit ", "http://samplesoft.example/apps/chat-for-facebook-pro"
    };

}
