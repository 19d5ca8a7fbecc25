/*
 * Checks the SDK's rules one piece at a time under Robolectric: permission-mask normalizing and
 * base version codes, the length-framed parcel format, canonical ids, how OneDmChunks and
 * OneDmBatchRun cut work into units and join replies back by position, and how OneDmRuntime picks
 * an app. Each test drives a piece directly with hand-built parcels or OneDmResult replies, so no
 * service or binder is involved. Only the last test touches the system, installing a package
 * through Robolectric's package manager shadow.
 */
package idm.internet.download.manager.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BadParcelableException;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the jobs rest on, taken one part at a time. */
@RunWith(RobolectricTestRunner.class)
public class OneDmRulesTest {

    @Test
    public void normalizeAndBaseVersion() {
        // FILES without READ goes; SIGN_INS stays beside ADD.
        assertEquals(66L, OneDm.normalize(98L));
        // DELETE_FILES beside READ alone is dropped, leaving exactly READ.
        assertEquals(OneDm.PERMISSION_READ, OneDm.normalize(OneDm.PERMISSION_READ | OneDm.PERMISSION_DELETE_FILES));
        // The extra bit 1L << 33 is cleared, so CONTROL comes back alone.
        assertEquals(OneDm.PERMISSION_CONTROL, OneDm.normalize(1L << 33 | OneDm.PERMISSION_CONTROL));
        // With every bit set, the result is exactly PERMISSIONS_DEFINED.
        assertEquals(OneDm.PERMISSIONS_DEFINED, OneDm.normalize(-1L));
        // ALL_DOWNLOADS passes through unchanged even with no READ beside it.
        assertEquals(OneDm.ALL_DOWNLOADS, OneDm.normalize(OneDm.ALL_DOWNLOADS));
        // The base version is the last four decimal digits: 30267 keeps 0267, read as 267, and
        // 12345678 keeps 5678.
        assertEquals(267, OneDm.getBaseVersionCode(30267));
        assertEquals(5678, OneDm.getBaseVersionCode(12345678));
    }

    @Test
    public void framesSkipUnknownFieldsDefaultAbsentOnesAndRefuseOverruns() {
        Parcel p = Parcel.obtain();
        OneDmRequest sent = new OneDmRequest("http://a/").id("x").header("H", "v").overwrite(true);
        sent.writeToParcel(p, 0);
        // A newer writer's extra field inside the frame, then a value after it.
        int end = p.dataPosition();
        // The 99 plays a field that a newer writer appended. Rewriting the length header at offset
        // 0 to end widens the frame by four bytes so that it takes the 99 in.
        p.writeInt(99);
        p.setDataPosition(0);
        p.writeInt(end);
        p.setDataPosition(end + 4);
        // The 7 sits just past the widened frame, so the final readInt proves the reader stops
        // exactly at the frame's end.
        p.writeInt(7);
        p.setDataPosition(0);
        OneDmRequest read = OneDmRequest.read(p, p.dataSize());
        assertEquals("v", read.getHeaderValue(0));
        assertTrue(read.isOverwrite());
        // Equal sizes show that the unknown field was skipped, not carried into the request that
        // was read.
        assertEquals(sent.getParcelSize(), read.getParcelSize());
        assertEquals(7, p.readInt());

        // A frame holding only an id: every other field takes its default.
        Parcel q = Parcel.obtain();
        // A frame written by hand with one string field, so every later field is absent.
        int frame = ParcelFrame.begin(q);
        ParcelFrame.writeString(q, "only");
        ParcelFrame.end(q, frame);
        q.setDataPosition(0);
        OneDmDownload d = OneDmDownload.CREATOR.createFromParcel(q);
        assertEquals("only", d.getId());
        assertEquals("", d.getFileName());
        assertEquals(-1, d.getTotalBytes());
        assertEquals(-1, d.getProgress());

        // A frame longer than the parcel, and a field cut short inside its frame.
        Parcel t = Parcel.obtain();
        // The length 40 claims more bytes than the four that follow, so reading must fail rather
        // than run past the parcel.
        t.writeInt(40);
        t.writeInt(1);
        t.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> OneDmResult.CREATOR.createFromParcel(t));
        Parcel u = Parcel.obtain();
        // A four-byte frame holding one int is too short for what OneDmProgress reads, and it must
        // also be refused.
        u.writeInt(4);
        u.writeInt(1);
        u.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> OneDmProgress.CREATOR.createFromParcel(u));

        // More than a unit of ids, or one over 64 characters, is refused whole.
        assertThrows(BadParcelableException.class, () -> roundTrip(new OneDmIds(Collections.nCopies(101, "a"))));
        char[] longId = new char[65];
        Arrays.fill(longId, 'a');
        assertThrows(BadParcelableException.class, () -> roundTrip(new OneDmIds(Collections.singletonList(new String(longId)))));
    }

    /**
     * Writes and then reads back, so a refusal raised on either side satisfies the assertThrows
     * calls above.
     */
    private static OneDmIds roundTrip(OneDmIds ids) {
        Parcel p = Parcel.obtain();
        ids.writeToParcel(p, 0);
        p.setDataPosition(0);
        return OneDmIds.CREATOR.createFromParcel(p);
    }

    @Test
    public void canonicalIdsAreUpperCaseAsciiUpTo64() {
        // Lower case is raised, and underscore, hyphen and digits are kept. A space, a non-ASCII
        // letter or the empty string give null.
        assertEquals("JOB_7A-X", OneDmClient.canonical("job_7a-x"));
        assertNull(OneDmClient.canonical("job 7"));
        assertNull(OneDmClient.canonical("caf\u00e9"));
        assertNull(OneDmClient.canonical(""));
        // Exactly 64 characters is accepted, and one more makes the result null.
        char[] id = new char[64];
        Arrays.fill(id, 'z');
        assertEquals(64, OneDmClient.canonical(new String(id)).length());
        assertNull(OneDmClient.canonical(new String(id) + "z"));
    }

    /**
     * A reply with overall code 0, the given item codes and an array of null ids.
     */
    private static OneDmResult items(int[] codes) {
        return new OneDmResult.Builder(0).items(codes, new String[codes.length]).build();
    }

    @Test
    public void chunksSendUnitsOfAHundredAndJoinCodesByPosition() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 250; i++) ids.add("a" + i);
        // A0 repeats a0 once canonical, and "bad id" has no canonical form. Both keep their slots
        // but travel as empty strings, as the next assertions show.
        ids.set(1, "A0");
        ids.set(2, "bad id");
        OneDmChunks chunks = OneDmChunks.prepare(ids);
        List<String> first = chunks.unit().getIds();
        assertEquals(100, first.size());
        assertEquals(Arrays.asList("A0", "", ""), first.subList(0, 3));
        // A null return means the run goes on with the next unit, here A100 to A199.
        assertNull(chunks.answered(items(new int[100])));
        assertEquals("A100", chunks.unit().getIds().get(0));
        // A whole-unit refusal with code 101 also continues. The test later finds 101 at each item
        // of that unit, such as index 150.
        assertNull(chunks.answered(new OneDmResult.Builder(101).missingPermissions(4).build()));
        assertEquals(50, chunks.unit().getIds().size());
        // A reply that does not cover its unit counts as an internal error.
        assertSame(OneDmCall.JOINED, chunks.answered(items(new int[49])));
        OneDmResult joined = chunks.joined();
        assertEquals(0, joined.getCode());
        assertEquals(0, joined.getItemCodes()[0]);
        assertEquals(101, joined.getItemCodes()[150]);
        // Index 220 lies in the third unit, whose reply held 49 codes for 50 ids, so it gets 116.
        // The missing permissions 4 carry over from the second reply.
        assertEquals(116, joined.getItemCodes()[220]);
        assertEquals(4, joined.getMissingPermissions());
        // The duplicate at index 1 reports the canonical id it shares, while the invalid one at
        // index 2 stays empty.
        assertEquals("A0", joined.getItemIds()[1]);
        assertEquals("", joined.getItemIds()[2]);

        OneDmChunks cut = OneDmChunks.prepare(ids.subList(0, 150));
        // Ending before any reply stamps the ending code on every item, down to the last at 149,
        // and uses it as the overall code.
        OneDmResult ended = cut.endedWith(OneDmResult.of(203));
        assertEquals(203, ended.getCode());
        assertEquals(203, ended.getItemCodes()[149]);
        // A result that has already ended, handed back, is returned as the same object.
        assertSame(ended, cut.endedWith(ended));
    }

    /**
     * The header's length sets the request's parcel size, so a group can be pushed past one slice.
     */
    private static OneDmRequest sized(String id, int headerChars) {
        char[] value = new char[headerChars];
        Arrays.fill(value, 'v');
        return new OneDmRequest("http://h/" + id).id(id).header("X", new String(value));
    }

    @Test
    public void batchRunGroupsAndSlices() {
        OneDmRequest[] many = new OneDmRequest[250];
        for (int i = 0; i < many.length; i++) many[i] = new OneDmRequest("http://h/" + i).id("r" + i);
        // The null at 3 and R0 at 4, a repeat of r0 once canonical, are held back, which leaves
        // 248 to send.
        many[3] = null;
        many[4] = new OneDmRequest("http://h/again").id("R0");
        OneDmBatchRun run = OneDmBatchRun.prepare(many, false, false);
        int[] sizes = new int[3];
        for (int group = 0; group < 3; group++) {
            OneDmBatch unit = run.unit();
            assertTrue(unit.isFinal());
            sizes[group] = OneDmBatch.parse(unit.bytes).size();
            int[] ones = new int[sizes[group]];
            Arrays.fill(ones, 1);
            OneDmResult reply = new OneDmResult.Builder(0).items(ones, new String[ones.length]).build();
            reply.markFinal(0);
            // Two NEXTs and then DONE, since 248 requests need three units of at most 100.
            assertEquals(group < 2 ? OneDmBatchRun.NEXT : OneDmBatchRun.DONE, run.answered(reply, 0, 0));
        }
        // The null entry and the repeated id never travel.
        assertArrayEquals(new int[] {100, 100, 48}, sizes);
        OneDmResult result = run.result();
        // Both held-back entries are answered 104 without being sent, while sent items keep the
        // reply's code 1.
        assertEquals(104, result.getItemCodes()[3]);
        assertEquals(104, result.getItemCodes()[4]);
        assertEquals(1, result.getItemCodes()[249]);
        // A one-item run whose request is null answers its refusal.
        assertEquals(104, OneDmBatchRun.prepare(new OneDmRequest[] {null}, true, false).result().getCode());

        OneDmBatchRun big = OneDmBatchRun.prepare(new OneDmRequest[] {sized("b1", 40_000), sized("b2", 40_000),
                sized("b3", 200_000)}, false, false);
        OneDmBatch first = big.unit();
        // Two 40,000-character headers need more than MAX_BATCH_BYTES, so the group goes as two
        // slices of one stream, and the first slice is filled exactly.
        assertFalse(first.isFinal());
        assertEquals(0, first.ordinal);
        assertEquals(OneDm.MAX_BATCH_BYTES, first.bytes.length);
        OneDmResult through = new OneDmResult.Builder(0).build();
        through.markFinal(0);
        // A final reply with no items still lets the run send the next slice.
        assertEquals(OneDmBatchRun.NEXT, big.answered(through, 0, 0));
        OneDmBatch last = big.unit();
        assertTrue(last.isFinal());
        assertEquals(first.stream, last.stream);
        assertEquals(last.total, first.bytes.length + last.bytes.length);
        // Joining both slices rebuilds the two 40,000-character requests. The 200,000-character
        // one is not in this group.
        assertEquals(2, OneDmBatch.parse(joinBytes(first, last)).size());
    }

    /**
     * Concatenates the slices in ordinal order, as the receiving side joins them.
     */
    private static byte[] joinBytes(OneDmBatch a, OneDmBatch b) {
        byte[] out = Arrays.copyOf(a.bytes, a.bytes.length + b.bytes.length);
        System.arraycopy(b.bytes, 0, out, a.bytes.length, b.bytes.length);
        return out;
    }

    @Test
    public void batchRunSettlesBusyRateDeniedAndFolderItems() {
        OneDmRequest[] five = new OneDmRequest[5];
        for (int i = 0; i < 5; i++) five[i] = new OneDmRequest("http://h/" + i).id("i" + i);
        OneDmBatchRun run = OneDmBatchRun.prepare(five, false, false);
        run.unit();
        OneDmResult reply = new OneDmResult.Builder(0).items(new int[] {1, 112, 113, 101, 107},
                new String[] {"I0", "", "", "", ""}).missingPermissions(2).folder("F").busyReason(3)
                .retryAfterMs(500).build();
        reply.markFinal(0);
        // The busy item waits first, behind the reply, and goes again alone.
        assertEquals(OneDmBatchRun.WAIT, run.answered(reply, 0, 7));
        assertEquals(1, run.waitingCount());
        assertEquals(7, run.markAt(0));
        assertEquals(Collections.singletonList("I1"), run.waitingIds());
        assertEquals(1, OneDmBatch.parse(run.unit().bytes).size());
        OneDmResult again = new OneDmResult.Builder(0).items(new int[] {1}, new String[] {"I1"}).build();
        again.markFinal(0);
        // Then the rate-limited one, with its own due time.
        assertEquals(OneDmBatchRun.WAIT, run.answered(again, 100, 8));
        assertTrue(run.ratePending());
        assertEquals(500, run.waitDue);
        assertEquals(Collections.singletonList("I2"), run.waitingIds());
        // spent settles the rate-limited item with the given 113 and finishes the run.
        assertEquals(OneDmBatchRun.DONE, run.spent(OneDmResult.of(113)));
        OneDmResult result = run.result();
        // The retried item took the 1 from its second reply, and the others keep the first reply's
        // codes.
        assertArrayEquals(new int[] {1, 1, 113, 101, 107}, result.getItemCodes());
        assertEquals(2, result.getMissingPermissions());
        assertEquals("F", result.getFolder());
        // The test expects position 4, the item answered 107.
        assertEquals(4, run.earliestNamed().position);
    }

    @Test
    public void selectOffersTheMainAppWhenNoneIsInstalled() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        OneDmRuntime.Selection none = OneDmRuntime.select(pm, new String[] {OneDm.APP_1DM_PLUS, OneDm.APP_1DM});
        // With nothing installed, code 200 and APP_1DM are expected even though APP_1DM_PLUS is
        // listed first.
        assertEquals(200, none.code);
        assertEquals(OneDm.APP_1DM, none.packageName);
        // When APP_1DM_PLUS is the only candidate, it is the one offered.
        assertEquals(OneDm.APP_1DM_PLUS, OneDmRuntime.select(pm, new String[] {OneDm.APP_1DM_PLUS}).packageName);
        PackageInfo plus = new PackageInfo();
        plus.packageName = OneDm.APP_1DM_PLUS;
        // Version 10267 has base 267 under the last-four-digits rule checked above.
        plus.setLongVersionCode(10267);
        shadowOf(pm).installPackage(plus);
        // The installed package wins over APP_1DM, which is listed before it, and the code is 0.
        OneDmRuntime.Selection ready = OneDmRuntime.select(pm, new String[] {OneDm.APP_1DM, OneDm.APP_1DM_PLUS});
        assertEquals(0, ready.code);
        assertEquals(OneDm.APP_1DM_PLUS, ready.packageName);
    }
}
