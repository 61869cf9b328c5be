// Stand-in Google Drive v3 server: files and folders in memory; files.list (q by mimeType and parent),
// files.create (folder, multipart or resumable upload), files.get alt=media, files.delete.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends StubServer {

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";

    private final Map<String, JSONObject> files = new LinkedHashMap<>();   // id -> metadata
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();      // upload_id -> metadata
    private int lastId;

    @Override
    protected synchronized void serve(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange);
        String id = path.startsWith(FILES + "/") ? path.substring(FILES.length() + 1) : null;

        if (path.equals(FILES) && method.equals("GET")) {
            list(exchange, params.getOrDefault("q", ""));
        } else if (path.equals(FILES) && method.equals("POST")) {
            sendJson(exchange, 200, create(json(exchange), null));
        } else if (path.equals(UPLOAD) && "multipart".equals(params.get("uploadType"))) {
            multipart(exchange);
        } else if (path.equals(UPLOAD) && params.containsKey("upload_id")) {
            JSONObject metadata = uploads.remove(params.get("upload_id"));
            if (metadata == null) notFound(exchange);
            else sendJson(exchange, 200, create(metadata, body(exchange)));
        } else if (path.equals(UPLOAD) && "resumable".equals(params.get("uploadType"))) {
            String uploadId = String.valueOf(++lastId);
            uploads.put(uploadId, json(exchange));
            exchange.getResponseHeaders().set("Location", url() + UPLOAD + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, "application/json", new byte[0]);
        } else if (id != null && !files.containsKey(id)) {
            notFound(exchange);
        } else if (id != null && method.equals("DELETE")) {
            // Only this entry goes; files that list it in their parents stay, whereas Drive's
            // files.delete also deletes a folder's descendants.
            files.remove(id);
            contents.remove(id);
            send(exchange, 204, "text/plain", new byte[0]);
        } else if (id != null && method.equals("GET") && "media".equals(params.get("alt"))) {
            send(exchange, 200, files.get(id).getString("mimeType"), contents.getOrDefault(id, new byte[0]));
        } else if (id != null && method.equals("GET")) {
            sendJson(exchange, 200, files.get(id));
        } else {
            send(exchange, 400, "text/plain", new byte[0]);
        }
    }

    // q forms: "mimeType='X'" optionally followed by "and 'PARENT' in parents"
    private void list(HttpExchange exchange, String q) throws Exception {
        // Only these two terms are read; any other term in q, such as trashed or name, is ignored
        // rather than applied or rejected as Drive does.
        Matcher mimeType = Pattern.compile("mimeType\\s*=\\s*'([^']*)'").matcher(q);
        Matcher parent = Pattern.compile("'([^']*)'\\s+in\\s+parents").matcher(q);
        String wantedType = mimeType.find() ? mimeType.group(1) : null;
        String wantedParent = parent.find() ? parent.group(1) : null;
        JSONArray list = new JSONArray();
        for (JSONObject file : files.values()) {
            if (wantedType != null && !wantedType.equals(file.getString("mimeType"))) continue;
            if (wantedParent != null && !file.getJSONArray("parents").toString().contains("\"" + wantedParent + "\"")) continue;
            list.put(file);
        }
        // Every match comes in this one response with no nextPageToken, and pageSize and fields
        // are ignored.
        sendJson(exchange, 200, new JSONObject().put("kind", "drive#fileList").put("files", list));
    }

    private JSONObject create(JSONObject metadata, byte[] content) throws Exception {
        String id = "file" + (++lastId);
        JSONObject file = new JSONObject()
                .put("kind", "drive#file")
                .put("id", id)
                .put("name", metadata.optString("name", "Untitled"))
                .put("mimeType", metadata.optString("mimeType", "application/octet-stream"))
                .put("parents", metadata.optJSONArray("parents") != null ? metadata.getJSONArray("parents") : new JSONArray().put("root"));
        files.put(id, file);
        if (content != null) contents.put(id, content);
        return file;
    }

    // multipart/related: the first part is the JSON metadata, the second the file's bytes
    private void multipart(HttpExchange exchange) throws Exception {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String body = new String(body(exchange), StandardCharsets.ISO_8859_1);
        String[] parts = body.split("--" + Pattern.quote(boundary.group(1)));
        String metadata = partBody(parts[1]);
        byte[] content = partBody(parts[2]).getBytes(StandardCharsets.ISO_8859_1);
        sendJson(exchange, 200, create(new JSONObject(new String(metadata.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)), content));
    }

    private static String partBody(String part) {
        String value = part.substring(part.indexOf("\r\n\r\n") + 4);
        return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
    }

    private static void notFound(HttpExchange exchange) throws Exception {
        sendJson(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "File not found.")));
    }
}
