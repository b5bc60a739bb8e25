// Part of the stand-in for the media server the app talks to (for runs and tests here):
// one remote player, a plain device without audio output that keeps a playlist and a clock.
package mediaserver;

import java.util.*;

final class Player {
    final String uid;
    final String name;

    private String itemsRaw = "[]";
    private int[] durations = new int[0];
    private int index = -1;
    private String state = "stopped";
    private long accumulatedMs;      // position when (last) not playing, or at startedAt
    private long startedAt;          // clock when playing last (re)started
    private int volume = 50;
    private long version = 1;

    Player(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    private long positionMs(long now) {
        return state.equals("playing") ? accumulatedMs + (now - startedAt) : accumulatedMs;
    }

    private void changed() {
        version++;
        notifyAll();
    }

    private void moveTo(int newIndex, long now) {
        index = newIndex;
        accumulatedMs = 0;
        startedAt = now;
    }

    /** Moves on to the next item (or stops after the last) when the current one has ended. */
    private void tick(long now) {
        while (state.equals("playing") && index >= 0 && index < durations.length && durations[index] > 0) {
            long over = positionMs(now) - durations[index] * 1000L;
            if (over < 0) return;
            if (index + 1 < durations.length) {
                moveTo(index + 1, now - over);
            } else {
                state = "stopped";
                accumulatedMs = 0;
            }
            changed();
        }
    }

    /** Applies one command; throws IllegalArgumentException for a bad command or field. */
    synchronized void command(Map<String, String> f) {
        long now = now();
        tick(now);
        String cmd = f.getOrDefault("cmd", "");
        switch (cmd) {
            case "play" -> {
                String raw = f.get("items");
                if (raw == null) throw new IllegalArgumentException("items missing");
                Object parsed = Json.parse(raw);
                if (!(parsed instanceof List<?> list)) throw new IllegalArgumentException("items is not an array");
                int i = intField(f, "index", 0);
                if (i < 0 || i >= list.size()) throw new IllegalArgumentException("index out of range");
                int[] d = new int[list.size()];
                for (int k = 0; k < d.length; k++) {
                    Object o = list.get(k) instanceof Map<?, ?> m ? m.get("duration_raw") : null;
                    d[k] = o instanceof Number n ? n.intValue() : 0;
                }
                itemsRaw = raw.strip();
                durations = d;
                moveTo(i, now);
                state = "playing";
            }
            case "play_pause" -> {
                if (state.equals("playing")) {
                    accumulatedMs = positionMs(now);
                    state = "paused";
                } else if (state.equals("paused")) {
                    startedAt = now;
                    state = "playing";
                } else if (index >= 0 && durations.length > 0) {
                    moveTo(index, now);
                    state = "playing";
                } else {
                    return;
                }
            }
            case "next" -> {
                if (index + 1 >= durations.length) return;
                moveTo(index + 1, now);
            }
            case "prev" -> {
                if (index < 0) return;
                moveTo(index > 0 ? index - 1 : 0, now);
            }
            case "stop" -> {
                state = "stopped";
                accumulatedMs = 0;
            }
            case "seek" -> {
                if (!f.containsKey("position")) throw new IllegalArgumentException("position missing");
                accumulatedMs = Math.max(0, intField(f, "position", 0)) * 1000L;
                startedAt = now;
            }
            case "volume_up" -> volume = Math.min(100, volume + 10);
            case "volume_down" -> volume = Math.max(0, volume - 10);
            default -> throw new IllegalArgumentException("unknown cmd '" + cmd + "'");
        }
        changed();
        tick(now);
    }

    private static int intField(Map<String, String> f, String key, int dflt) {
        String v = f.get(key);
        if (v == null || v.isBlank()) return dflt;
        try {
            return (int) Double.parseDouble(v.strip());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad " + key);
        }
    }

    /**
     * Long poll: answers at once when the version differs from known (or known is null),
     * otherwise after a change, after 1 s while playing, or after 10 s.
     */
    synchronized Map<String, Object> status(Long known) throws InterruptedException {
        long start = now();
        while (true) {
            long now = now();
            tick(now);
            if (known == null || known != version) break;
            boolean playing = state.equals("playing");
            long limit = start + (playing ? 1000 : 10000);
            if (now >= limit) break;
            long wakeAt = limit;
            if (playing && index >= 0 && index < durations.length && durations[index] > 0) {
                wakeAt = Math.min(wakeAt, now + durations[index] * 1000L - positionMs(now));
            }
            wait(Math.max(1, wakeAt - now));
        }
        long now = now();
        tick(now);
        return Json.obj("uid", uid, "version", version, "state", state, "index", index,
                "position", (int) (positionMs(now) / 1000), "volume", volume, "items", new Json.Raw(itemsRaw));
    }
}
