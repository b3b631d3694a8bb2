/*
 * Loads a word-list resource, then registers one version label, the same in all four slots, under
 * "version".
 */
import ui.LocaleStrings;

public final class AboutScreen extends LocaleStrings {
  public final void onInit() {
    String version = "1.01";
    load("/wordlist09.csv");
    putStrings("version",
        "Version:" + version,
        "Version:" + version,
        "Version:" + version,
        "Version:" + version);
  }
}
