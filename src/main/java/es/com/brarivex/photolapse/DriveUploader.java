/*
 * Creates Drive folders and uploads local files through a Drive service object supplied by the
 * caller. Both public methods pass their work to Tasks.call on one single-thread executor.
 * Requests therefore run one at a time, in the order they were submitted, off the calling thread.
 * The returned Task completes with a StringHolder carrying the new item's id, or fails with the
 * thrown IOException. A null parent id places the new item in Drive's "root" alias.
 */
package es.com.brarivex.photolapse;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;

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
    private final Drive driveService;

    /**
     * Creates a new helper object to perform Drive file operations.
     */
    public DriveUploader(Drive driveService) {
        this.driveService = driveService;
    }

    /**
     * Runs on the executor thread and blocks on execute() until Drive answers; the folder MIME
     * type in the metadata is what makes Drive create a folder rather than an empty file.
     */
    private StringHolder createFolder(String parentDirId, String folderName) throws IOException {
        StringHolder folderId = new StringHolder();

        List<String> root;
        if (parentDirId == null) {
            root = Collections.singletonList("root");
        } else {
            root = Collections.singletonList(parentDirId);
        }
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                .setParents(root)
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName);
        com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata).execute();

        // A null response is turned into an IOException so the Task fails instead of completing
        // with an empty holder.
        if (file == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        folderId.setValue(file.getId());

        return folderId;
    }

    /**
     * Takes the name first and the parent second, then hands them to createFolder in the opposite
     * order.
     */
    public Task<StringHolder> createFolderAsync(final String nombreCarpeta, final String parentDirId) {
        return Tasks.call(executor, () -> createFolder(parentDirId,
                nombreCarpeta));
    }

    /**
     * Uploads the given file to Drive.
     */

    public Task<StringHolder> uploadFile(final File localFile, final String mimeType, final String parentDirId) {
        return Tasks.call(executor, new Callable<StringHolder>() {
            @Override
            public StringHolder call() throws IOException {
                // Retrieve the metadata as a File object.
                List<String> root;
                if (parentDirId == null) {
                    root = Collections.singletonList("root");
                } else {
                    root = Collections.singletonList(parentDirId);
                }
                com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                        .setParents(root)
                        .setMimeType(mimeType)
                        .setName(localFile.getName());
                FileContent mediaContent = new FileContent(mimeType, localFile);
                // The upload sends the local file's bytes with the same MIME type as the metadata,
                // and the Drive file takes the local file's name.
                com.google.api.services.drive.model.File googleFile = driveService.files().create(metadata, mediaContent).execute();

                StringHolder fileId = new StringHolder();

                fileId.setValue(googleFile.getId());
                // Besides the id, the holder is given the uploaded file's name as returned by
                // Drive.
                fileId.onValueChanged(googleFile.getName());

                return fileId;
            }
        });
    }
}
