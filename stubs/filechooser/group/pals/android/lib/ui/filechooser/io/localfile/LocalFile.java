// Stand-in for the file chooser library's LocalFile, for building and running without it.
// A file on the device, as the chooser hands it back.
package group.pals.android.lib.ui.filechooser.io.localfile;

import java.io.File;

public class LocalFile extends File {

    public LocalFile(File file) {
        super(file.getAbsolutePath());
    }
}
