package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads title, artist, album and year of an asset file; closes the descriptor it is given.
 */
public class AssetInfoTask extends BaseMetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(BaseMetadataTaskCallback cb) {
        super(cb);
    }

    @Override
    protected ItemResult load(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's bytes out of the descriptor that it shares with
            // the APK file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return ItemResult.fromTags(retriever);
        } finally {
            // Release and close run even when reading throws, so the caller must not use afd
            // afterwards.
            retriever.release();
            afd.close();
        }
    }
}
