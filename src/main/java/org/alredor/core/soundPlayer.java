/*
 * Plays short sound effects by file name through one shared SoundPool that is created on first
 * use. A first request for a file only starts loading it and marks it pending. The load-complete
 * listener then plays it once, so the first call is heard as soon as the sample is ready. Later
 * requests play the cached sample at once. All static state is shared between callers and the
 * listener, and every access to it holds LOCK. stopAll releases the pool and forgets loaded
 * samples, and the next play builds everything again.
 */
package org.alredor.core;

import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class soundPlayer {

    /**
     * Cap on streams the pool mixes at once. SoundPool decides which stream gives way when a
     * seventh sound starts.
     */
    private static final int MAX_STREAMS = 6;

    private static final Object LOCK = new Object();

    private static SoundPool pool;

    /**
     * Maps absolute file path to the sample id that pool.load returned. An entry exists from the
     * moment loading starts, before the sample is ready.
     */
    private static final Map<String, Integer> pathToSampleId = new HashMap<>();
    /**
     * Sample ids whose load finished with status 0. Only these are played directly by
     * playSoundFile.
     */
    private static final Set<Integer> readySampleIds = new HashSet<>();
    /**
     * Paths requested before their sample was ready. The set removes duplicates, so three requests
     * during one load still give a single deferred play.
     */
    private static final Set<String> pendingFirstPlay = new HashSet<>();
    /**
     * Paths whose load call returned id 0. stopAll does not clear this set, so such a path stays
     * skipped for the life of the process.
     */
    private static final Set<String> loadFailedPaths = new HashSet<>();

    private static void ensurePoolLocked() {
        if (pool != null) {
            return;
        }
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_GAME)
                .build();
        pool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(attrs)
                .build();
        // The listener searches pathToSampleId by value because the map is keyed by path. The play
        // only happens if the path was still pending, and removing the path in the same check
        // means each load triggers at most one deferred play.
        pool.setOnLoadCompleteListener((sp, sampleId, status) -> {
            synchronized (LOCK) {
                if (status != 0) {
                    return;
                }
                readySampleIds.add(sampleId);
                String matchedPath = null;
                for (Map.Entry<String, Integer> searchEntry : pathToSampleId.entrySet()) {
                    Integer id = searchEntry.getValue();
                    if (id != null && id == sampleId && pendingFirstPlay.remove(searchEntry.getKey())) {
                        matchedPath = searchEntry.getKey();
                        break;
                    }
                }
                // Checking pool for null under the lock means nothing is played once stopAll has
                // released the pool.
                if (matchedPath != null
                        && !mudclient.optionSoundDisabled
                        && pool != null) {
                    pool.play(sampleId, 1f, 1f, 1, 0, 1f);
                }
            }
        });
    }

    public static void playSoundFile(String soundName) {
        try {
            // Checked before any file or lock work so a muted client does no loading at all.
            if (mudclient.optionSoundDisabled) {
                return;
            }
            File wavFile = mudclient.soundCache.get(soundName + ".wav");
            if (wavFile == null || !wavFile.isFile()) {
                return;
            }
            String path = wavFile.getAbsolutePath();
            synchronized (LOCK) {
                // The pool is created lazily here, so a path that already failed never causes a
                // pool to be built.
                if (loadFailedPaths.contains(path)) {
                    return;
                }
                ensurePoolLocked();
                Integer sampleId = pathToSampleId.get(path);
                if (sampleId == null) {
                    int id = pool.load(path, 1);
                    // The code treats id 0 as a failed load and remembers the path so it is not
                    // retried.
                    if (id == 0) {
                        loadFailedPaths.add(path);
                        return;
                    }
                    pathToSampleId.put(path, id);
                    pendingFirstPlay.add(path);
                    return;
                }
                // The sample is known but still loading, so the request is queued for the listener
                // instead of being played.
                if (!readySampleIds.contains(sampleId)) {
                    pendingFirstPlay.add(path);
                    return;
                }
                if (mudclient.optionSoundDisabled) {
                    return;
                }
                pool.play(sampleId, 1f, 1f, 1, 0, 1f);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Clears the pending plays first so a load that completes during teardown finds nothing to
     * play. Nulling pool and clearing the id maps forces the next playSoundFile to build a new
     * pool and reload each file.
     */
    public static void stopAll() {
        synchronized (LOCK) {
            pendingFirstPlay.clear();
            if (pool != null) {
                try {
                    pool.autoPause();
                } catch (RuntimeException ignored) {
                }
                try {
                    pool.release();
                } catch (RuntimeException ignored) {
                }
                pool = null;
            }
            pathToSampleId.clear();
            readySampleIds.clear();
        }
    }
}
