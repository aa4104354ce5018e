/*
 * File utilities that write a stream or a string to a path, copy one file to another, and extract
 * a ZIP archive into a directory. Each writer first creates the target's missing parent
 * directories, so callers can pass paths inside folders that do not exist yet. The boolean methods
 * swallow exceptions and report failure as false, while the stream variant throws IOException to
 * its caller.
 */
package com.obvador.xiaomib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileHelper {
	
   /**
    * Copies the stream in 20 KB chunks until read returns -1. The caller keeps ownership of the
    * input stream and closes it.
    */
   public static void writeToFile(String filePath, InputStream is) throws IOException {
		File dirfile = new File(filePath).getParentFile();
		if(!dirfile.exists()) dirfile.mkdirs();
		
		FileOutputStream fos = new FileOutputStream(filePath);
		byte[] buff = new byte[1024*20];
		int readlen = 0;
		while((readlen = is.read(buff)) != -1){
			fos.write(buff, 0, readlen);
			fos.flush();
	    }
		fos.close();
	}

    /**
     * Encodes the text with the platform default charset and replaces any existing file; returns
     * false on any exception.
     */
    public static boolean writeToFile(String filePath, String content){
		try{
			File dirfile = new File(filePath).getParentFile();
			if(!dirfile.exists()) dirfile.mkdirs();
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(content.getBytes());
			fos.flush();
			fos.close();
			return true;
		}catch (Exception e){
			return false;
		}
	}

	/**
	 * Extracts only file entries and creates their folders as needed. Entries whose canonical path
	 * falls outside dirPath, such as a name starting with "../", are skipped. An exception partway
	 * through returns false and leaves files already extracted in place.
	 */
	public static boolean decompress(String zipPath, String dirPath){
		try{
			ZipFile zipfile = new ZipFile(new File(zipPath));
			Enumeration<? extends ZipEntry> looper = zipfile.entries();

			byte[] buff = new byte[1024*100];
			File basedir = new File(dirPath + File.separator);
			while(looper.hasMoreElements()){
				ZipEntry entry = looper.nextElement();
				if(entry.isDirectory()) continue;
				
				String savePath = dirPath + File.separator + entry.getName();
				if(!isInsideDir(basedir, new File(savePath))) continue;
				File dirfile = new File(savePath).getParentFile();
				if(!dirfile.exists()) dirfile.mkdirs();
		
				OutputStream os = new FileOutputStream(savePath);
				InputStream is =zipfile.getInputStream(entry);
                int readlen = 0;
                while ((readlen=is.read(buff)) != -1){
                	os.write(buff, 0, readlen);
                }
                os.close();
                is.close();
            }
			zipfile.close();
			return true;
		}catch (Exception e){
		}
		return false;
	}
	
	/**
	 * Canonical paths resolve ".." and links before the comparison. The trailing separator stops a
	 * sibling such as "/a/out2" from matching the base "/a/out".
	 */
	private static boolean isInsideDir(File basedir, File target) throws IOException {
		String basePath = basedir.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Copies with a 50 KB buffer; returns false if the source is missing or any I/O step fails.
	 */
	public static boolean copyFile(String src, String des){
		try{
			File dirfile = new File(des).getParentFile();
			if(!dirfile.exists()) dirfile.mkdirs();
			
			FileInputStream fis = new FileInputStream(src);
			FileOutputStream fos = new FileOutputStream(des);
			
			int readlen = 0;
			byte[] buff = new byte[50*1024];
			while(( readlen = fis.read(buff)) != -1){
				fos.write(buff, 0, readlen);
				fos.flush();
			}
			
			fos.close();
			fis.close();
			return true;
		}catch (Exception e){
		}
		return false;
	}

}
