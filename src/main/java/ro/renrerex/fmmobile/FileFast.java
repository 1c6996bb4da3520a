/*
 * Stores a list of text lines in a file named "fastmessages" plus the language preference value,
 * inside the folder chosen by getDir. writeFile replaces the whole file with the given lines, each
 * ended by CRLF. readFile reads them back, giving an empty list when the file is missing or
 * reading fails. Both methods resolve the folder again on each call, so the file lives on external
 * storage or in the cache dir depending on the mount state at that moment.
 */
package ro.renrerex.fmmobile;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class FileFast {

    private final String DIR_NAME =  File.separator + "renreRex";
    private final String FILE_NAME;

    private final Context context;

    public FileFast(Context context){
        this.context = context;
        // The name is fixed at construction, so a later language change only affects instances
        // created afterwards; for example, a language value of "en" gives "fastmessagesen".
        FILE_NAME = "fastmessages" + new FMPreferences(context).get_language();
    }

    /**
     * Uses the "renreRex" folder on external storage when it is mounted, otherwise the app
     * cache dir. A failed mkdirs is only logged, so callers can get a folder that does not exist.
     */
    public File getDir(Context context){
        File directory = null;
        try{
            // fall back to the cache directory
            directory = context.getCacheDir();
            // check external storage
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                directory = new File(
                        Environment.getExternalStorageDirectory() .getAbsolutePath() ,DIR_NAME
                );
            }
            Log.e("dir path", directory.getPath());
            if(!directory.exists()){
                if(!directory.mkdirs()){
                    Log.e("failed to create dir ", directory.getPath());
                }
            }
        } catch (Exception e) {
            Log.e("FM getDir",e.getMessage());
            e.printStackTrace();
        }

        return directory;
    }

    public void writeFile(List<String> lines) {
        try {
            File folder = getDir(context);

            File file = new File(folder, FILE_NAME);

            Log.e("file path", file.getPath());
            // A failed create is only logged; opening the stream below then raises an IOException,
            // which is caught at the end.
            if (!file.exists()) {
                if(!file.createNewFile()){
                    Log.e("failed to create file ", file.getPath());
                }
            }

            // false: overwrite the file; both are closed even when a write fails
            try (FileOutputStream outStream = new FileOutputStream(file.getAbsolutePath(), false);
                 OutputStreamWriter outWriter = new OutputStreamWriter(outStream)) {
                // Two lines ["a", "b"] produce "a\r\nb\r\n", and an empty list leaves an empty
                // file; readLine splits these back into the same lines as long as no line holds a
                // line break itself.
                for (int index = 0; index < lines.size(); index++) {
                    outWriter.append(lines.get(index));
                    outWriter.append("\r\n");
                    // Flushing after each line pushes every line out before the next one is
                    // appended.
                    outWriter.flush();
                }
            }
        }catch (IOException e) {
            // Any IOException, including failure to create the file, ends here and is only logged,
            // so callers cannot tell that the write failed.
            Log.e("FM writeFile",e.getMessage());
            e.printStackTrace();
        }
    }

    public List<String> readFile() {
        List<String> lines = new ArrayList<>();
        try {
            File folder = getDir(context);
            File file = new File(folder, FILE_NAME);
            // A missing file is not an error; the empty list is returned.
            if (file.exists()) {
                // Reader and writer both use the platform default charset, so text round-trips
                // only while that charset stays the same.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        lines.add(line);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("FM readFile",e.getMessage());
            e.printStackTrace();
        }
        return lines;
    }

}
