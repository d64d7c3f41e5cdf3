package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a file on the device or of a remote file (http/https URL).
 */
public class FileInfoTask extends BaseMetadataTask<String> {

    public FileInfoTask(BaseMetadataTaskCallback cb) {
        super(cb);
    }

    @Override
    protected ItemResult load(String pathOrUrl) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
                // Remote sources go through the overload that takes request headers, here none.
                // Anything else is taken as a local path.
                retriever.setDataSource(pathOrUrl, new HashMap<String, String>());
            } else {
                retriever.setDataSource(pathOrUrl);
            }
            return ItemResult.fromTags(retriever);
        } finally {
            // Runs even when setting the source or reading tags throws.
            retriever.release();
        }
    }
}
