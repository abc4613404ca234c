package io.github.bridetec.modsupdater.modrinth;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * One project version as the Modrinth API v2 returns it; only the fields UpdateChecker reads.
 */
public final class ModrinthVersion {
    @SerializedName("project_id")
    public String projectId;
    @SerializedName("version_number")
    public String versionNumber;
    /**
     * Gson fills fields by name, so these must keep the JSON key as their name; keys with no field
     * are ignored.
     */
    public List<VersionFile> files;

    public static final class VersionFile {
        public String url;
        public String filename;
        public boolean primary;
        public Map<String, String> hashes; // algorithm ("sha1", "sha512") to hex
    }
}
