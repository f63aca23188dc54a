/*
 * Tests Notebook by reaching it through MainActivity's 策划本 button and reading back its views.
 * Notes are made from template buttons, saved, reopened by their listed name, deleted and handed
 * off, and the list order is checked after each step. A note's save time sets its place in the
 * list, so later() moves the clock between saves whose order is checked. Notes are stored, so a
 * freshly built Notebook lists them too.
 */
package cn.az369.ymstudio;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static cn.az369.ymstudio.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotebookTest {
    /**
     * The click starts Notebook for a result. Its intent is replayed into a built Notebook so that
     * the activity starts as it would from MainActivity.
     */
    private static Notebook open(MainActivity a) {
        click(a, "策划本");
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Notebook.class, intent).setup().get();
    }

    /**
     * The first EditText in the tree is the title field, because edit adds it before the body.
     */
    private static void write(Notebook book, String name) {
        ((EditText) find(book, EditText.class, null)).setText(name);
    }

    /** The names of the listed notes, in order. */
    private static String names(Notebook book) {
        // The 展品导览 template button sits in the template row, whose parent is the page column.
        // Children after index 0 are the note items, and each item's first child is its name.
        LinearLayout box = (LinearLayout) find(book, TextView.class, "展品导览").getParent().getParent();
        StringBuilder names = new StringBuilder();
        for (int i = 1; i < box.getChildCount(); i++)
            names.append(((TextView) ((LinearLayout) box.getChildAt(i)).getChildAt(0)).getText()).append(';');
        return names.toString();
    }

    private static void later() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    /**
     * A note made from a template keeps that template's outline as its body. Saves one second
     * apart put 茶会 above 春茶. Renaming 春茶 to 新茶 and saving it after another second moves it back to
     * the top.
     */
    @Test public void notesAreMadeFromTemplatesEditedAndDeleted() {
        Notebook book = open(start().get());
        assertEquals("策划本", book.getTitle().toString());
        click(book, "特产推介");
        assertEquals(Brand.HINT, ((EditText) find(book, EditText.class, null)).getHint().toString());
        assertNotNull(find(book, EditText.class, Brand.TEMPLATES[1][1]));
        write(book, "春茶");
        click(book, "保存");
        later();
        click(book, "活动预热");
        write(book, "茶会");
        click(book, "保存");
        assertEquals("茶会;春茶;", names(book));
        later();
        click(book, "春茶");
        assertNotNull(find(book, EditText.class, Brand.TEMPLATES[1][1]));
        write(book, "新茶");
        click(book, "保存");
        assertEquals("新茶;茶会;", names(book));
        click(book, "茶会");
        click(book, "删除");
        assertEquals("新茶;", names(book));
        // A fresh Notebook, built without an intent, reads the same store, so the deletion
        // persisted.
        assertEquals("新茶;", names(Robolectric.buildActivity(Notebook.class).setup().get()));
    }

    /**
     * The clipboard gets the title, a newline and the outline, trimmed. Handing RESULT_OK back to
     * MainActivity makes it load the partner consultation page and toast a paste hint. The note
     * was also saved.
     */
    @Test public void theHandOffCopiesTheNoteAndOpensTheConsultation() {
        MainActivity a = start().get();
        Notebook book = open(a);
        click(book, "展品导览");
        write(book, "春日茶园导览");
        click(book, "复制去咨询");
        ShadowActivity shadow = shadowOf(book);
        assertTrue(book.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("春日茶园导览\n" + Brand.TEMPLATES[0][1].trim(),
            a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(a).receiveResult(new Intent(a, Notebook.class), shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("https://partner.example/#consult", page(a));
        assertEquals("已复制，请在需求栏粘贴并核对后提交", ShadowToast.getTextOfLatestToast());
        assertEquals("春日茶园导览;", names(Robolectric.buildActivity(Notebook.class).setup().get()));
    }
}
