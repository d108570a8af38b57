/*
 * Holds a list of AudioItems with a current index and a play order that lists every item index
 * once; in shuffle mode that order is turned to start at the current track. advance and previous
 * walk either the plain index or that order. PlaylistExpander builds playlists: a screen's
 * builder, with no id, reads resource arrays and registers its result as a template under the
 * folder, and a manager's expander with that id copies the template's settings and replaces
 * podcast feeds with their episodes. PlaylistLoader saves and restores a playlist as JSON in
 * private storage.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks of a screen, the current one, the order they play in and how playback goes on.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** How the playlist is made: from the screen's tracks, expanding their feeds. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Who moves to the next track: the user, or the end of the last one. */
    public enum TriggerType {
        MANUAL, AUTOMATIC
    }

    /** The playlists that the screens built, by id, for their managers to expand. */
    private static final Map<String, Playlist> templates = new ConcurrentHashMap<>();
    /**
     * Set by a screen builder's constructor; readFeed needs it to open asset feeds, so a manager's
     * expansion of asset feeds depends on a screen builder having been made first.
     */
    private static Context appContext;
    /**
     * Bumped by resetComparison; each playlist checks it against its comparedGeneration to know
     * when its cached keys are stale.
     */
    private static volatile int comparisonGeneration;

    /** The playlist's folder, which also holds its asset tracks. */
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String version;
    public String genre;
    public String imageUri;
    public String folder;
    /** The screen that shows the playlist. */
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String[] fileNames;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 only while there are no items; setItems sets it to 0 otherwise.
     */
    private int currentIndex = -1;
    /** The item indexes in play order. */
    private int[] order = new int[0];
    /**
     * Track URIs cached by comparisonKeys and rebuilt once the generation moves on.
     */
    private List<String> comparedKeys;
    private int comparedGeneration = -1;

    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // Every change of items rebuilds order as 0..n-1, so its length always equals the item
        // count, which shuffle relies on.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // The first track becomes current; the loader calls setCurrentIndex afterwards to restore
        // a saved one.
        currentIndex = items.isEmpty() ? -1 : 0;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** True when a track of the arrays is a podcast feed, which has to be expanded. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Stops at the shorter array; an unknown type name makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of a track: its URI. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes the track current; a shuffled order then starts at it, so that every track plays once. */
    public void setCurrentIndex(int index) {
        // Out-of-range indexes, -1 included, are ignored and the current track stays.
        if (isValidIndex(index)) {
            currentIndex = index;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                startOrderAtCurrent();
            }
        }
    }

    public boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** The same playlist, though perhaps another instance of it. */
    public boolean isSame(Playlist other) {
        // Compares ids only, so two playlists without ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist holding the same tracks. */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSame((Playlist) other)) {
            return false;
        }
        // Equal means the same URIs in the same order; titles and play order don't count.
        return comparisonKeys().equals(((Playlist) other).comparisonKeys());
    }

    /**
     * Makes the next comparisons read the playlists' tracks afresh, as another thread may have
     * changed them since the last one.
     */
    public static void resetComparison() {
        comparisonGeneration++;
    }

    /**
     * Example: once resetComparison moves the generation from 3 to 4, each playlist rebuilds its
     * key list on its next comparison and reuses it until the next reset.
     */
    private synchronized List<String> comparisonKeys() {
        if (comparedKeys == null || comparedGeneration != comparisonGeneration) {
            comparedGeneration = comparisonGeneration;
            comparedKeys = new ArrayList<>();
            for (AudioItem item : items) {
                comparedKeys.add(item.uri);
            }
        }
        return comparedKeys;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so a track listed twice always resolves to its earlier index.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Where the current item sits in order, -1 when it isn't there, as with currentIndex -1.
     */
    private int orderPosition() {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * null stands for the plain sequence, where currentIndex itself is the position.
     */
    private int[] playOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order : null;
    }

    /**
     * Moves to the next track, in the shuffled order when shuffling. The user always gets the next
     * one, wrapping at the end; at the end of a track the repeat mode decides, and false means
     * playback is over.
     */
    public boolean advance(TriggerType trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends; a manual next still moves on.
        if (trigger == TriggerType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // A position of -1, with no current track, makes the first entry next.
        int position = playOrder != null ? orderPosition() : currentIndex;
        // Example: shuffled order [2, 0, 1] with current item 0 is at position 1, so next is
        // position 2 and item 1 becomes current; from there position 3 is past the end: an
        // automatic advance with repeat OFF returns false, anything else wraps to position 0, item
        // 2.
        int next = position + 1;
        if (next >= items.size()) {
            if (trigger == TriggerType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = playOrder != null ? playOrder[next] : next;
        return true;
    }

    /** Moves to the previous track, wrapping at the start. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        int position = playOrder != null ? orderPosition() : currentIndex;
        // Example with 4 items in plain order: from 0 it wraps to 3, from 2 it goes to 1, and
        // position -1 also wraps to the last.
        int previous = position <= 0 ? items.size() - 1 : position - 1;
        currentIndex = playOrder != null ? playOrder[previous] : previous;
    }

    /** Draws a new play order, which starts at the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, new Random());
        // Overwrites order in place, relying on setItems having sized it to the item count.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
        startOrderAtCurrent();
    }

    /** Turns the play order round so that it starts at the current track. */
    private void startOrderAtCurrent() {
        // Example: order [3, 1, 0, 2] with current item 0 starts at position 2 and turns into [0,
        // 2, 3, 1]; a position of 0 or -1 leaves the order as it is.
        int start = orderPosition();
        if (start > 0) {
            int[] turned = new int[order.length];
            for (int i = 0; i < order.length; i++) {
                turned[i] = order[(start + i) % order.length];
            }
            order = turned;
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Two sequential playlists of equal size always have the same identity order; shuffled
        // ones match only with the same drawn order.
        return other != null && shuffleMode == other.shuffleMode && Arrays.equals(order, other.order);
    }

    /**
     * Builds playlists: on a screen from its resource arrays, and in a playlist manager from a
     * screen's playlist, reading the episodes of its podcast feeds.
     */
    public static class PlaylistExpander {
        /**
         * The playlist's folder: it becomes the built playlist's folder and, in a screen's build,
         * its id, and asset feeds are read from it.
         */
        public String cacheFile;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String title;
        public String author;
        public String description;
        public String version;
        public String genre;
        public String imageUri;
        public String[] fileNames;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final String id;
        private final String name;
        private List<AudioItem> expandedItems;
        private boolean failed;
        /**
         * Volatile, so another thread can poll an expansion that runs in expand(), or cancel it.
         */
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;

        /** A screen's builder. */
        public PlaylistExpander(Context context) {
            this(null, null);
            // Kept statically for readFeed, which has no context of its own.
            appContext = context.getApplicationContext();
        }

        /** A manager's expander of the screen's playlist with this id. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            // A manager's expander takes folder, modes and screen class from the template a screen
            // registered; without one they keep their defaults and build() gets a null folder.
            Playlist template = id != null ? templates.get(id) : null;
            if (template != null) {
                cacheFile = template.folder;
                source = template.source;
                shuffleMode = template.shuffleMode;
                repeatMode = template.repeatMode;
                activityClassName = template.activityClassName;
            }
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            fileNames = res.getStringArray(filesId);
            titles = res.getStringArray(titlesId);
            descriptions = res.getStringArray(descriptionsId);
            trackTypes = res.getStringArray(typesId);
            return this;
        }

        /** Takes the tracks and puts each podcast feed's episodes in the feed's place. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            fileNames = files;
            this.titles = titles;
            this.descriptions = descriptions;
            trackTypes = types;
            started = true;
            running = true;
            try {
                List<AudioItem> result = new ArrayList<>();
                // Cancelling stops before the next track, and expandedItems still gets the tracks
                // read so far; build() doesn't check for cancellation.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.PODCAST_FEED) {
                        // A feed's episodes take the feed's place in order, so the indexes of the
                        // tracks after it shift.
                        result.addAll(readFeed(files[i]));
                    } else {
                        result.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                expandedItems = result;
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private List<AudioItem> readFeed(String file) throws IOException, XmlPullParserException {
            InputStream in;
            HttpURLConnection connection = null;
            // Absolute http and https addresses are fetched; anything else is an asset path inside
            // the playlist's folder.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(cacheFile + "/" + file);
            }
            List<AudioItem> episodes = new ArrayList<>();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem episode = null;
                // Only item elements make episodes; title and description tags outside an item,
                // such as the channel's own, are skipped because episode is null there.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, "", "", AudioItem.Type.REMOTE_FILE);
                        } else if (episode != null && "title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // Episodes without an enclosure URL are dropped.
                        if (episode != null && episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // Runs when parsing throws or the loop is cancelled too, so the stream and
                // connection are always closed once parsing has begun.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return episodes;
        }

        /** The playlist, or null when its expansion failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // A screen's build has no id, so the folder serves as the id that templates and
            // managers key on.
            playlist.id = id != null ? id : cacheFile;
            playlist.name = name;
            playlist.folder = cacheFile;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            playlist.genre = genre;
            playlist.imageUri = imageUri;
            playlist.fileNames = fileNames;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            List<AudioItem> tracks = expandedItems;
            // Without an expansion, tracks come straight from the arrays, each feed left as a
            // single item.
            if (tracks == null) {
                tracks = new ArrayList<>();
                for (int i = 0; fileNames != null && i < fileNames.length; i++) {
                    tracks.add(new AudioItem(fileNames[i], titles[i], descriptions[i], AudioItem.Type.valueOf(trackTypes[i])));
                }
            }
            playlist.setItems(tracks);
            // Only a screen's build registers a template, so a manager's expanded copy never
            // replaces it.
            if (id == null && playlist.id != null) {
                templates.put(playlist.id, playlist);
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
     * was written.
     */
    public static class PlaylistLoader {
        public enum CancelReason {
            NONE, CANCELLED
        }

        /**
         * Volatile, so another thread can set CANCELLED and stop a running load between two reads.
         */
        public volatile CancelReason cancelReason = CancelReason.NONE;
        /** When the file read was written, in milliseconds. */
        public long creationTime;

        private final Playlist playlist;
        private JSONObject data;
        private volatile boolean started;
        private volatile boolean running;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason == CancelReason.CANCELLED;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean hasFailed() {
            return failed;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Checked before each read of up to 8192 bytes; a cancelled load returns without
                // data, and read() then throws.
                while (!isCancelled() && (n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // The file holds {"written": millis, "playlist": {...}}; a missing key or
                // malformed text fails the load and is rethrown as an IOException.
                creationTime = json.getLong("written");
                data = json.getJSONObject("playlist");
            } catch (JSONException e) {
                failed = true;
                throw new IOException(filename + " is not a playlist", e);
            } finally {
                running = false;
            }
        }

        /** The playlist that load() read. */
        public Playlist read(Context context) throws IOException {
            if (data == null) {
                throw new IOException("No playlist was read");
            }
            try {
                Playlist result = new Playlist();
                // Optional strings fall back to null; source, the modes, items and currentIndex
                // are required.
                result.id = data.optString("id", null);
                result.name = data.optString("name", null);
                result.title = data.optString("title", null);
                result.author = data.optString("author", null);
                result.description = data.optString("description", null);
                result.version = data.optString("version", null);
                result.genre = data.optString("genre", null);
                result.imageUri = data.optString("imageUri", null);
                result.folder = data.optString("folder", null);
                result.activityClassName = data.optString("activityClassName", null);
                result.source = PlaylistSource.valueOf(data.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                JSONArray tracks = data.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs uri and type; an unknown type name throws
                    // IllegalArgumentException, which is reported as not a playlist.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // The play order isn't saved, so setItems draws a fresh shuffle, which
                // setCurrentIndex then turns to start at the saved track.
                result.setItems(items);
                // A saved index out of range, such as -1 from an empty playlist, leaves the index
                // that setItems chose.
                result.setCurrentIndex(data.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                JSONObject json = new JSONObject();
                // Android's JSONObject.put drops a key whose value is null, so unset fields are
                // left out of the file and read back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                json.put("genre", playlist.genre);
                json.put("imageUri", playlist.imageUri);
                json.put("folder", playlist.folder);
                json.put("activityClassName", playlist.activityClassName);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Only the current index is saved, not the shuffled order.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                json.put("items", tracks);
                // The write time sits in the outer object, where load() reads it into
                // creationTime.
                JSONObject file = new JSONObject().put("written", System.currentTimeMillis()).put("playlist", json);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }
    }
}
