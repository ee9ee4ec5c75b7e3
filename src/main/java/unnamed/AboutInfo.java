/*
 * Static initializer assembles the about-screen text lines, headed by the application name, when
 * the class loads.
 */
package unnamed;

public class AboutInfo {
    static {
        String[] lines = new String[]{AppStrings.appName, "Examplesoft 2011", "", "For more details,license and", "copyright information visit", "http://apps.examplesoft.example/", "", "Friends In Motion Chat", "%V"};
    }
}
