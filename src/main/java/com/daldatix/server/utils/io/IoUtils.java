/*
 * Static file helpers: unpacking a jar into a directory, copying, moving and regex-patching files,
 * and finding a free local port. Each method opens and closes its own streams through
 * try-with-resources.
 */
package com.daldatix.server.utils.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class IoUtils {

	public static void extractJar(File jar, File destinationDirectory) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
		String destinationPath = destinationDirectory.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/out2 from passing as a child of
		// /data/out.
		String destinationPrefix = destinationPath.endsWith(File.separator) ? destinationPath : destinationPath + File.separator;
        Enumeration<JarEntry> enums = jarFile.entries();
        while (enums.hasMoreElements()) {
                JarEntry entry = enums.nextElement();
                File f = new File(destinationDirectory + File.separator + entry.getName());
                String entryPath = f.getCanonicalPath();
                // Canonical paths resolve .. segments, so an entry like ../x that lands outside
                // the destination aborts the whole extraction with an IOException; files written
                // before it stay on disk.
                if (!entryPath.equals(destinationPath) && !entryPath.startsWith(destinationPrefix)) {
                	throw new IOException("Jar entry is outside the destination directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                	// Directory entries are created here; file entries create their parent
                	// directories before they are written.
                	f.mkdirs();
                    continue;
                }
                
                // Parents are created here because a file entry may be read before any directory
                // entry for its folder.
                f.getParentFile().mkdirs();
                try(InputStream is = new BufferedInputStream(jarFile.getInputStream(entry))) {
                	try(OutputStream fos = new BufferedOutputStream(new FileOutputStream(f))) {
                		IOUtils.copy(is, fos);
                    }
                }
        }
		}
	}
	
	public static void copyFile(File src, File dest) throws IOException {
		try(FileInputStream fis = new FileInputStream(src)) {
			try(FileOutputStream fos = new FileOutputStream(dest)) {
				byte[] buf = new byte[8192];
				// Copies in chunks of up to 8192 bytes for as long as the stream reports bytes
				// available.
				while (fis.available() > 0) {
					fos.write(buf, 0, fis.read(buf));
				}
				fos.flush();
			}
		}
	}
	
	public static void moveFile(File src, File dest) throws IOException {
		// Deletes first so the rename has no existing target. A failed rename is reported, though
		// the old destination is already gone.
		if (dest.exists()) {
			if (!dest.delete()) {
				throw new IOException("Failed to delete destination file.");
			}
		}
		
		if (!src.renameTo(dest)) {
			throw new IOException("Failed to move source file to destination.");
		}
	}
	
	public static void patchFile(File fileToPatch, ReplacementInfo... replacementInfos) throws IOException {
		try(InputStream in = new FileInputStream(fileToPatch)) {
			// Sizes the buffer from available() and reads the file into it in a single call.
			byte[] fileByteContents = new byte[in.available()];
			in.read(fileByteContents);
			// ISO-8859-1 maps every byte to exactly one char, so encoding back with it below
			// restores unmatched bytes unchanged.
			String fileContents = new String(fileByteContents, "ISO-8859-1");
			
			// Now we patch the file contents.
			for (ReplacementInfo info : replacementInfos) {
				// Replacements run in the given order, each on the output of the previous one;
				// replacementText follows Matcher syntax, so $ and backslash are special.
				Matcher matcher = info.contentToLookFor.matcher(fileContents);
				switch (info.type) {
				case ReplaceOnce:
					fileContents = matcher.replaceFirst(info.replacementText);
					break;
				case ReplaceAll:
					fileContents = matcher.replaceAll(info.replacementText);
					break;
				}
			}
			
			// The file is now patched. Write it back out to disk.
			try(OutputStream out = new FileOutputStream(fileToPatch)) {
				out.write(fileContents.getBytes("ISO-8859-1"));
				out.flush();
			}
		}
	}
	
	public static int getFreePort() throws Exception {
		// Port 0 lets the system choose an unused port; the socket is closed before returning, so
		// the port is only known to have been free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
	
	/**
	 * Immutable description of one regex replacement for patchFile.
	 */
	public static class ReplacementInfo {
		
		public final Pattern contentToLookFor;
		public final String replacementText;
		public final ReplacementType type;
		
		public static enum ReplacementType { ReplaceOnce, ReplaceAll}
		
		public ReplacementInfo(Pattern contentToLookFor, String replacementText, ReplacementType type) {
			this.contentToLookFor = contentToLookFor;
			this.replacementText = replacementText;
			this.type = type;
		}
	}
}
