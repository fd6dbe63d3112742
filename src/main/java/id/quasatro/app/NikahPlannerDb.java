/*
 * Keeps the wedding planner's seven tables in one local SQLite file and exposes insert, update,
 * delete and list methods for each table, plus a few aggregate queries. Callers reach it through
 * getInstance, which lazily builds one shared helper. Each method opens the database through
 * getWritableDatabase or getReadableDatabase inherited from SQLiteOpenHelper, so onCreate or
 * onUpgrade runs on the first such call. List methods copy each cursor row into a String[] whose
 * element order is fixed per table, with numeric columns turned into decimal strings. Optional
 * text arguments are stored as empty strings instead of NULL, and the upcoming-payments query
 * filters on != '' with that in mind.
 */
package id.quasatro.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * NikahPlannerDb.java — CRUD lokal SQLite untuk Nikah Planner & Mahar (offline-first)
 * ────────────────────────────────────────────────────────────────────────────
 * - Nama file database: 'nikah_planner.db'.
 * - Tujuh tabel: CHECKLIST, JADWAL, MAHAR, BUDGET, VENDOR,
 *   GUEST (daftar undangan + RSVP + catatan), DOCUMENT.
 * - Offline: bisa jalan tanpa sinyal. Memakai pola singleton sehingga
 *   hanya ada satu helper yang membuka file database.
 */
public final class NikahPlannerDb extends SQLiteOpenHelper {

    /**
     * Log tag used only by the schema messages in onCreate and onUpgrade.
     */
    private static final String TAG = "NikahPlannerDb";
    /**
     * Changing this name makes the helper open or create a different, empty file, leaving the data
     * in the old one unreachable.
     */
    private static final String DB_NAME = "nikah_planner.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
     * the old value when it is lower. Every increase therefore needs a matching oldVersion < N
     * block in onUpgrade, and the same tables in onCreate.
     */
    private static final int DB_VERSION = 3;

    // ── Singleton ────────────────────────────────────────────────────────────
    private static NikahPlannerDb instance;

    /**
     * Synchronized so two threads cannot both see a null instance and build two helpers on the
     * same file. Storing the application context rather than the passed one means the long-lived
     * instance never keeps a shorter-lived context, such as an Activity, reachable.
     */
    public static synchronized NikahPlannerDb getInstance(Context context) {
        if (instance == null) {
            instance = new NikahPlannerDb(context.getApplicationContext());
        }
        return instance;
    }

    // ── Nama tabel & kolom ───────────────────────────────────────────────────
    public static final String TABLE_CHECKLIST = "checklist";
    /**
     * The column constants double as the keys that the list methods look up with
     * getColumnIndexOrThrow, so renaming one changes both the schema and the reads.
     */
    public static final String COL_CL_ID        = "id";
    public static final String COL_CL_KATEGORI  = "kategori";
    public static final String COL_CL_JUDUL     = "judul";
    /**
     * Stored as an integer that starts at 0 on insert; countChecklistByStatus counts rows by exact
     * value.
     */
    public static final String COL_CL_STATUS    = "status";
    /**
     * Text column; insertChecklist and updateChecklist store an empty string when no date is
     * given.
     */
    public static final String COL_CL_DUE_DATE  = "due_date";
    public static final String COL_CL_AT        = "created_at";

    public static final String TABLE_JADWAL = "jadwal";
    public static final String COL_JD_ID      = "id";
    /**
     * Assigned by insertJadwal as the current maximum plus one, and used as the primary sort key
     * in getAllJadwal; updateJadwal never changes it.
     */
    public static final String COL_JD_URUTAN = "urutan";
    public static final String COL_JD_JAM     = "jam";
    public static final String COL_JD_ACARA   = "acara";
    public static final String COL_JD_LOKASI  = "lokasi";
    public static final String COL_JD_PJ      = "penanggung_jawab";
    public static final String COL_JD_CATATAN = "catatan";
    public static final String COL_JD_AT      = "created_at";

    public static final String TABLE_MAHAR = "mahar";
    public static final String COL_MAHAR_ID      = "id";
    public static final String COL_MAHAR_JENIS   = "jenis";
    /**
     * Declared TEXT, so the value is kept exactly as the caller passes it and no method here sums
     * or compares it numerically.
     */
    public static final String COL_MAHAR_NILAI   = "nilai";
    public static final String COL_MAHAR_DESC    = "deskripsi";
    public static final String COL_MAHAR_AT      = "created_at";

    public static final String TABLE_BUDGET = "budget";
    /**
     * Budget and realisasi amounts are whole numbers stored as INTEGER and read back as long;
     * getBudgetSummary totals both columns.
     */
    public static final String COL_BG_ID        = "id";
    public static final String COL_BG_KATEGORI  = "kategori";
    public static final String COL_BG_ITEM      = "item";
    public static final String COL_BG_BUDGET    = "budget";      // rencana/anggaran
    public static final String COL_BG_REALISASI = "realisasi";   // yang sudah benar-benar dikeluarkan
    public static final String COL_BG_CATATAN   = "catatan";
    public static final String COL_BG_AT        = "created_at";

    public static final String TABLE_VENDOR = "vendor";
    public static final String COL_VD_ID           = "id";
    public static final String COL_VD_KATEGORI     = "kategori";
    public static final String COL_VD_NAMA         = "nama";
    public static final String COL_VD_KONTAK       = "kontak";
    public static final String COL_VD_HARGA        = "harga";
    /**
     * Harga and dp are whole-number amounts stored as INTEGER and read back with getLong.
     */
    public static final String COL_VD_DP           = "dp";
    /**
     * Both deadline columns are compared as strings in getUpcomingPayments, so they only order
     * correctly in zero-padded "yyyy-MM-dd" form; an empty string means no deadline.
     */
    public static final String COL_VD_DP_DEADLINE  = "dp_deadline";
    public static final String COL_VD_LUNAS        = "lunas_deadline";
    public static final String COL_VD_STATUS       = "status";    // 0=belum bayar, 1=DP, 2=lunas
    public static final String COL_VD_CATATAN      = "catatan";
    public static final String COL_VD_AT           = "created_at";

    public static final String TABLE_GUEST = "guest";
    public static final String COL_GS_ID         = "id";
    public static final String COL_GS_NAMA       = "nama";
    public static final String COL_GS_KATEGORI   = "kategori";
    public static final String COL_GS_HP         = "hp";
    public static final String COL_GS_RSVP       = "rsvp";       // 0=belum, 1=hadir, 2=tidak hadir
    public static final String COL_GS_PENDAMPING = "pendamping"; // jumlah pendamping tambahan (int)
    /**
     * Kept as free text, so a table label is not limited to numbers.
     */
    public static final String COL_GS_MEJA       = "meja";
    public static final String COL_GS_CATATAN    = "catatan";
    public static final String COL_GS_AT         = "created_at";

    public static final String TABLE_DOC = "document";
    public static final String COL_DC_ID        = "id";
    public static final String COL_DC_KATEGORI  = "kategori";
    public static final String COL_DC_NAMA      = "nama";
    /**
     * Only a path string is stored; deleteDocument removes the row, and nothing in this class
     * reads or deletes the file the path names.
     */
    public static final String COL_DC_FILE_PATH = "file_path";
    public static final String COL_DC_MIME      = "mime_type";
    public static final String COL_DC_CATATAN   = "catatan";
    public static final String COL_DC_AT        = "created_at";

    // ── Constructor ──────────────────────────────────────────────────────────
    private NikahPlannerDb(Context context) {
        // A null cursor factory makes queries return the platform's default cursor type.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no schema yet, and onUpgrade is not called then, so it must
        // build every table of the current version itself. AUTOINCREMENT keeps SQLite from reusing
        // the id of a deleted row, so an id held by the UI never silently points at a newer
        // record.
        db.execSQL("CREATE TABLE " + TABLE_CHECKLIST + " ("
                + COL_CL_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_CL_KATEGORI  + " TEXT NOT NULL, "
                + COL_CL_JUDUL     + " TEXT NOT NULL, "
                + COL_CL_STATUS    + " INTEGER NOT NULL DEFAULT 0, "
                + COL_CL_DUE_DATE  + " TEXT, "
                + COL_CL_AT        + " INTEGER NOT NULL DEFAULT 0)");

        // Urutan defaults to 0, but insertJadwal always computes and supplies its own value.
        db.execSQL("CREATE TABLE " + TABLE_JADWAL + " ("
                + COL_JD_ID      + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_JD_URUTAN  + " INTEGER NOT NULL DEFAULT 0, "
                + COL_JD_JAM     + " TEXT NOT NULL, "
                + COL_JD_ACARA   + " TEXT NOT NULL, "
                + COL_JD_LOKASI + " TEXT, "
                + COL_JD_PJ     + " TEXT, "
                + COL_JD_CATATAN + " TEXT, "
                + COL_JD_AT      + " INTEGER NOT NULL DEFAULT 0)");

        db.execSQL("CREATE TABLE " + TABLE_MAHAR + " ("
                + COL_MAHAR_ID      + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_MAHAR_JENIS   + " TEXT NOT NULL, "
                + COL_MAHAR_NILAI   + " TEXT NOT NULL, "
                + COL_MAHAR_DESC    + " TEXT, "
                + COL_MAHAR_AT      + " INTEGER NOT NULL DEFAULT 0)");

        // This definition must stay identical to the one in onUpgrade's version-2 block, so that
        // fresh and upgraded installs end up with the same table.
        db.execSQL("CREATE TABLE " + TABLE_BUDGET + " ("
                + COL_BG_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_BG_KATEGORI  + " TEXT NOT NULL, "
                + COL_BG_ITEM      + " TEXT NOT NULL, "
                + COL_BG_BUDGET    + " INTEGER NOT NULL DEFAULT 0, "
                + COL_BG_REALISASI + " INTEGER NOT NULL DEFAULT 0, "
                + COL_BG_CATATAN   + " TEXT, "
                + COL_BG_AT        + " INTEGER NOT NULL DEFAULT 0)");

        db.execSQL("CREATE TABLE " + TABLE_VENDOR + " ("
                + COL_VD_ID            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_VD_KATEGORI      + " TEXT NOT NULL, "
                + COL_VD_NAMA          + " TEXT NOT NULL, "
                + COL_VD_KONTAK        + " TEXT, "
                + COL_VD_HARGA         + " INTEGER NOT NULL DEFAULT 0, "
                + COL_VD_DP            + " INTEGER NOT NULL DEFAULT 0, "
                + COL_VD_DP_DEADLINE   + " TEXT, "
                + COL_VD_LUNAS         + " TEXT, "
                + COL_VD_STATUS        + " INTEGER NOT NULL DEFAULT 0, "
                + COL_VD_CATATAN       + " TEXT, "
                + COL_VD_AT            + " INTEGER NOT NULL DEFAULT 0)");

        // Must match the version-3 block in onUpgrade for the same reason as the budget and vendor
        // tables.
        db.execSQL("CREATE TABLE " + TABLE_GUEST + " ("
                + COL_GS_ID         + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_GS_NAMA       + " TEXT NOT NULL, "
                + COL_GS_KATEGORI   + " TEXT NOT NULL, "
                + COL_GS_HP         + " TEXT, "
                + COL_GS_RSVP       + " INTEGER NOT NULL DEFAULT 0, "
                + COL_GS_PENDAMPING + " INTEGER NOT NULL DEFAULT 0, "
                + COL_GS_MEJA       + " TEXT, "
                + COL_GS_CATATAN    + " TEXT, "
                + COL_GS_AT         + " INTEGER NOT NULL DEFAULT 0)");

        db.execSQL("CREATE TABLE " + TABLE_DOC + " ("
                + COL_DC_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_DC_KATEGORI  + " TEXT NOT NULL, "
                + COL_DC_NAMA      + " TEXT NOT NULL, "
                + COL_DC_FILE_PATH + " TEXT, "
                + COL_DC_MIME      + " TEXT, "
                + COL_DC_CATATAN   + " TEXT, "
                + COL_DC_AT        + " INTEGER NOT NULL DEFAULT 0)");

        // Logged after all seven tables are created.
        Log.d(TAG, "NikahPlannerDb created: v" + DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are cumulative: a file at version 1 runs both, and a file at version 2 runs
        // only the second. CREATE TABLE IF NOT EXISTS leaves a block harmless if the table is
        // already there. No existing table is altered or dropped, so checklist, jadwal and mahar
        // rows survive every upgrade.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BUDGET + " ("
                    + COL_BG_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_BG_KATEGORI  + " TEXT NOT NULL, "
                    + COL_BG_ITEM      + " TEXT NOT NULL, "
                    + COL_BG_BUDGET    + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_BG_REALISASI + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_BG_CATATAN   + " TEXT, "
                    + COL_BG_AT        + " INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VENDOR + " ("
                    + COL_VD_ID            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_VD_KATEGORI      + " TEXT NOT NULL, "
                    + COL_VD_NAMA          + " TEXT NOT NULL, "
                    + COL_VD_KONTAK        + " TEXT, "
                    + COL_VD_HARGA         + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_VD_DP            + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_VD_DP_DEADLINE   + " TEXT, "
                    + COL_VD_LUNAS         + " TEXT, "
                    + COL_VD_STATUS        + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_VD_CATATAN       + " TEXT, "
                    + COL_VD_AT            + " INTEGER NOT NULL DEFAULT 0)");
        }
        // Version 3 adds the guest and document tables; their column lists must match onCreate
        // exactly.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GUEST + " ("
                    + COL_GS_ID         + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_GS_NAMA       + " TEXT NOT NULL, "
                    + COL_GS_KATEGORI   + " TEXT NOT NULL, "
                    + COL_GS_HP         + " TEXT, "
                    + COL_GS_RSVP       + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_GS_PENDAMPING + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_GS_MEJA       + " TEXT, "
                    + COL_GS_CATATAN    + " TEXT, "
                    + COL_GS_AT         + " INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOC + " ("
                    + COL_DC_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_DC_KATEGORI  + " TEXT NOT NULL, "
                    + COL_DC_NAMA      + " TEXT NOT NULL, "
                    + COL_DC_FILE_PATH + " TEXT, "
                    + COL_DC_MIME      + " TEXT, "
                    + COL_DC_CATATAN   + " TEXT, "
                    + COL_DC_AT        + " INTEGER NOT NULL DEFAULT 0)");
        }
        // Logs the old and new version after the schema steps have run.
        Log.d(TAG, "NikahPlannerDb upgrade: " + oldVersion + " -> " + newVersion);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // GUEST (daftar undangan + RSVP + pendamping)
    // ═════════════════════════════════════════════════════════════════════════

    public long insertGuest(String nama, String kategori, String hp, int pendamping, String meja, String catatan) {
        // Nama and kategori are put as given, so a null there fails the NOT NULL constraint, and
        // SQLiteDatabase.insert then returns -1 instead of a row id. The other text fields fall
        // back to "".
        ContentValues cv = new ContentValues();
        cv.put(COL_GS_NAMA, nama);
        cv.put(COL_GS_KATEGORI, kategori);
        cv.put(COL_GS_HP, hp == null ? "" : hp);
        // Every new guest starts at rsvp 0, which getGuestRsvpSummary counts as unconfirmed.
        cv.put(COL_GS_RSVP, 0);
        // Stored with no range check. getGuestRsvpSummary adds pendamping + 1 for each guest, so a
        // value of 2 counts as three people.
        cv.put(COL_GS_PENDAMPING, pendamping);
        cv.put(COL_GS_MEJA, meja == null ? "" : meja);
        cv.put(COL_GS_CATATAN, catatan == null ? "" : catatan);
        cv.put(COL_GS_AT, System.currentTimeMillis());
        return getWritableDatabase().insert(TABLE_GUEST, null, cv);
    }

    /**
     * Returns true when a row was changed, and id is the primary key, so at most one row matches.
     * Any int is accepted; the summary treats every value other than 1 and 2 as unconfirmed.
     */
    public boolean updateGuestRsvp(long id, int rsvp) {
        ContentValues cv = new ContentValues();
        cv.put(COL_GS_RSVP, rsvp);
        return getWritableDatabase().update(TABLE_GUEST, cv, COL_GS_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteGuest(long id) {
        // Returns false when no row has this id, for example after an earlier delete.
        return getWritableDatabase().delete(TABLE_GUEST, COL_GS_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public List<String[]> getAllGuest() {
        List<String[]> result = new ArrayList<>();
        // Sorted by kategori, then nama. Each array is [id, nama, kategori, hp, rsvp, pendamping,
        // meja, catatan], and callers index it by these positions.
        try (Cursor c = getReadableDatabase().query(TABLE_GUEST, null, null, null, null, null, COL_GS_KATEGORI + " ASC, " + COL_GS_NAMA + " ASC")) {
            while (c.moveToNext()) {
                result.add(new String[]{
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_GS_ID))),
                        c.getString(c.getColumnIndexOrThrow(COL_GS_NAMA)),
                        c.getString(c.getColumnIndexOrThrow(COL_GS_KATEGORI)),
                        c.getString(c.getColumnIndexOrThrow(COL_GS_HP)),
                        String.valueOf(c.getInt(c.getColumnIndexOrThrow(COL_GS_RSVP))),
                        String.valueOf(c.getInt(c.getColumnIndexOrThrow(COL_GS_PENDAMPING))),
                        c.getString(c.getColumnIndexOrThrow(COL_GS_MEJA)),
                        c.getString(c.getColumnIndexOrThrow(COL_GS_CATATAN))});
            }
        }
        return result;
    }

    /**
     * Ringkasan RSVP: [totalOrang, hadir, tidakHadir, belumKonfirmasi]
     * Pendamping dihitung sebagai orang tambahan untuk setiap tamu.
     */
    public int[] getGuestRsvpSummary() {
        int[] summary = {0, 0, 0, 0};
        // GROUP BY yields one row per distinct rsvp value, and SUM(pendamping+1) counts each guest
        // plus their companions. Example: guest A with rsvp 1 and pendamping 2, and guest B with
        // rsvp 0 and pendamping 0, give rows (0,1) and (1,3), so the result is [4,3,0,1]. An empty
        // table yields no rows, and all four totals stay 0.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + COL_GS_RSVP + ", SUM(" + COL_GS_PENDAMPING + "+1) FROM " + TABLE_GUEST + " GROUP BY " + COL_GS_RSVP, null)) {
            while (c.moveToNext()) {
                int rsvp = c.getInt(0);
                int cnt = c.getInt(1);
                // Index 0 accumulates every group, so it always equals the sum of the other three
                // indexes.
                summary[0] += cnt;
                // Anything that is not 1 or 2, including the initial 0, lands in index 3.
                if (rsvp == 1) summary[1] += cnt;
                else if (rsvp == 2) summary[2] += cnt;
                else summary[3] += cnt;
            }
        }
        return summary;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // DOCUMENT (dokumen nikah)
    // ═════════════════════════════════════════════════════════════════════════

    public long insertDocument(String kategori, String nama, String filePath, String mimeType, String catatan) {
        // Kategori and nama are required by NOT NULL; a null there makes insert return -1. The
        // optional fields default to "".
        ContentValues cv = new ContentValues();
        cv.put(COL_DC_KATEGORI, kategori);
        cv.put(COL_DC_NAMA, nama);
        cv.put(COL_DC_FILE_PATH, filePath == null ? "" : filePath);
        cv.put(COL_DC_MIME, mimeType == null ? "" : mimeType);
        cv.put(COL_DC_CATATAN, catatan == null ? "" : catatan);
        cv.put(COL_DC_AT, System.currentTimeMillis());
        return getWritableDatabase().insert(TABLE_DOC, null, cv);
    }

    public boolean deleteDocument(long id) {
        // Deletes only the database row, with the same true/false meaning as the other delete
        // methods.
        return getWritableDatabase().delete(TABLE_DOC, COL_DC_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public List<String[]> getAllDocuments() {
        List<String[]> result = new ArrayList<>();
        // Sorted by kategori, then created_at, which keeps insertion order within a category. Each
        // array is [id, kategori, nama, file_path, mime_type, catatan].
        try (Cursor c = getReadableDatabase().query(TABLE_DOC, null, null, null, null, null, COL_DC_KATEGORI + " ASC, " + COL_DC_AT + " ASC")) {
            while (c.moveToNext()) {
                result.add(new String[]{
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_DC_ID))),
                        c.getString(c.getColumnIndexOrThrow(COL_DC_KATEGORI)),
                        c.getString(c.getColumnIndexOrThrow(COL_DC_NAMA)),
                        c.getString(c.getColumnIndexOrThrow(COL_DC_FILE_PATH)),
                        c.getString(c.getColumnIndexOrThrow(COL_DC_MIME)),
                        c.getString(c.getColumnIndexOrThrow(COL_DC_CATATAN))});
            }
        }
        return result;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // BUDGET (anggaran pernikahan)
    // ═════════════════════════════════════════════════════════════════════════

    public long insertBudget(String kategori, String item, long budget, long realisasi, String catatan) {
        // Budget and realisasi are stored exactly as passed, with no sign or range check, and both
        // count toward getBudgetSummary.
        ContentValues cv = new ContentValues();
        cv.put(COL_BG_KATEGORI, kategori);
        cv.put(COL_BG_ITEM, item);
        cv.put(COL_BG_BUDGET, budget);
        cv.put(COL_BG_REALISASI, realisasi);
        cv.put(COL_BG_CATATAN, catatan == null ? "" : catatan);
        cv.put(COL_BG_AT, System.currentTimeMillis());
        return getWritableDatabase().insert(TABLE_BUDGET, null, cv);
    }

    /**
     * Rewrites every editable field but leaves created_at alone, so the row keeps its position in
     * getAllBudget.
     */
    public boolean updateBudget(long id, String kategori, String item, long budget, long realisasi, String catatan) {
        ContentValues cv = new ContentValues();
        cv.put(COL_BG_KATEGORI, kategori);
        cv.put(COL_BG_ITEM, item);
        cv.put(COL_BG_BUDGET, budget);
        cv.put(COL_BG_REALISASI, realisasi);
        cv.put(COL_BG_CATATAN, catatan == null ? "" : catatan);
        return getWritableDatabase().update(TABLE_BUDGET, cv, COL_BG_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteBudget(long id) {
        return getWritableDatabase().delete(TABLE_BUDGET, COL_BG_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public List<String[]> getAllBudget() {
        List<String[]> result = new ArrayList<>();
        // Sorted by kategori, then creation time. Each array is [id, kategori, item, budget,
        // realisasi, catatan].
        try (Cursor c = getReadableDatabase().query(TABLE_BUDGET, null, null, null, null, null, COL_BG_KATEGORI + " ASC, " + COL_BG_AT + " ASC")) {
            while (c.moveToNext()) {
                result.add(new String[]{
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_BG_ID))),
                        c.getString(c.getColumnIndexOrThrow(COL_BG_KATEGORI)),
                        c.getString(c.getColumnIndexOrThrow(COL_BG_ITEM)),
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_BG_BUDGET))),
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_BG_REALISASI))),
                        c.getString(c.getColumnIndexOrThrow(COL_BG_CATATAN))});
            }
        }
        return result;
    }

    /** Ringkasan anggaran: [totalBudget, totalRealisasi]. */
    public long[] getBudgetSummary() {
        long[] summary = {0, 0};
        // SUM over an empty table still returns one row, holding NULLs, which the isNull checks
        // turn into 0. Example: rows (1000, 400) and (500, 0) give {1500, 400}.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT SUM(" + COL_BG_BUDGET + "), SUM(" + COL_BG_REALISASI + ") FROM " + TABLE_BUDGET, null)) {
            if (c.moveToFirst()) {
                summary[0] = c.isNull(0) ? 0 : c.getLong(0);
                summary[1] = c.isNull(1) ? 0 : c.getLong(1);
            }
        }
        return summary;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // VENDOR (pembayaran vendor)
    // ═════════════════════════════════════════════════════════════════════════

    public long insertVendor(String kategori, String nama, String kontak, long harga, long dp,
                              String dpDeadline, String lunasDeadline, String catatan) {
        // Status always starts at 0, and the deadlines default to "" so that getUpcomingPayments
        // can tell an unset deadline apart.
        ContentValues cv = new ContentValues();
        cv.put(COL_VD_KATEGORI, kategori);
        cv.put(COL_VD_NAMA, nama);
        cv.put(COL_VD_KONTAK, kontak == null ? "" : kontak);
        cv.put(COL_VD_HARGA, harga);
        cv.put(COL_VD_DP, dp);
        cv.put(COL_VD_DP_DEADLINE, dpDeadline == null ? "" : dpDeadline);
        cv.put(COL_VD_LUNAS, lunasDeadline == null ? "" : lunasDeadline);
        cv.put(COL_VD_STATUS, 0);
        cv.put(COL_VD_CATATAN, catatan == null ? "" : catatan);
        cv.put(COL_VD_AT, System.currentTimeMillis());
        return getWritableDatabase().insert(TABLE_VENDOR, null, cv);
    }

    /**
     * Status follows the codes on COL_VD_STATUS. Once it reaches 1, the dp deadline no longer
     * appears in getUpcomingPayments; at 2, neither deadline does.
     */
    public boolean updateVendorStatus(long id, int status) {
        ContentValues cv = new ContentValues();
        cv.put(COL_VD_STATUS, status);
        return getWritableDatabase().update(TABLE_VENDOR, cv, COL_VD_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteVendor(long id) {
        return getWritableDatabase().delete(TABLE_VENDOR, COL_VD_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public List<String[]> getAllVendor() {
        List<String[]> result = new ArrayList<>();
        // Sorted by kategori, then created_at. Each array is [id, kategori, nama, kontak, harga,
        // dp, dp_deadline, lunas_deadline, status, catatan].
        try (Cursor c = getReadableDatabase().query(TABLE_VENDOR, null, null, null, null, null, COL_VD_KATEGORI + " ASC, " + COL_VD_AT + " ASC")) {
            while (c.moveToNext()) {
                result.add(new String[]{
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_VD_ID))),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_KATEGORI)),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_NAMA)),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_KONTAK)),
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_VD_HARGA))),
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_VD_DP))),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_DP_DEADLINE)),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_LUNAS)),
                        String.valueOf(c.getInt(c.getColumnIndexOrThrow(COL_VD_STATUS))),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_CATATAN))});
            }
        }
        return result;
    }

    /**
     * Vendor yang DP/pelunasannya jatuh antara hari ini dan 30 hari ke depan.
     * Tanggal dibandingkan sebagai string "yyyy-MM-dd" secara leksikografis.
     * Format baris returnnya sama dengan getAllVendor():
     * [id, kategori, nama, kontak, harga, dp, dpDeadline, lunasDeadline, status, catatan]
     */
    public List<String[]> getUpcomingPayments() {
        List<String[]> result = new ArrayList<>();
        // Both bounds are formatted with the same pattern the deadline columns are compared
        // against, using the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = sdf.format(new Date());
        Calendar cal = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year ends, so the limit is always 30 calendar
        // days after today.
        cal.add(Calendar.DAY_OF_YEAR, 30);
        String limit = sdf.format(cal.getTime());

        // A vendor matches if its dp deadline is set and in range while status is still 0, or if
        // its lunas deadline is set and in range while status is below 2. Both bounds are
        // inclusive, and the four arguments fill the placeholders in order: today, limit, today,
        // limit. Example: a vendor with status 1 whose only in-range date is the dp deadline is
        // left out. Rows are ordered by dp_deadline, and an empty dp_deadline sorts before any
        // date.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM " + TABLE_VENDOR
                + " WHERE ((" + COL_VD_STATUS + " < 1 AND " + COL_VD_DP_DEADLINE + " != '' AND " + COL_VD_DP_DEADLINE + " >= ? AND " + COL_VD_DP_DEADLINE + " <= ?)"
                + " OR (" + COL_VD_STATUS + " < 2 AND " + COL_VD_LUNAS + " != '' AND " + COL_VD_LUNAS + " >= ? AND " + COL_VD_LUNAS + " <= ?))"
                + " ORDER BY " + COL_VD_DP_DEADLINE + " ASC",
                new String[]{today, limit, today, limit})) {
            while (c.moveToNext()) {
                // Builds the same array layout as getAllVendor, so one row renderer can serve both
                // lists.
                result.add(new String[]{
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_VD_ID))),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_KATEGORI)),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_NAMA)),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_KONTAK)),
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_VD_HARGA))),
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_VD_DP))),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_DP_DEADLINE)),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_LUNAS)),
                        String.valueOf(c.getInt(c.getColumnIndexOrThrow(COL_VD_STATUS))),
                        c.getString(c.getColumnIndexOrThrow(COL_VD_CATATAN))});
            }
        }
        return result;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // MAHAR
    // ═════════════════════════════════════════════════════════════════════════

    public long insertMahar(String jenis, String nilai, String deskripsi) {
        // Jenis and nilai are required by NOT NULL; only deskripsi defaults to "".
        ContentValues cv = new ContentValues();
        cv.put(COL_MAHAR_JENIS, jenis);
        cv.put(COL_MAHAR_NILAI, nilai);
        cv.put(COL_MAHAR_DESC, deskripsi == null ? "" : deskripsi);
        cv.put(COL_MAHAR_AT, System.currentTimeMillis());
        return getWritableDatabase().insert(TABLE_MAHAR, null, cv);
    }

    /**
     * Leaves created_at alone, so the entry keeps its place in getAllMahar.
     */
    public boolean updateMahar(long id, String jenis, String nilai, String deskripsi) {
        ContentValues cv = new ContentValues();
        cv.put(COL_MAHAR_JENIS, jenis);
        cv.put(COL_MAHAR_NILAI, nilai);
        cv.put(COL_MAHAR_DESC, deskripsi == null ? "" : deskripsi);
        return getWritableDatabase().update(TABLE_MAHAR, cv, COL_MAHAR_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteMahar(long id) {
        return getWritableDatabase().delete(TABLE_MAHAR, COL_MAHAR_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public List<String[]> getAllMahar() {
        List<String[]> result = new ArrayList<>();
        // Sorted only by creation time, oldest first. Each array is [id, jenis, nilai, deskripsi].
        try (Cursor c = getReadableDatabase().query(TABLE_MAHAR, null, null, null, null, null,
                COL_MAHAR_AT + " ASC")) {
            while (c.moveToNext()) {
                result.add(new String[]{
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_MAHAR_ID))),
                        c.getString(c.getColumnIndexOrThrow(COL_MAHAR_JENIS)),
                        c.getString(c.getColumnIndexOrThrow(COL_MAHAR_NILAI)),
                        c.getString(c.getColumnIndexOrThrow(COL_MAHAR_DESC))});
            }
        }
        return result;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // CHECKLIST (reminder + centang)
    // ═════════════════════════════════════════════════════════════════════════

    public long insertChecklist(String kategori, String judul, String dueDate) {
        // A new item always starts with status 0; an empty due date means none was given.
        ContentValues cv = new ContentValues();
        cv.put(COL_CL_KATEGORI, kategori);
        cv.put(COL_CL_JUDUL, judul);
        cv.put(COL_CL_STATUS, 0);
        cv.put(COL_CL_DUE_DATE, dueDate == null ? "" : dueDate);
        cv.put(COL_CL_AT, System.currentTimeMillis());
        return getWritableDatabase().insert(TABLE_CHECKLIST, null, cv);
    }

    /**
     * Changes only the status; updateChecklist rewrites every editable field, and both leave
     * created_at and the row's sort position unchanged.
     */
    public boolean updateChecklistStatus(long id, int status) {
        ContentValues cv = new ContentValues();
        cv.put(COL_CL_STATUS, status);
        return getWritableDatabase().update(TABLE_CHECKLIST, cv, COL_CL_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean updateChecklist(long id, String kategori, String judul, int status, String dueDate) {
        ContentValues cv = new ContentValues();
        cv.put(COL_CL_KATEGORI, kategori);
        cv.put(COL_CL_JUDUL, judul);
        cv.put(COL_CL_STATUS, status);
        cv.put(COL_CL_DUE_DATE, dueDate == null ? "" : dueDate);
        return getWritableDatabase().update(TABLE_CHECKLIST, cv, COL_CL_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteChecklist(long id) {
        // Returns false when the id no longer exists.
        return getWritableDatabase().delete(TABLE_CHECKLIST, COL_CL_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public List<String[]> getAllChecklist() {
        List<String[]> result = new ArrayList<>();
        // Sorted by kategori, then created_at. Each array is [id, kategori, judul, status,
        // due_date].
        try (Cursor c = getReadableDatabase().query(TABLE_CHECKLIST, null, null, null, null, null,
                COL_CL_KATEGORI + " ASC, " + COL_CL_AT + " ASC")) {
            while (c.moveToNext()) {
                result.add(new String[]{
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_CL_ID))),
                        c.getString(c.getColumnIndexOrThrow(COL_CL_KATEGORI)),
                        c.getString(c.getColumnIndexOrThrow(COL_CL_JUDUL)),
                        String.valueOf(c.getInt(c.getColumnIndexOrThrow(COL_CL_STATUS))),
                        c.getString(c.getColumnIndexOrThrow(COL_CL_DUE_DATE))});
            }
        }
        return result;
    }

    public int countChecklistByStatus(int status) {
        int count = 0;
        // The status is bound as a string, but it still matches the INTEGER column, because SQLite
        // applies the column's numeric affinity to the value it is compared with. Returns 0 when
        // no row has that status.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_CHECKLIST + " WHERE " + COL_CL_STATUS + "=?",
                new String[]{String.valueOf(status)})) {
            if (c.moveToFirst()) count = c.getInt(0);
        }
        return count;
    }

    public int countAllChecklist() {
        int count = 0;
        // COUNT(*) always returns one row, so the result is 0 for an empty table.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_CHECKLIST, null)) {
            if (c.moveToFirst()) count = c.getInt(0);
        }
        return count;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // JADWAL (susunan acara)
    // ═════════════════════════════════════════════════════════════════════════

    public long insertJadwal(String jam, String acara, String lokasi, String pj, String catatan) {
        // Urutan baru = urutan terbesar + 1 (0 bila tabel masih kosong)
        int urutan = 0;
        // MAX over an empty table returns one NULL row, hence the isNull check. Gaps left by
        // deletes are not filled: existing urutan values 0, 1 and 4 give the new row 5.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT MAX(" + COL_JD_URUTAN + ") FROM " + TABLE_JADWAL, null)) {
            if (c.moveToFirst() && !c.isNull(0)) {
                urutan = c.getInt(0) + 1;
            }
        }
        ContentValues cv = new ContentValues();
        cv.put(COL_JD_URUTAN, urutan);
        cv.put(COL_JD_JAM, jam);
        cv.put(COL_JD_ACARA, acara);
        cv.put(COL_JD_LOKASI, lokasi == null ? "" : lokasi);
        cv.put(COL_JD_PJ, pj == null ? "" : pj);
        cv.put(COL_JD_CATATAN, catatan == null ? "" : catatan);
        cv.put(COL_JD_AT, System.currentTimeMillis());
        // The MAX read and this insert are separate calls on the same helper.
        return getWritableDatabase().insert(TABLE_JADWAL, null, cv);
    }

    /**
     * Urutan is not touched, so editing an entry never moves it in getAllJadwal.
     */
    public boolean updateJadwal(long id, String jam, String acara, String lokasi, String pj, String catatan) {
        ContentValues cv = new ContentValues();
        cv.put(COL_JD_JAM, jam);
        cv.put(COL_JD_ACARA, acara);
        cv.put(COL_JD_LOKASI, lokasi == null ? "" : lokasi);
        cv.put(COL_JD_PJ, pj == null ? "" : pj);
        cv.put(COL_JD_CATATAN, catatan == null ? "" : catatan);
        return getWritableDatabase().update(TABLE_JADWAL, cv, COL_JD_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteJadwal(long id) {
        // The remaining rows keep their urutan values; nothing renumbers them after a delete.
        return getWritableDatabase().delete(TABLE_JADWAL, COL_JD_ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    public List<String[]> getAllJadwal() {
        List<String[]> result = new ArrayList<>();
        // Sorted by urutan, with jam as the tie-breaker. Jam is text, so ties are broken by string
        // comparison. Each array is [id, urutan, jam, acara, lokasi, penanggung_jawab, catatan].
        try (Cursor c = getReadableDatabase().query(TABLE_JADWAL, null, null, null, null, null,
                COL_JD_URUTAN + " ASC, " + COL_JD_JAM + " ASC")) {
            while (c.moveToNext()) {
                result.add(new String[]{
                        String.valueOf(c.getLong(c.getColumnIndexOrThrow(COL_JD_ID))),
                        String.valueOf(c.getInt(c.getColumnIndexOrThrow(COL_JD_URUTAN))),
                        c.getString(c.getColumnIndexOrThrow(COL_JD_JAM)),
                        c.getString(c.getColumnIndexOrThrow(COL_JD_ACARA)),
                        c.getString(c.getColumnIndexOrThrow(COL_JD_LOKASI)),
                        c.getString(c.getColumnIndexOrThrow(COL_JD_PJ)),
                        c.getString(c.getColumnIndexOrThrow(COL_JD_CATATAN))});
            }
        }
        return result;
    }
}
