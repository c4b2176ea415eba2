/*
 * Stand-in for the document server the app talks to (the repository behind its CMIS AtomPub
 * interface), written from the client's requests and parsers. Folders and documents are real
 * folders and files under one root folder on disk; object ids are kept in a small properties file
 * (.standin/ids.properties) so they survive renames and restarts. Locks are WebDAV write locks
 * held in memory. A folder holding a ".secure" marker file is a secure room (see isSecure).
 */
package com.evnetia.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Maps object ids to paths below the root in a Properties table that is saved to disk after each
 * new id, rename or delete; idOf hands out ids lazily, first scanning for an existing path and
 * otherwise counting up in base 36. Mutating calls resolve the id through fileOf, which fails with
 * 404 for an unknown id or a missing file. They then check the caller's If header against the
 * object's locks, failing with 423, and report each failure as a StoreException carrying an HTTP
 * status. Content written below a folder with a .secure marker passes through the optional Sealer.
 * Chunked uploads collect in a part file in the metadata folder until the final range, which
 * replaces the document. Locks live only in memory, and expired ones are dropped whenever an
 * object's locks are looked up.
 */
public class DocumentStore {
    public static final String ROOT_ID = "r0";

    /** A failed repository operation with the HTTP status that reports it. */
    public static class StoreException extends IOException {
        final int status;

        public StoreException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A WebDAV write lock on one object. */
    public static class Lock {
        final String token, owner;
        final boolean exclusive;
        long expires;

        Lock(String token, String owner, boolean exclusive, long expires) {
            this.token = token;
            this.owner = owner;
            this.exclusive = exclusive;
            this.expires = expires;
        }
    }

    private final File root, meta, idFile;
    private final Properties ids = new Properties(); // id -> path relative to root ("" for the root)
    private final Map<String, List<Lock>> locks = new HashMap<>();
    private final Map<String, File> uploads = new HashMap<>(); // content id -> partial upload file
    /** Seals content stored into a secure room (the server's own encryption); none keeps it as sent. */
    private Sealer sealer = null;

    public interface Sealer {
        byte[] seal(String roomId, byte[] plain) throws IOException;
    }

    public void setSealer(Sealer sealer) {
        this.sealer = sealer;
    }

    /** The content as stored at f: sealed for its room where f lies in a secure room. */
    private byte[] stored(File f, byte[] content) throws IOException {
        for (File room = f.getParentFile(); sealer != null && content.length > 0 && room != null && !room.equals(root); room = room.getParentFile()) {
            if (new File(room, ".secure").isFile()) {
                return sealer.seal(idOf(room), content);
            }
        }
        return content;
    }
    private int counter;

    public DocumentStore(File root) throws IOException {
        this.root = root.getCanonicalFile();
        this.meta = new File(this.root, ".standin");
        this.idFile = new File(meta, "ids.properties");
        if (!meta.isDirectory() && !meta.mkdirs()) {
            throw new IOException("Cannot create " + meta);
        }
        if (idFile.exists()) {
            try (InputStream in = new FileInputStream(idFile)) {
                ids.load(in);
            }
        }
        counter = ids.size();
        ids.setProperty(ROOT_ID, "");
    }

    public File getMetaDir() {
        return meta;
    }

    public synchronized File fileOf(String id) throws StoreException {
        String rel = id != null ? ids.getProperty(id) : null;
        File f = rel != null ? new File(root, rel) : null;
        if (f == null || !f.exists()) {
            throw new StoreException(404, "Object not found: " + id);
        }
        return f;
    }

    public synchronized String idOf(File file) throws IOException {
        String rel = relative(file);
        for (String id : ids.stringPropertyNames()) {
            if (ids.getProperty(id).equals(rel)) {
                return id;
            }
        }
        String id;
        do {
            id = "o" + Integer.toString(++counter, 36);
        } while (ids.containsKey(id));
        ids.setProperty(id, rel);
        save();
        return id;
    }

    private String relative(File file) throws IOException {
        String r = root.getPath(), p = file.getCanonicalPath();
        if (p.equals(r)) {
            return "";
        }
        if (!p.startsWith(r + File.separator)) {
            throw new StoreException(400, "Outside the repository: " + file);
        }
        return p.substring(r.length() + 1).replace(File.separatorChar, '/');
    }

    private void save() throws IOException {
        try (OutputStream out = new FileOutputStream(idFile)) {
            ids.store(out, "object ids of the document server stand-in");
        }
    }

    public String parentId(String id) throws IOException {
        return ROOT_ID.equals(id) ? null : idOf(fileOf(id).getParentFile());
    }

    /** Children without the stand-in's own metadata, folders first, then by name. */
    public synchronized List<File> children(String id) throws StoreException {
        File dir = fileOf(id);
        if (!dir.isDirectory()) {
            throw new StoreException(400, "Not a folder: " + id);
        }
        File[] list = dir.listFiles(f -> !f.getName().startsWith("."));
        List<File> result = new ArrayList<>(Arrays.asList(list != null ? list : new File[0]));
        result.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(f -> f.getName().toLowerCase()));
        return result;
    }

    /** Every object below the folder, depth first. */
    public List<File> descendants(String id) throws IOException {
        List<File> result = new ArrayList<>();
        for (File f : children(id)) {
            result.add(f);
            if (f.isDirectory()) {
                result.addAll(descendants(idOf(f)));
            }
        }
        return result;
    }

    private File child(String parentId, String name) throws StoreException {
        if (name == null || name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
            throw new StoreException(400, "Invalid name: " + name);
        }
        File dir = fileOf(parentId);
        if (!dir.isDirectory()) {
            throw new StoreException(400, "Not a folder: " + parentId);
        }
        File f = new File(dir, name);
        if (f.exists()) {
            throw new StoreException(409, "An object named " + name + " exists already");
        }
        return f;
    }

    public synchronized String createFolder(String parentId, String name) throws IOException {
        File f = child(parentId, name);
        if (!f.mkdir()) {
            throw new StoreException(500, "Cannot create folder " + name);
        }
        return idOf(f);
    }

    public synchronized String createDocument(String parentId, String name, byte[] content) throws IOException {
        File f = child(parentId, name);
        Files.write(f.toPath(), stored(f, content != null ? content : new byte[0]));
        return idOf(f);
    }

    public synchronized void rename(String id, String newName, String lockToken) throws IOException {
        File f = fileOf(id);
        if (ROOT_ID.equals(id) || newName == null || f.getName().equals(newName)) {
            return;
        }
        checkLock(id, lockToken);
        File target = child(idOf(f.getParentFile()), newName);
        String oldRel = relative(f);
        Files.move(f.toPath(), target.toPath());
        String newRel = relative(target);
        // the ids of the object and everything below it follow the move
        for (String key : ids.stringPropertyNames()) {
            String rel = ids.getProperty(key);
            if (rel.equals(oldRel) || rel.startsWith(oldRel + "/")) {
                ids.setProperty(key, newRel + rel.substring(oldRel.length()));
            }
        }
        save();
    }

    public synchronized void delete(String id, String lockToken) throws IOException {
        if (ROOT_ID.equals(id)) {
            throw new StoreException(409, "The root folder cannot be deleted");
        }
        File f = fileOf(id);
        String rel = relative(f);
        for (String key : ids.stringPropertyNames()) {
            String r = ids.getProperty(key);
            if (r.equals(rel) || r.startsWith(rel + "/")) {
                checkLock(key, lockToken);
            }
        }
        deleteTree(f);
        for (String key : ids.stringPropertyNames()) {
            String r = ids.getProperty(key);
            if (r.equals(rel) || r.startsWith(rel + "/")) {
                ids.remove(key);
                locks.remove(key);
            }
        }
        save();
    }

    private static void deleteTree(File f) throws StoreException {
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list) {
                deleteTree(c);
            }
        }
        if (!f.delete()) {
            throw new StoreException(500, "Cannot delete " + f.getName());
        }
    }

    public synchronized void setContent(String id, byte[] content, String lockToken) throws IOException {
        File f = document(id);
        checkLock(id, lockToken);
        Files.write(f.toPath(), stored(f, content));
    }

    /**
     * One chunk of a chunked upload: bytes start..end of total, collected in a partial file under
     * the content id. The last chunk replaces the document's content. Returns true when complete.
     */
    public synchronized boolean writeChunk(String id, String contentId, long start, long end, long total,
            byte[] chunk, String lockToken) throws IOException {
        File f = document(id);
        checkLock(id, lockToken);
        if (start < 0 || end < start || end >= total || end - start + 1 != chunk.length) {
            throw new StoreException(416, "Bad content range " + start + "-" + end + "/" + total);
        }
        String key = id + "/" + contentId;
        File part = uploads.get(key);
        if (part == null) {
            if (start != 0) {
                throw new StoreException(416, "Upload must start at 0");
            }
            part = new File(meta, "upload-" + UUID.randomUUID() + ".part");
            uploads.put(key, part);
        } else if (part.length() != start) {
            throw new StoreException(416, "Expected range start " + part.length());
        }
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            raf.seek(start);
            raf.write(chunk);
        }
        if (end + 1 < total) {
            return false;
        }
        uploads.remove(key);
        Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (sealer != null && isSecure(f)) {
            Files.write(f.toPath(), stored(f, Files.readAllBytes(f.toPath())));
        }
        return true;
    }

    public File document(String id) throws StoreException {
        File f = fileOf(id);
        if (!f.isFile()) {
            throw new StoreException(409, "Not a document: " + id);
        }
        return f;
    }

    /** The id of the secure room holding an object (a room's own id), as the crypto services key rooms; any other id as given. */
    public synchronized String roomOf(String id) throws IOException {
        String rel = id != null ? ids.getProperty(id) : null;
        for (File d = rel != null ? new File(root, rel) : null; d != null && !d.equals(root); d = d.getParentFile()) {
            if (new File(d, ".secure").isFile()) {
                return idOf(d);
            }
        }
        return id;
    }

    /** A secure (encrypted) room is a folder holding a ".secure" marker file; it covers everything below it. */
    public boolean isSecure(File f) {
        for (File d = f; d != null && !d.equals(root); d = d.getParentFile()) {
            if (new File(d, ".secure").isFile()) {
                return true;
            }
        }
        return false;
    }

    public static String mimeType(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : "application/octet-stream";
    }

    public static long created(File f) {
        try {
            return Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (IOException e) {
            return f.lastModified();
        }
    }

    public static String etag(File f) {
        return "\"" + Long.toHexString(f.length()) + "-" + Long.toHexString(f.lastModified()) + "\"";
    }

    // ----- locks -----

    private List<Lock> activeLocks(String id) {
        List<Lock> list = locks.get(id);
        if (list != null) {
            list.removeIf(l -> l.expires > 0 && l.expires < System.currentTimeMillis());
            if (list.isEmpty()) {
                locks.remove(id);
                list = null;
            }
        }
        return list;
    }

    /** A locked object may only be changed with one of its lock tokens. */
    public synchronized void checkLock(String id, String ifHeader) throws StoreException {
        List<Lock> list = activeLocks(id);
        if (list != null) {
            for (Lock l : list) {
                if (ifHeader != null && ifHeader.contains(l.token)) {
                    return;
                }
            }
            throw new StoreException(423, "Object is locked: " + id);
        }
    }

    public synchronized Lock lock(String id, String owner, boolean exclusive, long timeoutMillis) throws StoreException {
        fileOf(id);
        List<Lock> list = activeLocks(id);
        if (list != null && (exclusive || list.stream().anyMatch(l -> l.exclusive))) {
            throw new StoreException(423, "Object is locked: " + id);
        }
        Lock l = new Lock("opaquelocktoken:" + UUID.randomUUID(), owner, exclusive,
                timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0);
        locks.computeIfAbsent(id, k -> new ArrayList<>()).add(l);
        return l;
    }

    /** Refreshes the lock whose token the If header names. */
    public synchronized Lock refresh(String id, String ifHeader, long timeoutMillis) throws StoreException {
        List<Lock> list = activeLocks(id);
        if (list != null && ifHeader != null) {
            for (Lock l : list) {
                if (ifHeader.contains(l.token)) {
                    l.expires = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0;
                    return l;
                }
            }
        }
        throw new StoreException(412, "No lock with the given token");
    }

    public synchronized void unlock(String id, String token) throws StoreException {
        List<Lock> list = activeLocks(id);
        if (list == null || token == null || !list.removeIf(l -> token.contains(l.token))) {
            throw new StoreException(409, "No lock with the given token");
        }
        if (list.isEmpty()) {
            locks.remove(id);
        }
    }

    public synchronized List<Lock> locksOf(String id) {
        List<Lock> list = activeLocks(id);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }
}
