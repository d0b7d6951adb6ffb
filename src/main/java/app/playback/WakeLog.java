package app.playback;

/**
 * Rolling log of recent voice interactions: at most keepLines finished entries plus one
 * in-progress entry. All mutators are synchronized so entries from different threads never
 * interleave.
 */
public final class WakeLog {

    private static final int keepLines = 6;

    public final java.util.ArrayDeque<String> history = new java.util.ArrayDeque<>();
    public StringBuilder pending;
    public int wakeCount;
    public int otherCount;

    public final synchronized String describe() {
        java.util.ArrayList<String> all = new java.util.ArrayList<>(history);
        if (pending != null) {
            all.add(pending.toString() + " → （还在进行）");
        }
        String head = "这次开机唤醒词认出 " + wakeCount + " 次"
                + (otherCount > 0 ? "（另有 " + otherCount + " 次认出的不是唤醒词）" : "");
        if (all.isEmpty()) {
            return head + "；还没用过语音";
        }
        return head + "；最近：" + String.join("；", all);
    }

    public final synchronized void beginEntry(String source, long nowMs) {
        // Starting a new entry while one is open closes the old one first, so no entry is lost or
        // merged into the next.
        if (pending != null) {
            finishPending("被下一句打断");
        }
        String how;
        switch (source) {
            case "wake": how = "唤醒"; break;
            case "followup": how = "连续对话"; break;
            case "dock": how = "点 Dock 语音键"; break;
            case "task": how = "自动化"; break;
            case "debug": how = "调试"; break;
            case "settings": how = "设置页「试一下」"; break;
            // Unknown sources are still logged, with the raw source string kept in the label.
            default: how = "点语音（" + source + "）"; break;
        }
        pending = new StringBuilder(
                new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.CHINA)
                        .format(new java.util.Date(nowMs)))
                .append(' ').append(how);
    }

    public final synchronized void appendNote(String note) {
        if (pending != null) {
            pending.append(" → ").append(note);
        }
    }

    /**
     * No-op when nothing is open, so a stray finish after an interruption adds no blank entry.
     */
    public final synchronized void finishPending(String outcome) {
        if (pending == null) {
            return;
        }
        pending.append(" → ").append(outcome);
        history.addLast(pending.toString());
        // Drops the oldest entries so history never holds more than keepLines items.
        while (history.size() > keepLines) {
            history.removeFirst();
        }
        pending = null;
    }

    /**
     * Records a one-shot event as a complete entry; any open entry is closed as interrupted first.
     */
    public final synchronized void logEvent(long nowMs, String what, String outcome) {
        beginEntry(what, nowMs);
        finishPending(outcome);
    }
}
