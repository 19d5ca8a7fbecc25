/*
 * Defines the codes, bit masks and limits that both sides of the 1DM SDK protocol must agree on,
 * plus two pure helpers. Permissions are single bits in a long, grouped into BASIC, DANGEROUS and
 * DEFINED. normalize trims a mask to the defined bits and drops any bit whose prerequisite is
 * missing. getBaseVersionCode reduces a version code to the form MIN_BASE_VERSION uses; the class
 * holds no state.
 */
package idm.internet.download.manager.sdk;

/**
 * Protocol constants shared by the library and the 1DM side.
 */
public final class OneDm {

    private OneDm() {
    }

    /** 1DM package. */
    public static final String APP_1DM = "idm.internet.download.manager";

    /** 1DM+ package. */
    public static final String APP_1DM_PLUS = "idm.internet.download.manager.plus";

    // --- availability states ---

    public static final int READY = 0;
    /**
     * Shares 200 with ERROR_NOT_INSTALLED, and UPDATE_REQUIRED shares 201 with
     * ERROR_UPDATE_REQUIRED, so these states and error codes coincide numerically.
     */
    public static final int NOT_INSTALLED = 200;
    public static final int UPDATE_REQUIRED = 201;

    // --- permissions (bitmask) ---

    public static final long PERMISSION_READ = 1L;
    /**
     * Each permission has its own bit, so masks are combined with | and tested with &.
     */
    public static final long PERMISSION_ADD = 2L;
    public static final long PERMISSION_CONTROL = 4L;
    public static final long PERMISSION_DELETE_FILES = 8L;
    public static final long PERMISSION_OVERWRITE_FILES = 16L;
    public static final long PERMISSION_FILES = 32L;
    public static final long PERMISSION_SIGN_INS = 64L;
    /**
     * Sits at bit 32, above the int range, which is why permission masks are long; truncating a
     * mask to int would lose it.
     */
    public static final long ALL_DOWNLOADS = 1L << 32;

    public static final long PERMISSIONS_BASIC = PERMISSION_READ | PERMISSION_ADD
            | PERMISSION_CONTROL | PERMISSION_FILES;

    /**
     * BASIC is 1|2|4|32 = 39 and DANGEROUS is 2^32 + 8 + 16 + 64, so DEFINED is 2^32 + 127,
     * covering every permission bit above.
     */
    public static final long PERMISSIONS_DANGEROUS =
            ALL_DOWNLOADS | PERMISSION_DELETE_FILES | PERMISSION_OVERWRITE_FILES | PERMISSION_SIGN_INS;

    /** Every defined permission. */
    public static final long PERMISSIONS_DEFINED =
            PERMISSIONS_BASIC | PERMISSIONS_DANGEROUS;

    // --- download status ---

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_PROCESSING = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_COMPLETED = 5;
    public static final int STATUS_SEEDING = 6;
    public static final int STATUS_FAILED = 7;
    public static final int STATUS_REMOVED = 8;

    // --- status filters ---

    public static final int FILTER_ALL = -1;
    /**
     * Bit n stands for the status whose value is n: ACTIVE sets bits 1, 2, 3 and 6 (QUEUED,
     * DOWNLOADING, PROCESSING, SEEDING), giving 2 + 4 + 8 + 64 = 78, while FILTER_ALL (-1) has
     * every bit set.
     */
    public static final int FILTER_ACTIVE = 1 << 1 | 1 << 2 | 1 << 3 | 1 << 6;
    public static final int FILTER_PAUSED = 1 << 4;
    /**
     * SEEDING (bit 6) appears in both ACTIVE and COMPLETED, so these filters overlap; COMPLETED =
     * 32 + 64 = 96.
     */
    public static final int FILTER_COMPLETED = 1 << 5 | 1 << 6;
    public static final int FILTER_FAILED = 1 << 7;

    // --- failure reasons ---

    public static final int FAILURE_NONE = 0;
    public static final int FAILURE_NETWORK = 1;
    public static final int FAILURE_STORAGE_FULL = 2;
    public static final int FAILURE_STORAGE_ACCESS = 3;
    public static final int FAILURE_NOT_FOUND = 4;
    public static final int FAILURE_FORBIDDEN = 5;
    public static final int FAILURE_AUTH = 6;
    public static final int FAILURE_LINK_EXPIRED = 7;
    public static final int FAILURE_DUPLICATE_TORRENT = 8;
    public static final int FAILURE_INVALID_TORRENT = 9;
    public static final int FAILURE_WAITING_CONDITION = 10;
    public static final int FAILURE_OTHER = 11;

    // --- download types ---

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_HTTP = 1;
    public static final int TYPE_STREAM = 2;
    public static final int TYPE_TORRENT = 3;
    public static final int TYPE_AUDIO_VIDEO = 4;

    // --- result codes ---

    public static final int CODE_OK = 0;
    public static final int CODE_ACCEPTED = 1;
    public static final int CODE_SAVED_NOT_STARTED = 2;
    public static final int CODE_STREAMED = 3;

    // --- error codes ---

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NOT_CONNECTED = 100;
    public static final int ERROR_PERMISSION_DENIED = 101;
    public static final int ERROR_PERMISSION_BLOCKED = 102;
    public static final int ERROR_NOT_FOUND = 103;
    public static final int ERROR_INVALID_ARGUMENT = 104;
    public static final int ERROR_INVALID_STATE = 105;
    public static final int ERROR_ALREADY_EXISTS = 106;
    public static final int ERROR_FOLDER_ACCESS_REQUIRED = 107;
    public static final int ERROR_INVALID_FOLDER = 108;
    public static final int ERROR_FILE_NOT_FOUND = 109;
    public static final int ERROR_FILE_ACCESS_DENIED = 110;
    public static final int ERROR_ACCESS_DISABLED = 111;
    public static final int ERROR_BUSY = 112;
    public static final int ERROR_RATE_LIMITED = 113;
    public static final int ERROR_UNSUPPORTED = 114;
    public static final int ERROR_START_REFUSED = 115;
    public static final int ERROR_INTERNAL = 116;
    public static final int ERROR_TOO_LARGE = 117;
    public static final int ERROR_CANCELLED = 118;

    public static final int ERROR_NOT_INSTALLED = 200;
    public static final int ERROR_UPDATE_REQUIRED = 201;
    public static final int ERROR_BIND_TIMEOUT = 202;
    public static final int ERROR_DISCONNECTED = 203;
    public static final int ERROR_SDK_UPDATE_REQUIRED = 204;

    // --- busy reasons ---

    public static final int BUSY_NONE = 0;
    public static final int BUSY_IN_FLIGHT = 1;
    public static final int BUSY_COMMAND_PENDING = 2;
    public static final int BUSY_STARTING = 3;
    public static final int BUSY_SAF_REFRESH = 4;
    public static final int BUSY_LIST_RUNNING = 5;
    public static final int BUSY_STOPPING = 6;
    public static final int BUSY_BATCH_PROCESSING = 7;
    public static final int BUSY_ASSEMBLY_FULL = 8;

    // --- limits ---

    public static final int MAX_BATCH = 100;
    public static final int MAX_ID_LENGTH = 64;
    /**
     * KiB multiples: 60 KiB is 61440, the payload cap OneDmBatch applies when reading a unit, and
     * 208 KiB is 212992.
     */
    public static final int MAX_BATCH_BYTES = 60 * 1024;
    public static final int MAX_REPLY_BYTES = 208 * 1024;
    public static final int MAX_DOWNLOAD_TEXT_BYTES = 112 * 1024;
    /**
     * 65536 is 4 KiB above MAX_BATCH_BYTES; MAX_TORRENT_BYTES below is a decimal 10,000,000, not a
     * KiB multiple.
     */
    public static final int CALLBACK_UNIT_BYTES = 64 * 1024;
    public static final int MAX_REQUEST_BYTES = 272 * 1024;
    public static final int MAX_TORRENT_BYTES = 10_000_000;
    public static final int MAX_SUBFOLDER_DEPTH = 3;

    // --- identity ---

    public static final int API_LEVEL = 1;

    /** Earliest base 1DM version code the SDK supports. */
    public static final int MIN_BASE_VERSION = 267;

    public static final String ACTION_BIND_SUFFIX = ".api.BIND";
    public static final String SERVICE_CLASS = "idm.internet.download.manager.DownloadServiceExternal";

    public static final String EXTRA_PERMISSIONS = "idm.internet.download.manager.sdk.extra.PERMISSIONS";
    public static final String EXTRA_FOLDER = "idm.internet.download.manager.sdk.extra.FOLDER";

    /**
     * Keeps only defined permission bits and drops those whose prerequisite permission
     * is missing.
     */
    public static long normalize(long permissions) {
        // PERMISSIONS_DEFINED is bits 0 to 6 plus bit 32, so undefined bits such as bit 33 are
        // cleared first.
        long out = permissions & PERMISSIONS_DEFINED;
        // These checks only clear dependent bits and never READ, ADD or CONTROL, so their order
        // does not matter. Example: 32|64|2 = 98 lacks READ, so FILES is cleared, leaving 66; ADD
        // is present, so SIGN_INS stays.
        if ((out & PERMISSION_READ) == 0) out &= ~PERMISSION_FILES;
        if ((out & PERMISSION_ADD) == 0) out &= ~(PERMISSION_OVERWRITE_FILES | PERMISSION_SIGN_INS);
        // ALL_DOWNLOADS has no prerequisite and is kept whenever it was requested.
        if ((out & PERMISSION_CONTROL) == 0) out &= ~PERMISSION_DELETE_FILES;
        return out;
    }

    /** Reduces a version code to its base part (the last four digits). */
    public static int getBaseVersionCode(int versionCode) {
        // Java % keeps the dividend's sign: 30267 gives 267, 12345678 gives 5678, and a negative
        // input gives a value from -9999 to 0.
        return versionCode % 10_000;
    }
}
