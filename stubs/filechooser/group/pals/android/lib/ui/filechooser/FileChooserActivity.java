// Stand-in for the file chooser library's FileChooserActivity, for building and running without it.
// Browses the device storage from its root: a tap on a folder opens it, ".." goes up. With _MultiSelection
// a tap ticks files (in any folder) and OK returns them; otherwise a tap on a file returns it at once.
// The chosen files come back as RESULT_OK with an ArrayList<LocalFile> under _Results.
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileChooserActivity extends Activity {

    public static final String _MultiSelection = FileChooserActivity.class.getName() + ".multi_selection";
    public static final String _Results = FileChooserActivity.class.getName() + ".results";

    private boolean multiSelection;
    private File currentDir;
    private final List<File> entries = new ArrayList<File>();
    private final ArrayList<LocalFile> selected = new ArrayList<LocalFile>();

    private TextView pathView;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiSelection = getIntent().getBooleanExtra(_MultiSelection, false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        pathView = new TextView(this);
        pathView.setPadding(16, 16, 16, 16);
        layout.addView(pathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        listView = new ListView(this);
        listView.setChoiceMode(multiSelection ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(position);
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        if (multiSelection) {
            Button okButton = new Button(this);
            okButton.setText(android.R.string.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnSelection();
                }
            });
            layout.addView(okButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        setContentView(layout);
        openDir(Environment.getExternalStorageDirectory());
    }

    private void openDir(File dir) {
        currentDir = dir;
        entries.clear();
        List<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File f : files) {
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        pathView.setText(dir.getAbsolutePath());
        int rowLayout = multiSelection ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1;
        listView.setAdapter(new ArrayAdapter<String>(this, rowLayout, names));
        listView.clearChoices();
        for (int i = 0; i < entries.size(); i++) {
            listView.setItemChecked(i, isSelected(entries.get(i)));
        }
    }

    private void onEntryClick(int position) {
        File entry = entries.get(position);
        if (entry.isDirectory()) {
            openDir(entry);
        } else if (multiSelection) {
            if (isSelected(entry)) {
                selected.remove(new LocalFile(entry));
            } else {
                selected.add(new LocalFile(entry));
            }
            listView.setItemChecked(position, isSelected(entry));
        } else {
            selected.add(new LocalFile(entry));
            returnSelection();
        }
    }

    private boolean isSelected(File file) {
        return selected.contains(new LocalFile(file));
    }

    private void returnSelection() {
        if (selected.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(_Results, selected);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
