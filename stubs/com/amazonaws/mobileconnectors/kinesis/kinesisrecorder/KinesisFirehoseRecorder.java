/*
 * Stand-in for the AWS Kinesis Firehose recorder (aws-android-sdk-kinesis, not served here).
 * saveRecord keeps each record on disk in the given directory; submitAllRecords sends the saved
 * records, grouped by delivery stream, to the app's backend in place of the Firehose service:
 * POST <base URL>firehose with JSON {"stream": name, "records": [data, ...]}, the base URL being
 * the app's backend setting (system property brinetia.baseUrl). Sent records are removed; on a
 * failure the rest stay saved and AmazonClientException is thrown. The region and credentials
 * are not needed by the backend and are not used.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KinesisFirehoseRecorder {
    public static final String BASE_URL_PROPERTY = "brinetia.baseUrl";
    private static final String ROUTE = "firehose";
    private static final int TIMEOUT_MS = 10000;

    private final File file;

    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        this.file = new File(directory, "kinesis_firehose_records");
    }

    /** Saves one record for the delivery stream; it is sent by the next submitAllRecords. */
    public synchronized void saveRecord(String data, String streamName) {
        try (Writer out = new FileWriter(file, true)) {
            out.write(new JSONObject().put("stream", streamName).put("data", data) + "\n");
        } catch (IOException | JSONException e) {
            throw new AmazonClientException("Could not save the record", e);
        }
    }

    /** Sends every saved record; those not sent stay saved. */
    public void submitAllRecords() {
        List<JSONObject> pending;
        synchronized (this) {
            pending = read();
            if (pending.isEmpty()) {
                return;
            }
            file.delete();
        }
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        Map<String, List<JSONObject>> byStream = new LinkedHashMap<>();
        for (JSONObject record : pending) {
            String stream = record.optString("stream");
            if (!byStream.containsKey(stream)) {
                byStream.put(stream, new ArrayList<>());
            }
            byStream.get(stream).add(record);
        }
        List<JSONObject> unsent = new ArrayList<>();
        AmazonClientException failure = null;
        for (Map.Entry<String, List<JSONObject>> group : byStream.entrySet()) {
            if (failure == null) {
                try {
                    post(baseUrl, group.getKey(), group.getValue());
                    continue;
                } catch (AmazonClientException e) {
                    failure = e;
                }
            }
            unsent.addAll(group.getValue());
        }
        if (failure != null) {
            synchronized (this) {
                unsent.addAll(read());
                write(unsent);
            }
            throw failure;
        }
    }

    private void post(String baseUrl, String stream, List<JSONObject> records) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new AmazonClientException("No backend to submit to: " + BASE_URL_PROPERTY + " is not set");
        }
        HttpURLConnection connection = null;
        try {
            JSONArray data = new JSONArray();
            for (JSONObject record : records) {
                data.put(record.optString("data"));
            }
            byte[] body = new JSONObject().put("stream", stream).put("records", data).toString()
                    .getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(baseUrl + ROUTE).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new AmazonClientException("Submitting records failed with HTTP " + status);
            }
        } catch (IOException | JSONException e) {
            throw new AmazonClientException("Submitting records failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<JSONObject> read() {
        List<JSONObject> records = new ArrayList<>();
        if (!file.exists()) {
            return records;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isEmpty()) {
                    records.add(new JSONObject(line));
                }
            }
        } catch (IOException | JSONException e) {
            throw new AmazonClientException("Could not read the saved records", e);
        }
        return records;
    }

    private void write(List<JSONObject> records) {
        try (Writer out = new FileWriter(file, false)) {
            for (JSONObject record : records) {
                out.write(record + "\n");
            }
        } catch (IOException e) {
            throw new AmazonClientException("Could not save the records", e);
        }
    }
}
