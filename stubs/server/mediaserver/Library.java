// Part of the stand-in for the media server the app talks to (for runs and tests here):
// maps the media folder to item ids and item JSON, computed from the files on every call.
package mediaserver;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Ids: photos/ = M1, music/ = M2, video/ = M3; below them every path segment adds "$" and the
 * 8 hex digits of the CRC32 of that child's path relative to the root ("music/Artist One"), so
 * the leaf alone identifies an item in the whole library.
 */
final class Library {
    static final String[] TOPS = {"photos", "music", "video"};
    static final List<String> COVERS = List.of("cover.png", "cover.jpg", "cover.jpeg", "folder.jpg", "folder.png");

    private final File root;

    Library(File root) {
        try {
            this.root = root.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- kinds of files ----

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    private static final Map<String, String> MIME = Map.ofEntries(
            Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"), Map.entry("bmp", "image/bmp"), Map.entry("wav", "audio/x-wav"),
            Map.entry("mp3", "audio/mpeg"), Map.entry("ogg", "audio/ogg"), Map.entry("flac", "audio/flac"),
            Map.entry("m4a", "audio/mp4"), Map.entry("mp4", "video/mp4"), Map.entry("mkv", "video/x-matroska"),
            Map.entry("avi", "video/x-msvideo"), Map.entry("mov", "video/quicktime"));

    /** "image", "audio", "video" or null. */
    static String typeOf(String name) {
        String m = MIME.get(ext(name));
        return m == null ? null : m.substring(0, m.indexOf('/'));
    }

    static String mimeOf(String name) {
        return ext(name).equals("m3u") ? "audio/x-mpegurl" : MIME.getOrDefault(ext(name), "application/octet-stream");
    }

    // ---- paths and ids ----

    /** Path relative to the root with "/" separators, or null when outside it. */
    String rel(File f) {
        try {
            String r = root.toPath().relativize(f.getCanonicalFile().toPath()).toString();
            r = r.replace(File.separatorChar, '/');
            return r.isEmpty() || r.startsWith("..") ? null : r;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    static String token(String relPath) {
        CRC32 crc = new CRC32();
        crc.update(relPath.getBytes(StandardCharsets.UTF_8));
        return String.format("%08x", crc.getValue());
    }

    /** The id of a file or folder below photos/, music/ or video/; null elsewhere. */
    String idOf(File f) {
        String r = rel(f);
        if (r == null) return null;
        String[] seg = r.split("/");
        int top = Arrays.asList(TOPS).indexOf(seg[0]);
        if (top < 0) return null;
        StringBuilder id = new StringBuilder("M").append(top + 1);
        String path = seg[0];
        for (int i = 1; i < seg.length; i++) {
            path += "/" + seg[i];
            id.append('$').append(token(path));
        }
        return id.toString();
    }

    static boolean hidden(File f) {
        return f.getName().startsWith(".") || f.isHidden();
    }

    /** Walks the id's segments from its top folder; null when nothing matches. */
    File resolve(String id) {
        String[] seg = id == null ? new String[] {""} : id.split("\\$", -1);
        int top = Arrays.asList("M1", "M2", "M3").indexOf(seg[0]);
        File cur = top < 0 ? null : new File(root, TOPS[top]);
        for (int i = 1; i < seg.length && cur != null; i++) {
            File[] kids = cur.listFiles();
            String path = rel(cur);
            cur = null;
            for (File k : kids == null ? new File[0] : kids) {
                if (!hidden(k) && token(path + "/" + k.getName()).equals(seg[i])) cur = k;
            }
        }
        return cur != null && cur.exists() ? cur : null;
    }

    /** Resolves "/a%20b/c.png" style paths (already split off the prefix) to a file in the root. */
    File fileAt(String rawPath) {
        File f = root;
        for (String s : rawPath.split("/")) {
            if (s.isEmpty()) continue;
            String d = URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); // "+" stays "+" in a path
            if (d.startsWith(".") || d.contains("/") || d.contains("\\")) return null; // no "..", no hidden files
            f = new File(f, d);
        }
        return f.isFile() && idOf(f) != null ? f : null;
    }

    static String encodePath(String relPath) {
        StringBuilder sb = new StringBuilder();
        for (String s : relPath.split("/")) {
            sb.append('/').append(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    // ---- listings ----

    boolean inMusic(File f) {
        String r = rel(f);
        return r != null && (r.equals("music") || r.startsWith("music/"));
    }

    boolean isPlaylist(File f) {
        return f.isFile() && ext(f.getName()).equals("m3u") && inMusic(f);
    }

    /** Children of a folder or the tracks of a playlist, as item maps; null when not listable. */
    List<Map<String, Object>> list(File dir) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (isPlaylist(dir)) {
            for (File f : playlistTracks(dir)) {
                Map<String, Object> it = item(f);
                if (it != null) out.add(it);
            }
            return out;
        }
        if (!dir.isDirectory()) return null;
        File[] kids = dir.listFiles();
        if (kids == null) return out;
        Arrays.sort(kids, (a, b) -> {
            int c = a.getName().compareToIgnoreCase(b.getName());
            return c != 0 ? c : a.getName().compareTo(b.getName());
        });
        boolean music = inMusic(dir);
        for (File k : kids) {
            if (hidden(k)) continue;
            String lower = k.getName().toLowerCase(Locale.ROOT);
            if (k.isFile() && music && (ext(lower).equals("txt") || COVERS.contains(lower))) continue;
            Map<String, Object> it = item(k);
            if (it != null) out.add(it);
        }
        return out;
    }

    List<File> playlistTracks(File m3u) {
        List<File> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8)) {
                line = line.strip();
                if (line.startsWith("\uFEFF")) line = line.substring(1);
                if (line.isEmpty() || line.startsWith("#") || line.contains("://")) continue;
                File f = new File(line.replace('\\', '/'));
                if (!f.isAbsolute()) f = new File(m3u.getParentFile(), line.replace('\\', '/'));
                if (f.isFile() && idOf(f) != null) out.add(f);
            }
        } catch (IOException e) {
            // an unreadable playlist lists nothing
        }
        return out;
    }

    /** The item map the app reads, or null for a file the server does not show. */
    Map<String, Object> item(File f) {
        String id = idOf(f), r = rel(f), name = f.getName();
        if (id == null || r == null) return null;
        String[] seg = r.split("/");
        boolean dir = f.isDirectory(), playlist = !dir && isPlaylist(f);
        String type = dir ? (seg[0].equals("music") && seg.length == 3 ? "malbum" : "container")
                : playlist ? "playlist" : typeOf(name);
        if (type == null) return null;
        String url = "/browse/?id=" + id, thumb = "", artist = "", album = "";
        int duration = 0;
        if (!dir && !playlist) {
            url = "/file" + encodePath(r) + "?id=" + id;
            if (type.equals("image")) thumb = "/thumb" + encodePath(r) + "?id=" + id;
            if (type.equals("audio")) {
                if (seg[0].equals("music") && seg.length == 4) {
                    artist = seg[1];
                    album = seg[2];
                }
                duration = durationOf(f);
                File cover = coverOf(f.getParentFile());
                if (cover != null) thumb = "/thumb" + encodePath(rel(cover)) + "?id=" + idOf(cover);
            }
        }
        return Json.obj("id", id, "url", url, "type", type, "container", dir || playlist,
                "title", dir ? name : baseName(name), "artist", artist, "album", album, "extra", "",
                "mime_type", dir ? "" : mimeOf(name), "duration_raw", duration,
                "duration_fmt", type.equals("audio") ? String.format("%d:%02d", duration / 60, duration % 60) : "",
                "last_modified", f.lastModified() / 1000, "thumb", thumb);
    }

    static File coverOf(File dir) {
        File[] kids = dir == null ? null : dir.listFiles();
        for (String c : COVERS) {
            for (File k : kids == null ? new File[0] : kids) {
                if (k.isFile() && k.getName().equalsIgnoreCase(c)) return k;
            }
        }
        return null;
    }

    /** Seconds of a WAV file from its header (data size / byte rate, at least 1); 0 for other formats. */
    static int durationOf(File f) {
        if (!ext(f.getName()).equals("wav")) return 0;
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[(int) Math.min(in.length(), 1 << 16)];
            in.readFully(head);
            ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            if (head.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return 0; // RIFF, WAVE
            long byteRate = 0;
            for (int p = 12; p + 8 <= head.length; ) {
                String chunk = new String(head, p, 4, StandardCharsets.US_ASCII);
                long size = b.getInt(p + 4) & 0xffffffffL;
                if (chunk.equals("fmt ") && p + 20 <= head.length) byteRate = b.getInt(p + 16) & 0xffffffffL;
                if (chunk.equals("data")) {
                    size = Math.min(size, in.length() - p - 8);
                    return byteRate <= 0 || size <= 0 ? 0 : (int) Math.max(1, size / byteRate);
                }
                p += 8 + size + (size & 1);
            }
        } catch (IOException | RuntimeException e) {
            // not a readable WAV
        }
        return 0;
    }

    /** The text of the .txt beside an audio file with the same base name, or null. */
    static String lyricsOf(File track) {
        if (track == null || !track.isFile() || !"audio".equals(typeOf(track.getName()))) return null;
        try {
            return Files.readString(new File(track.getParentFile(), baseName(track.getName()) + ".txt").toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
