/*
 * The 策划本 screen over Store. The list shows a button per template and the saved notes, newest
 * first, each with its name and preview. The editor opens a new note from a template outline or a
 * saved note in full, and saves, deletes, or hands it off: the note is saved, its text copied, and
 * the activity finishes with RESULT_OK so MainActivity opens the consultation page.
 */
package cn.az369.ymstudio;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class Notebook extends Notes {
    private Store store;
    private boolean editing;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(Brand.BOOK);
        store = new Store(this);
        list();
    }

    private void list() {
        editing = false;
        LinearLayout box = page();
        LinearLayout templates = row();
        for (String[] template : Brand.TEMPLATES)
            templates.addView(btn(template[0], true, v -> edit(0, "", template[1])), grow());
        box.addView(templates, MATCH_PARENT, WRAP_CONTENT);
        for (Store.Row note : store.all()) {
            LinearLayout item = column();
            item.setPadding(0, dp(10), 0, dp(10));
            item.addView(text(note.name, 17, Brand.INK));
            item.addView(text(note.body, 14, Brand.ACCENT));
            item.setOnClickListener(v -> {
                Store.Row full = store.one(note.id);
                if (full != null) edit(full.id, full.name, full.body);
            });
            box.addView(item);
        }
    }

    private void edit(long id, String name, String body) {
        editing = true;
        LinearLayout box = page();
        EditText title = new EditText(this), text = new EditText(this);
        title.setHint(Brand.HINT);
        title.setText(name);
        title.setSingleLine();
        text.setText(body);
        box.addView(title, MATCH_PARENT, WRAP_CONTENT);
        box.addView(text, MATCH_PARENT, WRAP_CONTENT);
        Runnable save = () -> store.save(id, title.getText().toString(), text.getText().toString());
        LinearLayout buttons = row();
        buttons.addView(btn("保存", true, v -> {
            save.run();
            list();
        }), grow());
        if (id != 0) buttons.addView(btn("删除", false, v -> {
            store.remove(id);
            list();
        }), grow());
        buttons.addView(btn("复制去咨询", false, v -> {
            save.run();
            copy((title.getText() + "\n" + text.getText()).trim());
            setResult(RESULT_OK);
            finish();
        }), grow());
        box.addView(buttons, MATCH_PARENT, WRAP_CONTENT);
    }

    /**
     * Empties root and returns a padded column inside a scroll view that fills it.
     */
    private LinearLayout page() {
        root.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        LinearLayout box = column();
        box.setPadding(dp(12), dp(8), dp(12), dp(8));
        scroll.addView(box);
        root.addView(scroll, fill());
        return box;
    }

    @Override public void onBackPressed() {
        if (editing) list();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        store.close();
        super.onDestroy();
    }
}
