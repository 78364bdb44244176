/*
 * Runs a two-step asynchronous upgrade. schedulePropertiesUpdate fetches the properties document,
 * and when its version is newer than the loaded config and not already active, download fetches
 * the zipped bundle and unzip writes it into that version's folder. The active version is recorded
 * only after unzip returns, so a partly written bundle is never marked active. All of this work
 * happens in the Downloader's callbacks, and the running app keeps the config it has already
 * loaded.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.Downloader;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Response;

/**
 * Checks the content server's bolt_properties.json for a newer configuration version
 * ("configuration_version"). Its bundle is downloaded, unpacked into the files directory and made
 * the active version, which the next start loads.
 */
public class UpgradeCheck {
    public static void schedulePropertiesUpdate() {
        App.getDownloader().asyncResponseBody(App.getBoltPropertiesUrl(), Downloader.NEVER, null, new IRunnableWith<String>() {
            @Override
            public void run(String body) {
                // A missing or non-numeric configuration_version reads as 0, which is not newer
                // than any loaded version of 0 or more, so nothing is downloaded.
                int version = JSONUtils.integer(JSONUtils.parse(body), "configuration_version", 0);
                // The second test prevents a repeat download of a version that was already fetched
                // but not yet loaded, e.g. loaded 3, active 5, server 5.
                if (version > App.getConfig().version && version != App.activeConfigurationVersion()) {
                    download(version);
                }
            }
        });
    }

    private static void download(final int version) {
        App.getDownloader().asyncResponse(App.getConfigurationUrlForVersion(version), new IRunnableWith<Response>() {
            @Override
            public void run(Response response) {
                // A null response ends the attempt with nothing written.
                if (response == null) {
                    return;
                }
                File bundle = BoltBundle.downloadedBundleDir(version);
                try {
                    // A response that is not successful writes nothing and leaves the active
                    // version as it was.
                    if (response.isSuccessful()) {
                        unzip(response.body().byteStream(), bundle);
                        App.setActiveConfigurationVersion(version);
                        App.getLog().i("Configuration %d downloaded for the next start", version);
                    }
                } catch (IOException e) {
                    App.getLog().w("Configuration %d failed to download: %s", version, e);
                    // A failure partway through the unzip leaves a partial folder, which is
                    // removed here; the active version is untouched because it is set only after
                    // unzip succeeds.
                    FileUtils.deleteRecursively(bundle);
                } finally {
                    // Closing in finally releases the response whether the body was unpacked,
                    // failed or was never read.
                    response.close();
                }
            }
        });
    }

    private static void unzip(InputStream input, File folder) throws IOException {
        // The folder is emptied first so that files from an earlier attempt at the same version
        // cannot mix in.
        FileUtils.deleteRecursively(folder);
        folder.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(input)) {
            byte[] buffer = new byte[8192];
            // Entries are read in stream order; each inner read loop stops at the end of the
            // current entry, and getNextEntry then moves to the next.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent directories are created here because a zip need not list a directory
                // entry before the files inside it.
                file.getParentFile().mkdirs();
                try (FileOutputStream output = new FileOutputStream(file)) {
                    for (int count; (count = zip.read(buffer)) != -1; ) {
                        output.write(buffer, 0, count);
                    }
                }
            }
        }
    }
}
