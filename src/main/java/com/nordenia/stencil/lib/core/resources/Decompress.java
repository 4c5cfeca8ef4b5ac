/*
 * Extracts a zip archive from a file path into a target directory, creating that directory on
 * construction. Three variants share the same loop. unzip writes entries under their own names,
 * unzipWithName renumbers file entries as page_N.jpglf, and unzip(int) stops after a given number
 * of entries. Entries under __MACOSX are skipped, and errors are logged rather than thrown.
 */
package com.nordenia.stencil.lib.core.resources;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class Decompress {
	private static final String TAG = Decompress.class.getName();
	private String _zipFile;
	private File _location;

	public Decompress(String zipFile, String location) {
		this(zipFile, new File(location));
	}
	
	public Decompress(String zipFile, File location ) {
		_zipFile = zipFile;
		_location = location;

		// Creates the target directory up front, so root-level file entries can be written even
		// when the archive holds no directory entries.
		_dirChecker("");
	}

	public  void unzip() {
		try  {
			FileInputStream fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			byte[] data = new byte[2048];
			while ((ze = zin.getNextEntry()) != null) {
				String name = ze.getName();
				if ( name.startsWith("__MACOSX")){
					zin.closeEntry();
					continue;
				}
				if(ze.isDirectory()) {
					_dirChecker(name);
				} else {
					File outFile = new File(_location, name);
					// Entries whose resolved path leaves _location, such as a name with "../", are
					// skipped instead of written.
					if (!_isInsideLocation(outFile)) {
						zin.closeEntry();
						continue;
					}
					FileOutputStream fout = new FileOutputStream(outFile);
					// Copies in 2048-byte chunks until read returns -1 at the end of the entry.
					for (int c = zin.read(data,0,2048); c != -1; c = zin.read(data,0,2048)) {
						fout.write(data, 0, c);
					}
					zin.closeEntry();
					fout.close();
				}
			}
			zin.close();
		} catch(Exception e) {
			Log.e(TAG, "unzip", e);
		}
	}
	
	public  void unzipWithName() {
		try  {
			FileInputStream fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			byte[] data = new byte[2048];
			int position =0;
			while ((ze = zin.getNextEntry()) != null) {
				String name = ze.getName();
				if ( name.startsWith("__MACOSX")){
					zin.closeEntry();
					continue;
				}
				if(ze.isDirectory()) {
					_dirChecker(name);
				} else {
					// Only file entries whose name lacks a capital T are written; position counts
					// written files, so names run page_0, page_1 and on in archive order.
					if (!name.contains("T")){
						FileOutputStream fout = new FileOutputStream(new File(_location, "/page_" + position + ".jpglf"));
						for (int c = zin.read(data,0,2048); c != -1; c = zin.read(data,0,2048)) {
							fout.write(data, 0, c);
						}
						zin.closeEntry();
						fout.close();
						position++;
					}
				}
			}
			zin.close();
		} catch(Exception e) {
			Log.e(TAG, "unzip", e);
		}
	}

	public  void unzip( int imageSize ) {
		try  {
			FileInputStream fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			byte[] data = new byte[2048];
			int i = 0;
			// The count covers written files and directory entries, but not __MACOSX or rejected
			// entries, which continue before i++; with imageSize 0 nothing is extracted.
			while (((ze = zin.getNextEntry()) != null) && (i < imageSize)) {
				String name = ze.getName();
				if ( name.startsWith("__MACOSX")){
					zin.closeEntry();
					continue;
				}
				if(!ze.isDirectory()) {
					File outFile = new File(_location, name);
					if (!_isInsideLocation(outFile)) {
						zin.closeEntry();
						continue;
					}
					FileOutputStream fout = new FileOutputStream(outFile);
					for (int c = zin.read(data,0,2048); c != -1; c = zin.read(data,0,2048)) {
						fout.write(data, 0, c);
					}
					zin.closeEntry();
					fout.close();
				} else {
					_dirChecker(name);
				}
				i++;
			}
			zin.close();
		} catch(Exception e) {
			Log.e(TAG, "unzip", e);
		}
	}

	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first; the separator added to
	 * the base keeps a sibling such as /data/out2 from passing for base /data/out. A path that
	 * cannot be resolved counts as outside.
	 */
	private boolean _isInsideLocation(File f) {
		try {
			String basePath = _location.getCanonicalPath();
			String path = f.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			Log.e(TAG, "unzip", e);
			return false;
		}
	}

	private void _dirChecker(String dir) {
		File f = new File(_location, dir);
		if(!_isInsideLocation(f)) {
			return;
		}
		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
