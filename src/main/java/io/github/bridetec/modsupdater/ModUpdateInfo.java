package io.github.bridetec.modsupdater;

import java.nio.file.Path;

/**
 * Immutable snapshot of one available update; every field may be null except modId, displayName,
 * currentVersion, latestVersion and localFile as recorded by UpdateChecker. Download steps skip or
 * reject entries whose downloadUrl or localFile is null.
 */
public final class ModUpdateInfo {

    public final String modId;          // Fabric mod id (e.g. "sodium")
    public final String displayName;    // friendly name for UI
    public final String currentVersion; // user's installed version
    public final String latestVersion;  // version the user would get
    public final String projectId;      // Modrinth project id
    public final String downloadUrl;    // direct .jar URL
    public final String filename;       // suggested filename
    public final String expectedSha1;   // for integrity check
    public final Path   localFile;      // where on disk the current .jar lives

    public ModUpdateInfo(String modId, String displayName, String currentVersion, String latestVersion,
                         String projectId, String downloadUrl, String filename, String expectedSha1,
                         Path localFile) {
        this.modId = modId;
        this.displayName = displayName;
        this.currentVersion = currentVersion;
        this.latestVersion = latestVersion;
        this.projectId = projectId;
        this.downloadUrl = downloadUrl;
        this.filename = filename;
        this.expectedSha1 = expectedSha1;
        this.localFile = localFile;
    }

    /** Modrinth project page URL, or null if no projectId. */
    public String projectUrl() {
        // Plain concatenation: projectId is not escaped, so it must already be URL-safe.
        return projectId == null ? null : "https://modrinth.com/project/" + projectId;
    }
}
