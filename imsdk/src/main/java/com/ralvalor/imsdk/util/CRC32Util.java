/*
 * Computes a file's CRC32 checksum by streaming the file through java.util.zip.CRC32 in 8 KB
 * reads.
 */
package com.ralvalor.imsdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * @description: 获取crc32
 */

public class CRC32Util {
	/**
	 * 获取文件的crc32
	 */
	public static long getFileCRC32(String path){
		// 0 is returned for an empty path, a missing file or a read error, so callers cannot tell
		// these apart from a real zero checksum.
		long crc = 0;
		if(ToolUtils.isEmpty(path)){
			return crc;
		}
		File file = new File(path);
	     CRC32 crc32 = new CRC32();
	     
	     FileInputStream fis;
	     try {
	     	fis = new FileInputStream(file);
	         try {
	         	int length;
	         	byte[] buf = new byte[1024*8];
	         	while ((length = fis.read(buf)) != -1) {
	         		crc32.update(buf,0,length);
	         	}
	         	// The value is taken only after the whole stream is read, so a failure partway
	         	// through leaves crc at 0 instead of a partial checksum.
	         	crc = crc32.getValue();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Closing in finally releases the stream even when reading throws.
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return crc;
	}
}
