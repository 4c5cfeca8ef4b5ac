/*
 * Static helpers that unpack zip archives with Decompress and remove unpacked output. The default
 * target directory comes from getDirectoryFile, which swaps the .ziplf extension for _zip.
 * unzip(ZipFile, ...) instead extracts a single named entry from an already open ZipFile.
 */
package com.nordenia.stencil.lib.core.resources;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackUtils {
  public static final String ZIP_EXTENSION = ".zip";
  public static final String ZIP_EXTENSION_LF = ".ziplf";

  public static void removeUnpacked(String archivePath) {
    File fileDirectory = getDirectoryFile(archivePath);
    if (fileDirectory.exists()) deleteFilesRecursive(fileDirectory);
  }

  public static void unpackFile(String archivePath) {
    File directory = getDirectoryFile(archivePath);
    Decompress decompress = new Decompress(archivePath, directory);
    decompress.unzip();
  }
  
  public static String unpackFileInSameDir(String archivePath) {
    // Uses the parent of the derived directory, that is the folder holding the archive, and
    // returns its absolute path.
    File directory = getDirectoryFile(archivePath).getParentFile();
    Decompress decompress = new Decompress(archivePath, directory);
    decompress.unzip();
    return directory.getAbsolutePath();
  }
  
  public static void unpackFile(String archivePath, File directory) {
    Decompress decompress = new Decompress(archivePath, directory);
    decompress.unzipWithName();
  }

  public static void unpackFile(String archivePath, int size) {
    File directory = getDirectoryFile(archivePath);
    new Decompress(archivePath, directory).unzip(size);
  }

  /**
   * Example: "/x/book.ziplf" becomes "/x/book_zip"; every occurrence is replaced, and a path
   * without .ziplf comes back unchanged.
   */
  private static File getDirectoryFile(String archivePath) {
    return new File(archivePath.replace(ZIP_EXTENSION_LF, "_zip"));
  }

  /**
   * Deletes children before their directory, because File.delete does not remove a non-empty
   * directory; listFiles gives null for a plain file, which is then deleted directly.
   */
  private static void deleteFilesRecursive(File file) {
    File[] subFiles = file.listFiles();
    if (subFiles != null) {
      for(File subFile : subFiles) {
        if(subFile.isDirectory()) deleteFilesRecursive(subFile);
        else subFile.delete();
      }
    }
    file.delete();
  }
  
  public static void unzip(ZipFile _zipFile, String nameFile , File _location) {
	  	try  {
	  		ZipEntry ze = null;
	  		ze = _zipFile.getEntry(nameFile);
	  		File outFile = new File(_location, nameFile);
	  		String basePath = _location.getCanonicalPath();
	  		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	  		// Unlike Decompress, a name resolving outside _location throws, and the catch below
	  		// logs it, so nothing is written for that entry.
	  		if (!outFile.getCanonicalPath().startsWith(prefix)) {
	  			throw new IOException("Entry is outside of the target directory: " + nameFile);
	  		}
	  		InputStream is =  null;
	  		is = _zipFile.getInputStream(ze);
	  		byte[] data = new byte[2048];
	  		FileOutputStream fout = new FileOutputStream(outFile);
	  		for (int c = is.read(data,0,2048); c != -1; c = is.read(data,0,2048)) {
	  			fout.write(data, 0, c);
	  		}
	  		fout.close();
	  		is.close();
	  	} catch(Exception e) {
	  		Log.e(PackUtils.class.getSimpleName(), "unzip", e);
	  	}
	}
}
