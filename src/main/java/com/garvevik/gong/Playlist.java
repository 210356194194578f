/*
 * Holds an ordered list of tracks plus a current index, where -1 means nothing is selected, and
 * moves that index through next and previous according to the repeat and shuffle modes.
 * PlaylistExpander and Expander are two builders that turn the app's four parallel track arrays
 * into a Playlist; the first takes its id from the name, while the second is given an id and can
 * be cancelled from another thread. Serializer writes a playlist and its save time to a JSON file
 * in the app's files folder and reads it back. After a load, the Playlist(Serializer, Context)
 * constructor takes over the loaded fields.
 */
package com.garvevik.gong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The list of tracks a screen shows and the audio service plays, with the current index and the
 * repeat and shuffle modes that move it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Type { MANUAL }

    // MANUAL: the user pressed next; TRACK_COMPLETED: the player finished the current track
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Shared by all playlists for shuffle picks.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String summary;
    public String description;
    public String icon;
    public String label;
    public String assetFolder;
    public String ownerClassName;
    public Type type = Type.MANUAL;
    public PlaylistExpander.ExpanderState source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public HashMap<String, String> properties = new HashMap<String, String>();
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public AudioService.State playbackState;
    /**
     * setCurrentIndex, next and previous only store -1 or an index inside the list as it was at
     * that moment; a value loaded from a file is taken as read.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    // Builds the playlist the serializer loaded from its file
    public Playlist(Serializer serializer, Context context) {
        // Needs a serializer whose load has finished. Its fields are taken over by reference, so
        // the items list and properties map are shared with the serializer's playlist, not copied.
        Playlist p = serializer.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        summary = p.summary;
        description = p.description;
        icon = p.icon;
        label = p.label;
        assetFolder = p.assetFolder;
        ownerClassName = p.ownerClassName;
        type = p.type;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        properties = p.properties;
        items = p.items;
        playbackState = p.playbackState;
        currentIndex = p.currentIndex;
    }

    // The screen goes through the playlist manager when a track is remote (http or https)
    public static boolean isExpandable(Context context) {
        // Returns true as soon as one entry of the track file array is remote; an empty array
        // gives false.
        for (String file : context.getResources().getStringArray(R.array.Audio106960_track_files)) {
            if (AudioItem.isRemoteUri(file))
                return true;
        }
        return false;
    }

    // Called before playlists are compared field by field. The model keeps no shared state that
    // could be out of step, so there is nothing to check.
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // With no selection, no index counts as current, not even -1.
        return currentIndex != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // An index outside the list clears the selection
    public void setCurrentIndex(int index) {
        // Example: with three items, both 5 and -2 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // Returns true when a current index is set, false when the list ended (index unchanged)
    public boolean next(AdvanceReason reason) {
        // The order of checks matters. An empty list never moves, and no selection starts at the
        // first track. A finished track repeats under ONE_TRACK before shuffle is tried, and
        // shuffle comes before the end-of-list test, so a shuffled list never ends.
        if (items.isEmpty())
            return false;
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        // Only a completed track repeats; a manual next in ONE_TRACK mode still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        if (shuffle())
            return true;
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Example with three items at index 2: under OFF it returns false and stays at 2, while
        // ALL_TRACKS wraps to 0.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public boolean previous() {
        if (items.isEmpty())
            return false;
        // Follows next but has no ONE_TRACK case, so previous always moves unless it is at the
        // start with repeat off.
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        if (shuffle())
            return true;
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // At index 0, ALL_TRACKS wraps to the last track.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    // In shuffle mode picks a random index other than the current one
    private boolean shuffle() {
        // A one-item list has no other track to pick, so it falls through to the sequential rules.
        if (shuffleMode != ShuffleMode.SHUFFLE || items.size() < 2)
            return false;
        // Draws from size-1 slots and moves draws at or above the current index up by one. Example
        // with four items at index 2: a draw of 2 gives 3 and a draw of 1 stays 1, so 2 never
        // comes back and the other three are equally likely.
        int index = random.nextInt(items.size() - 1);
        currentIndex = index >= currentIndex ? index + 1 : index;
        return true;
    }

    // The same playlist, whatever its contents: equal ids
    public boolean matches(Playlist other) {
        // Two playlists with null ids also match.
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * The four arrays are parallel and indexed by the files array, so each of the others must be
     * at least as long; an empty files array gives an empty list.
     */
    private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++)
            list.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromFlag(types[i])));
        return list;
    }

    /**
     * Builds a playlist from the app's four parallel track arrays, on the screen's thread.
     */
    public static class PlaylistExpander {

        // Where the tracks come from
        public enum ExpanderState { RESOURCES }

        public String name;
        public ExpanderState source;
        public Type type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier tracks rather than adding to them.
            tracks = makeItems(files, titles, descriptions, types);
        }

        // The name is the id, so the manager's expanded playlist matches this one
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.name = name;
            playlist.source = source;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A new list, so a later setTracks does not change a playlist already built; the
            // AudioItem objects themselves are shared.
            playlist.items = new ArrayList<AudioItem>(tracks);
            return playlist;
        }
    }

    /**
     * The playlist manager's builder: adds the track arrays to a playlist with a known id and name.
     * cancel() may come from another thread.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile, so a cancel() from another thread is seen by the thread calling addItems and
         * build.
         */
        public volatile State state = State.PENDING;
        public String title;
        public String summary;
        public String description;
        public String icon;
        private final Playlist playlist = new Playlist();

        public Expander(String id, String name) {
            // The id is fixed here and build never changes it, unlike PlaylistExpander, where the
            // id follows the name.
            playlist.id = id;
            playlist.name = name;
            playlist.source = PlaylistExpander.ExpanderState.RESOURCES;
        }

        public Expander addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The first call marks the build as started; a cancelled state stays cancelled.
            if (state == State.PENDING)
                state = State.RUNNING;
            // After a cancel the arrays are ignored, though the call still returns this for
            // chaining.
            if (!isCancelled())
                playlist.items.addAll(makeItems(files, titles, descriptions, types));
            return this;
        }

        // Returns null when cancelled
        public Playlist build() {
            if (isCancelled())
                return null;
            // Metadata is copied only here, so it may be set at any point before build.
            playlist.title = title;
            playlist.summary = summary;
            playlist.description = description;
            playlist.icon = icon;
            // Each call returns the same Playlist object, not a copy.
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. timestamp is the time
     * the file was saved. The playlist manager may set state to CANCELLED from another thread.
     */
    public static class Serializer {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAULTED }

        /**
         * volatile because the manager may cancel from another thread while load or save runs.
         */
        public volatile State state = State.PENDING;
        /**
         * Set from the file on load and to the save time on save; left unchanged when either one
         * fails.
         */
        public long timestamp;
        private Playlist playlist;

        // For loading
        public Serializer() {
        }

        // For saving
        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Throws FileNotFoundException when there is no file, IOException when it can't be read
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                try (Reader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                    char[] buffer = new char[4096];
                    int n;
                    while ((n = reader.read(buffer)) != -1)
                        text.append(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAULTED;
                throw new IOException("Invalid playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAULTED;
                throw e;
            }
            // Only RUNNING becomes FINISHED, so a CANCELLED set by another thread during the load
            // is kept.
            if (state == State.RUNNING)
                state = State.FINISHED;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // The same time is written into the file and kept in timestamp, so both agree.
                long now = System.currentTimeMillis();
                String text = toJson(playlist, now).toString();
                // MODE_PRIVATE replaces any existing file of that name.
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(text);
                }
                // Only set after the writer has closed without error.
                timestamp = now;
            } catch (JSONException e) {
                state = State.FAULTED;
                throw new IOException("Could not write playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAULTED;
                throw e;
            }
            if (state == State.RUNNING)
                state = State.FINISHED;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("summary", p.summary);
            json.put("description", p.description);
            json.put("icon", p.icon);
            json.put("label", p.label);
            json.put("assetFolder", p.assetFolder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("type", nameOf(p.type));
            json.put("source", nameOf(p.source));
            json.put("shuffleMode", nameOf(p.shuffleMode));
            json.put("repeatMode", nameOf(p.repeatMode));
            json.put("playbackState", nameOf(p.playbackState));
            // Stored as it is, -1 included, so the selection survives a reload.
            json.put("currentIndex", p.currentIndex);
            // A null map or list is left out of the file, and fromJson reads the absent key back
            // as null.
            if (p.properties != null)
                json.put("properties", new JSONObject(p.properties));
            if (p.items != null) {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("trackType", nameOf(item.trackType));
                    items.put(o);
                }
                json.put("items", items);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.title = string(json, "title");
            p.summary = string(json, "summary");
            p.description = string(json, "description");
            p.icon = string(json, "icon");
            p.label = string(json, "label");
            p.assetFolder = string(json, "assetFolder");
            p.ownerClassName = string(json, "ownerClassName");
            p.type = value(Type.class, json, "type");
            p.source = value(PlaylistExpander.ExpanderState.class, json, "source");
            p.shuffleMode = value(ShuffleMode.class, json, "shuffleMode");
            p.repeatMode = value(RepeatMode.class, json, "repeatMode");
            p.playbackState = value(AudioService.State.class, json, "playbackState");
            p.currentIndex = json.getInt("currentIndex");
            // Replaces the default empty map, so a file without properties gives null rather than
            // an empty map.
            p.properties = null;
            JSONObject properties = json.optJSONObject("properties");
            if (properties != null) {
                p.properties = new HashMap<String, String>();
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    p.properties.put(key, properties.getString(key));
                }
            }
            // Likewise, a file without items leaves the list null rather than empty.
            p.items = null;
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                p.items = new ArrayList<AudioItem>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // Each item is rebuilt through the four-argument constructor; artist, album
                    // and year are set afterwards.
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            value(AudioItem.TrackType.class, o, "trackType"));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
            }
            return p;
        }

        // A null value is left out of the file and read back as null
        private static String nameOf(Enum<?> e) {
            return e == null ? null : e.name();
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // reads back as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E value(Class<E> type, JSONObject json, String key) throws JSONException {
            // An unknown name throws IllegalArgumentException, which load wraps in an IOException.
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
    }
}
