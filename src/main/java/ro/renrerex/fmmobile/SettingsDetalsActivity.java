/*
 * Edits one entry of the predefined-message list, which FileFast reads from and writes to a file.
 * onCreate loads the whole list and shows the entry at the intent's "index" extra (0 if absent) in
 * an edit box. onOk replaces that entry and writes the whole list back; onCancel closes without
 * writing. The title text is set again from Language on every create and resume.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class SettingsDetalsActivity extends Activity {

    /**
     * Loaded in full in onCreate and written back in full by onOk.
     */
    public List<String> messages;

    /**
     * The position being edited, taken from the "index" extra. It must lie within messages, or
     * messages.get throws in onCreate.
     */
    int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens, even though it starts on an edit
        // box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_settings_detals);

        getPredefMessagesFromFile();

        index = getIntent().getIntExtra("index", 0);

        String message = messages.get(index);
        EditText messageEdt = findViewById(R.id.settings_detail_fast);
        messageEdt.setText(message);

        setLanguage();
    }

    // refresh lang
    @Override
    public void onResume() {
        super.onResume();

        setLanguage();
    }

    private void getPredefMessagesFromFile() {
        FileFast fileFast = new FileFast(this);
        messages = fileFast.readFile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_detals, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes without writing, so the file keeps its previous content.
     */
    public void onCancel(View view){
        Toast.makeText(this, "Modificarile au fost anulate.", Toast.LENGTH_SHORT).show();
        finish();
    }

    public void onOk(View view){
        Toast.makeText(this, "Modificarile au fost salvate.", Toast.LENGTH_SHORT).show();
        EditText messageEdt = findViewById(R.id.settings_detail_fast);
        String message = messageEdt.getText().toString();
        // Only the chosen position changes; the other entries are written back as they were
        // loaded.
        messages.set(index, message);

        // salvez mesajele in fisier
        FileFast fileFast = new FileFast(this);
        fileFast.writeFile(messages);

        finish();
    }

    // LANGUAGE
    private void setLanguage(){
        // Called from both onCreate and onResume, so a language changed elsewhere shows when the
        // user returns here.
        setTextViewLanguage(R.id.setting_detail_title, R.string.setting_detail_title);
    }

    private void setTextViewLanguage(int textViewId, int stringValue){
        TextView text = findViewById(textViewId);
        text.setText(Language.getString(this, stringValue));
    }
}
