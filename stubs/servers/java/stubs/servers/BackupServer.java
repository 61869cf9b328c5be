// Stand-in backup server (ServerApi, ServerStats): keeps users and backups (tables as JSON) in memory,
// writes the mails it is asked to send to a folder and counts the stats calls.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupServer extends StubServer {

    private final File mailDir;
    private final Map<String, String> users = new HashMap<>();          // email -> id_user
    private final Map<String, JSONObject> backups = new LinkedHashMap<>(); // id_backup -> backup
    private final Map<String, Integer> stats = new HashMap<>();
    private int lastId;
    private int mails;

    public BackupServer(File mailDir) {
        this.mailDir = mailDir;
    }

    public synchronized int statCount(String call) {
        return stats.getOrDefault(call, 0);
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String call = query(exchange).getOrDefault("apicall", "");
        if (path.endsWith("/requestMail.php")) {
            requestMail(exchange);
        } else if (path.endsWith("/statsAPI.php")) {
            json(exchange);
            stats.merge(call, 1, Integer::sum);
            sendJson(exchange, 200, new JSONObject().put("success", true).put("count", stats.get(call)));
        } else if (path.endsWith("/dbAPI.php")) {
            sendJson(exchange, 200, dbApi(call, json(exchange)));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private JSONObject dbApi(String call, JSONObject request) throws Exception {
        JSONObject response = new JSONObject().put("success", true);
        String email = request.optString("email");
        switch (call) {
            case "search_user":
                if (users.containsKey(email)) return response.put("id_user", users.get(email));
                return response.put("success", false).put("message", "user not found");
            case "create_user":
                if (email.isEmpty()) return response.put("success", false).put("message", "email is empty");
                users.putIfAbsent(email, String.valueOf(++lastId));
                return response.put("id_user", users.get(email)).put("message", "user created");
            case "create_backup": {
                String idUser = request.optString("id_user");
                if (!users.containsValue(idUser)) return response.put("success", false).put("message", "user not found");
                String idBackup = String.valueOf(++lastId);
                backups.put(idBackup, new JSONObject().put("id_user", idUser)
                        .put("created_in", request.optString("created_in"))
                        .put("automatic", request.optString("automatic"))
                        .put("date_creation", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())));
                return response.put("id_backup", idBackup).put("message", "backup created");
            }
            case "save_all_tables": {
                JSONObject backup = backups.get(request.optString("id_backup"));
                JSONObject content = request.optJSONObject("content");
                if (backup == null || content == null) {
                    return response.put("success", false).put("message", new JSONArray().put("backup or content not found"));
                }
                backup.put("content", content);
                return response.put("message", new JSONArray());
            }
            case "get_backups_from_user": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, JSONObject> entry : backups.entrySet()) {
                    JSONObject backup = entry.getValue();
                    if (backup.getString("id_user").equals(users.get(email)) && backup.has("content")) {
                        list.put(new JSONObject().put("id_backup", entry.getKey())
                                .put("date_creation", backup.getString("date_creation"))
                                .put("created_in", backup.getString("created_in")));
                    }
                }
                return response.put("content", list);
            }
            case "get_all_tables": {
                JSONObject backup = backups.get(request.optString("id_backup"));
                if (backup == null || !backup.has("content")) return response.put("success", false).put("message", "backup not found");
                JSONObject content = backup.getJSONObject("content");
                for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    response.put(key, content.get(key));
                }
                return response.put("message", "");
            }
            case "delete_backups": {
                JSONArray ids = request.optJSONArray("content");
                int deleted = 0;
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (backups.remove(ids.getString(i)) != null) deleted++;
                }
                return response.put("message", deleted + " backups deleted");
            }
            case "forgot_password":
                writeMail(email, request.optString("subject"), request.optString("message"), null, null);
                return response;
            default:
                return response.put("success", false).put("message", "unknown apicall: " + call);
        }
    }

    // multipart/form-data: text fields and one "file" part, sent on as a mail with the file attached
    private void requestMail(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            sendJson(exchange, 400, new JSONObject(Map.of("success", false)));
            return;
        }
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        // ISO-8859-1 maps each byte to one char, so the file part's bytes come back unchanged.
        String body = new String(body(exchange), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                fileName = filename.group(1);
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        boolean success = !fields.getOrDefault("email", "").isEmpty() && file != null;
        if (success) {
            writeMail(fields.get("email"), fields.get("subject"),
                    fields.get("message") + "\n\n" + fields.get("footer") + "\n" + fields.get("support_email"), fileName, file);
        }
        sendJson(exchange, 200, new JSONObject(Map.of("success", success)));
    }

    private void writeMail(String to, String subject, String text, String fileName, byte[] file) throws IOException {
        String name = "mail-" + (++mails);
        Files.createDirectories(mailDir.toPath());
        String mail = "To: " + to + "\nSubject: " + subject + "\n"
                + (fileName != null ? "Attachment: " + name + "-" + fileName + "\n" : "") + "\n" + text + "\n";
        Files.write(new File(mailDir, name + ".txt").toPath(), mail.getBytes(StandardCharsets.UTF_8));
        if (fileName != null) Files.write(new File(mailDir, name + "-" + new File(fileName).getName()).toPath(), file);
    }
}
