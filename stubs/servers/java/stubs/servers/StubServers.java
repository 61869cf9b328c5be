// Stand-in servers launcher: starts every stand-in on 127.0.0.1 and points the app's gastos.url.* settings at them.
package stubs.servers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class StubServers {

    public static BackupServer backup;
    public static LicenseServer license;
    public static ExchangeRateServer exchange;
    public static LocationServer location;
    public static DriveServer drive;

    private StubServers() {
    }

    // basePort 0: every server on a free port; otherwise on basePort, basePort + 1, ...
    // Mails go to System property gastos.mail.dir (default: a new temporary folder).
    public static synchronized void startAll(int basePort) throws IOException {
        if (backup != null) return;
        String mailDir = System.getProperty("gastos.mail.dir");
        File mails = mailDir != null ? new File(mailDir) : Files.createTempDirectory("gastos-mail").toFile();
        System.setProperty("gastos.mail.dir", mails.getPath());
        backup = (BackupServer) new BackupServer(mails).start(port(basePort, 0));
        license = (LicenseServer) new LicenseServer().start(port(basePort, 1));
        exchange = (ExchangeRateServer) new ExchangeRateServer().start(port(basePort, 2));
        location = (LocationServer) new LocationServer().start(port(basePort, 3));
        drive = (DriveServer) new DriveServer().start(port(basePort, 4));
        System.setProperty("gastos.url.server", backup.url());
        System.setProperty("gastos.url.license", license.url());
        System.setProperty("gastos.url.exchange", exchange.url());
        System.setProperty("gastos.url.location", location.url());
        System.setProperty("gastos.url.drive", drive.url() + "/");
    }

    public static synchronized void stopAll() {
        if (backup == null) return;
        backup.stop();
        license.stop();
        exchange.stop();
        location.stop();
        drive.stop();
        backup = null;
    }

    private static int port(int basePort, int offset) {
        return basePort == 0 ? 0 : basePort + offset;
    }

    public static void main(String[] args) throws IOException {
        startAll(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (String name : new String[]{"server", "license", "exchange", "location", "drive", "mail.dir"}) {
            String key = name.equals("mail.dir") ? "gastos.mail.dir" : "gastos.url." + name;
            System.out.println(key + "=" + System.getProperty(key));
        }
    }
}
