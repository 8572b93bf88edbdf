// Stand-in for the Vungle ad SDK's report storage: one file a report in a folder, the file's text its payload.
package com.vungle.warren.storage;

import android.util.Log;

import com.vungle.warren.model.ReportRecord;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportStorage {

    private final File directory;
    private final Map<ReportRecord, File> files = new HashMap<>();

    public ReportStorage(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    public File getReportDirectory() {
        return directory;
    }

    public synchronized <T> List<T> loadAll(File[] reportFiles, Class<T> type) {
        if (type != ReportRecord.class) throw new IllegalArgumentException("not a record type: " + type);
        List<T> records = new ArrayList<>();
        for (File file : reportFiles) {
            try {
                ReportRecord record = new ReportRecord(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                files.put(record, file);
                records.add(type.cast(record));
            } catch (IOException e) {
                Log.w("Vungle", "cannot read report " + file, e);
            }
        }
        return records;
    }

    public synchronized void delete(ReportRecord record) {
        File file = files.remove(record);
        if (file != null && !file.delete()) Log.w("Vungle", "cannot delete report " + file);
    }
}
