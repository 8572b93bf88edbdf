package io.bravaria;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads one URL on a worker thread into a temp file under "dl_tmp", checks its SHA-1, then
 * moves it to fileName. Each instance runs at most one download; start only acts in Initialized.
 */
@xtJNIAccess
public class xtFileDownloader {

    // preparing/committing to cache dir is synchronized on this object
    private static Object dirLock = new Object();
    /**
     * Prepared by the first constructor in the process, which empties the directory. Later
     * instances do not wipe it, so they cannot delete files that other downloads are still
     * writing. If preparation fails, the field stays null and the next constructor retries.
     */
    private static File tempDir = null; // initialization is done when an
                                        // instance is created

    // an xtFileDownloader can be in 4 states
    public enum Status {
        InitFailed, // created OK but initialization failed
        Initialized, // initialization was successful, worker not invoked
        WorkerInvoked, // download worker was invoked
        Stopping, // worker has been invoked and is meant to stop
    }

    public enum WorkerState {
        NoWorker,
        Running,
        Reading,
        Cancelled,
        NetworkError,
        FilesystemError,
        IntegrityError,
        Complete
    }

    /**
     * Written by the caller's thread in start and stop, outside stateLock. The worker reports only
     * through workerState.
     */
    private Status status;

    // these are final and are only valid if status is at least Initialized and
    // at most Stopping
    private final long expectedSize;
    private final URL url;
    private final String fileName;
    private final String expectedHash;
    private final File tempFile;
    private Object stateLock = new Object();
    /**
     * getContentLength gives -1 when the length is unknown or does not fit in an int, and
     * pollStatus passes that on.
     */
    private int contentLength;
    private int bytesRead;
    private boolean cancelRequested;
    private WorkerState workerState;

    @xtJNIAccess
    public xtFileDownloader(long expectedSize, String url, String fileName, String hash) {
        synchronized (dirLock) {
            if (tempDir == null) {
                // ensure the tmp dir is still there and
                // is empty
                tempDir = prepareTempDir();
            }
        }

        workerState = WorkerState.NoWorker;

        File f = null;
        URL u = null;
        if (tempDir != null) {
            try {
                // With a null suffix the file gets ".tmp", as in "dltmp_123.tmp". It is created
                // empty on disk.
                f = File.createTempFile("dltmp_", null, tempDir);
            } catch (UnsupportedOperationException e) {
                log("init()/cannot create tmp file");
                status = Status.InitFailed;
                f = null;
            } catch (IOException e) {
                log("init()/cannot create tmp file");
                status = Status.InitFailed;
                f = null;
            } catch (SecurityException e) {
                log("init()/cannot create tmp file");
                status = Status.InitFailed;
                f = null;
            }
            if (f != null) {
                try {
                    u = new URL(url);
                    status = Status.Initialized;
                } catch (MalformedURLException e) {
                    log("init()/illegal url");
                    status = Status.InitFailed;
                }
            }
        } else {
            log("init()/cannot ensure tmp");
            status = Status.InitFailed;
        }
        // final values are set here and never change again; they stay empty
        // when initialization failed
        boolean ok = status == Status.Initialized;
        // On failure the fields are left at 0 or null, and start refuses to run.
        this.expectedSize = ok ? expectedSize : 0L;
        this.url = u;
        this.fileName = ok ? fileName : null;
        this.expectedHash = ok ? hash : null;
        this.tempFile = ok ? f : null;
    }

    /**
     * Return codes: 0 not started, 1 running, 2 stop called, 3 complete, 4 generic error or
     * cancelled, 5 network, 6 integrity, 7 filesystem. outData needs at least two slots and is
     * written only when 1 is returned. After stop, the result is 2 even if the worker later
     * finishes.
     */
    @xtJNIAccess
    public int pollStatus(int[] outData) {
        // outData: bytes read so far, content length

        if (status == Status.Initialized) {
            return 0;
        }

        if (status == Status.InitFailed) {
            return 4; // error
        } else if (status == Status.Stopping) {
            return 2; // cancelled
        }
        // status here must be "worker invoked"
        // if that's not the case then some fundamental flow assumption has been
        // violated
        else if (status != Status.WorkerInvoked) {
            return 4;
        }

        // there is a worker that needs its status checked
        synchronized (stateLock) {
            switch (workerState) {
            case NoWorker:
                return 4;

            // Using -1/-1 lets the caller tell "still connecting" apart from "0 bytes read of a
            // known size".
            case Running:
                // the progress is not yet available, return a progress
                // value of -1/-1
                outData[0] = -1;
                outData[1] = -1;
                return 1;

            case Reading:
                // download on-going
                outData[0] = bytesRead;
                outData[1] = contentLength;
                return 1;

            case Complete:
                // download complete
                return 3;

            // stop sets Stopping first, so pollStatus normally returns 2 before reaching this
            // case.
            case Cancelled:
                // download cancelled, not significant in this state
                return 4;

            case NetworkError:
                return 5;
            case FilesystemError:
                return 7;
            case IntegrityError:
                return 6;

            default:
                return 4;
            }
        }
    }

    @xtJNIAccess
    public void start() {
        if (status != Status.Initialized) {
            return;
        } else { // spawn the worker
            status = Status.WorkerInvoked;
            // Set before the thread starts, so a poll right after start sees Running rather than
            // NoWorker.
            workerState = WorkerState.Running;
            cancelRequested = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runWorker();
                }
            }, "xtFileDownloaderWorker").start();
        }
    }

    @xtJNIAccess
    public void stop() {
        // Also takes effect before start: status leaves Initialized, so a later start does
        // nothing. A running worker notices the flag only between reads.
        status = Status.Stopping;
        synchronized (stateLock) {
            cancelRequested = true; // just ask the worker to stop. it will
                                    // eventually manage to
        }
    }

    private boolean isCancelRequested() {
        synchronized (stateLock) {
            return cancelRequested;
        }
    }

    private void setWorkerState(WorkerState stateObject) {
        synchronized (stateLock) {
            this.workerState = stateObject;
        }
    }

    // worker code

    private void runWorker() {
        if (isCancelRequested()) {
            deleteFile(tempFile);
            setWorkerState(WorkerState.Cancelled);
            return;
        }

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
            if (con != null) {
                con.setDoInput(true);
                con.setDoOutput(false);
                con.setConnectTimeout(10000); // 10 seconds
                // The short read timeout makes the read loop recheck the cancel flag at least once
                // a second while the stream is idle.
                con.setReadTimeout(1000); // 1 second
            }
        } catch (IOException e) {
            con = null;
        } catch (IllegalStateException e) {
            con = null;
        }

        if (con == null) {
            log("workerExec()/cannot open url");
            deleteFile(tempFile);
            setWorkerState(WorkerState.NetworkError);
            return;
        }

        try {
            con.connect();
        } catch (IOException e) {
            log("workerExec()/connect failed");
            deleteFile(tempFile);
            setWorkerState(WorkerState.NetworkError);
            return;
        }

        if (isCancelRequested()) {
            con.disconnect();
            deleteFile(tempFile);
            setWorkerState(WorkerState.Cancelled);
            return;
        }

        // connected fine, at this point since WorkerState=Running, the only
        // agent that is allowed to change it is this worker
        InputStream in = null;
        try {
            // Any other code, 206 included, counts as a network error.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log("workerExec()/illegal result code");
                deleteFile(tempFile);
                setWorkerState(WorkerState.NetworkError);
                return;
            }
            this.contentLength = con.getContentLength();
            bytesRead = 0;
            // Setting the state under stateLock publishes the contentLength and bytesRead written
            // just before, so pollStatus never reads stale counts.
            setWorkerState(WorkerState.Reading);
            in = con.getInputStream();

            // readToTempFile sets the failure state itself. The finally block still closes the
            // stream and the connection.
            if (!readToTempFile(in)) {
                return; // don't need to worry about in & con
            }
        } catch (IOException e) {
            log("workerExec()/cannot read");
            deleteFile(tempFile);
            setWorkerState(WorkerState.NetworkError);
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }

        // we have finished downloading. verify hash.

        if (!verifyHash(tempFile, expectedHash)) {
            log("workerExec()/validation failed");
            deleteFile(tempFile);
            setWorkerState(WorkerState.IntegrityError);
            return;
        }

        if (isCancelRequested()) {
            deleteFile(tempFile);
            setWorkerState(WorkerState.Cancelled);
            return;
        }

        // we got something good, now move it into place through an
        // intermediate name next to the destination

        String tmpName = fileName + "_tmp";
        if (!moveFile(tempFile.toString(), tmpName)) {
            deleteFile(tempFile);
            setWorkerState(WorkerState.FilesystemError);
            return;
        }
        if (!moveFile(tmpName, fileName)) {
            // After a successful first move the temp file no longer exists, so only the
            // intermediate name needs removing.
            deletePath(tmpName);
            setWorkerState(WorkerState.FilesystemError);
            return;
        }
        log("workerExec()/completed");
        setWorkerState(WorkerState.Complete);
    }

    private boolean readToTempFile(InputStream in) {
        // performs cancellation-aware reading from in to this.tempFile

        byte[] buf = new byte[4096];
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tempFile);
        } catch (FileNotFoundException fe) {
            out = null;
        } catch (SecurityException se) {
            out = null;
        } catch (UnsupportedOperationException e) {
            out = null;
        }
        if (out == null) {
            setWorkerState(WorkerState.FilesystemError);
            return false;
        }

        boolean endOfStream = false;
        boolean storageError = false;
        // Reset by every successful read, so only 10 timeouts in a row end the loop. With the 1 s
        // read timeout, that is about 10 s without data.
        int consecutiveTimeouts = 0;
        do {
            int nRead;
            try {
                nRead = in.read(buf);
                consecutiveTimeouts = 0;
            } catch (SocketTimeoutException e) {
                if (++consecutiveTimeouts >= 10) {
                    break;
                } else {
                    // do nothing
                    nRead = 0;
                }
            } catch (IOException e) {
                break;
            }
            if (isCancelRequested()) {
                break;
            }
            if (nRead == -1) {
                endOfStream = true;
                break;
            } else if (nRead > 0) {
                // Updated outside stateLock. The setWorkerState call right after publishes it to
                // pollStatus.
                bytesRead += nRead;
                setWorkerState(WorkerState.Reading);
                // Raised around the write only, so a break from a failed write reports a
                // filesystem error, while a failed read reports a network error.
                storageError = true;
                try {
                    out.write(buf, 0, nRead);
                    storageError = false;
                } catch (IOException e) {
                    break;
                }
            }
        } while (!isCancelRequested());
        try {
            out.close();
        } catch (IOException e) {
            storageError = true;
        }

        // Only reaching end of stream counts as success; every other exit deletes the partial
        // file. The length is not checked here, so completeness rests on the hash check.
        if (!endOfStream) {
            deleteFile(tempFile);
            if (isCancelRequested()) {
                log("workerReadToTmpFile()/cancelled");
                setWorkerState(WorkerState.Cancelled);
            } else // error during read
            if (storageError) {
                log("workerReadToTmpFile()/fs error");
                setWorkerState(WorkerState.FilesystemError);
            } else {
                log("workerReadToTmpFile()/nw error");
                setWorkerState(WorkerState.NetworkError);
            }
            return false;
        } else {
            log("workerReadToTmpFile()/success");
            return true;
        }
    }

    // fs utilities

    private static boolean deleteFile(File f) {
        // True means no exception was thrown, not that the file is gone; the result of delete() is
        // ignored.
        try {
            f.delete();
            return true;
        } catch (SecurityException e) {
            return false;
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    private static boolean deletePath(String path) {
        return deleteFile(new File(path));
    }

    /**
     * With a null hash, only the file's existence is checked. Otherwise the lowercase hex SHA-1
     * (40 characters) is compared case-sensitively, so the expected hash must be lowercase.
     */
    static boolean verifyHash(File file, String hash) {
        // no hash
        if (hash == null) {
            try {
                return file.exists();
            } catch (SecurityException e) {
                return false;
            }
        }
        // some/any hash
        try {
            MessageDigest dig = MessageDigest.getInstance("SHA1");
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[4096];
            do {
                int nread = in.read(buf);
                if (nread == -1) {
                    break;
                } else {
                    dig.update(buf, 0, nread);
                }
            } while (true);
            in.close();
            return xtFileDownloader.toHex(dig.digest()).equals(hash);
        } catch (NoSuchAlgorithmException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Two lowercase digits per byte, high nibble first; for example (byte) 0xA0 gives "a0".
     * Masking before the shift avoids sign extension on negative bytes.
     */
    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = (bytes[j] & 0xF0) >> 4;
            hexChars[j * 2 + 0] = (v < 10) ? (char) ('0' + v) : (char) ('a' + (v - 10));
            v = bytes[j] & 0x0F;
            hexChars[j * 2 + 1] = (v < 10) ? (char) ('0' + v) : (char) ('a' + (v - 10));
        }
        return new String(hexChars);
    }

    /**
     * Tries three ways in order: a plain rename, a copy to toPath + "_" then a rename, and finally
     * a copy straight over toPath. The source is removed after any success. The destination is
     * deleted first, so after a total failure the old destination is gone too.
     */
    private static boolean moveFile(String fromPath, String toPath) {
        // will attempt to move fromPath to toPath (replacing if there)

        File srcFile = new File(fromPath);
        File dstFile = new File(toPath);

        {
            // delete destination if it exists
            try {
                if (dstFile.exists()) {
                    // try to remove destination - if exists
                    if (!dstFile.delete()) {
                        log("workerTryMoveFile()/cannot rm destination");
                        return false;
                    }
                }
            } catch (SecurityException e) {
                log("workerTryMoveFile()/unexpected ex");
                return false;
            }
        }

        {
            // if we can rename src file to dst file, then all good
            try {
                // renameTo fails across mount points, which is why the copy fallbacks exist. If
                // source and target are on the same mount point, it might work.
                if (srcFile.renameTo(dstFile)) {
                    log("workerTryMoveFile()/success (rename)");
                    return true;
                }
            } catch (SecurityException e) {
                // it would be kind of weird for a SecurityException to be
                // thrown here but maybe it can happen
            }
        }

        // if that didn't work, then rename didn't work. keep trying
        log("workerTryMoveFile()/cannot rename. trying copy and rename");

        {
            // write a temp file in the same directory as the desired
            // filename, then rename it to the destination
            try {
                final String midFileName = toPath + "_";
                if (copyFileData(fromPath, midFileName)) {
                    log("workerTryMoveFile()/copied next to");
                    // rename temp file
                    File midFile = new File(midFileName);
                    if (midFile.renameTo(dstFile)) {
                        log("workerTryMoveFile()/success (copy next, rename)");
                        // remove source if that still exists
                        srcFile.delete();
                        return true;
                    }
                    // we get here only if the last rename failed
                    log("workerTryMoveFile()/cannot rename from neighbor");
                    midFile.delete(); // remove temp file in dst's folder that
                                      // could not be renamed
                } else {
                    log("workerTryMoveFile()/cannot write next to");
                }
            } catch (SecurityException e) {
                // might happen if lacking permission to remove the target file
                // or to create the middle file in target hierarchy
            }
        }

        // as a last resort, try to overwrite the destination file

        log("workerTryMoveFile()/could not rename, trying to write over");
        {
            if (copyFileData(fromPath, toPath)) {
                log("workerTryMoveFile()/success (write on)");
                // remove source
                srcFile.delete();
                return true;
            } else {
                log("workerTryMoveFile()/could not satisfy");
                return false;
            }
        }
    }

    /**
     * Copies the whole source into toPath, creating or truncating it. An empty source skips the
     * loop and succeeds with an empty file.
     */
    private static boolean copyFileData(String fromPath, String toPath) {
        File srcFile = new File(fromPath);
        File dstFile = new File(toPath);

        FileInputStream in = null;
        FileChannel inChannel = null;

        try {
            in = new FileInputStream(srcFile);
            inChannel = in.getChannel();
        } catch (IOException e) {
            log("workerTryCopyFileDataTo()/cannot open src");
            return false;
        }

        FileOutputStream out = null;
        FileChannel outChannel = null;
        // copy the data from src to dst
        try {
            out = new FileOutputStream(dstFile);
            outChannel = out.getChannel();
        } catch (SecurityException e) {
            try {
                in.close();
            } catch (IOException e2) {
            }
            log("workerTryCopyFileDataTo()/cannot open dst");
            return false;
        } catch (FileNotFoundException e) {
            try {
                in.close();
            } catch (IOException e2) {
            }
            log("workerTryCopyFileDataTo()/cannot open dst");
            return false;
        }

        boolean success = false;
        long remaining = 0;
        long pos = 0;
        try {
            remaining = inChannel.size();
            success = true;
        } catch (IOException e) {
            remaining = 0;
        }
        while (success && remaining > 0) {
            long transferred;
            try {
                transferred = outChannel.transferFrom(inChannel, pos, remaining);
            } catch (IOException e) {
                transferred = -1;
            }
            // A transfer of 0 bytes counts as failure, so the loop cannot spin. For example, if
            // 8192 of 10000 bytes move, the next call writes at 8192 with 1808 left.
            success = (transferred > 0) && (transferred <= remaining);
            if (!success) {
                break;
            } else {
                // recompute variables
                remaining -= transferred;
                pos += transferred;
            }
        }

        // close sources, no error check
        try {
            in.close();
        } catch (IOException e) {
        }
        try {
            out.close();
        } catch (IOException e) {
        }

        return success;
    }

    // cache directory utilities

    private static File prepareTempDir() {
        // Returns null if there is no cache directory or if "dl_tmp" cannot be created or listed.
        // Direct children are deleted, but a child directory that is not empty stays.
        String cache = xtSystem.getCacheDirectory();
        if (cache == null) {
            return null;
        }

        try {
            File dir = new File(cache);
            dir = new File(dir, "dl_tmp"); // choose name so to be very recogizable
            if (dir.exists()) {
                // already there
            } else {
                if (!dir.mkdirs()) {
                    return null;
                }
            }
            // getting all files under the temporary name
            File[] filesList = dir.listFiles();
            if (filesList == null) {
                return null; // not a directory or I/O error
            }
            for (File child : filesList) {
                child.delete();
            }
            return dir;
        } catch (SecurityException se) {
            return null;
        }
    }

    // logging

    private static void log(String msg) {
    }

}
