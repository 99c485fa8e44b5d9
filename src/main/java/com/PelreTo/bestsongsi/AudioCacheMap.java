package com.PelreTo.bestsongsi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache file, by key (the track's URL). The downloaded files lie in one
 * folder, which BestSongsApplication sets when the app starts. The map is written and read
 * on the workers' threads while the service changes it on the main thread.
 */
public final class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean fileDeleted);
    }

    /**
     * Stands for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int MAGIC = 0x42534331; // "BSC1"
    private static volatile String directory = "";

    static void setDirectory(String path) {
        directory = path;
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * CacheItem.empty() for a key that the map does not hold.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    private CacheItem itemToChange(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        itemToChange(key).cached = cached;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        itemToChange(key).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if(listener != null) listener.onStatusChanged(key, status);
    }

    public void setProgress(String key, int progress) {
        itemToChange(key).progress = progress;
    }

    public void setFilename(String key, String filename) {
        itemToChange(key).filename = filename;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPath(String key) {
        return new File(getDirectory(), getItem(key).filename).getPath();
    }

    /**
     * A file name for key that is safe on any file system: the last segment of the URL, with its
     * unsafe characters replaced, behind the key's hash, which keeps equal segments apart.
     */
    public String makeFilename(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * Takes over every item of other; other's items win. Where one replaces an item whose file
     * differs, the replaced item's file is deleted and deleteListener told whether it went.
     */
    public void mergeFrom(AudioCacheMap other) {
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem replaced = items.put(entry.getKey(), entry.getValue());
            if(replaced != null && replaced.filename.length() > 0 && !replaced.filename.equals(entry.getValue().filename)) {
                File file = new File(getDirectory(), replaced.filename);
                if(file.exists()) {
                    boolean deleted = file.delete();
                    DeleteListener listener = deleteListener;
                    if(listener != null) listener.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Writes the map to the app's internal file filename.
     */
    void save(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(MAGIC);
            out.writeInt(snapshot.size());
            for(Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a map, with no listeners, from the app's internal file filename. A missing file throws
     * FileNotFoundException, bad data an IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if(in.readInt() != MAGIC) throw new IOException("Not an audio cache file");
            int count = in.readInt();
            if(count < 0) throw new IOException("Bad item count " + count);
            for(int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.filename = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    item.status = CacheItem.CacheState.valueOf(in.readUTF());
                } catch(IllegalArgumentException e) {
                    throw new IOException("Bad status for " + key, e);
                }
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
