/*
 * Tests NikahPlannerDb's guest, budget, vendor, checklist, jadwal, mahar and document tables
 * through their insert, update, delete and summary methods. setUp takes the singleton from
 * getInstance; tearDown closes it and clears the static "instance" field, so the next getInstance
 * opens a fresh database. Rows come back as String arrays with the id first, and null text reads
 * back as empty strings. The column helper picks one field from each row by index.
 */
package id.quasatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NikahPlannerDbTest {
    private NikahPlannerDb db;

    @Before
    public void setUp() {
        db = NikahPlannerDb.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The singleton outlives the test's application; each test starts on its own database.
        db.close();
        // Clearing the field by reflection makes the next getInstance build a new object instead
        // of returning the closed one.
        ReflectionHelpers.setStaticField(NikahPlannerDb.class, "instance", null);
    }

    private static String inDays(int days) {
        // Today plus the given days, formatted yyyy-MM-dd; a negative count gives a past date.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime());
    }

    private static List<String> column(List<String[]> rows, int index) {
        List<String> out = new ArrayList<>();
        for (String[] row : rows) out.add(row[index]);
        return out;
    }

    @Test
    public void guestWithPendampingCountsInRsvpSummary() {
        // The fourth argument is the companion count: Ahmad brings 2 and Citra 1.
        long ahmad = db.insertGuest("Ahmad", "Keluarga", null, 2, null, null);
        long budi = db.insertGuest("Budi", "Teman", "0812", 0, "3", "");
        long citra = db.insertGuest("Citra", "Teman", null, 1, null, null);
        assertTrue(db.updateGuestRsvp(ahmad, 1));
        assertTrue(db.updateGuestRsvp(budi, 2));
        // An unknown id updates nothing and returns false.
        assertFalse(db.updateGuestRsvp(999, 1));
        // {all people, hadir, tidak hadir, belum}: Ahmad + 2, Budi, Citra + 1.
        assertArrayEquals(new int[]{6, 3, 1, 2}, db.getGuestRsvpSummary());

        String[] first = db.getAllGuest().get(0);
        // Ahmad's row holds RSVP status 1 before the companion count 2, and each null field reads
        // back as "".
        assertArrayEquals(new String[]{String.valueOf(ahmad), "Ahmad", "Keluarga", "", "1", "2", "", ""}, first);
        assertTrue(db.deleteGuest(citra));
        // Deleting Citra removes her and her one companion: 6 − 2 = 4 people, and nobody is left
        // without an answer.
        assertArrayEquals(new int[]{4, 3, 1, 0}, db.getGuestRsvpSummary());
    }

    @Test
    public void budgetSummary() {
        assertArrayEquals(new long[]{0, 0}, db.getBudgetSummary());
        // The amounts need long: 5,000,000,000 exceeds int range. The summary is {planned, paid}:
        // 5,000,000,000 + 3,000,000 planned and 3,000,000 + 0 paid.
        long gedung = db.insertBudget("Venue", "Gedung", 5_000_000_000L, 3_000_000, null);
        long katering = db.insertBudget("Konsumsi", "Katering", 3_000_000, 0, "DP dulu");
        assertArrayEquals(new long[]{5_003_000_000L, 3_000_000}, db.getBudgetSummary());

        assertTrue(db.updateBudget(katering, "Konsumsi", "Katering", 4_000_000, 1_000_000, null));
        assertTrue(db.deleteBudget(gedung));
        // After Katering is updated to 4,000,000 planned and 1,000,000 paid and Gedung is deleted,
        // the totals are Katering's alone.
        assertArrayEquals(new long[]{4_000_000, 1_000_000}, db.getBudgetSummary());
        assertArrayEquals(new String[]{String.valueOf(katering), "Konsumsi", "Katering", "4000000", "1000000", ""}, db.getAllBudget().get(0));
    }

    @Test
    public void vendorWithDpDueIn10DaysIsUpcomingUntilPaid() {
        // dp has a DP due in 10 days, and lunas has no DP date but a full payment due in 20 days.
        long dp = db.insertVendor("Foto", "Studio A", null, 8_000_000, 2_000_000, inDays(10), inDays(60), null);
        long lunas = db.insertVendor("Rias", "Salon B", "0813", 5_000_000, 1_000_000, "", inDays(20), null);
        db.insertVendor("Gedung", "Late", null, 1, 1, inDays(31), inDays(45), null);
        db.insertVendor("Dekor", "Past", null, 1, 1, inDays(-1), "", null);
        // Dates 10 and 20 days ahead count as upcoming, while 31 days ahead and yesterday do not.
        // The expected order lists lunas before dp.
        assertEquals(List.of(String.valueOf(lunas), String.valueOf(dp)), column(db.getUpcomingPayments(), 0));

        // Paying the DP takes the vendor off; the full payment still counts until it is settled.
        assertTrue(db.updateVendorStatus(dp, 1));
        assertTrue(db.updateVendorStatus(lunas, 1));
        // Status 1 removes dp, whose only upcoming date was its DP, but keeps lunas, whose full
        // payment is still due.
        assertEquals(List.of(String.valueOf(lunas)), column(db.getUpcomingPayments(), 0));
        db.updateVendorStatus(lunas, 2);
        // Status 2 removes lunas as well.
        assertTrue(db.getUpcomingPayments().isEmpty());
        assertTrue(db.deleteVendor(dp));
        // Deleting dp leaves three of the four vendors.
        assertEquals(3, db.getAllVendor().size());
    }

    @Test
    public void checklistJadwalMaharAndDocuments() {
        long a = db.insertChecklist("Persiapan", "Booking KUA", null);
        db.insertChecklist("Acara", "Undangan", "2026-01-10");
        assertTrue(db.updateChecklistStatus(a, 1));
        // After a is marked done there is one item with status 1 and one with status 0.
        assertEquals(1, db.countChecklistByStatus(1));
        assertEquals(1, db.countChecklistByStatus(0));
        assertEquals(2, db.countAllChecklist());
        // Column 2 is the item name; Undangan is listed before Booking KUA.
        assertEquals(List.of("Undangan", "Booking KUA"), column(db.getAllChecklist(), 2));
        // updateChecklist also sets the status, here back to 0, so both items count as open.
        assertTrue(db.updateChecklist(a, "Persiapan", "Booking KUA", 0, "2026-02-01"));
        assertEquals(2, db.countChecklistByStatus(0));
        assertTrue(db.deleteChecklist(a));
        assertEquals(1, db.countAllChecklist());

        long akad = db.insertJadwal("08:00", "Akad", null, "Wali", null);
        long resepsi = db.insertJadwal("07:00", "Resepsi", "Gedung", null, null);
        assertTrue(db.deleteJadwal(resepsi));
        db.insertJadwal("06:00", "Rias", null, null, null);
        assertTrue(db.updateJadwal(akad, "09:00", "Akad Nikah", "Masjid", "Wali", ""));
        // urutan grows from the highest left (0 → 1, after deleting 1 the next is 1 again).
        assertEquals(List.of("0", "1"), column(db.getAllJadwal(), 1));
        // Column 3 is the activity: Akad Nikah, now at 09:00, stays ahead of Rias at 06:00, so
        // rows follow urutan rather than time.
        assertEquals(List.of("Akad Nikah", "Rias"), column(db.getAllJadwal(), 3));

        long mahar = db.insertMahar("Emas", "10 gram", null);
        assertTrue(db.updateMahar(mahar, "Emas", "25 gram", "Antam"));
        // After the update the mahar row holds id, type, "25 gram" and "Antam".
        assertArrayEquals(new String[]{String.valueOf(mahar), "Emas", "25 gram", "Antam"}, db.getAllMahar().get(0));
        assertTrue(db.deleteMahar(mahar));
        assertTrue(db.getAllMahar().isEmpty());

        long ktp = db.insertDocument("Identitas", "KTP", null, null, null);
        db.insertDocument("Akta", "Akta lahir", "/docs/akta.pdf", "application/pdf", "asli");
        // Akta lahir is listed before KTP, so KTP sits at index 1, where its three null fields
        // read back as empty strings.
        assertEquals(List.of("Akta lahir", "KTP"), column(db.getAllDocuments(), 2));
        assertArrayEquals(new String[]{String.valueOf(ktp), "Identitas", "KTP", "", "", ""}, db.getAllDocuments().get(1));
        assertTrue(db.deleteDocument(ktp));
        assertEquals(1, db.getAllDocuments().size());
    }
}
