package es.com.brarivex.photolapse;

import d.d.c.b.a.a;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for creating folders and uploading files to Google Drive via the REST API.
 */
public class DriveUploader {
    /**
     * A {@link Executor} for running tasks in the background.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Google Drive service object.
     */
    private final a driveService;

    /**
     * Creates a new helper object to perform Drive file operations.
     */
    public DriveUploader(a driveService) {
        this.driveService = driveService;
    }

    /**
     * Creates a Drive folder under parentDirId, or under the drive root when it is null. It runs
     * on the caller's thread; createFolderAsync moves it to the executor.
     */
    private StringHolder createFolder(String parentDirId, String folderName) throws IOException {
        StringHolder mValue = new StringHolder();

        List<String> root;
        if (parentDirId == null) {
            // "root" is the Drive API alias for the user's top-level folder.
            root = Collections.singletonList("root");
        } else {
            root = Collections.singletonList(parentDirId);
        }
        // The folder MIME type is what makes Drive create a folder rather than an empty file.
        d.d.c.b.a.c.a fileMetadata = new d.d.c.b.a.c.a()
                .o(root)
                .m("application/vnd.google-apps.folder")
                .n(folderName);
        d.d.c.b.a.c.a file = driveService.l().a(fileMetadata).g();

        if (file == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        mValue.setValue(file.j());

        return mValue;
    }

    /**
     * The argument order is name, then parent, which is the reverse of createFolder.
     */
    public d.d.b.a.g.e_2<StringHolder> createFolderAsync(final String nombreCarpeta, final String parentDirId) {
        return d.d.b.a.g.h.a(executor, () -> createFolder(parentDirId,
                nombreCarpeta));
    }

    /**
     * Uploads the given file to Drive.
     */

    public d.d.b.a.g.e_2<StringHolder> uploadFile(final File muri, final String mimeType, final String parentDirId) {
        // The single-thread executor runs uploads and folder creations one at a time, in call
        // order.
        return d.d.b.a.g.h.a(executor, new Callable<StringHolder>() {
            @Override
            public StringHolder call() throws IOException {
                // Retrieve the metadata as a File object.
                List<String> root;
                if (parentDirId == null) {
                    root = Collections.singletonList("root");
                } else {
                    root = Collections.singletonList(parentDirId);
                }
                // The Drive name is the local file name, and the same MIME type is used for the
                // metadata and the uploaded content.
                d.d.c.b.a.c.a metadata = new d.d.c.b.a.c.a()
                        .o(root)
                        .m(mimeType)
                        .n(muri.getName());
                d.d.c.a.c.f mediaContent = new d.d.c.a.c.f(mimeType, muri);
                d.d.c.b.a.c.a googleFile = driveService.l().b(metadata, mediaContent).g();

                StringHolder mValue = new StringHolder();

                mValue.setValue(googleFile.j());
                mValue.onValueChanged(googleFile.k());

                return mValue;
            }
        });
    }
}
