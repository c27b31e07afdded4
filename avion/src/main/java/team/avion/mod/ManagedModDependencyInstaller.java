/*
 * Downloads an adapter's mod jar only when the target supports the adapter, its enabled flag is
 * set in config and the loader reports the mod as not loaded. The install step queries the
 * configured API for versions matching this loader and Minecraft version, picks the newest, takes
 * its primary file (or the first file when none is primary) and writes it into the mods folder
 * unless a file of that name is already there. A failure for one dependency is logged as a warning
 * and the loop moves on.
 */
package team.avion.mod;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Predicate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Downloads the mods of enabled adapters that the target supports but the loader has not loaded,
 * from a Modrinth-style API into the mods folder. A restart loads them.
 */
public final class ManagedModDependencyInstaller {
  // Adapter id, mod id, Modrinth project.
  private static final String[][] DEPENDENCIES = {
    {"simple-voice-chat", "voicechat", "simple-voice-chat"},
    {"plasmo", "plasmovoice", "plasmo-voice"}
  };

  private final AbstractVoiceCraftMod plugin;
  private final String loader;
  private final Path modsFolder;
  private final Predicate<String> isModLoaded;
  /**
   * Connects within 10 seconds and follows redirects except from HTTPS to HTTP.
   */
  private final HttpClient client = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .build();

  public ManagedModDependencyInstaller(
    final AbstractVoiceCraftMod plugin,
    final String loader,
    final Path modsFolder,
    final Predicate<String> isModLoaded
  ) {
    this.plugin = plugin;
    this.loader = loader;
    this.modsFolder = modsFolder;
    this.isModLoaded = isModLoaded;
  }

  public void installMissingEnabledDependencies() {
    for (final var dependency : DEPENDENCIES) {
      // Example: with plasmo supported and enabled but plasmovoice not loaded, the plasmo-voice
      // project is fetched; failing any check skips the dependency.
      if (!this.plugin.getTargetCapabilities().supports(dependency[0])
        || !this.plugin.getConfig().getBoolean("config.adapters." + dependency[0] + ".enabled", false)
        || this.isModLoaded.test(dependency[1])) continue;
      try {
        this.install(dependency[2]);
      } catch (final Exception exception) {
        this.plugin.Logger.warn("Failed to download dependency " + dependency[2] + ": " + exception);
      }
    }
  }

  private void install(final String project) throws Exception {
    final var api = this.plugin.getConfig().getString("config.adapters.dependencies-api", "https://api.modrinth.com/v2");
    final var minecraft = this.plugin.getTargetCapabilities().minecraftVersion();
    final var versions = JsonParser.parseString(new String(this.get(api + "/project/" + project + "/version?loaders="
      + encode(this.loader) + "&game_versions=" + encode(minecraft)), StandardCharsets.UTF_8)).getAsJsonArray();
    // The newest by date_published; without dates the first, which the API lists newest.
    JsonObject newest = null;
    for (final var element : versions) {
      final var version = element.getAsJsonObject();
      // Dates are compared as text, which orders same-format ISO-8601 timestamps chronologically;
      // strict greater-than keeps the earlier element on ties.
      if (newest == null || published(version).compareTo(published(newest)) > 0) newest = version;
    }
    if (newest == null) throw new IOException("no version for " + this.loader + " " + minecraft);
    JsonObject file = null;
    for (final var element : newest.getAsJsonArray("files")) {
      final var candidate = element.getAsJsonObject();
      if (file == null) file = candidate;
      // A file marked primary wins at once; otherwise the first file listed is kept.
      if (candidate.has("primary") && candidate.get("primary").getAsBoolean()) {
        file = candidate;
        break;
      }
    }
    if (file == null) throw new IOException("no file in version " + newest.get("id"));
    final var target = this.modsFolder.resolve(file.get("filename").getAsString());
    // An existing file of the same name is left as it is and nothing is downloaded, so later runs
    // skip it.
    if (Files.exists(target)) return;
    final var jar = this.get(file.get("url").getAsString());
    Files.createDirectories(this.modsFolder);
    // The whole jar is in memory before writing, so a failed request leaves no file behind.
    Files.write(target, jar);
    this.plugin.Logger.info("Downloaded " + target.getFileName() + " into the mods folder; restart the server to load it.");
  }

  private byte[] get(final String url) throws Exception {
    final var response = this.client.send(
      HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).build(),
      HttpResponse.BodyHandlers.ofByteArray()
    );
    // Any status other than 200, including other 2xx codes, fails the install with the URL in the
    // message.
    if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " from " + url);
    return response.body();
  }

  /**
   * Wraps the value as a one-element JSON array before URL-encoding, so fabric becomes
   * %5B%22fabric%22%5D.
   */
  private static String encode(final String value) {
    return URLEncoder.encode("[\"" + value + "\"]", StandardCharsets.UTF_8);
  }

  private static String published(final JsonObject version) {
    // A missing date gives an empty string, which sorts before any real date.
    return version.has("date_published") ? version.get("date_published").getAsString() : "";
  }
}
