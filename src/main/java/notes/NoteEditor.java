/*
 * Loads a verse row by its id and resolves the book number, chapter and verse that key its note.
 * It fills the input with the note's text and lets the user save or delete it. A static reference
 * to the live editor lets Companion.saveChanges save an open edit from elsewhere. onDestroy clears
 * that reference only while it still points at this instance.
 */
package notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import obrilix.bible.BaseActivity;
import obrilix.bible.R;
import obrilix.bible.vhpfimrquy.ChristChariot;

/**
 * Edits the note of one verse. Saving or deleting hands the result back to the notes list (int
 * extra lhastiShovel: 1 saved, 2 deleted); from the other lists the editor just closes.
 */
public class NoteEditor extends BaseActivity {
    /**
     * Callers reach the launcher and the save entry point through NoteEditor.Companion.
     */
    public static final Companion Companion = new Companion();
    /** The editor on screen, if any. */
    private static NoteEditor openEditor;
    private EditText noteInput;
    private int bookNumber, chapter, verse, source;

    public static final class Companion {
        /** source: 1 the favourites, 2 the notes. */
        public void open(Context context, int verseId, int source) {
            Intent intent = new Intent(context, NoteEditor.class).putExtra("verseId", verseId).putExtra("source", source);
            // A context that is not an activity has no task to start in, so the intent asks for a
            // new one.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        /** Keeps an edit that is still open, as when the list that opened the editor closes. */
        public void saveChanges() {
            // After Save or Delete, handBack has already called finish, so this skips the editor
            // and no deleted note is written back.
            if (openEditor != null && !openEditor.isFinishing()) {
                openEditor.save();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_editor);
        // A newer editor takes the place of an older one, so saveChanges only reaches the latest.
        openEditor = this;
        // Without the extra, the source is 1 and handBack only finishes.
        source = getIntent().getIntExtra("source", 1);
        // A missing verseId reads as 0. getVerse must return the cursor already on its row, since
        // it is read without a move.
        Cursor verseRow = db.getVerse(getIntent().getIntExtra("verseId", 0));
        int bookId = verseRow.getInt(verseRow.getColumnIndexOrThrow("libro"));
        chapter = verseRow.getInt(verseRow.getColumnIndexOrThrow("capitulo"));
        verse = verseRow.getInt(verseRow.getColumnIndexOrThrow("numero"));
        verseRow.close();
        // Notes are keyed by the number getBookNumber gives for the verse's book id, together with
        // chapter and verse.
        bookNumber = db.getBookNumber(bookId);
        ((TextView) findViewById(R.id.note_verse)).setText(db.getBookName(bookId) + " " + chapter + ":" + verse);
        noteInput = findViewById(R.id.note_input);
        String note = db.getNote(bookNumber, chapter, verse);
        // Only the text before the first "|" is shown; for example, "Read again|x" shows "Read
        // again", and a note with no "|" shows whole.
        if (note != null) noteInput.setText(note.split("\\|")[0]);
        findViewById(R.id.note_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                handBack(1);
            }
        });
        findViewById(R.id.note_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note's id is looked up from the same book number, chapter and verse key.
                db.deleteNote(db.getNoteId(bookNumber, chapter, verse));
                handBack(2);
            }
        });
    }

    private void save() {
        db.saveNote(bookNumber, chapter, verse, noteInput.getText().toString());
    }

    private void handBack(int result) {
        // With CLEAR_TOP and SINGLE_TOP, a notes list already in the task receives the result
        // instead of a new copy opening over it.
        if (source == 2) {
            startActivity(new Intent(this, ChristChariot.class).putExtra("lhastiShovel", result)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // A newer editor may already hold the reference, so clearing it only for this instance
        // keeps that one.
        if (openEditor == this) openEditor = null;
        super.onDestroy();
    }
}
