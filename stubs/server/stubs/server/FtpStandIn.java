/*
 * Stand-in for the app's documents FTP server (AppConstants.FTP_HOST): MockFtpServer's
 * FakeFtpServer with an in-memory file system, on a free port of this machine, holding the docs
 * folder the documents screen reads: the PDFs shipped in stubs/server/docs, the metadata file
 * describing them (made at start from those files, with the app's AppConstants key names) and
 * the excluded placeholder file. It accepts the app's own FTP_USER / FTP_PASSWORD.
 *
 * Use: FtpStandIn ftp = FtpStandIn.start(); ... ftp.stop();
 * start() sets AppConstants.FTP_PORT to its port; FTP_HOST stays the app's host name, which
 * stubs/hosts maps to this machine.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import app.analysis.AppConstants;

public final class FtpStandIn {

    /** The documents served: file name -> {category, title, type}. */
    private static final String[][] DOCUMENTS = {
            {"handbook_en.pdf", AppConstants.HANDBOOK_CATEGORY, "Handbook", AppConstants.PRIMARY_DOC_TYPE},
            {"tips_en.pdf", AppConstants.TIPS_CATEGORY, "Tips", AppConstants.SECONDARY_DOC_TYPE},
    };
    private static final String SOURCE_DIR = "stubs/server/docs";

    private final FakeFtpServer server = new FakeFtpServer();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    private FtpStandIn() {
    }

    /** Starts the FTP stand-in on a free port and points AppConstants.FTP_PORT at it. */
    public static FtpStandIn start() throws IOException {
        FtpStandIn standIn = new FtpStandIn();
        String docsDir = "/" + AppConstants.FTP_DOCS_DIR;
        FileSystem fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new DirectoryEntry(docsDir));
        JsonArray metadata = new JsonArray();
        int sortOrder = DOCUMENTS.length;
        for (String[] document : DOCUMENTS) {
            byte[] bytes = Files.readAllBytes(new File(SOURCE_DIR, document[0]).toPath());
            standIn.files.put(document[0], bytes);
            FileEntry file = new FileEntry(docsDir + "/" + document[0]);
            file.setContents(bytes);
            fileSystem.add(file);
            JsonObject entry = new JsonObject();
            entry.addProperty(AppConstants.FILE_NAME_KEY, document[0]);
            entry.addProperty(AppConstants.CATEGORY_KEY, document[1]);
            entry.addProperty(AppConstants.TITLE_KEY, document[2]);
            entry.addProperty(AppConstants.LANGUAGE_KEY, "en");
            entry.addProperty(AppConstants.TYPE_KEY, document[3]);
            entry.addProperty(AppConstants.SORT_ORDER_KEY, String.valueOf(sortOrder--));
            entry.addProperty(AppConstants.VERSION_KEY, "1");
            entry.addProperty(AppConstants.CHECKSUM_KEY, md5(bytes));
            metadata.add(entry);
        }
        JsonObject metadataFile = new JsonObject();
        metadataFile.add(AppConstants.FILES_KEY, metadata);
        FileEntry metadataEntry = new FileEntry(docsDir + "/" + AppConstants.METADATA_FILE_NAME);
        metadataEntry.setContents(metadataFile.toString().getBytes(StandardCharsets.UTF_8));
        fileSystem.add(metadataEntry);
        fileSystem.add(new FileEntry(docsDir + "/" + AppConstants.EXCLUDED_FILE_NAME, ""));
        standIn.server.setFileSystem(fileSystem);
        standIn.server.addUserAccount(new UserAccount(AppConstants.FTP_USER, AppConstants.FTP_PASSWORD, "/"));
        standIn.server.setServerControlPort(0);
        standIn.server.start();
        for (int i = 0; i < 500 && !standIn.server.isStarted(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        AppConstants.FTP_PORT = standIn.server.getServerControlPort();
        return standIn;
    }

    public void stop() {
        server.stop();
    }

    /** Serves one more file in the docs folder, with no entry in the metadata. */
    public void serveUnlisted(String fileName, byte[] bytes) {
        FileEntry file = new FileEntry("/" + AppConstants.FTP_DOCS_DIR + "/" + fileName);
        file.setContents(bytes);
        server.getFileSystem().add(file);
    }

    /** The bytes of a served document, to compare with what the app downloaded. */
    public byte[] bytesOf(String fileName) {
        return files.get(fileName);
    }

    /** The served documents' file names. */
    public Iterable<String> fileNames() {
        return files.keySet();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
