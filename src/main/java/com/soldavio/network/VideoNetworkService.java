package com.soldavio.network;

import android.app.Application;

import com.ll.App;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.binary.InFileBigInputStreamObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

import java.io.File;

/**
 * Downloads timeline videos (BigBinaryRequest) into a file cache that the settings screen can
 * measure and clear.
 */
public class VideoNetworkService extends SpiceService {

    private static InFileBigInputStreamObjectPersister persister;

    /**
     * The single video cache, shared by the service and the settings screen. Null before the
     * application exists.
     */
    public static synchronized InFileBigInputStreamObjectPersister getPersister() throws CacheCreationException {
        if (persister == null) {
            App app = App.getInstance();
            if (app == null) {
                return null;
            }
            persister = new InFileBigInputStreamObjectPersister(app);
        }
        return persister;
    }

    /**
     * The cached file of a downloaded video, null if that key is not cached.
     */
    public static File getInternalCacheFile(Object cacheKey) {
        try {
            InFileBigInputStreamObjectPersister p = getPersister();
            if (p == null || cacheKey == null) {
                return null;
            }
            File file = p.getCacheFile(cacheKey);
            return file != null && file.exists() ? file : null;
        } catch (CacheCreationException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        InFileBigInputStreamObjectPersister p = getPersister();
        if (p == null) {
            p = new InFileBigInputStreamObjectPersister(application);
        }
        cacheManager.addPersister(p);
        return cacheManager;
    }
}
