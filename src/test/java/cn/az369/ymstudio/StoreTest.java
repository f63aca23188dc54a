/*
 * Tests Store on the application's database under Robolectric. They cover list order, the cut-down
 * preview, removal, and the failure when updating a removed note. Each test gets its own Store
 * from the field.
 */
package cn.az369.ymstudio;

import android.database.sqlite.SQLiteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Store store = new Store(RuntimeEnvironment.getApplication());

    /**
     * Both saves happen in the same clock second and tie on time, so the higher id, b, comes
     * first. After the clock moves a second, updating a makes it the newest.
     */
    @Test public void listsNewestFirstThenHigherId() {
        long a = store.save(0, "a", "x"), b = store.save(0, "b", "x");
        assertEquals(b, store.all().get(0).id);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        store.save(a, "a", "y");
        assertEquals(a, store.all().get(0).id);
    }

    /**
     * all() cuts the 100-character body to its first 90 for the preview, while one() returns the
     * whole body. After remove, one() returns null.
     */
    @Test public void previewsCutTheBodyWhileOneKeepsIt() {
        String body = "长".repeat(100);
        long id = store.save(0, "n", body);
        List<Store.Row> rows = store.all();
        assertEquals(body.substring(0, 90), rows.get(0).body);
        assertEquals(body, store.one(id).body);
        store.remove(id);
        assertNull(store.one(id));
    }

    /**
     * Saving with the id of a removed note throws SQLiteException.
     */
    @Test(expected = SQLiteException.class)
    public void savingANoteThatIsGoneThrows() {
        long id = store.save(0, "n", "b");
        store.remove(id);
        store.save(id, "n", "b");
    }
}
