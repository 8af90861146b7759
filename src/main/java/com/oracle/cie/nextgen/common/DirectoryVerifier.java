package com.oracle.cie.nextgen.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Records the content of a directory (each file's relative path with its size and modification
 * time) in a verify file beside it, "<dir>.verify", and later tells whether the directory still
 * holds exactly that content.
 */
public class DirectoryVerifier {
    private final File _dir;
    private final File _verifyFile;

    public DirectoryVerifier(File dir) {
        _dir = dir;
        _verifyFile = new File(dir.getParentFile(), dir.getName() + ".verify");
    }

    public File getVerifyFile() {
        return _verifyFile;
    }

    /**
     * @return true when the verify file exists and the directory content matches it
     */
    public boolean verify() throws IOException {
        if (!_verifyFile.isFile() || !_dir.isDirectory()) {
            return false;
        }
        Properties saved = new Properties();
        InputStream in = new FileInputStream(_verifyFile);
        try {
            saved.load(in);
        } finally {
            in.close();
        }
        return saved.equals(list());
    }

    public void save() throws IOException {
        OutputStream out = new FileOutputStream(_verifyFile);
        try {
            list().store(out, _dir.getPath());
        } finally {
            out.close();
        }
    }

    private Properties list() {
        Properties content = new Properties();
        list(_dir, "", content);
        return content;
    }

    private static void list(File dir, String path, Properties content) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                list(f, path + f.getName() + "/", content);
            } else {
                content.setProperty(path + f.getName(), f.length() + ":" + f.lastModified());
            }
        }
    }
}
