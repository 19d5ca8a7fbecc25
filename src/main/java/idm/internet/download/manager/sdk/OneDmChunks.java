/*
 * Splits one pause, resume or remove call over many ids into units of at most 100 and merges the
 * units' answers into one result with a code for each source position. prepare canonicalises the
 * ids once. The caller then alternates unit() with answered(), which moves next forward, until
 * answered returns JOINED. joined() builds the merged result, and endedWith fills the remaining
 * units with one final answer.
 */
package idm.internet.download.manager.sdk;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One multi-id call sent in units of at most 100 ids. Combines the per-unit results into one,
 * with a code for every source position.
 */
final class OneDmChunks {

    private final String[] sent;     // what goes on the wire; "" for an invalid id or a repeat
    private final String[] shown;    // what the positions report; "" for an invalid id
    private final int[] codes;
    /** Every distinct canonical id, in first-seen order. */
    final Set<String> held;
    private int next;
    private boolean anyOk;
    private OneDmResult firstRefusal;
    private long missing, granted;
    private long retryAfter;
    /** The first non-empty folder any unit reported. */
    private String folder;
    private int busyCommon = -1;
    /** The last combined answer, so {@link #isCombined} can recognise it. */
    private OneDmResult combined;

    private OneDmChunks(String[] sent, String[] shown, Set<String> held) {
        this.sent = sent;
        this.shown = shown;
        this.held = held;
        codes = new int[sent.length];
    }

    /**
     * Positions keep the source order. For example, ids that canonicalise to x, x, y give sent x,
     * "", y and shown x, x, y. A raw id that canonical maps to null shows and sends "".
     */
    static OneDmChunks prepare(List<String> source) {
        int n = source.size();
        String[] sent = new String[n], shown = new String[n];
        LinkedHashSet<String> held = new LinkedHashSet<>(Math.max(4, n * 2));
        int i = 0;
        for (String raw : source) {
            String id = OneDmClient.canonical(raw);
            shown[i] = id != null ? id : "";
            // each id is sent only at its first position
            sent[i++] = id != null && held.add(id) ? id : "";
        }
        return new OneDmChunks(sent, shown, held);
    }

    OneDmIds unit() {
        return new OneDmIds(Arrays.asList(sent).subList(next, end()));
    }

    /**
     * For 250 ids the units are 0–99, 100–199 and 200–249; with no ids at all there is one empty
     * unit.
     */
    private int end() {
        return Math.min(sent.length, next + OneDm.MAX_BATCH);
    }

    /** Records one unit's answer; null until the last unit has answered, then {@link OneDmCall#JOINED}. */
    OneDmResult answered(OneDmResult unit) {
        // Per-position codes are copied only for a code-0 reply whose item codes match the unit's
        // length, or an empty reply to an empty unit. Any other reply stamps its own code on the
        // whole unit, or 116 when the code is 0 but the positions do not match. Among 112 answers,
        // busyCommon keeps one busy reason while all replies agree; differing reasons set it to 0.
        final int end = end();
        int[] answers = unit.getItemCodes();
        // per-position codes are taken only when the reply covers exactly this unit
        boolean positional = unit.getCode() == 0
                && (answers != null ? answers.length == end - next : end == next);
        if (positional) {
            anyOk = true;
            for (int j = next; j < end; j++) {
                codes[j] = answers[j - next];
                if (codes[j] == OneDm.ERROR_BUSY) busyCommon = busyCommon == -1
                        || busyCommon == unit.getBusyReason() ? unit.getBusyReason() : 0;
            }
        } else {
            int code = unit.getCode() == 0 ? OneDm.ERROR_INTERNAL : unit.getCode();
            for (int j = next; j < end; j++) codes[j] = code;
            if (firstRefusal == null) {
                firstRefusal = unit;
            }
            if (code == OneDm.ERROR_PERMISSION_DENIED) missing |= unit.getMissingPermissions();
            if (code == OneDm.ERROR_BUSY && end > next) {
                busyCommon = busyCommon == -1 || busyCommon == unit.getBusyReason()
                        ? unit.getBusyReason() : 0;
            }
        }
        if (folder == null && !unit.getFolder().isEmpty()) folder = unit.getFolder();
        // granted is replaced, not merged, so the last unit that reported a mask or code 101 wins.
        if (unit.getGrantedPermissions() != 0 || unit.getCode() == OneDm.ERROR_PERMISSION_DENIED) {
            granted = unit.getGrantedPermissions();
        }
        retryAfter = Math.max(retryAfter, unit.getRetryAfterMs());
        next = end;
        return next < sent.length ? null : OneDmCall.JOINED;
    }

    /** Applies the same answer to every remaining unit and returns the combined result. */
    OneDmResult endedWith(OneDmResult answer) {
        // Returns an already combined answer as is; otherwise the same answer is recorded for the
        // current unit and each one after it.
        if (answer == combined) {
            return answer;
        }
        while (answered(answer) == null) {
        }
        return joined();
    }

    boolean isCombined(OneDmResult answer) {
        return answer == combined;
    }

    /**
     * The outer code stays 0 if any unit answered positionally; otherwise it is the first
     * refusal's code, or 116 if that code was 0. Missing permissions, retry delay, folder and busy
     * reason are added only when set, and the result is kept for isCombined.
     */
    OneDmResult joined() {
        int outer = 0;
        if (!anyOk && firstRefusal != null) {
            outer = codeOf(firstRefusal);
        }
        OneDmResult.Builder b = new OneDmResult.Builder(outer).items(codes, shown).grantedPermissions(granted);
        if (missing != 0) {
            b.missingPermissions(missing);
        }
        if (retryAfter > 0) {
            b.retryAfterMs(retryAfter);
        }
        if (folder != null) {
            b.folder(folder);
        }
        if (busyCommon > 0) {
            b.busyReason(busyCommon);
        }
        return combined = b.build();
    }

    private static int codeOf(OneDmResult result) {
        return result.getCode() == 0 ? OneDm.ERROR_INTERNAL : result.getCode();
    }
}
